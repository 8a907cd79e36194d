/*
 * Shows pedestrian zones as coloured, clickable polygons on a map, loaded from a web API and
 * refreshed by polling. Once the map is ready, onMapReady calls getData, which runs
 * PedestrianZoneTask off the UI thread. Its result comes back through setData, which draws one
 * polygon per zone and records it in polygonsDataHashMap. Clicking a polygon goes through
 * selectPolygon, which redraws it with a black outline, fills the bottom sheet with its zone and
 * zooms to it; deselectPolygon undoes the outline. Polling calls getData(true), which replaces
 * every drawn polygon and re-selects the zone whose points match the previous selection.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.Area;
import com.tk.ibb.izmirtrafik.model.PedestrianZoneObject;
import com.tk.ibb.izmirtrafik.model.PedestrianZoneZone;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.view.BottomSheetPedestrianZoneContent;
import com.tk.ibb.izmirtrafik.view.BottomSheetPedestrianZoneHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Pedestrian Zone Workspace Activity.
 */
public class PedestrianZoneWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, GoogleMap.OnPolygonClickListener, WorkspaceActivity.IPollingListener {

    /**
     * Zoom used when centring on the user's location, both from the toolbar button and after each
     * user-triggered load.
     */
    private static final float USER_LOCATION_CAMERA_ZOOM = 17.0F;
    private static final float DEFAULT_CAMERA_ZOOM = 11;
    /**
     * Offsets passed to zoomToShowAllPointsFromBounds: 20 when fitting every zone, 25 when fitting
     * only the selected zone.
     */
    private static final int ALL_POIS_ZOOM_OFFSET = 20;
    private static final int CURRENT_ZONE_ZOOM_OFFSET = 25;

    /**
     * Most recent load task. getData checks its status so that a polling refresh does not start
     * while one is pending or running, and onStart treats a non-null value as proof that the first
     * load has begun.
     */
    private AsyncTask<Boolean, Void, PedestrianZoneObject> pedestrianZoneTask;
    /**
     * Zones from the last successful load, kept for the zoom-out button.
     */
    private PedestrianZoneObject pedestrianZones;
    /**
     * Polygon currently drawn with the black selected outline, or null when no zone is selected.
     */
    private Polygon selectedPolygon;
    /**
     * Maps each drawn polygon to the zone it shows. Whenever a polygon is redrawn, its entry moves
     * to the new polygon key, so lookups must use the polygon that is currently on the map.
     */
    private HashMap<Polygon, PedestrianZoneZone> polygonsDataHashMap;

    private Context mContext;
    private PedestrianZoneWorkspaceActivity mActivity;
    /**
     * Created in onCreate on the main thread, so delayed bottom-sheet and refresh work posted to
     * it runs on the UI thread.
     */
    private Handler mHandler;

    /**
     * Workspace info header, inflated on the first info button click.
     */
    private RelativeLayout btsWorkspaceHeaderLayout;
    private BottomSheetPedestrianZoneHeader btsPolygonHeaderLayout;
    private BottomSheetPedestrianZoneContent btsPolygonContentLayout;

    public static Intent createIntent(Context context) {
        return new Intent(context, PedestrianZoneWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predestrian_zone_workspace);

        initWorkspaceMap(true);
        initSwipeRefreshLayout(R.color.colorAppPedestrianZones, R.color.colorAppPedestrianZones);

        mContext = this;
        mActivity = this;
        mHandler = new Handler();

        polygonsDataHashMap = new HashMap<>();

        // The polygon header and content are inflated up front; selectPolygon inflates them again
        // only if they are null.
        btsPolygonHeaderLayout = (BottomSheetPedestrianZoneHeader) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_header, null);
        btsPolygonContentLayout = (BottomSheetPedestrianZoneContent) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_content, null);

        showWorkspaceToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_pedestrianzones, getString(R.string.title_pedestrian_zones), R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black, true, R.drawable.ic_workspace_btn_center_black, true, R.drawable.ic_workspace_btn_zoomout_black, true, new WorkspaceActivity.IWorkspaceToolbarClickListener() {
            @Override
            public void onInfoBtnClick() {
                if (btsWorkspaceHeaderLayout == null) {
                    btsWorkspaceHeaderLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_workspace_header, null);
                }
                // A second click while the workspace sheet is current toggles its visibility
                // instead of rebuilding it.
                if (getCurrBtsType() == BOTTOM_SHEET_TYPE_WORKSPACE) {
                    showOrHideBottomSheet();
                } else {
                    setBtsTypeWorkspace();
                }
            }

            @Override
            public void onMapMyLocBtnClick() {
                // Clearing the selection first keeps the black outline from staying on a zone that
                // is no longer in focus.
                deselectPolygon();
                zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
            }

            @Override
            public void onMapZoomOutClick() {
                deselectPolygon();

                // Does nothing until the map and a loaded zone list exist. Otherwise it fits every
                // valid zone point, and falls back to the default view when the list is empty or
                // has no valid point.
                if (getMap() != null && pedestrianZones != null && pedestrianZones.getZones() != null) {
                    if (pedestrianZones.getZones().size() > 0) {
                        LatLngBounds latLngBounds = getAllZonePointsBounds(pedestrianZones.getZones());
                        if (latLngBounds != null) {
                            zoomToShowAllPointsFromBounds(latLngBounds, ALL_POIS_ZOOM_OFFSET);
                        } else {
                            zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                        }
                    } else {
                        zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                    }
                }
            }
        });

        // The map loads asynchronously; onMapReady runs once it is ready and starts the first
        // load.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Swaps the sheet to the workspace info header. The current sheet is hidden first, and the new
     * content is set only after BTS_HIDING_DELAY, so the swap follows the hide. Any selected zone
     * is deselected because the sheet no longer shows it.
     */
    private void setBtsTypeWorkspace() {
        hideBottomSheet();
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                deselectPolygon();
                setBottomSheet(btsWorkspaceHeaderLayout, null, BOTTOM_SHEET_TYPE_WORKSPACE, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * Follows the same hide-then-swap sequence as setBtsTypeWorkspace, but for the selected zone's
     * header and content, and it keeps the selection.
     */
    private void setBtsTypeMarker() {
        hideBottomSheet();
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                setBottomSheet(btsPolygonHeaderLayout, btsPolygonContentLayout, BOTTOM_SHEET_TYPE_POI, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * Builds bounds around every point that Utils.isLocationValid accepts, across all given zones.
     * The flag is needed because LatLngBounds.Builder.build throws when nothing was included. A
     * null or empty list, or one whose points are all invalid, therefore returns null.
     */
    private LatLngBounds getAllZonePointsBounds(List<PedestrianZoneZone> zones) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasAnyPointsToShow = false;

        if (zones != null && zones.size() > 0) {
            for (PedestrianZoneZone zone : zones) {
                for (Area area : zone.getArea()) {
                    if (Utils.isLocationValid(area.getLat(), area.getLng())) {
                        builder.include(new LatLng(area.getLat(), area.getLng()));
                        hasAnyPointsToShow = true;
                    }
                }
            }
        }

        return hasAnyPointsToShow ? builder.build() : null;
    }


    /* IPollingListener Callback */
    @Override
    public void onPollingUpdate() {
        // Polling path: it reloads only when no earlier load is still pending or running, and it
        // shows no spinner or dialog.
        getData(true);
    }

    /* Polygon Click Listener */
    @Override
    public void onPolygonClick(Polygon polygon) {
        selectPolygon(polygon);
    }


    /**
     * When the zone sheet reports that it is hidden, the selected outline is cleared.
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onBottomSheetStateChange(int btsType, int state) {
            // Polygon bottom sheet was hidden
            if (btsType == BOTTOM_SHEET_TYPE_POI && state == BOTTOM_SHEET_STATE_HIDDEN) {
                deselectPolygon();
            }
        }
    };

    /**
     * Redraws the selected zone with its normal outline and moves its map entry to the new
     * polygon, then removes the old polygon from the map.
     */
    private void deselectPolygon() {
        if (selectedPolygon != null && getMap() != null) {
            PolygonOptions po = getPolygonOptions(polygonsDataHashMap.get(selectedPolygon), false);
            if (po != null) {
                Polygon newPolygon = getMap().addPolygon(po);
                polygonsDataHashMap.put(newPolygon, polygonsDataHashMap.remove(selectedPolygon));
            }
            selectedPolygon.remove();
            selectedPolygon = null;
        }
    }

    /**
     * The close button on the zone header only hides the sheet.
     */
    BottomSheetPedestrianZoneHeader.IBottomSheetCallbacks btsMarkerHeaderCallbacks = new BottomSheetPedestrianZoneHeader.IBottomSheetCallbacks() {
        @Override
        public void onBtsClose() {
            hideBottomSheet();
        }
    };

    /**
     * Selection works by replacing polygons rather than restyling them. The previous selection is
     * redrawn unselected, the clicked polygon is redrawn with the black outline and becomes
     * selectedPolygon, and each zone entry moves from the removed polygon to its replacement.
     * Clicking the polygon that is already selected skips all that and only zooms to it again.
     */
    public void selectPolygon(Polygon polygon) {
        if (polygon != null) {
            if (!polygon.equals(selectedPolygon)) {
                if (selectedPolygon != null) {
                    PolygonOptions poPrevious = getPolygonOptions(polygonsDataHashMap.get(selectedPolygon), false);
                    if (poPrevious != null) {
                        Polygon newPolygon = getMap().addPolygon(poPrevious);
                        polygonsDataHashMap.put(newPolygon, polygonsDataHashMap.remove(selectedPolygon));
                    }
                    selectedPolygon.remove();
                }
                // The zone is read through the clicked polygon before that polygon is removed
                // below; after this step the zone is found only under selectedPolygon.
                PolygonOptions poSelected = getPolygonOptions(polygonsDataHashMap.get(polygon), true);
                if (poSelected != null) {
                    selectedPolygon = getMap().addPolygon(poSelected);
                    polygonsDataHashMap.put(selectedPolygon, polygonsDataHashMap.remove(polygon));
                }
                polygon.remove();

                if (btsPolygonHeaderLayout == null) {
                    btsPolygonHeaderLayout = (BottomSheetPedestrianZoneHeader) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_header, null);
                }
                if (btsPolygonContentLayout == null) {
                    btsPolygonContentLayout = (BottomSheetPedestrianZoneContent) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_content, null);
                }

                btsPolygonHeaderLayout.setupData(polygonsDataHashMap.get(selectedPolygon));
                btsPolygonHeaderLayout.setupCallbacks(btsMarkerHeaderCallbacks);
                btsPolygonContentLayout.setupData(polygonsDataHashMap.get(selectedPolygon));

                // From another sheet type the swap waits for the hide. If a zone sheet is already
                // showing, only its peek height is recomputed for the new header.
                if (getCurrBtsType() != BOTTOM_SHEET_TYPE_POI) {
                    setBtsTypeMarker();
                } else {
                    evaluatePeekHeight(btsPolygonHeaderLayout);
                    showBottomSheet();
                }
            }

            // Fits the camera to the selected zone's points.
            LatLngBounds latLngBounds = getAllZonePointsBounds(Collections.singletonList(polygonsDataHashMap.get(selectedPolygon)));
            if (latLngBounds != null) {
                zoomToShowAllPointsFromBounds(latLngBounds, CURRENT_ZONE_ZOOM_OFFSET);
            }
        }
    }


    /* Map Lifecycle */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A missing style resource is only logged, and the map keeps its default style.
        super.onMapReady(googleMap);
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.ped_zones));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        // The click listener is set and the first load is started only here, because setData draws
        // onto getMap().
        getMap().setOnPolygonClickListener(this);
        getData(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops while the screen is not visible.
        stopPolling();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling resumes only after a load has been started; before that, setData starts polling
        // itself after the first load.
        if (pedestrianZoneTask != null) {
            startPolling();
        }
    }


    /* Global Methods */
    private void getData(boolean fromPolling) {
        // There are three cases. A user load with a connection shows the spinner and starts a
        // task. A polling load with a connection starts a task only when the last one has
        // finished. A user load without a connection stops the spinner and shows an error dialog.
        // A polling load without a connection does nothing.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
            // The task reads only its first argument, the polling flag.
            pedestrianZoneTask = new PedestrianZoneTask().execute(false, null, null);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            if (pedestrianZoneTask.getStatus() != AsyncTask.Status.PENDING && pedestrianZoneTask.getStatus() != AsyncTask.Status.RUNNING) {
                pedestrianZoneTask = new PedestrianZoneTask().execute(true, null, null);
            }
        } else if (!fromPolling) {
            getSwipeRefreshLayout().setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }

    /**
     * A failed polling refresh (null) leaves the current polygons untouched, while a failed first
     * load shows the no-data dialog. On success, a polling refresh first removes every drawn
     * polygon and clears the map, while a first load adds polygons without removing any; then
     * every zone is drawn. If the selected zone still has the same points, its new polygon gets
     * the black outline, and the open sheet is refreshed with the new zone data.
     */
    private void setData(PedestrianZoneObject pedestrianZones, boolean fromPolling) {
        if (pedestrianZones != null || !fromPolling) {
            if (pedestrianZones == null) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
            } else {
                if (fromPolling) {
                    for (Polygon p : polygonsDataHashMap.keySet()) {
                        p.remove();
                    }
                    polygonsDataHashMap.clear();
                } else {
                    // Polling starts once, after the first load returns data, while the screen is
                    // shown; else onStart starts it.
                    initialPolling(mActivity);
                    startPollingWhileShown();
                }

                this.pedestrianZones = pedestrianZones;

                for (PedestrianZoneZone zone : pedestrianZones.getZones()) {
                    Polygon polygon = null;
                    PolygonOptions po;
                    // A zone counts as the selected one when its points match the selected
                    // polygon's points exactly and in the same order.
                    if (selectedPolygon != null && comparePolygons(selectedPolygon.getPoints(), zone.getArea())) {
                        po = getPolygonOptions(zone, true);
                        if (po != null) {
                            polygon = getMap().addPolygon(po);
                            selectedPolygon = polygon;
                        }
                    } else {
                        po = getPolygonOptions(zone, false);
                        if (po != null) {
                            polygon = getMap().addPolygon(po);
                        }
                    }
                    // A zone drawn without a polygon (fewer than three points) gets no entry.
                    if (polygon != null) {
                        polygonsDataHashMap.put(polygon, zone);
                    }
                }
                if (selectedPolygon != null) {
                    btsPolygonHeaderLayout.setupData(polygonsDataHashMap.get(selectedPolygon));
                    btsPolygonContentLayout.setupData(polygonsDataHashMap.get(selectedPolygon));
                }
            }
        }

        // After every user-triggered load, even a failed one, the spinner stops and the camera
        // moves to the user's location once HIDE_SWIPE_REFRESH_LAYOUT_DELAY has passed.
        if (!fromPolling) {
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    getSwipeRefreshLayout().setRefreshing(false);
                    zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                }
            }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
        }
    }

    // Map polygons hold a closing point that repeats the first one, so they have one point more than the area
    private boolean comparePolygons(List<LatLng> points, List<Area> area) {
        // Compares the points in order with exact equality. For example, an area of 4 points
        // matches a polygon reporting 5 points whose first 4 equal the area, and the fifth,
        // closing point is not checked. A different start point or order gives false.
        if (points != null && area != null) {
            if ((points.size() - 1) == area.size()) {
                for (int i = 0; i < area.size(); i++) {
                    LatLng l = points.get(i);
                    Area a = area.get(i);
                    if (l.latitude != a.getLat() || l.longitude != a.getLng()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }


    private PolygonOptions getPolygonOptions(PedestrianZoneZone zone, boolean selected) {
        PolygonOptions opt = null;
        // Returns null for a null zone, a missing area or fewer than 3 points, since a polygon
        // needs at least three corners.
        if (zone != null && zone.getArea() != null && zone.getArea().size() > 2) {
            opt = new PolygonOptions();
            for (Area area : zone.getArea()) {
                opt.add(new LatLng(area.getLat(), area.getLng()));
            }
            // Halves the library's default stroke width.
            opt.strokeWidth(opt.getStrokeWidth() / 2f);
            opt.clickable(true);
            // isOpen is a nullable Boolean: null draws yellow, true green and false red, each with
            // the fill passed 0.5 and the stroke passed 0.75 to makeColorTransparent. The null
            // check must come first, because the else-if unboxes the value.
            if (zone.isOpen() == null) {
                opt.fillColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(mContext, R.color.colorAppPedestrianZonesYellow), 0.5f));
                opt.strokeColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(mContext, R.color.colorAppPedestrianZonesYellow), 0.75f));
            } else if (zone.isOpen()) {
                opt.fillColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(mContext, R.color.colorAppPedestrianZonesGreen), 0.5f));
                opt.strokeColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(mContext, R.color.colorAppPedestrianZonesGreen), 0.75f));
            } else {
                opt.fillColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(mContext, R.color.colorAppPedestrianZonesRed), 0.5f));
                opt.strokeColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(mContext, R.color.colorAppPedestrianZonesRed), 0.75f));
            }

            // Selection replaces only the stroke, with opaque black, so the fill keeps the state
            // colour.
            if (selected) {
                opt.strokeColor(ContextCompat.getColor(mContext, R.color.colorAppBlack));
            }
        }
        return opt;
    }


    /* Async Tasks */
    public class PedestrianZoneTask extends AsyncTask<Boolean, Void, PedestrianZoneObject> {
        /**
         * Set in doInBackground and read in onPostExecute, which the framework runs after it.
         */
        private boolean fromPolling = false;

        @Override
        protected void onPreExecute() {}

        @Override
        protected PedestrianZoneObject doInBackground(Boolean... fromPolling) {
            this.fromPolling = fromPolling[0];
            try {
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetPedestrianZone pedestrianZoneApi = restAdapter.create(IzmirApi.GetPedestrianZone.class);
                // Synchronous Retrofit call, made on the background thread.
                JsonArray resp = pedestrianZoneApi.getPedestrianZone();

                // An empty array yields an object with no zones, which setData draws as nothing
                // and without the no-data dialog.
                ArrayList<PedestrianZoneZone> zones = new ArrayList<>();
                if (resp != null) {
                    for (JsonElement jZone : resp) {
                        PedestrianZoneZone zone = new PedestrianZoneZone(jZone.getAsJsonObject());
                        zones.add(zone);
                    }
                    return new PedestrianZoneObject(0, zones);
                }
            } catch (RetrofitError e) {
                Timber.e(e);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        String errorMessage = IzmirApi.resolveApiError(mContext, e);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(PedestrianZoneObject pedestrianZoneObject) {
            // Runs on the UI thread, so setData may touch the map and the views.
            PedestrianZoneWorkspaceActivity.this.setData(pedestrianZoneObject, fromPolling);
        }
    }
}
