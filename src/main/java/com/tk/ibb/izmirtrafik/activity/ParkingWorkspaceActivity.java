/*
 * Shows parking lots on a Google Map as clustered markers coloured by free capacity, with a bottom
 * sheet that gives the details of a tapped lot or general info. onCreate builds the toolbar and
 * asks for the map; onMapReady sets up the ClusterManager with CustomClusterRenderer and starts
 * the first load. ParkingTask fetches the lots off the main thread and passes them to setData,
 * which fills the cluster manager and starts polling; each poll runs getData(true) again.
 * parkingObject holds the latest lots, selectedLot is read by the renderer to pick the selected
 * icon, and parkingTask gates both polling and the restart in onStart.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.widget.LinearLayout;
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
import com.tk.ibb.izmirtrafik.model.ParkingLot;
import com.tk.ibb.izmirtrafik.model.ParkingObject;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.view.BottomSheetParkingContent;
import com.tk.ibb.izmirtrafik.view.BottomSheetParkingHeader;

import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

public class ParkingWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener,
        GoogleMap.OnCameraIdleListener, WorkspaceActivity.IPollingListener {

    private static final float USER_LOCATION_CAMERA_ZOOM = 17.0f;
    private static final float DEFAULT_CAMERA_ZOOM = 11.0f;
    /**
     * Passed as the offset to zoomToShowAllPointsFromBounds whenever the camera is fitted around
     * several lots or a cluster.
     */
    private static final int ALL_POIS_ZOOM_OFFSET = 20;

    private Context mContext;
    private ParkingWorkspaceActivity mActivity;
    /**
     * Null until onMapReady runs, so any code that touches it must run after the map is ready.
     */
    private ClusterManager<ParkingLot> mClusterManager;
    /**
     * Null until the first getData(false) call. After that it holds the latest task, and onStart
     * uses its presence as the sign that a load has already begun.
     */
    private AsyncTask<Boolean,Void,ParkingObject> parkingTask;

    private LinearLayout btsWorkspaceHeaderLayout;
    private BottomSheetParkingHeader btsMarkerHeaderLayout;
    private BottomSheetParkingContent btsMarkerContentLayout;

    private Handler mHandler;
    /**
     * The latest non-null response. A failed poll keeps the previous one.
     */
    private ParkingObject parkingObject;
    /**
     * The lot whose marker shows the selected icon and whose details fill the marker sheet. It is
     * null when no lot is selected.
     */
    private ParkingLot selectedLot;

    public static Intent createIntent(Context context)   {
        return new Intent(context, ParkingWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_workspace);

        initWorkspaceMap(true);
        initSwipeRefreshLayout(R.color.colorAppParking, R.color.colorAppParking);

        this.mContext = this;
        this.mActivity = this;
        this.mHandler = new Handler();

        btsMarkerHeaderLayout = (BottomSheetParkingHeader) getInflater().inflate(
                R.layout.layout_bts_parking_marker_header, null);
        btsMarkerContentLayout = (BottomSheetParkingContent) getInflater().inflate(R.layout
                .layout_bts_parking_marker_content, null);

        showWorkspaceToolbar(R.drawable.ic_back_icon_black, true,
                R.drawable.ic_workspace_tile_parking,
                getString(R.string.title_parking),
                R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black, true,
                R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onInfoBtnClick() {
                        // The workspace header is inflated once, on the first info tap, and reused
                        // on later taps.
                        if (btsWorkspaceHeaderLayout == null) {
                            btsWorkspaceHeaderLayout = (LinearLayout) getInflater().inflate(
                                    R.layout.layout_bts_parking_workspace_header, null);
                            LinearLayout closeBtn = (LinearLayout) btsWorkspaceHeaderLayout
                                    .findViewById(R.id.ll_bts_header_parking_close);
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideBottomSheet();
                                }
                            });
                        }
                        // If the workspace sheet is already in place it is only toggled; otherwise
                        // the current sheet is swapped for it.
                        if (getCurrBtsType() == BOTTOM_SHEET_TYPE_WORKSPACE) showOrHideBottomSheet();
                        else setBtsTypeWorkspace();
                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                        deselectMarker();
                        zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        deselectMarker();
                        if (getMap() == null) return;

                        // Lots without a valid location are left out of the bounds. For example,
                        // with three lots where one has an invalid position, the camera is fitted
                        // around the other two. With an empty list the camera goes to the default
                        // location.
                        if (parkingObject != null && parkingObject.getLots() != null) {
                            if (parkingObject.getLots().size() > 0) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (ParkingLot lot : parkingObject.getLots()) {
                                    if (Utils.isLocationValid(lot.getLat(), lot.getLng())) {
                                        builder.include(new LatLng(lot.getLat(), lot.getLng()));
                                    }
                                }
                                zoomToShowAllPointsFromBounds(builder.build(), ALL_POIS_ZOOM_OFFSET);
                            }
                            else
                                zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                        }
                    }
                });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    private void setBtsTypeWorkspace() {
        // The current sheet is hidden first. The new content is set and shown only after
        // BTS_HIDING_DELAY, so the swap happens after the hide.
        hideBottomSheet();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deselectMarker();
                // The selection is cleared here as well, so no lot stays highlighted while the
                // sheet shows workspace info.
                setBottomSheet(btsWorkspaceHeaderLayout, null, BOTTOM_SHEET_TYPE_WORKSPACE, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    private void setBtsTypeMarker() {
        hideBottomSheet();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBottomSheet(btsMarkerHeaderLayout, btsMarkerContentLayout,
                        BOTTOM_SHEET_TYPE_POI, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks =
            new WorkspaceActivity.IWorkspaceBottomSheetChangeListener() {
                @Override
                public void onBottomSheetStateChange(int type, int state) {
                    // Hiding a lot's sheet, for example by its close button, clears the selection
                    // so its marker returns to the unselected icon.
                    if (type == BOTTOM_SHEET_TYPE_POI && state == BOTTOM_SHEET_STATE_HIDDEN) {
                        deselectMarker();
                    }
                }
            };

    BottomSheetParkingHeader.IBottomSheetCallbacks btsMarkerHeaderCallbacks =
            new BottomSheetParkingHeader.IBottomSheetCallbacks() {
                @Override
                public void onBtsClose() {
                    hideBottomSheet();
                }
            };

    @Override
    public void onPollingUpdate() {
        // Each polling tick asks for a refresh. getData skips it while the previous task is still
        // pending or running.
        getData(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Polling is restarted only if a load has already been started. The first start comes from
        // setData after the initial load succeeds.
        if (parkingTask != null) startPolling();
    }

    @Override
    public void onCameraIdle() {
        // The cluster manager's items are rebuilt from only the lots that isInBounds accepts for
        // the current camera. This listener replaces the ClusterManager's own one, so this is the
        // step where clustering runs again after each camera move.
        if (parkingObject != null && parkingObject.getLots() != null) {
            ArrayList<ParkingLot> visibleLots = new ArrayList<>();
            mClusterManager.clearItems();

            for (ParkingLot l : parkingObject.getLots()) {
                if (isInBounds(l.getPosition())) visibleLots.add(l);
            }
            mClusterManager.addItems(visibleLots);
            mClusterManager.cluster();
        }
    }

    @Override
    public boolean onClusterClick(Cluster cluster) {
        // The camera is fitted around every lot in the tapped cluster, which usually splits it at
        // the new zoom. Returning true consumes the tap.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Object o : cluster.getItems()) {
            ParkingLot lot = (ParkingLot) o;
            builder.include(lot.getPosition());
        }
        zoomToShowAllPointsFromBounds(builder.build(), ALL_POIS_ZOOM_OFFSET);
        return true;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        ParkingLot lot = (ParkingLot) clusterItem;
        // Returning true consumes the tap, so the selection and sheet handled here take its place.
        selectMarker(lot);
        return true;
    }

    private void deselectMarker() {
        if (selectedLot != null && getMap() != null) {
            // The lot is removed, added back and drawn again. selectedLot is cleared before that,
            // so the equality check in onClusterItemRendered picks the unselected icon.
            ParkingLot previousParkingLot = selectedLot;
            mClusterManager.removeItem(selectedLot);
            selectedLot = null;
            mClusterManager.addItem(previousParkingLot);
            redrawMarker(previousParkingLot);
        }
    }

    /**
     * Draws the lot's marker again with the icon for its state. The renderer draws only when the
     * clusters change, and a re-added item leaves them as they were.
     */
    private void redrawMarker(ParkingLot lot) {
        // getMarker gives null when the lot has no marker of its own, for example when it sits
        // inside a cluster, so those lots are skipped.
        CustomClusterRenderer renderer = (CustomClusterRenderer) mClusterManager.getRenderer();
        Marker marker = lot == null ? null : renderer.getMarker(lot);
        if (marker != null) renderer.onClusterItemRendered(lot, marker);
    }

    public void selectMarker(ParkingLot lot) {
        // Tapping the lot that is already selected does nothing.
        if (lot != null && !lot.equals(selectedLot)) {
            // selectedLot must be set before cluster() runs, because the renderer compares each
            // item with it to choose the selected icon. The lot is removed before it is added
            // back, so it is not doubled, and it and the previous selection are drawn again.
            ParkingLot previousParkingLot = selectedLot;
            selectedLot = lot;
            mClusterManager.removeItem(selectedLot);
            mClusterManager.addItem(selectedLot);
            mClusterManager.cluster();
            redrawMarker(previousParkingLot);
            redrawMarker(lot);

            setBottomSheet(btsMarkerHeaderLayout, btsMarkerContentLayout,
                    BOTTOM_SHEET_TYPE_POI, bottomSheetStateCallbacks);
            showBottomSheetPeek();
            btsMarkerHeaderLayout.setupData(selectedLot);
            btsMarkerHeaderLayout.setupCallbacks(btsMarkerHeaderCallbacks);
            btsMarkerContentLayout.setupData(selectedLot);

            // When another sheet type is showing, the sheet is swapped after the hide delay. When
            // a lot's sheet is already open, only the peek height is measured again for the new
            // header and the sheet is shown.
            if (getCurrBtsType() != BOTTOM_SHEET_TYPE_POI) setBtsTypeMarker();
            else {
                evaluatePeekHeight(btsMarkerHeaderLayout);
                showBottomSheet();
            }
        }
    }

    private void getData(boolean fromPolling) {
        // For a user-initiated load the refresh spinner is turned on and a new task is started
        // with the polling flag false.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
            parkingTask = new ParkingTask().execute(false, null, null);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            // A poll starts a new task only after the previous one has finished. For example, a
            // tick that arrives while a slow request is still running is dropped, so requests
            // never overlap.
            if (parkingTask.getStatus() != AsyncTask.Status.PENDING &&
                    parkingTask.getStatus() != AsyncTask.Status.RUNNING)
                parkingTask = new ParkingTask().execute(true, null, null);
        } else {
            // No internet connection: only report it for a user-initiated load.
            if (!fromPolling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showDialog(getString(R.string.dialog_error),
                        getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
            }
        }
    }

    private void setData(ParkingObject parking, boolean fromPolling) {
        if (parking != null) {
            // A poll clears the old items before the new list is added, so lots are not doubled.
            // The first load has nothing to clear.
            if (fromPolling)  mClusterManager.clearItems();
            else {
                // Startup tasks. Polling starts only while the screen is shown; else onStart
                // starts it.
                initialPolling(mActivity);
                startPollingWhileShown();
            }
            parkingObject = parking;
            mClusterManager.addItems(parkingObject.getLots());
            mClusterManager.cluster();
            // The open sheet for the selected lot is refilled so its numbers follow each update.
            // The selection moves to the new lot at the same place.
            if (selectedLot != null) {
                for (ParkingLot lot : parkingObject.getLots()) {
                    // The loop has no break, so if several lots share the selected position, the
                    // last one wins. If none matches, selectedLot keeps the old object.
                    if (lot.getPosition().equals(selectedLot.getPosition())) selectedLot = lot;
                }
                btsMarkerHeaderLayout.setupData(selectedLot);
                btsMarkerContentLayout.setupData(selectedLot);
            }
        } else {
            // Show error dialog if the initial load returned no data.
            if (!fromPolling)
                showDialog(getString(R.string.dialog_no_data_title),
                        getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
        }

        if (!fromPolling) {
            // This runs for every initial load, even a failed one. After the delay the spinner
            // stops and the camera moves to the user's location.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(false);
                    zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                }
            }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        try {
            // If the style resource cannot be found, the error is logged and the map keeps its
            // default style.
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.parking));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        mClusterManager = new ClusterManager<>(this, googleMap);
        // Animation is turned off, so markers appear at once when clusters split or merge.
        mClusterManager.setAnimation(false);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setRenderer(new CustomClusterRenderer(this, googleMap, mClusterManager));
        // Marker taps go to the ClusterManager, which routes them to onClusterClick or
        // onClusterItemClick.
        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setOnCameraIdleListener(this);

        // Load the data once the map is ready.
        getData(false);
    }

    /**
     * Builds the lot's marker icon showing its free-space count. A missing or empty status,
     * missing occupancy, or a negative free or occupied count gives the disabled colour and the
     * string_na text. Otherwise 15 free gives green with "15", and 0 free gives red with "0".
     */
    private Bitmap getMarkerBitmap(ParkingLot lot, boolean isSelected) {
        int bgColor;
        String freeCapacity;

        if (lot.getStatus() == null || lot.getStatus().equals("") ||
                lot.getOccupancy() == null || lot.getOccupancy().getTotal().getFree() < 0 ||
                lot.getOccupancy().getTotal().getOccupied() < 0) {
            bgColor = R.color.colorAppParkingDisabled;
            freeCapacity = getString(R.string.string_na);
        } else {
            freeCapacity = String.valueOf(lot.getOccupancy().getTotal().getFree());

            if (lot.getOccupancy().getTotal().getFree() > 0) bgColor = R.color.colorAppParkingGreen;
            else bgColor = R.color.colorAppParkingRed;
        }

        MarkerOptionsProperty property = new MarkerOptionsProperty(
                null,
                freeCapacity,
                new LatLng(lot.getLat(), lot.getLng()), // Marker's co-ordinate.
                R.color.colorAppWhite,
                R.color.colorAppParking,
                R.color.colorAppWhite,
                bgColor,
                isSelected, // Tells the selected status.
                getResources().getDimension(R.dimen.marker_oval_side_padding_parking),
                -1
        );

        // Get generated custom marker.
        return getMarkerIconBitmap(property, false);
    }

    private Bitmap getClusterBitmap(Cluster cluster) {
        // A cluster is red unless at least one of its lots has free space. For example, lots with
        // 0, 0 and 3 free make it green, and the loop stops at the third lot.
        int bgColorResID = R.color.colorAppParkingRed;

        for (Object o : cluster.getItems()) {
            ParkingLot lot = (ParkingLot) o;
            if (lot.getOccupancy() != null && lot.getOccupancy().getTotal().getFree() > 0) {
                bgColorResID = R.color.colorAppParkingGreen;
                break;
            }
        }

        // The cluster icon uses the grouped vector drawable and has no text label. Its fill and
        // border both use the colour chosen above.
        MarkerOptionsProperty property = new MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(),
                        R.drawable.ic_marker_icn_groupped, null),
                null,
                cluster.getPosition(),
                R.color.colorAppWhite,
                bgColorResID,
                R.color.colorAppWhite,
                bgColorResID,
                false, // A cluster is never selected.
                getResources().getDimension(R.dimen.cluster_oval_side_padding),
                -1
        );

        // Get the generated Bitmap icon for cluster.
        return getClusterIcon(property);
    }

    /**
     * Fetches all lots on a background thread and hands the result to setData on the main thread.
     * It returns null when the response is null or the request fails.
     */
    public class ParkingTask extends AsyncTask<Boolean, Void, ParkingObject> {
        private boolean fromPolling;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ParkingObject doInBackground(Boolean... fromPolling) {
            // Only the first argument is read, so execute(false, null, null) and execute(true,
            // null, null) differ only in that flag. It is stored on the task because
            // onPostExecute has no access to the arguments, and before the request, so a failed
            // poll stays a poll.
            this.fromPolling = fromPolling[0];
            try {
                // The call to the API blocks, which is allowed here because doInBackground runs
                // off the main thread.
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetParking parkingApi = restAdapter.create(IzmirApi.GetParking.class);
                JsonArray resp = parkingApi.getParking();

                ArrayList<ParkingLot> lots = new ArrayList<>();

                if (resp != null) {
                    for (JsonElement jLot : resp) {
                        // Each array element is read as a JSON object and becomes one ParkingLot,
                        // in response order.
                        ParkingLot lot = new ParkingLot(jLot.getAsJsonObject());
                        lots.add(lot);
                    }

                    return new ParkingObject(0, lots);
                }
            } catch (final RetrofitError e) {
                Timber.e(e);
                // Toasts need the main thread, so the error message is posted there. The method
                // then falls through to return null.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = IzmirApi.resolveApiError(mContext, e);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(ParkingObject parkingObject) {
            // Runs on the main thread with the stored flag, so setData knows whether to clear the
            // old items and whether to show dialogs.
            setData(parkingObject, fromPolling);
        }
    }

    // Custom renderer for managing cluster item icons.
    private class CustomClusterRenderer extends DefaultClusterRenderer<ParkingLot> {

        CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<ParkingLot> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(ParkingLot item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(ParkingLot clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // The icon is set after the marker exists and is chosen by comparing the lot with
            // selectedLot. This is why selection code changes selectedLot before asking for a
            // redraw.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                    getMarkerBitmap(clusterItem,
                            clusterItem.equals(selectedLot))));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ParkingLot> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            // The cluster icon is set on the options before the marker is created, so cluster
            // markers are never redrawn by hand.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getClusterBitmap(cluster)));
        }
    }
}
