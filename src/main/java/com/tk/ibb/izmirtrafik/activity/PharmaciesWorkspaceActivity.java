/*
 * Shows pharmacies on a Google Map, grouped into clusters, and keeps the list fresh by polling.
 * onMapReady sets the map style, the ClusterManager and its renderer, then starts the first user
 * load. PharmaciesTask fetches the list off the main thread, setData puts it into the cluster
 * manager, and each camera stop then refills the manager with only the pharmacies in view. Tapping
 * a single marker makes it selectedPharmacy, redraws its icon as active and fills the marker
 * bottom sheet; hiding that sheet, the centre and zoom-out buttons and the workspace sheet clear
 * the selection again. Polling begins after the first successful user load, stops in onStop and
 * resumes in onStart once a load has been started.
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
import android.widget.RelativeLayout;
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
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.Pharmacy;
import com.tk.ibb.izmirtrafik.model.PharmacyObject;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.view.BottomSheetPharmacyContent;
import com.tk.ibb.izmirtrafik.view.BottomSheetPharmacyHeader;

import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

public class PharmaciesWorkspaceActivity extends WorkspaceActivity implements
        OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<Pharmacy>,
        ClusterManager.OnClusterItemClickListener<Pharmacy>,
        GoogleMap.OnCameraIdleListener,
        WorkspaceActivity.IPollingListener {

    /**
     * Passed as the offset to zoomToShowAllPointsFromBounds whenever the camera is fitted to a set
     * of pharmacies, both from the zoom-out button and from a cluster tap.
     */
    private static final int ALL_POIS_ZOOM_OFFSET = 20;
    /**
     * Google Maps zoom level used by the zoom-out button when the loaded list is empty.
     */
    private static final float DEFAULT_CAMERA_ZOOM = 11f;
    /**
     * Zoom level for centring on the user, used by the centre button and after each user load.
     */
    private static final float USER_LOCATION_CAMERA_ZOOM = 17f;

    private PharmaciesWorkspaceActivity mActivity;
    private Context mContext;
    /**
     * Created in onCreate on the main thread, so every delayed runnable posted through it also
     * runs on the main thread and may touch views and the cluster manager.
     */
    private Handler mHandler;

    /**
     * Inflated on the first info button tap and reused for every later one.
     */
    private RelativeLayout btsWorkspaceHeaderLayout;

    private BottomSheetPharmacyHeader btsMarkerHeaderLayout;
    private BottomSheetPharmacyContent btsMarkerContentLayout;

    /**
     * Latest loaded list. It stays null until the first non-null result and is replaced whole by
     * each later one; onCameraIdle and the zoom-out button read it.
     */
    private PharmacyObject pharmacyObject;
    private ClusterManager<Pharmacy> mClusterManager;
    /**
     * The one pharmacy whose marker is drawn active and shown in the marker sheet, or null. It is
     * compared with equals, so both the renderer's active check and the repeated-tap check depend
     * on Pharmacy.equals.
     */
    private Pharmacy selectedPharmacy;

    /**
     * Last task started by getData. Polling reads its status to avoid overlapping requests, and
     * onStart treats a non-null value as the sign that a load has already been started.
     */
    private AsyncTask<Boolean, Void, PharmacyObject> pharmaciesTask;

    public static Intent createIntent(Context context) {
        return new Intent(context, PharmaciesWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacies_workspace);

        initWorkspaceMap(true);
        initSwipeRefreshLayout(R.color.colorAppPharmacy, R.color.colorAppPharmacy);

        mContext = this;
        mActivity = this;
        mHandler = new Handler();

        // Both marker sheet views are inflated once here and refilled through setupData for each
        // selection, not inflated again.
        btsMarkerHeaderLayout = (BottomSheetPharmacyHeader) getInflater().inflate(R.layout.layout_bts_pharmacy_marker_header, null);
        btsMarkerContentLayout = (BottomSheetPharmacyContent) getInflater().inflate(R.layout.layout_bts_pharmacy_marker_content, null);

        showWorkspaceToolbar(
                R.drawable.ic_back_icon_black,
                true,
                R.drawable.ic_workspace_tile_pharmacies,
                getString(R.string.title_pharmacy),
                R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black,
                true,
                R.drawable.ic_workspace_btn_center_black,
                true,
                R.drawable.ic_workspace_btn_zoomout_black,
                true,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onInfoBtnClick() {
                        // Inflated only once and kept for later taps.
                        if (btsWorkspaceHeaderLayout == null) {
                            btsWorkspaceHeaderLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_pharmacy_workspace_header, null);
                        }

                        // A second tap while the workspace sheet is current toggles it; while the
                        // marker sheet is current, the tap swaps to the workspace sheet.
                        if (getCurrBtsType() == BOTTOM_SHEET_TYPE_WORKSPACE) {
                            showOrHideBottomSheet();
                        } else {
                            setBtsTypeWorkspace();
                        }
                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                        deselectMarker();
                        zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        deselectMarker();

                        // Does nothing until a list has been loaded. Only pharmacies with a valid
                        // location go into the bounds, and an empty list falls back to the default
                        // location.
                        if (getMap() != null && pharmacyObject != null && pharmacyObject.getPharmacies() != null) {
                            if (pharmacyObject.getPharmacies().size() > 0) {
                                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                                for (Pharmacy p : pharmacyObject.getPharmacies()) {
                                    if (Utils.isLocationValid(p.getLat(), p.getLng())) {
                                        boundsBuilder.include(new LatLng(p.getLat(), p.getLng()));
                                    }
                                }
                                zoomToShowAllPointsFromBounds(boundsBuilder.build(), ALL_POIS_ZOOM_OFFSET);
                            } else {
                                zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                            }
                        }
                    }
                }
        );

        // onMapReady is called back from here; it creates mClusterManager and starts the first
        // load.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Hides the current sheet first and swaps its content only after BTS_HIDING_DELAY, so the new
     * sheet opens from hidden. The selection is dropped because the workspace sheet shows no
     * pharmacy.
     */
    private void setBtsTypeWorkspace() {
        hideBottomSheet();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deselectMarker();
                setBottomSheet(btsWorkspaceHeaderLayout, null, BOTTOM_SHEET_TYPE_WORKSPACE, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * Same hide, wait and show order as setBtsTypeWorkspace, but it keeps selectedPharmacy, which
     * selectMarker has just set and bound to these views.
     */
    private void setBtsTypeMarker() {
        hideBottomSheet();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBottomSheet(btsMarkerHeaderLayout, btsMarkerContentLayout, BOTTOM_SHEET_TYPE_POI, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * Handed to the base class with each sheet swap, so hiding the marker sheet, for example
     * through its close button, also clears the map selection.
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onBottomSheetStateChange(int btsType, int btsState) {
            // Marker bottom sheet (101) reached state 200: drop the selection
            if (btsType == BOTTOM_SHEET_TYPE_POI && btsState == BOTTOM_SHEET_STATE_HIDDEN) {
                deselectMarker();
            }
        }
    };

    /**
     * Each tick reloads quietly: no spinner and no no-data dialog, though a request error still
     * shows its toast.
     */
    @Override
    public void onPollingUpdate() {
        // Polling tick'de yapilacak olan islem....
        getData(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
    }

    /**
     * The first onStart comes before any load, so polling is not started here then; setData starts
     * it after the first successful user load.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Polling yeniden basladiginda...
        if (pharmaciesTask != null) {
            startPolling();
        }
    }

    /**
     * Rebuilds the cluster manager from the full list each time the camera stops, keeping only
     * pharmacies for which isInBounds holds. For example, with 120 pharmacies loaded and 15
     * passing the check, the manager ends up holding just those 15.
     */
    @Override
    public void onCameraIdle() {
        if (pharmacyObject != null && pharmacyObject.getPharmacies() != null) {
            ArrayList<Pharmacy> pharmaciesInScreen = new ArrayList<>();
            mClusterManager.clearItems();
            for (Pharmacy p : pharmacyObject.getPharmacies()) {
                if (isInBounds(p.getPosition())) {
                    pharmaciesInScreen.add(p);
                }
            }
            mClusterManager.addItems(pharmaciesInScreen);
            mClusterManager.cluster();
        }
    }

    /**
     * Fits the camera around every pharmacy in the tapped cluster. Returning true stops the map's
     * default marker-click handling, so this is the only camera move, and its idle event then
     * reclusters.
     */
    @Override
    public boolean onClusterClick(Cluster<Pharmacy> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Pharmacy item : cluster.getItems()) {
            builder.include(item.getPosition());
        }

        zoomToShowAllPointsFromBounds(builder.build(), ALL_POIS_ZOOM_OFFSET);

        return true;
    }

    /**
     * Returning true, even for null, keeps the map from running its own marker-click behaviour.
     */
    @Override
    public boolean onClusterItemClick(Pharmacy clusterItem) {
        if (clusterItem != null) {
            selectMarker(clusterItem);
        }
        return true;
    }

    /**
     * Does nothing when nothing is selected or the map is not ready yet.
     */
    private void deselectMarker() {
        if (selectedPharmacy != null && getMap() != null) {
            Pharmacy previousPharmacy = selectedPharmacy;
            // The item is removed, re-added and drawn again. selectedPharmacy is nulled before
            // that, so its icon is drawn inactive.
            mClusterManager.removeItem(selectedPharmacy);
            selectedPharmacy = null;
            mClusterManager.addItem(previousPharmacy);
            redrawMarker(previousPharmacy);
        }
    }

    /**
     * Draws the pharmacy's marker again with the icon for its state. The renderer draws only when the
     * clusters change, and a re-added item leaves them as they were.
     */
    private void redrawMarker(Pharmacy pharmacy) {
        CustomClusterRenderer renderer = (CustomClusterRenderer) mClusterManager.getRenderer();
        // The renderer may have no marker for an item, for example while the item sits inside a
        // cluster; nothing is redrawn then.
        Marker marker = pharmacy == null ? null : renderer.getMarker(pharmacy);
        if (marker != null) renderer.onClusterItemRendered(pharmacy, marker);
    }

    public void selectMarker(Pharmacy item) {
        // Tapping the already selected pharmacy does nothing. For example, with A selected,
        // tapping B makes B selectedPharmacy, redraws A inactive and B active, then binds both
        // sheet views to B.
        if (item != null && !item.equals(selectedPharmacy)) {
            Pharmacy previousPharmacy = selectedPharmacy;
            selectedPharmacy = item;
            // The item is added again once (removed first, so it is not doubled), and it and the
            // previous selection are drawn again: onClusterItemRendered now sees this item as
            // selectedPharmacy and draws the active icon.
            mClusterManager.removeItem(selectedPharmacy);
            mClusterManager.addItem(selectedPharmacy);
            mClusterManager.cluster();
            redrawMarker(previousPharmacy);
            redrawMarker(item);

            btsMarkerHeaderLayout.setupData(selectedPharmacy);
            btsMarkerHeaderLayout.setupCallbacks(btsMarkerHeaderCallbacks);
            btsMarkerContentLayout.setupData(selectedPharmacy);

            // If the marker sheet is already current, only its views are rebound, so the peek
            // height is measured again for the new header instead of swapping sheets.
            if (getCurrBtsType() != BOTTOM_SHEET_TYPE_POI) {
                setBtsTypeMarker();
            } else {
                evaluatePeekHeight(btsMarkerHeaderLayout);
                showBottomSheet();
            }
        }
    }

    /**
     * The close button only hides the sheet; the deselection follows from
     * bottomSheetStateCallbacks.
     */
    BottomSheetPharmacyHeader.IBottomSheetCallbacks btsMarkerHeaderCallbacks = new BottomSheetPharmacyHeader.IBottomSheetCallbacks() {
        @Override
        public void onBtsClose() {
            hideBottomSheet();
        }
    };

    private void getData(boolean fromPolling) {
        // A user load shows the spinner and always starts a task. A polling tick starts one only
        // when the previous task is neither pending nor running, so requests never overlap;
        // pharmaciesTask is set here because polling starts only after a user load. With no
        // connection, a polling tick is skipped without a message.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
            pharmaciesTask
                    = new PharmaciesTask().execute(false, null, null);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            // PENDING means created but not yet run, so only a FINISHED task lets a tick start a
            // new request.
            if (pharmaciesTask.getStatus() != AsyncTask.Status.PENDING && pharmaciesTask.getStatus() != AsyncTask.Status.RUNNING) {
                pharmaciesTask
                        = new PharmaciesTask().execute(true, null, null);
            }
        } else if (!fromPolling) {
            getSwipeRefreshLayout().setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }

    /**
     * A null result from a polling tick is ignored, while one from a user load shows the no-data
     * dialog. For example, a failed tick keeps the old markers on the map, because the manager is
     * cleared only once a new list has arrived.
     */
    private void setData(PharmacyObject pharmacyObject, boolean fromPolling) {
        if (pharmacyObject != null || !fromPolling) {
            if (pharmacyObject == null) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
            } else {
                if (fromPolling) {
                    // Only polling results clear the manager first; a user load adds to it as it
                    // stands.
                    mClusterManager.clearItems();
                } else {
                    // Polling starts only after the first successful user load, while the screen
                    // is shown; else onStart starts it.
                    initialPolling(mActivity);
                    startPollingWhileShown();
                }

                this.pharmacyObject = pharmacyObject;
                mClusterManager.addItems(pharmacyObject.getPharmacies());
                mClusterManager.cluster();
                // The open sheets are bound again after the list is replaced, to the new pharmacy
                // at the selected one's place.
                if (selectedPharmacy != null) {
                    // Matched by position, not equals, because each load builds new Pharmacy
                    // objects. If several share the position, the last one wins; if none matches,
                    // the old object stays selected.
                    for (Pharmacy p : pharmacyObject.getPharmacies()) {
                        if (p.getPosition().equals(selectedPharmacy.getPosition())) selectedPharmacy = p;
                    }
                    btsMarkerHeaderLayout.setupData(selectedPharmacy);
                    btsMarkerContentLayout.setupData(selectedPharmacy);
                }
            }
        }

        // Runs after every user load that reaches here, failed or not: the spinner stops and the
        // camera moves to the user after HIDE_SWIPE_REFRESH_LAYOUT_DELAY.
        if (!fromPolling) {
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

        // A missing style resource is only logged, and the map keeps its default style.
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            this, R.raw.accidents_closures_pharmacies));

        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // Animation is off, so markers appear and change without transitions when items are
        // re-added on selection and on each camera stop.
        mClusterManager = new ClusterManager<>(this, googleMap);
        mClusterManager.setAnimation(false);

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setRenderer(new CustomClusterRenderer(this, googleMap, mClusterManager));

        // Marker taps go to the cluster manager, which routes them to onClusterClick or
        // onClusterItemClick. The camera-idle listener is this activity rather than the manager,
        // so onCameraIdle calls cluster itself.
        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setOnCameraIdleListener(this);
        // Started only here, because setData needs mClusterManager.
        getData(false);
    }

    /**
     * Item icons are set after the marker exists, so redrawMarker can call onClusterItemRendered
     * again when the selection changes. Cluster icons are set on the options before the marker is
     * made.
     */
    private class CustomClusterRenderer extends DefaultClusterRenderer<Pharmacy> {
        CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<Pharmacy> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Leaves item marker options to the default renderer; the icon comes later, in
         * onClusterItemRendered.
         */
        @Override
        protected void onBeforeClusterItemRendered(Pharmacy item,
                                                   MarkerOptions markerOptions) {

            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(Pharmacy clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // Active means this item equals selectedPharmacy, so this one call draws both the
            // selected and the plain state.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                    getMarkerBitmap(clusterItem, clusterItem.equals(selectedPharmacy))));
        }

        @Override
        protected void onBeforeClusterRendered(final Cluster<Pharmacy> cluster,
                                               MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getClusterBitmap(cluster.getPosition(), cluster)));
        }
    }

    /**
     * Picks the fill colour from the status string: Opened gives the pharmacy colour, Closing
     * gives orange, and Closed or any other value gives grey. isActive is only passed through to
     * MarkerOptionsProperty.
     */
    private Bitmap getMarkerBitmap(Pharmacy pharmacy, boolean isActive) {
        int bgColorResID;
        if (pharmacy.getStatus().equals("Opened")) {
            bgColorResID = R.color.colorAppPharmacy;
        } else if (pharmacy.getStatus().equals("Closing")) {
            bgColorResID = R.color.colorAppPharmacyOrange;
        } else if (pharmacy.getStatus().equals("Closed")) {
            bgColorResID = R.color.colorAppPharmacyGrey;
        } else {
            bgColorResID = R.color.colorAppPharmacyGrey;
        }

        MarkerOptionsProperty markerOptionsProperty = new MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_pharmacy, null),
                null,
                new LatLng(pharmacy.getLat(), pharmacy.getLng()),
                R.color.colorAppWhite,
                R.color.colorAppPharmacy,
                R.color.colorAppWhite,
                bgColorResID,
                isActive,
                getResources().getDimension(R.dimen.marker_oval_side_padding_2),
                -1);

        return getMarkerIconBitmap(markerOptionsProperty, false);
    }

    /**
     * Colours the cluster grey if any member is Closed, otherwise in the pharmacy colour; Closing
     * members do not change it. For example, Opened, Closing and Closed give grey, while Opened
     * and Closing give the pharmacy colour.
     */
    private Bitmap getClusterBitmap(LatLng position, Cluster<Pharmacy> cluster) {
        int bgColorResID = R.color.colorAppPharmacy;

        for (Pharmacy p : cluster.getItems()) {
            if ("Closed".equals(p.getStatus())) {
                bgColorResID = R.color.colorAppPharmacyGrey;
                break;
            }
        }

        MarkerOptionsProperty markerOptionsProperty = new MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_groupped, null),
                null,
                position,
                R.color.colorAppWhite,
                bgColorResID,
                R.color.colorAppWhite,
                bgColorResID,
                false,
                getResources().getDimension(R.dimen.cluster_oval_side_padding),
                -1);

        return getClusterIcon(markerOptionsProperty);
    }

    /**
     * Fetches the list off the main thread and hands it to setData on the main thread. Only the
     * first parameter, fromPolling, is read; the two extra nulls from getData are ignored.
     */
    private class PharmaciesTask extends AsyncTask<Boolean, Void, PharmacyObject> {
        private boolean fromPolling;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected PharmacyObject doInBackground(Boolean... params) {
            fromPolling = params[0];
            try {

                // The request runs synchronously on this background thread.
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);

                IzmirApi.GetPharmacies pharmaciesApi = restAdapter.create(IzmirApi.GetPharmacies.class);
                JsonArray resp = pharmaciesApi.getPharmacies();

                ArrayList<Pharmacy> pharmacies = new ArrayList<>();
                // A null response falls through to the null result, which setData handles like a
                // failure.
                if (resp != null) {
                    for (JsonElement jPharm : resp) {
                        // Each array element becomes one Pharmacy, built from its JSON object.
                        Pharmacy pharm = new Pharmacy(jPharm.getAsJsonObject());
                        pharmacies.add(pharm);
                    }

                    return new PharmacyObject(0, pharmacies);
                }
            } catch (final RetrofitError e) {
                // Request errors are logged and then shown as a toast posted to the UI thread. The
                // task still returns null, so a user load also gets the no-data dialog.
                Timber.e(e);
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
        protected void onPostExecute(PharmacyObject pharmacyObject) {
            // Runs on the main thread. fromPolling was stored in doInBackground, so the result is
            // handled the same way the request was started.
            setData(pharmacyObject, fromPolling);
        }
    }
}
