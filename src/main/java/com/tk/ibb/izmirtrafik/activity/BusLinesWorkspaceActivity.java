/*
 * Shows bus lines on a Google map. Once the map is ready, it downloads the list of lines and picks
 * the last saved line or the first one. It then starts two background tasks for that line's route
 * and its buses, and draws route polylines, station pins and colour-coded bus markers. A poll
 * every ten seconds reloads only the buses and rebuilds their markers, keeping the selected bus
 * selected by matching its line and number. Three bottom-sheet layouts take turns (the line list,
 * a legend and a selected-bus header), and hiding the legend or bus header sends the sheet back to
 * the line list. The shown line, the marker-to-bus map and the selected marker are shared by the
 * UI callbacks, the tasks and polling, and the chosen line is saved on stop.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.common.GlobalContext;
import com.tk.ibb.izmirtrafik.common.SharedPreferencesManager;
import com.tk.ibb.izmirtrafik.model.Bus;
import com.tk.ibb.izmirtrafik.model.BusLine;
import com.tk.ibb.izmirtrafik.model.BusLinesObject;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPoint;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.public_transport.style.MapPinCache;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.view.BottomSheetBusLinesHeader;
import com.tk.ibb.izmirtrafik.view.BottomSheetBusLinesWorkspaceContent;
import com.tk.ibb.izmirtrafik.view.BottomSheetBusLinesWorkspaceHeader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Otobus hatlarini, secili hattin guzergahini ve hattaki otobuslerin konumlarini harita uzerinde gosteren ekran
 */
public class BusLinesWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, WorkspaceActivity.IPollingListener {

    /**
     * @description Tum noktalari gosterirken kullanilan zoom offset degeri
     * */
    private static final int ALL_POIS_ZOOM_OFFSET = 20;

    /**
     * @description Gosterilecek otobus yoksa kullanilan varsayilan zoom orani
     * */
    private static final float DEFAULT_CAMERA_ZOOM = 11f;

    /**
     * @description Kullanicinin konumuna zoomlamada kullanilan oran
     * */
    private static final float USER_LOCATION_CAMERA_ZOOM = 17f;

    /**
     * @description Hat degistirilirken uygulanan gecikme degeri
     */
    private static final long BTS_CHANGE_BUS_LINE_DELAY = 600;

    /**
     * @description Otobuslerin durumlarinin yenilenme araligi (millis)
     * */
    private static final long CUSTOM_POLLING_INTERVAL = 10 * 1000;

    /**
     * Dialog id used when no line can be chosen from the list or a line's buses could not be read;
     * missing network or a missing line list use the inherited DIALOG_NO_DATA instead.
     */
    private static final int DIALOG_NO_BUS_LINE_DATA = 90;

    /**
     * Fixed query values for the route request in RouteTask: CRWS_TT_DETAILS and CRWS_MAX_COUNT go
     * into the CRWS rest adapter, and CRWS_TIMETABLE_BUSES goes into getBusesRoute.
     */
    public static final String CRWS_MAX_COUNT = "1";
    public static final String CRWS_TIMETABLE_BUSES = "1";
    public static final long CRWS_TT_DETAILS = 35188667095296L;

    /**
     * @description Tanimli aktiviteyi bir yerden baslatmak icin kullanilan metot
     * @param context Aktiviteyi baslatmak icin gerekli olan Context (Activity, Service vs.)
     * @return  Aktiviteyi baslatmak icin gerekli olan intent tanimi
     * */
    public static Intent createIntent(Context context) {
        // Carries no extras; the line to show is read from shared preferences in onCreate instead.
        return new Intent(context, BusLinesWorkspaceActivity.class);
    }

    /**
     * Same object as this; it is handed to initialPolling as the polling listener.
     */
    private BusLinesWorkspaceActivity mActivity;
    private Context mContext;
    private GlobalContext gct;
    private SharedPreferencesManager mPrefsManager;
    private Handler mHandler;
    /**
     * Pin cache from the global context; every station marker takes its options from it.
     */
    private MapPinCache mapPinCache;
    /**
     * Full list of lines from the last successful lines request; it is passed to the content sheet
     * together with the current line whenever the line changes.
     */
    private BusLinesObject busLineObject;
    /**
     * Handles of the started tasks: a non-null busLinesTask lets onStart restart polling, and the
     * status of busesTask decides whether a poll may start a new request.
     */
    private AsyncTask<Void, Void, BusLinesObject> busLinesTask;
    private AsyncTask<Boolean, Void, BusLine> busesTask;
    private AsyncTask<BusLine, Void, ArrayList<CrwsTrains.CrwsTrainDataInfo>> routeTask;

    /**
     * Last non-null route result; it is only stored here, and drawing works from the argument
     * passed to refreshBusRoute.
     */
    private ArrayList<CrwsTrains.CrwsTrainDataInfo> routeData;
    /**
     * Maps every bus marker on the map to its Bus. Selecting or deselecting removes a marker and
     * adds a new one with other options, so the key for a bus changes over time and must be looked
     * up again rather than kept.
     */
    private HashMap<Marker, Bus> busesMarkersHashMap;
    /**
     * Line currently shown and polled. BusesTask fills this same object with buses and returns it,
     * which lets setBusesData tell by identity whether a reply still belongs to the shown line.
     */
    private BusLine busLine;
    /**
     * Station markers and route polylines of the shown line, kept so getBusesWithRoute can remove
     * them before another line is drawn.
     */
    private ArrayList<Marker> routeMarkerList;
    private ArrayList<Polyline> routePolylinesList;
    private ImageView ivLinesTransition;

    /**
     * @description Son secilen hat; hem lokal hem de shared preferences uzerinde tutuluyor
     */
    private String previousSelectedLine;

    /**
     * @description Haritada secili olan otobus marker'i
     */
    private Marker selectedMarker;

    /**
     * @description Bottom sheet durum degisiklikleri icin callback
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onBottomSheetStateChange(int bottomSheetType, int bottomSheetState) {

            // The legend and bus sheets fall back to the line list once hidden. The line list
            // itself is brought back to peek whenever it gets hidden, and its header shows only
            // the title in every state except collapsed.
            switch (bottomSheetType) {
                case BOTTOM_SHEET_TYPE_POI: // marker
                    if (bottomSheetState == BOTTOM_SHEET_STATE_HIDDEN) {
                        setBtsTypeWorkspace();
                    }
                    break;
                case BOTTOM_SHEET_TYPE_LEGEND: // legend
                    if (bottomSheetState == BOTTOM_SHEET_STATE_HIDDEN) {
                        setBtsTypeWorkspace();
                    }
                    break;
                case BOTTOM_SHEET_TYPE_WORKSPACE: // hatlar
                    if (bottomSheetState == BOTTOM_SHEET_STATE_HIDDEN) {
                        showBottomSheetPeek();
                    }
                    if (bottomSheetState != BOTTOM_SHEET_STATE_COLLAPSED) {
                        btsWorkspaceHeaderLayout.setHeaderTextJustLinesTitle(true);
                    }
                    else {
                        btsWorkspaceHeaderLayout.setHeaderTextJustLinesTitle(false);
                    }
                    break;
            }
        }
    };

    /**
     * @description Marker header'i kapatildiginda hat gorunumune geri donuluyor
     */
    BottomSheetBusLinesHeader.IBottomSheetCallbacks btsMarkerHeaderCallbacks = new BottomSheetBusLinesHeader.IBottomSheetCallbacks() {
        @Override
        public void onBtsClose() {
            setBtsTypeWorkspace();
        }
    };

    private BottomSheetBusLinesWorkspaceHeader btsWorkspaceHeaderLayout;
    private BottomSheetBusLinesWorkspaceContent btsWorkspaceContentLayout;
    private BottomSheetBusLinesHeader btsMarkerHeaderLayout;
    private LinearLayout btsLegendHeaderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_lines_workspace);

        initWorkspaceMap(true);
        initSwipeRefreshLayout(R.color.colorAppBusLines, R.color.colorAppBusLines);

        mContext = this;
        mActivity = this;
        gct = GlobalContext.get();
        mPrefsManager = new SharedPreferencesManager(mContext);

        mHandler = new Handler();

        busesMarkersHashMap = new HashMap<>();
        // Restores the line chosen in an earlier session; it may be null, in which case
        // getBestBusLine takes the first line.
        previousSelectedLine = mPrefsManager.getLastSelectedBusLine();
        routeMarkerList = new ArrayList<>();
        routePolylinesList = new ArrayList<>();

        mapPinCache = gct.getMapPinCache();
        // Looked up in the base class's bottom sheet container, not in the layouts inflated below.
        ivLinesTransition = (ImageView) getWorkspaceBottomSheetView().findViewById(R.id.iv_lines_transition);

        getNscContent().setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Hat listesi acikken icerik kaydirildiginda gecis golgesi gosteriliyor
                if (getCurrBtsType() == BOTTOM_SHEET_TYPE_WORKSPACE && getCurrBtsState() == BOTTOM_SHEET_STATE_EXPANDED) {
                    ivLinesTransition.setVisibility(scrollY > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });

        // The four sheet layouts are inflated once with no parent and reused; setBottomSheet puts
        // one header and an optional content view in place at a time.
        btsWorkspaceHeaderLayout = (BottomSheetBusLinesWorkspaceHeader) getInflater().inflate(R.layout.layout_bts_bus_lines_workspace_header, null);
        btsWorkspaceContentLayout = (BottomSheetBusLinesWorkspaceContent) getInflater().inflate(R.layout.layout_bts_bus_lines_workspace_content, null);
        btsMarkerHeaderLayout = (BottomSheetBusLinesHeader) getInflater().inflate(R.layout.layout_bts_bus_lines_marker_header, null);
        btsLegendHeaderLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_bus_lines_legend_header, null);

        btsWorkspaceContentLayout.setupCallbacks(new BottomSheetBusLinesWorkspaceContent.IBottomSheetCallbacks() {
            @Override
            public void onLineClicked(BusLine busLine) {
                showBottomSheetPeek();

                // The line and its name are stored at once, before the delay, so a poll tick
                // arriving meanwhile already asks for the new line and onStop saves it.
                BusLinesWorkspaceActivity.this.busLine = busLine;
                previousSelectedLine = busLine.getLine();

                // The spinner stays on until setBusesData hides it after the new line's first
                // buses arrive.
                getSwipeRefreshLayout().setRefreshing(true);

                // Headers and data are refreshed only after BTS_CHANGE_BUS_LINE_DELAY (600 ms);
                // the header calls read the busLine field at that moment.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btsWorkspaceHeaderLayout.setupData(BusLinesWorkspaceActivity.this.busLine);
                        btsWorkspaceContentLayout.setupData(busLineObject, BusLinesWorkspaceActivity.this.busLine);

                        // Yeni hattin verilerini almadan once eski otobusleri haritadan siliyoruz
                        for (Marker m : busesMarkersHashMap.keySet()) {
                            m.remove();
                        }
                        busesMarkersHashMap.clear();
                        getBusesWithRoute(busLine);
                    }
                }, BTS_CHANGE_BUS_LINE_DELAY);
            }
        });

        // Toolbar actions: the info button toggles between legend and line list, while centring on
        // the user and zooming out first deselect, so the selected bus returns to its plain
        // marker.
        showWorkspaceToolbar(R.drawable.ic_back_icon_black,true, R.drawable.ic_workspace_tile_buslines,
                getString(R.string.title_bus_lines_long),
                R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black,true,
                R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onInfoBtnClick() {
                        if (getCurrBtsType() == BOTTOM_SHEET_TYPE_LEGEND) {
                            setBtsTypeWorkspace();
                        }
                        else {
                            setBtsTypeLegend();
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
                        zoomToAllBusesIfCan();
                    }
                });

        // Only this first call passes bottomSheetStateCallbacks to setBottomSheet; later swaps
        // pass null and set the callbacks through resetCallbacksWithDelay.
        initializeBtsWithWorkspaceSheet();

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);
        // Everything else waits for this: onMapReady registers the marker listener and starts the
        // lines download.
        mapFragment.getMapAsync(this);
    }

    /**
     * Returns to the line list. The sheet is made non-hideable and the window stops taking
     * touches; after BTS_HIDING_DELAY the content is swapped, any selected marker is made plain,
     * the header is refreshed with the current line and touches are enabled again.
     */
    private void setBtsTypeWorkspace() {
        setBottomSheetHideable(false);
        screenTouchable(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showBottomSheetPeek();
                ivLinesTransition.setVisibility(View.GONE);
                deselectMarker();
                setBottomSheet(btsWorkspaceHeaderLayout, btsWorkspaceContentLayout, BOTTOM_SHEET_TYPE_WORKSPACE, null);
                btsWorkspaceHeaderLayout.setupData(busLine);
                showBottomSheetPeek();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
                screenTouchable(true);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * The legend sheet is hideable, so swiping it away fires the state callback, which brings back
     * the line list. The sheet is hidden first and the content swapped after BTS_HIDING_DELAY, and
     * unlike the other two switches, touches stay enabled.
     */
    private void setBtsTypeLegend() {
        setBottomSheetHideable(true);
        hideBottomSheet();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivLinesTransition.setVisibility(View.GONE);
                deselectMarker();
                setBottomSheet(btsLegendHeaderLayout, null, BOTTOM_SHEET_TYPE_LEGEND, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * Works like the legend switch but blocks touches during the delay; selectMarker has already
     * filled the header with the bus before calling this.
     */
    private void setBtsTypeMarker() {
        setBottomSheetHideable(true);
        hideBottomSheet();
        screenTouchable(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivLinesTransition.setVisibility(View.GONE);
                setBottomSheet(btsMarkerHeaderLayout, null, BOTTOM_SHEET_TYPE_POI, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
                screenTouchable(true);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches; each call with false in this class
     * is followed by a delayed call with true in the same sequence.
     */
    private void screenTouchable(boolean set) {
        if (set) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void initializeBtsWithWorkspaceSheet() {
        setBottomSheet(btsWorkspaceHeaderLayout, btsWorkspaceContentLayout, BOTTOM_SHEET_TYPE_WORKSPACE, bottomSheetStateCallbacks);
    }

    @Override
    public void onPollingUpdate() {
        // Reads busLine at each tick, so the tick after a line change asks for the new line;
        // getBusesData skips the request while an earlier one is still running.
        getBusesData(busLine, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
        // Saves the shown line, not a pending click, so the next start opens the same line.
        mPrefsManager.saveLastSelectedBusLine(previousSelectedLine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // busLinesTask is set only once a lines request has started, so polling is not restarted
        // before the map has loaded its first data.
        if (busLinesTask != null)
            startPolling();

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only bus markers react, and station markers are ignored. Returning true consumes the
        // click, so the map neither centres on the marker nor opens an info window.
        if (busesMarkersHashMap.containsKey(marker)) {
            selectMarker(marker);
        }
        return true;
    }

    //Reverts selected marker to non-selected state
    private void deselectMarker() {
        // A plain marker is added back for the selected bus and the Bus moves to that new key
        // before the highlighted marker is removed. If the selected marker no longer maps to a
        // bus, only the stale marker is removed.
        if (selectedMarker != null && getMap() != null) {
            if (busesMarkersHashMap.get(selectedMarker) != null) {
                Marker newMarker = getMap().addMarker(getLabeledBusMarkerOptions(busesMarkersHashMap.get(selectedMarker), false));
                busesMarkersHashMap.put(newMarker, busesMarkersHashMap.remove(selectedMarker));
            }
            selectedMarker.remove();
            selectedMarker = null;
        }
    }

    public void selectMarker(Marker marker) {
        // Selecting swaps markers: the old selected bus gets a plain replacement, and the clicked
        // marker is replaced by a highlighted one, with the Bus moving to each new key. Clicking
        // the marker that is already selected does nothing.
        if (marker != null && !marker.equals(selectedMarker)) {

            //First deselect currently selected bus by setting non-selected MarkerOptions
            if (selectedMarker != null) {
                Marker newMarker = getMap().addMarker(getLabeledBusMarkerOptions(busesMarkersHashMap.get(selectedMarker), false));
                busesMarkersHashMap.put(newMarker, busesMarkersHashMap.remove(selectedMarker));
                selectedMarker.remove();
            }

            //Create new selected marker and discard the old one
            selectedMarker = getMap().addMarker(getLabeledBusMarkerOptions(busesMarkersHashMap.get(marker), true));
            busesMarkersHashMap.put(selectedMarker, busesMarkersHashMap.remove(marker));
            marker.remove();

            btsMarkerHeaderLayout.setupData(busesMarkersHashMap.get(selectedMarker));
            btsMarkerHeaderLayout.setupCallbacks(btsMarkerHeaderCallbacks);

            // If the bus header is already showing, only its peek height is recalculated for the
            // new content; otherwise the full delayed sheet switch runs.
            if (getCurrBtsType() == BOTTOM_SHEET_TYPE_POI) {
                evaluatePeekHeight(btsMarkerHeaderLayout);
                showBottomSheet();
            }
            else {
                setBtsTypeMarker();
            }
        }
    }

    private void zoomToAllBusesIfCan() {
        if (getMap() != null) {
            if (busLine != null && busLine.getBuses() != null) {
                if (busLine.getBuses().size() > 0) {
                    // LatLngBounds.Builder.build throws when nothing was included, which is why
                    // hasPoints is tracked.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    boolean hasPoints = false;
                    for (Bus bus : busLine.getBuses()) {
                        if (Utils.isLocationValid(bus.getLat(), bus.getLng())) {
                            builder.include(new LatLng(bus.getLat(), bus.getLng()));
                            hasPoints = true;
                        }
                    }

                    for (Marker station : routeMarkerList) {
                        builder.include(new LatLng(station.getPosition().latitude, station.getPosition().longitude));
                        hasPoints = true;
                    }
                    // The bounds cover every bus with a valid location plus all station markers.
                    // When the line has no buses, or none of them nor a station to show, the
                    // camera goes to the default location instead, and with no line nothing moves.
                    if (hasPoints) {
                        zoomToShowAllPointsFromBounds(builder.build(), ALL_POIS_ZOOM_OFFSET);
                    } else {
                        zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                    }
                } else {
                    zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                }
            }
        }
    }

    /**
     * Picks the saved line by exact name, else the first line, else null when there are no lines.
     * For example, a saved line "35" with lines "5" and "12" gives line "5".
     */
    private BusLine getBestBusLine(BusLinesObject busLineObject, String previousSelectedLine) {
        BusLine busLine = null;
        if (busLineObject != null && busLineObject.getBusLines() != null && busLineObject.getBusLines().size() != 0){
            if (previousSelectedLine != null) {
                for (BusLine line: busLineObject.getBusLines()) {
                    if (previousSelectedLine.equals(line.getLine())) {
                        busLine = line;
                        break;
                    }
                }
            }
            // Onceki secilen hat bulunamazsa ilk hat kullaniliyor
            if (busLine == null) {
                busLine = busLineObject.getBusLines().get(0);
            }
        }
        return busLine;
    }

    private boolean compareBusWithCurrentlySelected(Bus bus, Bus selectedBus) {
        // Polling builds new Bus objects every time, so the selected bus is found again by line
        // and number instead of by reference; both buses must be non-null to match.
        return (selectedBus != null && bus != null && bus.getLine().equals(selectedBus.getLine()) && bus.getNumber().equals(selectedBus.getNumber()));
    }

    private void getBusLinesData() {
        if(Utils.checkInternetConnection(mContext)) {
            getSwipeRefreshLayout().setRefreshing(true);
            // The result reaches setBusLinesData on the UI thread through onPostExecute.
            busLinesTask = new BusLinesTask().execute();
        } else {
            getSwipeRefreshLayout().setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }

    /**
     * All three map layers are cleared before the new requests so the old and new line never mix;
     * route and buses then load independently and can finish in either order.
     */
    private void getBusesWithRoute(BusLine busLine) {
        for (Marker m : busesMarkersHashMap.keySet()) {
            m.remove();
        }

        for (Marker m: routeMarkerList) {
            m.remove();
        }

        for (Polyline m: routePolylinesList) {
            m.remove();
        }

        routeMarkerList.clear();
        routePolylinesList.clear();
        busesMarkersHashMap.clear();

        getRouteData(busLine);
        getBusesData(busLine, false);
    }

    private void getRouteData(BusLine busLine) {
        // When offline, both this and getBusesData stop the spinner and show the no-connection
        // dialog.
        if(Utils.checkInternetConnection(mContext)) {
            routeTask = new RouteTask().execute(busLine);
        } else {
            getSwipeRefreshLayout().setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }

    /**
     * User-triggered loads always start a task. A poll starts one only when the previous task has
     * finished, so poll requests never overlap, and nothing is polled before a first buses task
     * exists. When offline, polls are skipped silently, while user loads stop the spinner and show
     * a dialog.
     */
    private void getBusesData(BusLine busLine, boolean fromPolling) {
        if(Utils.checkInternetConnection(mContext) && !fromPolling) {
            busesTask = new BusesTask(busLine).execute(false);
        } else if(Utils.checkInternetConnection(mContext) && fromPolling) {
            if (busesTask != null && busesTask.getStatus() == AsyncTask.Status.FINISHED) {
                busesTask = new BusesTask(busLine).execute(true);
            }
        } else {
            if (!fromPolling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
            }
        }
    }


    private void setBusLinesData(BusLinesObject linesObject) {
        if (linesObject == null) {
            showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
            getSwipeRefreshLayout().setRefreshing(false);
        }
        else {

            // Polling is set up only once a line list exists, with CUSTOM_POLLING_INTERVAL (10 s);
            // each successful lines load repeats this setup.
            initialPolling(mActivity);
            setPollingInterval(CUSTOM_POLLING_INTERVAL);
            startPollingWhileShown();
            busLineObject = linesObject;

            BusLine busLine = getBestBusLine(busLineObject, previousSelectedLine);
            if (busLine != null) {
                // previousSelectedLine follows the line actually shown, so a saved line that no
                // longer exists is replaced by the first one. Polling follows busLine even if
                // the first buses request fails.
                previousSelectedLine = busLine.getLine();
                this.busLine = busLine;
                getBusesWithRoute(busLine);

                btsWorkspaceHeaderLayout.setupData(busLine);
                btsWorkspaceContentLayout.setupData(busLineObject, busLine);
            }
            else {
                // Reached when the list came back empty; the spinner is stopped here because no
                // buses request follows.
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_line_data_found), DIALOG_NO_BUS_LINE_DATA);
                getSwipeRefreshLayout().setRefreshing(false);
            }
        }
    }

    private void setRouteData(ArrayList<CrwsTrains.CrwsTrainDataInfo> routeData) {
        // A null result leaves the map without a route; the task may already have shown a toast
        // for it.
        if (routeData != null) {
            this.routeData = routeData;
            refreshBusRoute(routeData);
        }
    }

    private void setBusesData(BusLine busLine, boolean fromPolling) {
        // A polling reply with no data, or for a line that is no longer shown, leaves the current
        // markers untouched.
        if((busLine == null || busLine.getBuses() == null || busLine != this.busLine) && fromPolling) {
            //Nothing changed
        } else {
            if (busLine != null && busLine.getBuses() != null) {
                // The selected bus is read before any markers are cleared, because its map key is
                // lost afterwards.
                Bus selectedBus = busesMarkersHashMap.get(selectedMarker);
                // Only polling clears markers here; user loads arrive after getBusesWithRoute has
                // already cleared them.
                if(fromPolling) {
                    for (Marker m: busesMarkersHashMap.keySet()) {
                        m.remove();
                    }
                    busesMarkersHashMap.clear();
                    selectedMarker = null;
                }
                this.busLine = busLine;
                for (Bus bus : busLine.getBuses()) {
                    Marker marker;
                    // The matching bus gets a highlighted marker and becomes the new
                    // selectedMarker, so the selection survives the rebuild on each poll.
                    if (compareBusWithCurrentlySelected(bus, selectedBus)) {
                        marker = getMap().addMarker(getLabeledBusMarkerOptions(bus, true));
                        selectedMarker = marker;
                    } else {
                        marker = getMap().addMarker(getLabeledBusMarkerOptions(bus, false));
                    }
                    busesMarkersHashMap.put(marker, bus);
                }

                // Secili bir otobus varsa header'i guncelliyoruz
                if (selectedMarker != null) {
                    btsMarkerHeaderLayout.setupData(busesMarkersHashMap.get(selectedMarker));
                }
                else {
                    if (!fromPolling) {
                        // bottomsheet'i sadece fromPolling false ise gosteriyoruz
                        showBottomSheetPeek();
                        setBottomSheetHideable(false);
                    }
                }

            } else {
                // Reached only on a user load whose result is null, for example a failed request;
                // a RetrofitError also produces a toast from the task.
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_line_data_found), DIALOG_NO_BUS_LINE_DATA);
            }
        }

        // After a user load, the spinner is hidden and the camera fitted to the buses and stations
        // after HIDE_SWIPE_REFRESH_LAYOUT_DELAY; polls leave the camera where the user put it.
        if (!fromPolling) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(false);
                    moveAllBusesAboveStations();
                    zoomToAllBusesIfCan();
                }
            }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
        }
    }

    private void moveAllBusesAboveStations() {
        for (Marker marker : busesMarkersHashMap.keySet()) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // The map style comes from a raw resource; a missing resource is only logged and the
        // default style stays.
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,
                    R.raw.parking));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // Registered before any data loads so the first bus markers are already clickable.
        getMap().setOnMarkerClickListener(this);
        getBusLinesData();
    }

    private MarkerOptions getLabeledBusMarkerOptions(Bus bus, boolean isSelected) {
        int colorRes;

        // Gecikme suresine (dakika) gore marker rengi
        int minutes = bus.getDelay() / 60;

        if (minutes <= 10) {
            colorRes = R.color.colorAppBusLinesGreen;
        }
        else if (minutes <= 25){
            colorRes = R.color.colorAppBusLinesYellow;
        }
        else if (minutes <= 45) {
            colorRes = R.color.colorAppBusLinesOrange;
        }
        else {
            colorRes = R.color.colorAppBusLinesRed;
        }

        // The marker shows the line name at the bus position, rotated by its course, with the
        // delay colour and the selected flag deciding its look.
        MarkerOptionsProperty property = new MarkerOptionsProperty(null, bus.getLine(), new LatLng(bus.getLat(), bus.getLng()),
                R.color.colorAppWhite, R.color.colorAppBusLines, R.color.colorAppWhite,
                colorRes, isSelected, getResources().getDimension(R.dimen.marker_oval_side_padding), bus.getCourse());


        return getLabeledMarkerOptions(property, false);
    }

    private MarkerOptions getLabeledStationMarkerOptions(LatLng position) {
        // Station pins all share one style from the pin cache; only the position differs.
        return mapPinCache.createMarkerOptions(0, 0, 0).position(position);
    }

    /**
     * Each route segment with coordinates becomes its own polyline, with a station pin at its
     * first point, plus one pin at the last point of the last such segment. For example, segments
     * of 3 and 2 points give 2 polylines and 3 pins. Nothing is drawn before the map is ready.
     */
    private void refreshBusRoute(ArrayList<CrwsTrains.CrwsTrainDataInfo> routeData) {
        if (getMap() != null) {
            for (CrwsTrains.CrwsTrainDataInfo crwsTrainDataInfo: routeData) {
                ImmutableList<CrwsTrains.CrwsTrainRouteInfo> routeInfoList = crwsTrainDataInfo.getRoute();
                // Her guzergah parcasi ayri bir polyline olarak ciziliyor, parcalarin baslangicina ve son noktaya durak konuyor
                if (routeInfoList != null) {
                    LocPoint lastPoint = null;
                    for (int i = 0; i < crwsTrainDataInfo.getRoute().size(); i++) {
                        CrwsTrains.CrwsTrainRouteInfo crwsTrainRouteInfo = crwsTrainDataInfo.getRoute().get(i);
                        ImmutableList<LocPoint> points = crwsTrainRouteInfo.getCoors();
                        if (points != null) {
                            // A line width of 4 dp is converted to pixels so the route has the
                            // same thickness on every screen density.
                            float routeLineWidth = ViewUtils.getPixelsFromDp(this, 4);
                            PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.color(ContextCompat.getColor(mContext, R.color.colorAppBusLines));
                            polylineOptions.width(routeLineWidth);

                            for (int j = 0; j < points.size(); j++) {
                                LocPoint point = points.get(j);
                                lastPoint = point;
                                polylineOptions.add(convertLocPoint(point));
                                if (j == 0) {
                                    addStationMarker(convertLocPoint(point));
                                }
                            }

                            Polyline polyline = getMap().addPolyline(polylineOptions);
                            // Polylines and station markers are kept in lists so the next line
                            // change can remove them.
                            routePolylinesList.add(polyline);
                        }
                    }
                    if (lastPoint != null) {
                        addStationMarker(convertLocPoint(lastPoint));
                    }
                }
            }
        }
    }

    private void addStationMarker(LatLng latLng) {
        MarkerOptions options = getLabeledStationMarkerOptions(latLng);
        Marker marker = getMap().addMarker(options);
        routeMarkerList.add(marker);
    }

    /**
     * Loads the buses of one line; the fromPolling flag passed to execute travels with the task so
     * the reply is handled as a poll or as a user load.
     */
    private class BusesTask extends AsyncTask<Boolean, Void, BusLine> {

        private BusLine busLine;
        private boolean fromPolling;

        public BusesTask(BusLine busLine) {
            this.busLine = busLine;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected BusLine doInBackground(Boolean... fromPolling) {
            // Stored on the task because onPostExecute receives only the result.
            this.fromPolling = fromPolling[0];
            try {
                RestAdapter restAdapter = IzmirApi.getRestAdapter(busLine.getLine());
                IzmirApi.GetBuses busesApi = restAdapter.create(IzmirApi.GetBuses.class);
                JsonArray resp = busesApi.getBuses();
                ArrayList<Bus> buses = new ArrayList<>();
                if(resp != null) {
                    for (JsonElement jBuses : resp) {
                        Bus bus = new Bus(jBuses.getAsJsonObject());
                        buses.add(bus);
                    }
                    // The given BusLine is filled and returned rather than copied, so setBusesData
                    // can compare it by identity with the shown line.
                    busLine.setBuses(buses);
                    return busLine;
                } else {
                    return null;
                }

            } catch (RetrofitError e) {
                Timber.e(e);
                // doInBackground runs on a worker thread, so the error toast is posted to the UI
                // thread; the task then returns null.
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
        protected void onPostExecute(BusLine busLine) {
            super.onPostExecute(busLine);
            setBusesData(busLine, fromPolling);
        }
    }

    /**
     * Loads the route geometry of one line from the CRWS service and turns each entry of its data
     * array into a CrwsTrainDataInfo.
     */
    private class RouteTask extends AsyncTask<BusLine, Void, ArrayList<CrwsTrains.CrwsTrainDataInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<CrwsTrains.CrwsTrainDataInfo> doInBackground(BusLine... busLine) {
            try {
                RestAdapter restAdapter = IzmirApi.getCrwsRestAdapter(busLine[0].getLine(), CRWS_TT_DETAILS, "YOUR_CRWS_API_KEY", CRWS_MAX_COUNT);
                IzmirApi.GetBuses busesApi = restAdapter.create(IzmirApi.GetBuses.class);
                JsonObject resp = busesApi.getBusesRoute(CRWS_TIMETABLE_BUSES);
                if(resp != null) {
                    ArrayList<CrwsTrains.CrwsTrainDataInfo> trainsInfo = new ArrayList<>();
                    // Route data is used only when "data" is present and not JSON null and the
                    // response has no "exceptionCode"; otherwise the service's message is shown
                    // and null is returned.
                    if(resp.get("data") != null && !resp.get("data").isJsonNull() && resp.get("exceptionCode") == null) {
                        JsonArray jArray = resp.getAsJsonArray("data");

                        for(JsonElement jCrwsTrainDataInfo : jArray) {
                            try {
                                // Each Gson element is converted to an org.json object for the
                                // CrwsTrainDataInfo constructor; an element that fails is logged
                                // and skipped while the others are kept.
                                JSONObject converted = new JSONObject(jCrwsTrainDataInfo.toString());
                                trainsInfo.add(new CrwsTrains.CrwsTrainDataInfo(converted, new CrwsTrains.ICrwsTrainDataInfoCallback() {
                                    @Override
                                    public ImmutableList<CrwsTrains.CrwsTrainRouteInfo> setupDates(ImmutableList<CrwsTrains.CrwsTrainRouteInfo> route) {
                                        return route;
                                    }
                                }, false, -1, -1));
                            }
                            catch (JSONException e) {
                                Timber.e(e);
                                showCrwsApiError(resp);
                            }
                        }

                        // The list may be empty if the data array was empty or every element
                        // failed; refreshBusRoute then draws nothing.
                        return trainsInfo;
                    } else {
                        showCrwsApiError(resp);
                    }
                }

            } catch (RetrofitError e) {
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

        private void showCrwsApiError(JsonObject resp) {
            // A toast appears only when the response has an "exceptionMessage"; the message is
            // read here on the worker thread and shown on the UI thread.
            JsonElement element = resp.get("exceptionMessage");
            if (element != null) {
                String message = element.getAsString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(ArrayList<CrwsTrains.CrwsTrainDataInfo> crwsTrainDataInfos) {
            super.onPostExecute(crwsTrainDataInfos);
            setRouteData(crwsTrainDataInfos);
        }
    }

    /**
     * Loads the full list of lines; a null result makes setBusLinesData show the no-data dialog.
     */
    private class BusLinesTask extends AsyncTask<Void, Void, BusLinesObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected BusLinesObject doInBackground(Void... vVoid) {
            try {
                // Built with no line name, unlike the per-line adapter used for buses.
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetBuses busLinesApi = restAdapter.create(IzmirApi.GetBuses.class);
                JsonArray resp = busLinesApi.getBusLines();
                ArrayList<BusLine> busLines = new ArrayList<>();
                if(resp != null) {
                    for (JsonElement jBusLine : resp) {
                        BusLine busLine = new BusLine(jBusLine.getAsJsonObject());
                        busLines.add(busLine);
                    }
                    // Wraps the lines in a BusLinesObject; an empty array still gives an object,
                    // and getBestBusLine then returns null.
                    return new BusLinesObject(0, busLines);
                } else {
                    return null;
                }

            } catch (RetrofitError e) {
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
        protected void onPostExecute(BusLinesObject busLinesObject) {
            super.onPostExecute(busLinesObject);
            setBusLinesData(busLinesObject);
        }
    }
}
