/*
 * Shows traffic cameras on a Google map as clustered markers, with a bottom sheet that plays the
 * chosen camera's stream. The map-ready callback builds the cluster manager and its renderer, then
 * starts the first fetch. The fetch runs as a background task that parses the JSON camera list and
 * passes the result to setData, which fills the cluster manager and starts polling after the first
 * successful load. Each poll goes back through getData with fromPolling set to true.
 * camerasObject, selectedCamera and mClusterManager are shared by the map callbacks, the renderer
 * and the bottom sheet, and anything using mClusterManager needs onMapReady to have run first.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.Camera;
import com.tk.ibb.izmirtrafik.model.CamerasObject;
import com.tk.ibb.izmirtrafik.utils.OrientationUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.view.BottomSheetCamerasContent;
import com.tk.ibb.izmirtrafik.view.BottomSheetCamerasHeader;

import java.net.URL;
import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

public class CamerasWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener, GoogleMap.OnCameraIdleListener, SensorEventListener, WorkspaceActivity.IPollingListener {
    /**
     * Passed as the offset to zoomToShowAllPointsFromBounds by the zoom-out button and by cluster
     * clicks.
     */
    private static final int ALL_POIS_ZOOM_OFFSET = 20;
    private static final float DEFAULT_CAMERA_ZOOM = 11f;
    /**
     * Used by the my-location button and after each manual load finishes.
     */
    private static final float USER_LOCATION_CAMERA_ZOOM = 17f;

    private Context mContext;
    private CamerasWorkspaceActivity mActivity;
    private Handler mHandler;
    private ClusterManager<Camera> mClusterManager;
    /**
     * The last list that loaded. It stays null until the first successful fetch, so zoom-out and
     * onCameraIdle do nothing until then.
     */
    private CamerasObject camerasObject;
    /**
     * The camera whose sheet is open. The renderer compares each item to it with equals to choose
     * the active icon.
     */
    private Camera selectedCamera;

    /**
     * Stays null until getData(false) starts the first fetch. Polling reads its status so a new
     * fetch starts only after the last one is done.
     */
    private AsyncTask<Boolean, Void, CamerasObject> camerasTask;

    private SensorManager mSensorManager;
    Sensor accelerometer;
    Sensor magnetometer;

    /**
     * Starts as portrait, so a first landscape reading counts as a turn and can open fullscreen.
     */
    private int orientation = OrientationUtils.ORIENTATION_PORTRAIT;

    private BottomSheetCamerasContent btsMarkerContentLayout;
    private BottomSheetCamerasHeader btsMarkerHeaderLayout;


    public static Intent createIntent(Context context) {
        return new Intent(context, CamerasWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras_workspace);
        initWorkspaceMap(true);
        initSwipeRefreshLayout(R.color.colorAppCameras, R.color.colorAppCameras);
        mContext = this;
        mActivity = this;
        mHandler = new Handler();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sheet views are inflated once with no parent and reused for every selection;
        // setBottomSheet attaches them when a marker is chosen.
        btsMarkerHeaderLayout = (BottomSheetCamerasHeader) getInflater().inflate(R.layout.layout_bts_cameras_marker_header, null);
        btsMarkerContentLayout = (BottomSheetCamerasContent) getInflater().inflate(R.layout.layout_bts_cameras_marker_content, null);

        showWorkspaceToolbar(R.drawable.ic_back_icon_black, false, R.drawable.ic_workspace_tile_cameras, getString(R.string.title_cameras), R.color.colorAppWhite, -1, true, R.drawable.ic_workspace_btn_center_black, false, R.drawable.ic_workspace_btn_zoomout_black, false, new IWorkspaceToolbarClickListener() {
            @Override
            public void onInfoBtnClick() {
            }

            @Override
            public void onMapMyLocBtnClick() {
                deselectMarker();
                zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
            }

            @Override
            public void onMapZoomOutClick() {
                deselectMarker();
                // Fits the map to every camera with a valid location. For example, with two
                // cameras of which one fails Utils.isLocationValid, the bounds hold just the other
                // one. An empty list, or one with no valid location, goes to the default location
                // at zoom 11.
                if (getMap() != null && camerasObject != null && camerasObject.getCameras() != null) {
                    if (camerasObject.getCameras().size() > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        boolean hasValidLocation = false;
                        for (Camera elem : camerasObject.getCameras()) {
                            if (Utils.isLocationValid(elem.getLat(), elem.getLng())) {
                                builder.include(new LatLng(elem.getLat(), elem.getLng()));
                                hasValidLocation = true;
                            }
                        }
                        if (hasValidLocation) {
                            zoomToShowAllPointsFromBounds(builder.build(), ALL_POIS_ZOOM_OFFSET);
                        } else {
                            zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                        }
                    } else {
                        zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                    }
                }
            }
        });

        // The work that needs the map goes on in onMapReady once this async request returns.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onPollingUpdate() {
        // Passes true, so a poll shows no spinner and no error dialog.
        getData(true);
    }

    protected void onResume() {
        super.onResume();
        // Readings come in only while the activity is resumed; onPause removes this listener from
        // both sensors with one call.
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops here and restarts in onStart, but only once a first fetch has been
        // started.
        stopPolling();
        // The stream runs only while the sheet is expanded. It is stopped here and started again
        // in onStart for the same selectedCamera.
        if (btsMarkerContentLayout != null && getCurrBtsState() == BOTTOM_SHEET_STATE_EXPANDED) {
            btsMarkerContentLayout.stopStream();
        }
    }

    @Override
    protected void onStart() { // Always call the superclass method first
        super.onStart();
        if(camerasTask != null) startPolling();
        if (btsMarkerContentLayout != null && getCurrBtsState() == BOTTOM_SHEET_STATE_EXPANDED && selectedCamera != null) {
            btsMarkerContentLayout.startStream(selectedCamera);
        }
    }

    private IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onBottomSheetStateChange(int sheetID, int state) {
            // Hiding the POI sheet clears the selection, which gives the marker its normal icon
            // again.
            if (sheetID == BOTTOM_SHEET_TYPE_POI && state == BOTTOM_SHEET_STATE_HIDDEN) {
                deselectMarker();
            }
            // A collapsed or hidden sheet stops the stream. Expanding starts it again for the
            // current selection.
            if (btsMarkerContentLayout != null && (state == BOTTOM_SHEET_STATE_COLLAPSED || state == BOTTOM_SHEET_STATE_HIDDEN)) {
                btsMarkerContentLayout.stopStream();
            }
            if (btsMarkerContentLayout != null && state == BOTTOM_SHEET_STATE_EXPANDED && selectedCamera != null) {
                btsMarkerContentLayout.startStream(selectedCamera);
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {
        int previousOrientation = orientation;
        orientation = OrientationUtils.getOrientationFromSensorEventWithMagnetic(event, orientation);
        // Open the fullscreen stream when the device turns from portrait to landscape
        if ((orientation == OrientationUtils.ORIENTATION_LANDSCAPE || orientation == OrientationUtils.ORIENTATION_LANDSCAPE_REVERSE)
                && (previousOrientation == OrientationUtils.ORIENTATION_PORTRAIT || previousOrientation == OrientationUtils.ORIENTATION_PORTRAIT_REVERSE) && btsMarkerContentLayout != null && btsMarkerContentLayout.getWholeUrl() != null && getCurrBtsState() >= BOTTOM_SHEET_STATE_EXPANDED) {
            // The previous reading must be portrait, so holding the device in landscape opens the
            // activity once per turn and not on every sensor event. It also needs a stream URL and
            // a sheet state of at least EXPANDED.
            startStreamFullscreen(btsMarkerContentLayout.getWholeUrl());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onCameraIdle() {
        // Rebuilds the cluster items from only the cameras inside the visible bounds. For example,
        // with 120 cameras and 15 in view, 15 items are clustered. The items are cleared first so
        // none are added twice.
        if (camerasObject != null && camerasObject.getCameras() != null) {
            ArrayList<Camera> listReduced = new ArrayList<>();
            mClusterManager.clearItems();
            for (Camera elem : camerasObject.getCameras()) {
                if (isInBounds(elem.getPosition())) {
                    listReduced.add(elem);
                }
            }
            mClusterManager.addItems(listReduced);
            mClusterManager.cluster();
        }
    }

    @Override
    public boolean onClusterClick(Cluster cluster) {
        // Fits the map to the bounds of every camera in the cluster. Returning true marks the
        // click as handled.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Object item : cluster.getItems()) {
            builder.include(((Camera) item).getPosition());
        }

        zoomToShowAllPointsFromBounds(builder.build(), ALL_POIS_ZOOM_OFFSET);
        return true;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        Camera item = (Camera) clusterItem;
        selectMarker(item);
        return true;
    }

    /**
     * Clears selectedCamera and draws the camera's marker again. The order matters:
     * onClusterItemRendered compares against selectedCamera, so clearing it first gives the
     * unselected icon.
     */
    private void deselectMarker() {
        if (selectedCamera != null && getMap() != null) {
            Camera previousCamera = selectedCamera;
            mClusterManager.removeItem(selectedCamera);
            selectedCamera = null;
            mClusterManager.addItem(previousCamera);
            redrawMarker(previousCamera);
        }
    }

    /**
     * Draws the camera's marker again with the icon for its state. The renderer draws only when the
     * clusters change, and a re-added item leaves them as they were.
     */
    private void redrawMarker(Camera camera) {
        CustomClusterRenderer renderer = (CustomClusterRenderer) mClusterManager.getRenderer();
        // The marker is null when there was no previous selection, or when the camera has no
        // marker of its own (for example, it sits inside a cluster). In that case nothing is
        // redrawn.
        Marker marker = camera == null ? null : renderer.getMarker(camera);
        if (marker != null) renderer.onClusterItemRendered(camera, marker);
    }

    public void selectMarker(Camera camera) {
        // Clicking the camera that is already selected, or passing null, changes nothing.
        if (camera != null && !camera.equals(selectedCamera)) {
            Camera previousCamera = selectedCamera;
            selectedCamera = camera;
            // The camera is added again once (removed first, so it is not doubled), and it and
            // the previous selection are drawn again with their icons.
            mClusterManager.removeItem(camera);
            mClusterManager.addItem(camera);
            mClusterManager.cluster();
            redrawMarker(previousCamera);
            redrawMarker(camera);
            // The content gets false, which marks a new selection as opposed to a poll refresh.
            // The header's close callback hides the sheet.
            btsMarkerHeaderLayout.setupData(selectedCamera);
            btsMarkerHeaderLayout.setupCallbacks(btsMarkerHeaderCallbacks);
            btsMarkerContentLayout.setupData(selectedCamera, false);
            // Registering bottomSheetStateCallbacks here is what starts the stream when the sheet
            // expands and clears the selection when it hides.
            setBottomSheet(btsMarkerHeaderLayout, btsMarkerContentLayout, BOTTOM_SHEET_TYPE_POI, bottomSheetStateCallbacks);
            showBottomSheetExpanded();
        }
    }

    BottomSheetCamerasHeader.IBottomSheetCallbacks btsMarkerHeaderCallbacks = new BottomSheetCamerasHeader.IBottomSheetCallbacks() {
        @Override
        public void onBtsClose() {
            hideBottomSheet();
        }
    };

    //Api call and response
    //Cameras
    private void getData(final boolean fromPolling) {
        // There are three cases. A manual load shows the spinner and always starts a new task. A
        // poll starts a task only when the last one is no longer pending or running. With no
        // connection, only a manual load stops the spinner and shows a dialog; a poll fails
        // silently.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
            // params[0] carries fromPolling into the task, and onPostExecute passes it back to
            // setData.
            camerasTask = new CamerasTask().execute(false, null, null);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            if(camerasTask.getStatus() != AsyncTask.Status.PENDING && camerasTask.getStatus() != AsyncTask.Status.RUNNING) {
                camerasTask = new CamerasTask().execute(true, null, null);
            }
        } else {
            if(!fromPolling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
            }
        }
    }

    //Cameras
    private void setData(CamerasObject camerasObject, boolean fromPolling) {
        // A null result from a poll is ignored, and the old list stays on the map. A null result
        // from a manual load shows the no-data dialog.
        if(camerasObject != null || !fromPolling) {
            if(camerasObject == null) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
            }
            else {
                if (fromPolling) {
                    // A poll clears the items so they are not doubled. Only the first manual load
                    // starts polling, so polling begins after data has arrived.
                    mClusterManager.clearItems();
                } else {
                    initialPolling(mActivity);
                    startPollingWhileShown();
                }
                this.camerasObject = camerasObject;
                mClusterManager.addItems(camerasObject.getCameras());
                mClusterManager.cluster();
                // Refresh the open sheet with the selection, moved to the new camera at its place.
                // A poll passes true so the content layout can tell a refresh from a new selection.
                if (selectedCamera != null) {
                    for (Camera camera : camerasObject.getCameras()) {
                        // The new camera at the same position replaces the selection; if several
                        // match, the last one wins. If none match, the old object is kept.
                        if (camera.getPosition().equals(selectedCamera.getPosition())) selectedCamera = camera;
                    }
                    btsMarkerHeaderLayout.setupData(selectedCamera);
                    btsMarkerContentLayout.setupData(selectedCamera, fromPolling);
                }
            }
        }
        if(!fromPolling) {
            // Runs after every manual load, including a failed one: after the delay it hides the
            // spinner and moves the map to the user's location.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(false);
                    zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                }
            }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
        }
    }

    private class CamerasTask extends AsyncTask<Boolean, Void, CamerasObject> {

        /**
         * Set in doInBackground and read in onPostExecute, which Android orders so the value is
         * written before it is read.
         */
        private boolean fromPolling;

        @Override
        protected void onPreExecute() {
        }

        //Cameras
        @Override
        protected CamerasObject doInBackground(Boolean... params) {
            fromPolling = params[0];
            try {
                // The Retrofit call runs synchronously on the task's background thread.
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetCameras api = restAdapter.create(IzmirApi.GetCameras.class);
                final JsonArray resp = api.getCameras();
                ArrayList<Camera> cameras = new ArrayList<Camera>();
                // A null response returns null, which setData treats like a failure. An empty
                // array gives an object with an empty camera list.
                if (resp != null) {
                    for (JsonElement jCamera : resp) {
                        Camera camera = new Camera(jCamera.getAsJsonObject());
                        cameras.add(camera);
                    }
                    return new CamerasObject(0, cameras);
                }
            } catch (RetrofitError e) {
                Timber.e(e);
                // The Toast is posted to the UI thread because doInBackground runs off it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String errorMessage = IzmirApi.resolveApiError(mContext, e);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
            return null;
        }

        //Cameras
        @Override
        protected void onPostExecute(CamerasObject camerasObject) {
            setData(camerasObject, fromPolling);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            // If the style resource is missing, the error is logged and the map keeps its default
            // style.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.cameras));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        mClusterManager = new ClusterManager<Camera>(this, googleMap);
        mClusterManager.setAnimation(false);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        // This renderer picks the camera icons. redrawMarker casts getRenderer() to
        // CustomClusterRenderer, which works because of this line.
        mClusterManager.setRenderer(new CustomClusterRenderer(this, googleMap, mClusterManager));

        // Route marker clicks through the cluster manager.
        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setOnCameraIdleListener(this);

        //Cameras
        getData(false);
    }

    public void startStreamFullscreen(URL url) {
        startActivity(CamerasStreamFullscreenActivity.createIntent(mContext, url));
    }

    private class CustomClusterRenderer extends DefaultClusterRenderer<Camera> {

        CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<Camera> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Camera item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(Camera clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // Replaces the default icon after super has run. It is also called directly from
            // redrawMarker to show a change of selection without reclustering.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(clusterItem, clusterItem.equals(selectedCamera))));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Camera> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            // The cluster icon is built from the cluster's position alone, with the grouped
            // drawable.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getClusterBitmap(cluster.getPosition())));
        }
    }

    private Bitmap getMarkerBitmap(Camera camera, boolean active) {
        int outerOvalColor, outerOvalSelectedColor, ringColor, backgroundColor;
        outerOvalColor = outerOvalSelectedColor = ringColor = backgroundColor = R.color.colorAppCameras;
        // After both assignments, the outer oval and ring are white, and the selected outer oval
        // and background use the cameras color.
        outerOvalColor = ringColor = R.color.colorAppWhite;

        MarkerOptionsProperty cameraMarkerOptions = new MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), R.drawable.marker_icn_camera, null),
                null,
                new LatLng(camera.getLat(), camera.getLng()),
                outerOvalColor,
                outerOvalSelectedColor,
                ringColor,
                backgroundColor,
                active,
                getResources().getDimension(R.dimen.marker_oval_side_padding_2),
                -1
        );

        // The active flag decides whether the selected variant is drawn.
        return getMarkerIconBitmap(cameraMarkerOptions, false);
    }

    private Bitmap getClusterBitmap(LatLng position) {
        int outerOvalColor, outerOvalSelectedColor, ringColor, backgroundColor;
        outerOvalColor = outerOvalSelectedColor = ringColor = backgroundColor = R.color.colorAppCameras;
        // The colors match getMarkerBitmap; here active is always false, so clusters never show as
        // selected.
        outerOvalColor = ringColor = R.color.colorAppWhite;

        MarkerOptionsProperty cameraMarkerOptions = new MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_groupped, null),
                null,
                position,
                outerOvalColor,
                outerOvalSelectedColor,
                ringColor,
                backgroundColor,
                false,
                getResources().getDimension(R.dimen.cluster_oval_side_padding),
                -1
        );

        return getClusterIcon(cameraMarkerOptions);
    }
}
