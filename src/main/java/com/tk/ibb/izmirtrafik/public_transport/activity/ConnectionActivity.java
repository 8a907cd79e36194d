/*
 * Shows one public-transport connection as a map with the drawn route and a bottom sheet that
 * lists its trips, transfers, traffic restrictions, agencies and fares. Two background tasks run
 * through a TaskFragment. TASK_GET_JOURNEY starts in onCreate and brings the route geometry, and
 * TASK_GET_CONNECTION starts from getData once the map is ready and brings the connection details.
 * onTaskCompleted stores these results in journeyResult and connInfo. It then calls
 * refreshMapObjects, which draws markers and polylines and records the markers in mapMarkers, or
 * refreshGui, which rebuilds the list views. Camera fitting uses the recorded marker positions and
 * the paddings that the bottom-sheet callback keeps updated, and a minute receiver, active only
 * while resumed, refreshes the time-to-departure header.
 */
package com.tk.ibb.izmirtrafik.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.WorkspaceActivity;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.common.GlobalContext;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsDelay;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsEnums;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsRestrictions;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.BaseBroadcastReceivers;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPoint;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskFragment;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.EqualsUtils;
import com.tk.ibb.izmirtrafik.public_transport.style.CustomHtml;
import com.tk.ibb.izmirtrafik.public_transport.style.MapPinCache;
import com.tk.ibb.izmirtrafik.utils.TimeAndDistanceUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.view.public_transport.TrainDotLineView;
import com.tk.ibb.izmirtrafik.view.public_transport.TrainNoteLayout;
import com.tk.ibb.izmirtrafik.view.public_transport.TrainView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import timber.log.Timber;

/**
 * Acts as its own map-ready, marker-click and task-result listener, and as the host activity that
 * the TaskFragment asks for; each of these callbacks feeds the shared fields below.
 */
public class ConnectionActivity extends WorkspaceActivity implements OnMapReadyCallback, TaskInterfaces.ITaskResultListener, TaskFragment.ITaskFragmentActivity,
        GoogleMap.OnMarkerClickListener {
    /**
     * Zoom level passed to zoomToCurrLocation when the toolbar's my-location button is tapped.
     */
    private static final float USER_LOCATION_CONNECTION_ZOOM = 17;
    private static final int ZOOM_DURATION = 500;
    /**
     * Pixel padding passed to newLatLngBounds, so markers on the edge of the bounds stay that far
     * inside the visible map area.
     */
    private static final int ALL_POIS_ZOOM_OFFSET = 40;

    /**
     * Set as the tag of start, transfer and finish markers; onMarkerClick swallows clicks on any
     * marker carrying it.
     */
    private static final String NOT_CLICKABLE_MARKER_TAG = "NOT_CLICKABLE_MARKER_TAG";

    /**
     * Used in place of a route stop index in the TripStopId of the marker at the parsed "from"
     * location, and compared with the selected marker's tripStopInd to decide that marker's
     * colour.
     */
    private static final int LOCATION_FROM_ID = 8888;
    /**
     * Same role as LOCATION_FROM_ID, for the marker at the parsed "to" location.
     */
    private static final int LOCATION_TO_ID = 9999;

    /**
     * Task ids; onTaskCompleted branches on them, and containsTask checks with the same ids keep a
     * second copy of a running task from starting.
     */
    private static final String TASK_GET_CONNECTION = "TASK_GET_CONNECTION";
    private static final String TASK_GET_JOURNEY = "TASK_GET_JOURNEY";

    /**
     * Key for the tapped trip's index in the Bundle that the trip click listener builds.
     */
    private static final String BUNDLE_TRIP_IND = "BUNDLE_TRIP_IND";

    /**
     * The extras are read back in onCreate under the same keys. onCreate dereferences the param at
     * once, so it must not be null; from and to may be null, and refreshMapObjects then skips the
     * extra location markers.
     */
    public static Intent createIntent(Context context, JourneyDetailActivityParam param, String from, String to) {
        return new Intent(context, ConnectionActivity.class).putExtra("activityParam", param).putExtra("from", from).putExtra("to", to);
    }

    /**
     * Set to null on each journey result, before it is passed to tryGetSelectedMarkerId.
     */
    private ImmutableList<WorkspaceActivity.TripWithPos> tripPositions;

    private TextView txtHeaderLeft;
    private TextView txtHeaderRight;
    private ScrollView scrollView;
    private ViewGroup rootContent;
    private View dividerTrafficRestrictions;
    private View txtTrafficRestrictions;
    private View dividerAgencies;
    private TextView txtAgencies;
    private View dividerFare;
    private View txtFare;
    private ViewGroup rootFare;

    private LinearLayout btsWorkspaceHeaderLayout;
    private RelativeLayout btsWorkspaceContentLayout;

    /**
     * One TrainView per connection train, in train order. refreshGui clears it and setupTrips
     * refills it, and createOptTripsExpanded reads it so the expanded state can survive a refresh.
     */
    private final ArrayList<TrainView> trips = new ArrayList<>();

    private JourneyDetailActivityParam activityParam;
    private String from, to;
    /**
     * Taken from activityParam.optParam; showTripDetailIfCan opens nothing while it is null.
     */
    private CrwsConnections.CrwsGetConnectionParam getConnParam;
    /**
     * Stays null until TASK_GET_CONNECTION succeeds. The header, list and info-button logic all
     * check it before use.
     */
    private CrwsConnections.CrwsConnectionInfo connInfo;
    /**
     * Copied from the activity param in onCreate.
     */
    private JourneyMapConnIdsList optConnIdsList;

    private TaskFragment taskFragment;
    private GlobalContext gct;
    private Context mContext;
    private BaseActivity mActivity;

    private RelativeLayout rlJourneyDetail;
    private TableLayout infoContent;
    /**
     * Chosen when the journey result arrives. refreshMapObjects paints the stop that matches its
     * trip and stop indices in that trip's colour.
     */
    private WorkspaceActivity.IMarkerId optSelectedMarkerId;
    private LocPoint optSelectedMarkerPosition;

    /**
     * When true, refreshMapObjects stores its camera-fit callback in pendingMapMoveCallback
     * instead of running it.
     */
    private boolean pendingSetMapPaddings;
    /**
     * Holds the deferred camera-fit callback while map paddings are pending; otherwise
     * refreshMapObjects resets it to null.
     */
    private ViewTreeObserver.OnGlobalLayoutListener pendingMapMoveCallback;
    /**
     * Becomes true after the first global layout of rootContent. Before that, a camera fit waits
     * for layout, because the toolbar height it reads may still be zero.
     */
    private boolean wasLayout;

    private Marker selectedMarker;

    /**
     * Every marker that refreshMapObjects adds, mapped to its trip and stop indices. It is cleared
     * together with the map so it never refers to removed markers, and zoomToShowWholeConnection
     * takes its bounds from these keys.
     */
    private final HashMap<Marker, WorkspaceActivity.IMarkerId> mapMarkers = new HashMap<>();
    /**
     * The last valid journey result. refreshMapObjects draws nothing while it is null or while it
     * reports that it cannot be shown on the map.
     */
    private CrwsTrains.ICrwsGetJourneyForMapResult journeyResult;


    /**
     * Bottom map padding in pixels. It is half the screen height at first and while the sheet is
     * expanded, and the sheet header's height when the sheet is collapsed or hidden.
     */
    int mapBottomPadding = 0;
    /**
     * Top map padding, computed in zoomToShowWholeConnection from the toolbar and status bar
     * heights.
     */
    int mapTopPadding = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_detail);

        initWorkspaceMap(false);

        initSwipeRefreshLayout(R.color.colorAppPublicTransport, R.color.colorAppPublicTransport);
        // Wires the toolbar: the my-location button zooms to the user, the zoom-out button refits
        // the whole connection, and the info button does nothing in this activity.
        showWorkspaceToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_searchconnections,
                getString(R.string.title_public_transport), R.color.colorAppBlack, -1,
                false, R.drawable.ic_workspace_btn_center_black, true, R.drawable.ic_workspace_btn_zoomout_black, true,
                new WorkspaceActivity.IWorkspaceToolbarClickListener() {
                    @Override
                    public void onMapMyLocBtnClick() {
                        zoomToCurrLocation(USER_LOCATION_CONNECTION_ZOOM);
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        zoomToShowWholeConnection();
                    }

                    @Override
                    public void onInfoBtnClick() {

                    }
                });

        mContext = this;
        mActivity = this;
        gct = GlobalContext.get();

        taskFragment = getTaskFragment();

        // Both layouts are inflated without a parent. setBtsTypeWorkspace later passes them to
        // setBottomSheet, and the field lookups below search the content layout.
        btsWorkspaceHeaderLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_connection_detail_workspace_header, null);
        btsWorkspaceContentLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_connection_detail_workspace_content, null);

        rlJourneyDetail = (RelativeLayout) btsWorkspaceContentLayout.findViewById(R.id.rl_activity_journey_detail);
        txtHeaderLeft = (TextView) btsWorkspaceContentLayout.findViewById(R.id.txt_header_left);
        txtHeaderRight = (TextView) btsWorkspaceContentLayout.findViewById(R.id.txt_header_right);
        scrollView = (ScrollView) btsWorkspaceContentLayout.findViewById(R.id.scroll_view);
        rootContent = (ViewGroup) btsWorkspaceContentLayout.findViewById(R.id.root_content);
        dividerTrafficRestrictions = btsWorkspaceContentLayout.findViewById(R.id.divider_traffic_restrictions);
        txtTrafficRestrictions = btsWorkspaceContentLayout.findViewById(R.id.txt_traffic_restrictions);
        dividerAgencies = btsWorkspaceContentLayout.findViewById(R.id.divider_agencies);
        txtAgencies = (TextView) btsWorkspaceContentLayout.findViewById(R.id.txt_agencies);
        dividerFare = btsWorkspaceContentLayout.findViewById(R.id.divider_fare);
        txtFare = btsWorkspaceContentLayout.findViewById(R.id.txt_fare);
        rootFare = (ViewGroup) btsWorkspaceContentLayout.findViewById(R.id.root_fare);

        // The sheet stays hidden until connection data arrives and setBtsTypeWorkspace shows it.
        hideBottomSheet();


        //init
        activityParam = getIntent().getParcelableExtra("activityParam");
        from = getIntent().getStringExtra("from");
        to = getIntent().getStringExtra("to");
        getConnParam = activityParam.optParam;
        connInfo = null;
        optConnIdsList = activityParam.optConnIdsList;


        //map
        pendingMapMoveCallback = null;
        pendingSetMapPaddings = false;
        wasLayout = false;
        // This one-shot listener records that the first layout happened, which refreshMapObjects
        // checks before fitting the camera.
        ViewUtils.addOnGlobalLayoutCalledOnce(rootContent, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                wasLayout = true;
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // onMapReady runs later and starts the connection task through getData, so connection data
        // is never requested before the map exists.
        mapFragment.getMapAsync(this);

        // Starts the journey request only when there is no result yet and no task with this id is
        // registered in the task fragment, so a task already in flight is not started twice.
        if (journeyResult == null && !getTaskFragment().containsTask(TASK_GET_JOURNEY, null)) {
            getSwipeRefreshLayout().setRefreshing(true);
            getTaskFragment().executeTask(TASK_GET_JOURNEY, activityParam.param, null, true, null);
        }
    }

    //Activity Base
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver listens only while the activity is resumed, and onPause unregisters it
        // again, so header updates never run in the background.
        onMinuteChangeReceiver.register(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        onMinuteChangeReceiver.unregister(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        try {
            // If the style resource cannot be found, the error is logged and the map keeps its
            // default style.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.parking));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // Routes marker taps to onMarkerClick, which blocks taps on labeled markers.
        getMap().setOnMarkerClickListener(this);
        // The starting bottom padding is half the screen height, the value the expanded sheet also
        // uses.
        mapBottomPadding = (Utils.resolveScreenHeight(mActivity)) / 2;

        // The connection request starts here, so the task result can always rely on the map being
        // available.
        getData();
    }

    /**
     * Fits the camera to every marker in mapMarkers. The top padding is three quarters of toolbar
     * plus status bar height; for example, 168 px plus 72 px gives 240, times 0.75 is 180. The
     * bottom padding is mapBottomPadding, and the bounds are inset a further ALL_POIS_ZOOM_OFFSET
     * pixels.
     */
    public void zoomToShowWholeConnection() {
        // bounds can't be built without any markers
        if (mapMarkers.isEmpty()) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (final Map.Entry<Marker, WorkspaceActivity.IMarkerId> entry : mapMarkers.entrySet()) {
            builder.include(entry.getKey().getPosition());
        }

        LatLngBounds bounds = builder.build();
        mapTopPadding = (int) (((getWorkspaceToolbarView().getHeight() + getStatusBarHeight()) * 0.75));
        // getMap can still be null if this runs from a toolbar click before the map is ready.
        if (getMap() != null && bounds != null) {
            getMap().setPadding(0, mapTopPadding, 0, mapBottomPadding);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, ALL_POIS_ZOOM_OFFSET);
            getMap().animateCamera(cu);
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() != null && marker.getTag().equals(NOT_CLICKABLE_MARKER_TAG)) {
            return true;
        }
        return false;
    }

    //Deals with Data, Task Fragment, Refreshing
    private void getData() {
        // Without a connection, the spinner stops and an error dialog appears. With one, the
        // spinner turns on, and a new task starts only if none with this id is already registered.
        if (Utils.checkInternetConnection(mContext)) {
            getSwipeRefreshLayout().setRefreshing(true);
            if (!getTaskFragment().containsTask(TASK_GET_CONNECTION, null)) {
                getTaskFragment().executeTask(TASK_GET_CONNECTION, activityParam.optParam, null, true, null);
            }
        } else {
            getSwipeRefreshLayout().setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }


    //Deals with Bottom Sheet
    private void setBtsTypeWorkspace() {

        hideBottomSheet();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                showBottomSheetPeek();
                setLlCustomMaxHeight(true);
                setBottomSheet(btsWorkspaceHeaderLayout, btsWorkspaceContentLayout, BOTTOM_SHEET_TYPE_WORKSPACE, null);
                setBottomSheetHideable(false);
                showBottomSheetExpanded();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * Reacts to sheet state changes. For the workspace sheet it keeps mapBottomPadding in step
     * with the visible sheet height and refits the camera.
     */
    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new WorkspaceActivity.IWorkspaceBottomSheetChangeListener() {

        @Override
        public void onBottomSheetStateChange(int type, int state) {

            // The POI and legend sheets, once hidden, switch back to the workspace sheet.
            if (type == BOTTOM_SHEET_TYPE_POI) {
                if (state == BOTTOM_SHEET_STATE_HIDDEN) {
                    setBtsTypeWorkspace();
                }
            } else if (type == BOTTOM_SHEET_TYPE_LEGEND) {
                if (state == BOTTOM_SHEET_STATE_HIDDEN) {
                    setBtsTypeWorkspace();
                }
            } else if (type == BOTTOM_SHEET_TYPE_WORKSPACE) {
                if (state == BOTTOM_SHEET_STATE_HIDDEN) {
                    showBottomSheetPeek();
                    // For the workspace sheet, hidden and collapsed use the header height as the
                    // map's bottom padding, while expanded uses half the screen height. Collapsed
                    // and expanded then refit the camera to the new padding.
                    mapBottomPadding = btsWorkspaceHeaderLayout.getHeight();
                } else if (state == BOTTOM_SHEET_STATE_COLLAPSED) {
                    setLlCustomMaxHeight(true);
                    mapBottomPadding = btsWorkspaceHeaderLayout.getHeight();
                    zoomToShowWholeConnection();
                } else if (state == BOTTOM_SHEET_STATE_EXPANDED) {
                    mapBottomPadding = Utils.resolveScreenHeight(mActivity) / 2;
                    zoomToShowWholeConnection();
                } else if (state == BOTTOM_SHEET_STATE_OTHER) {
                    // The other state turns off the custom max height only when the sheet was last
                    // expanded.
                    if (getPrevBtsState() == BOTTOM_SHEET_STATE_EXPANDED) {
                        setLlCustomMaxHeight(false);
                    }
                }
            }
        }
    };


    //Deals with on Minute change
    private final BaseBroadcastReceivers.OnMinuteChangeReceiver onMinuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChange() {
            refreshTimeToDep();
        }
    };


    /**
     * Rewrites the left header with the time until the first train's departure (getDateTime1 of
     * train 0). It requires connInfo to hold at least one train. The window passed along is one
     * day long from normalIntervalStart; for example, a start of 08:00 gives 08:00 up to 08:00 the
     * next day.
     */
    private void refreshTimeToDep() {
        if (connInfo != null) {
            Interval normalTimeInterval = new Interval(activityParam.normalIntervalStart, activityParam.normalIntervalStart.plusDays(1));

            txtHeaderLeft.setText(CustomHtml.fromHtmlWithCustomSpans(this, TimeAndDistanceUtils.getTimeToDepartureHtml(this,
                    connInfo.getTrains().get(0).getDateTime1(), false, normalTimeInterval)));
        }
    }

    //Implement methods from TaskInterfaces.ITaskResultListener and TaskFragment.ITaskFragmentActivity
    @Override
    public TaskFragment getTaskFragment() {
        if (taskFragment == null) {
            taskFragment = TaskFragment.getInstance(this);
        }
        return taskFragment;
    }

    @Override
    public void onTaskCompleted(String id, TaskInterfaces.ITaskResult result, Bundle bundle) {
        if (id.equals(TASK_GET_CONNECTION)) {
            if (result.isValidResult()) {
                CrwsConnections.CrwsGetConnectionResult res = (CrwsConnections.CrwsGetConnectionResult) result;

                connInfo = res.getInfo();

                // Reuses the previous expanded state only when the old view count matches the new
                // train count. For example, 3 old views and 3 trains keep their states, while 2
                // views and 3 trains rebuild everything collapsed. With no old views,
                // createOptTripsExpanded gives null anyway.
                refreshGui(trips.size() == res.getInfo().getTrains().size() ? createOptTripsExpanded() : null);

                // Rebuilds the options menu so it reflects the new connInfo.
                supportInvalidateOptionsMenu();

                if (getCurrBtsType() <= 200) {
                    setBtsTypeWorkspace();
                }
            } else {
                result.getError().showToast(gct);
            }
        } else if (id.equals(TASK_GET_JOURNEY)) {
            if (result.isValidResult()) {
                final CrwsTrains.ICrwsGetJourneyForMapResult res = (CrwsTrains.ICrwsGetJourneyForMapResult) result;
                // In trip-map mode, a result that cannot be drawn is reported in a dialog, and
                // nothing is stored or drawn.
                if (isTripMap() && !res.canShowOnMap()) {
                    showDialog(getString(R.string.dialog_error), getString(R.string.trip_map_cant_show_trip), DIALOG_NO_DATA);
                } else {
                    final ImmutableList<CrwsTrains.ICrwsTripForMap> trips = res.getTripsForMap();
                    final ArrayList<CrwsDelay.CrwsDelayQueryParam> delayParams = new ArrayList<>();
                    final ArrayList<Integer> tripInds = new ArrayList<>();
                    for (int i = 0; i < trips.size(); i++) {
                        final CrwsTrains.ICrwsTripForMap t = trips.get(i);
                        if (!TextUtils.isEmpty(t.getDelayQuery())) {
                            delayParams.add(new CrwsDelay.CrwsDelayQueryParam(t.getDelayQuery()));
                            tripInds.add(i);
                        }
                    }

                    // Cleared before choosing the selected marker, so tryGetSelectedMarkerId is
                    // given no stored trip positions.
                    tripPositions = null;

                    optSelectedMarkerId = tryGetSelectedMarkerId(activityParam.showFirstTripPos, tripPositions);

                    // The result must be stored before refreshMapObjects, which reads
                    // journeyResult rather than a parameter. Passing true also fits the camera
                    // once drawing is done.
                    journeyResult = res;
                    refreshMapObjects(true);

                    supportInvalidateOptionsMenu();

                    // A journey that cannot be mapped is kept but draws nothing, so a short toast
                    // explains the empty map.
                    if (!journeyResult.canShowOnMap()) {
                        Toast.makeText(this, R.string.journey_map_cant_show_journey, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (journeyResult != null) {
                result.getError().showToast(gct);
            } else {
                result.getError().showToast(gct);
            }
        }
        // Runs after either task, so the info button appears as soon as connection legends exist,
        // whichever result arrives last.
        if ((connInfo != null) && !connInfo.getLegends().isEmpty()) {
            setInfoBtnResId(R.drawable.ic_dashboard_icon_info_black, false);
        }
        // Stops the spinner after any completion, including errors, so it never keeps spinning
        // after a failed request.
        getSwipeRefreshLayout().setRefreshing(false);
    }


    //Map & Gui
    private MarkerOptions getLabeledMarkerOptions(int markerType, boolean isSelected, LocPoint locPoint) {
        int bgColor;
        int imageDrawable;
        if (markerType == 1) {
            bgColor = R.color.colorAppBusLinesGreen;
            imageDrawable = R.drawable.ic_searchconnections_map_routestart;
        } else if (markerType == 2) {
            bgColor =  R.color.colorAppBusLinesRed;
            imageDrawable = R.drawable.ic_searchconnections_map_routefinish;
        } else if (markerType == 3) {
            bgColor = R.color.colorAppPublicTransport;
            imageDrawable = R.drawable.ic_searchconnections_map_routetransfer;
        } else {
            return gct.getMapPinCache().createMarkerOptions(0, 0, 0)
                    .position(convertLocPoint(locPoint));
        }

        final WorkspaceActivity.MarkerOptionsProperty property = new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), imageDrawable, null),
                null, new LatLng(locPoint.getLatitude(), locPoint.getLongitude()),
                R.color.colorAppWhite,
                R.color.colorAppBusLines,
                R.color.colorAppWhite,
                bgColor,
                isSelected,
                getResources().getDimension(R.dimen.marker_oval_side_padding),
                180
        );

        // Hands the collected colours, icon and position to the shared WorkspaceActivity builder.
        return getLabeledMarkerOptions(property, true);
    }

    /**
     * Redraws everything from journeyResult. For each trip it draws grey connector lines where
     * needed and one colored polyline along the trip's shape, and it adds a pin for each new stop
     * plus labeled markers at start, transfer and finish. It optionally fits the camera
     * afterwards.
     */
    private void refreshMapObjects(final boolean moveCamera) {
        if (getMap() != null) {
            // The map and mapMarkers are cleared together, so the marker map never holds markers
            // that were removed from the map.
            getMap().clear();
            mapMarkers.clear();

            if ((journeyResult != null) && journeyResult.canShowOnMap()) {
                ImmutableList<CrwsTrains.ICrwsTripForMap> trips = journeyResult.getTripsForMap();
                MapPinCache mapPinCache = gct.getMapPinCache();

                // Tracks the last stop drawn across all trips. Starting from INVALID means the
                // first trip never gets a transfer line and its first stop is never taken for a
                // repeat.
                LocPoint lastPoint = LocPoint.INVALID;

                LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

                final float lineWidth = ViewUtils.getPixelsFromDp(this, 4);

                // Trip and stop indices of the selected stop, or -1 for both when no trip stop is
                // selected, so no pin gets the trip colour.
                final int selectedTripInd, selectedTripStopInd;
                if ((optSelectedMarkerId != null) && (optSelectedMarkerId.getType() == WorkspaceActivity.IMarkerId.TYPE_TRIP_STOP)) {
                    WorkspaceActivity.TripStopId tripStopId = (WorkspaceActivity.TripStopId) optSelectedMarkerId;
                    selectedTripInd = tripStopId.tripInd;
                    selectedTripStopInd = tripStopId.tripStopInd;
                } else {
                    selectedTripInd = selectedTripStopInd = -1;
                }

                for (int i = 0; i < trips.size(); i++) {

                    CrwsTrains.ICrwsTripForMap t = trips.get(i);

                    // Coordinate of the stop where this trip is boarded (route index getFrom()).
                    LocPoint tripStartLoc = t.getTrip().getRoute().get(t.getFrom()).getStation().getCoor();


                    // For the first trip, when "from" starts with the location tag, the string is
                    // turned into coordinates: ';' is removed, ',' becomes '.', and the
                    // whitespace-separated tokens 1 and 2 are read as latitude and longitude. For
                    // example, the tag followed by " 38,42 27,14;" gives 38.42 and 27.14.
                    if(from != null && i==0 && from.startsWith(CrwsEnums.locTag)){
                        String fromTmp = from.replace(";", "");
                        fromTmp = fromTmp.replace(",", ".");

                        String[] stringParts = fromTmp.split("\\s");

                        LocPoint locPointFrom = new LocPoint(Double.valueOf(stringParts[1]), Double.valueOf(stringParts[2]));

                        // Colored with the first trip's color only when the selected stop index is
                        // LOCATION_FROM_ID; otherwise it is a plain pin.
                        final Marker m = getMap().addMarker(
                                mapPinCache
                                        .createMarkerOptions(0,
                                                (optSelectedMarkerId != null) && (optSelectedMarkerId.getType() == WorkspaceActivity.IMarkerId.TYPE_TRIP_STOP) && (((WorkspaceActivity.TripStopId) optSelectedMarkerId).tripStopInd == LOCATION_FROM_ID) ? t.getTrip().getInfo().getColor() : 0, 0)
                                        .position(convertLocPoint(locPointFrom))
                                        .title(getResources().getString(R.string.journey_map_my_location)));
                        // Recorded with stop index LOCATION_FROM_ID, so camera fitting includes it
                        // and selection can match it.
                        mapMarkers.put(m, new WorkspaceActivity.TripStopId(i, LOCATION_FROM_ID, 0));
                        boundsBuilder.include(new LatLng(locPointFrom.getLatitude(), locPointFrom.getLongitude()));

                        // A grey line joins the parsed start location to the first boarding stop.
                        final PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.add(convertLocPoint(locPointFrom));
                        polylineOptions.add(convertLocPoint(tripStartLoc));
                        polylineOptions.color(getResources().getColor(R.color.colorAppGrey));

                        polylineOptions.width(lineWidth);

                        getMap().addPolyline(polylineOptions);
                    }

                    // Only trips whose boarding stop carries shape coordinates are drawn. Their
                    // stops are skipped too, and lastPoint then does not advance past them.
                    if (t.getTrip().getRoute().get(t.getFrom()).getCoors().size() > 0) {
                        // A transfer line is drawn only when both points are valid and differ,
                        // i.e. the traveller alights at one place and boards at another.
                        final boolean transfer = lastPoint.isValid() && tripStartLoc.isValid() && !lastPoint.equals(tripStartLoc);

                        if (transfer) {
                            final PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.add(convertLocPoint(lastPoint));
                            polylineOptions.add(convertLocPoint(tripStartLoc));
                            polylineOptions.color(getResources().getColor(R.color.colorAppGrey));

                            polylineOptions.width(lineWidth);

                            getMap().addPolyline(polylineOptions);
                        }

                        PolylineOptions line = new PolylineOptions();
                        line.width(lineWidth);
                        line.color(ContextCompat.getColor(mContext, R.color.colorAppPublicTransport));

                        // Walks the stops from boarding to alighting, both ends included.
                        for (int j = t.getFrom(); j <= t.getTo(); j++) {
                            LocPoint currPoint = t.getTrip().getRoute().get(j).getStation().getCoor();
                            // Invalid points and a stop equal to the previous one are skipped. A
                            // trip that starts where the last one ended thus adds no second pin
                            // for that stop.
                            if (currPoint.isValid() && !EqualsUtils.equalsCheckNull(lastPoint, currPoint)) {
                                lastPoint = currPoint;

                                // Marker type by position: the first stop of the first trip is 1,
                                // the last stop of every trip is 3, and the last stop of the last
                                // trip is overridden to 2. For two trips this gives 1 at the
                                // start, 3 at the change and 2 at the end.
                                int markerType = (i == 0) && (j == t.getFrom()) ? 1 : 0;

                                if ((i < trips.size()) && (j == t.getTo())) {
                                    markerType = 3;
                                }

                                if (((i + 1 == trips.size()) && (j == t.getTo()))) {
                                    markerType = 2;
                                }

                                // Every new stop gets a plain pin, and only the selected one takes
                                // the trip's colour.
                                final Marker m = getMap().addMarker(
                                        mapPinCache
                                                .createMarkerOptions(0,
                                                        (selectedTripInd == i) && (selectedTripStopInd == j) ? t.getTrip().getInfo().getColor() : 0, 0)
                                                .position(convertLocPoint(lastPoint))
                                                .title(t.getTrip().getRoute().get(j).getStation().getName())
                                );
                                // Labeled stops are tagged so their pins ignore taps.
                                if (markerType != 0) {
                                    m.setTag(NOT_CLICKABLE_MARKER_TAG);
                                }

                                mapMarkers.put(m, new WorkspaceActivity.TripStopId(i, j, markerType));

                                // For types 1 to 3, a labeled marker is added over the same point.
                                // Both markers go into mapMarkers under the same TripStopId.
                                if (markerType != 0) {
                                    final Marker m2 = getMap().addMarker(getLabeledMarkerOptions(markerType, false, currPoint).title(t.getTrip().getRoute().get(j).getStation().getName()));
                                    mapMarkers.put(m2, new WorkspaceActivity.TripStopId(i, j, markerType));
                                }
                            }
                            // Appends the shape points of each segment leading to the next stop,
                            // and adds them to the bounds. The alighting stop's own shape points
                            // are not added, so the line ends at that trip's last stop.
                            if (j < t.getTo()) {
                                for (LocPoint p : t.getTrip().getRoute().get(j).getCoors()) {
                                    LatLng latLng = convertLocPoint(p);
                                    line.add(latLng);
                                    boundsBuilder.include(latLng);
                                }
                            }
                        }
                        // One polyline per trip, all in the public-transport colour.
                        getMap().addPolyline(line);
                    }

                    // After the last trip, a "to" value starting with the location tag is parsed
                    // the same way as "from". It gets its own marker and a grey line from the last
                    // drawn stop, but only when a valid last stop exists to connect from.
                    if(to != null && i==trips.size()-1 && to.startsWith(CrwsEnums.locTag) && lastPoint.isValid()){
                        String toTmp = to.replace(";", "");
                        toTmp = toTmp.replace(",", ".");

                        String[] stringParts = toTmp.split("\\s");

                        LocPoint locPointTo = new LocPoint(Double.valueOf(stringParts[1]), Double.valueOf(stringParts[2]));

                        final Marker m = getMap().addMarker(
                                mapPinCache
                                        .createMarkerOptions(0,
                                                (optSelectedMarkerId != null) && (optSelectedMarkerId.getType() == WorkspaceActivity.IMarkerId.TYPE_TRIP_STOP) && (((WorkspaceActivity.TripStopId) optSelectedMarkerId).tripStopInd == LOCATION_TO_ID) ? t.getTrip().getInfo().getColor() : 0, 0)
                                        .position(convertLocPoint(locPointTo))
                                        .title(getResources().getString(R.string.journey_map_my_location)));
                        // Recorded with stop index LOCATION_TO_ID, so camera fitting includes it
                        // and selection can match it.
                        mapMarkers.put(m, new WorkspaceActivity.TripStopId(i, LOCATION_TO_ID, 0));
                        boundsBuilder.include(new LatLng(locPointTo.getLatitude(), locPointTo.getLongitude()));

                        final PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.add(convertLocPoint(lastPoint));
                        polylineOptions.add(convertLocPoint(locPointTo));
                        polylineOptions.color(getResources().getColor(R.color.colorAppGrey));

                        polylineOptions.width(lineWidth);

                        getMap().addPolyline(polylineOptions);
                    }
                }


                // The camera fit is stored while paddings are pending. Otherwise it runs at once
                // if layout already happened, or after the first layout of rootContent.
                if(moveCamera) {
                    boundsBuilder.build();
                    final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            zoomToShowWholeConnection();
                        }
                    };
                    if(pendingSetMapPaddings){
                        pendingMapMoveCallback = onGlobalLayoutListener;
                    } else {
                        pendingMapMoveCallback = null;
                        if(wasLayout){
                            onGlobalLayoutListener.onGlobalLayout();
                        } else {
                            ViewUtils.addOnGlobalLayoutCalledOnce(rootContent, onGlobalLayoutListener);
                        }
                    }
                }
            }
        }
    }


    /**
     * Rebuilds the sheet list. All views above dividerTrafficRestrictions (the previous trip rows)
     * are removed first; for example, a divider at index 5 removes indices 0 to 4. Math.max turns
     * a missing divider (-1) into removing nothing.
     */
    private void refreshGui(ImmutableList<Boolean> optTripsExpanded) {
        rootContent.removeViews(0, Math.max(rootContent.indexOfChild(dividerTrafficRestrictions), 0));

        trips.clear();
        // With no connection data, the list is hidden and both header texts are emptied.
        if (connInfo == null) {
            scrollView.setVisibility(View.GONE);
            txtHeaderLeft.setText("");
            txtHeaderRight.setText("");
        } else {
            scrollView.setVisibility(View.VISIBLE);
            CrwsConnections.CrwsConnectionInfo con = connInfo;
            refreshTimeToDep();
            // The right header joins duration and distance. For example, "25 min" and "8 km" give
            // "25 min, 8 km", and an empty duration gives just "8 km".
            StringBuilder b = new StringBuilder(con.getTimeLength());
            if (con.getDistance().length() > 0) {
                if (con.getTimeLength().length() > 0) {
                    b.append(", ");
                }
                b.append(con.getDistance());
            }
            txtHeaderRight.setText(b);

            setupTrips(con, optTripsExpanded);
            setupRestrictions(con);
            setupAgencies(con);
            setupPrice(con);
        }
    }

    /**
     * Inserts one row per train just above dividerTrafficRestrictions, so rows stay in train order
     * above the restriction section. A divider goes before each train after the first, and a
     * transfer row with its own divider goes before trains with a positive walking distance.
     */
    private void setupTrips(CrwsConnections.CrwsConnectionInfo con, ImmutableList<Boolean> optTripsExpanded) {
        for (int i = 0; i < con.getTrains().size(); i++) {
            CrwsConnections.CrwsConnectionTrainInfo t = connInfo.getTrains().get(i);
            if (i > 0) {
                addDivider(true, Math.max(rootContent.indexOfChild(dividerTrafficRestrictions), 0));
            }
            if (t.getLinkDist() > 0) {
                View transferView = getLayoutInflater().inflate(R.layout.detail_transfer, rootContent, false);
                ((TextView) transferView.findViewById(R.id.txt_transfer_icon))
                        .setText(CustomHtml.fromHtmlWithCustomSpans(this, CustomHtml.getTransferIconHtml()));
                ((TextView) transferView.findViewById(R.id.txt_transfer))
                        .setText(getString(R.string.transfer_cca).replace("^d^", String.valueOf(t.getLinkDist())));
                ((TrainDotLineView) transferView.findViewById(R.id.dot_line_view))
                        .setBottomOverdraw(ViewUtils.getPixelsFromDp(this, 14));
                rootContent.addView(transferView, Math.max(rootContent.indexOfChild(dividerTrafficRestrictions), 0));
                addDivider(true, Math.max(rootContent.indexOfChild(dividerTrafficRestrictions), 0));
            }
            TrainView trip = (TrainView) getLayoutInflater().inflate(R.layout.detail_trip, rootContent, false);
            // The second argument is true only for the last train.
            trip.setTrip(t, i + 1 >= con.getTrains().size());
            if (optTripsExpanded != null) {
                // optTripsExpanded must hold at least one entry per train; onTaskCompleted passes
                // it only when the counts match.
                if (optTripsExpanded.get(i)) {
                    trip.setExpanded(true, false);
                }
            }
            final int tripInd = i;
            // Tapping a trip opens its detail screen when showTripDetailIfCan can build one.
            trip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!showTripDetailIfCan(tripInd)) {
                        final Bundle bundle = new Bundle();
                        bundle.putInt(BUNDLE_TRIP_IND, tripInd);
                    }
                }
            });
            rootContent.addView(trip, Math.max(rootContent.indexOfChild(dividerTrafficRestrictions), 0));
            trips.add(trip);
        }
    }

    /**
     * Refills the notes between the restrictions header and dividerAgencies. For example, a header
     * at 6 and dividerAgencies at 9 removes the two old notes at 7 and 8, then inserts new ones
     * before the divider. The divider above the section is shown only when the ticket type is not
     * 0.
     */
    private void setupRestrictions(CrwsConnections.CrwsConnectionInfo con) {
        if (con.getRestrictions().size() > 0) {
            txtTrafficRestrictions.setVisibility(View.VISIBLE);
            dividerTrafficRestrictions.setVisibility(con.getBuyTicketType() == 0 ? View.GONE : View.VISIBLE);
            int txtTrafficRestrictionsInd = rootContent.indexOfChild(txtTrafficRestrictions);
            rootContent.removeViews(txtTrafficRestrictionsInd + 1, rootContent.indexOfChild(dividerAgencies) - txtTrafficRestrictionsInd - 1);
            for (int restrictionInd = 0; restrictionInd < con.getRestrictions().size(); restrictionInd++) {
                CrwsRestrictions.CrwsRestriction r = con.getRestrictions().get(restrictionInd);
                if (restrictionInd > 0) {
                    addDivider(true, rootContent.indexOfChild(dividerAgencies));
                }
                // Restrictions with a detail URL are underlined and clickable. A failure to open
                // the URL, such as no app that handles it, shows an error toast instead of
                // crashing.
                final String detailUrl = r.createDetailUrlIfCan(gct);
                if (TextUtils.isEmpty(detailUrl)) {
                    addTextNote(R.drawable.ic_publictransport_dot_red,
                            CustomHtml.fromHtmlWithCustomSpans(this, r.createTextHtml(gct)),
                            rootContent.indexOfChild(dividerAgencies));
                } else {
                    TrainNoteLayout v = addTextNote(R.drawable.ic_publictransport_dot_red,
                            CustomHtml.fromHtmlWithCustomSpans(this, CustomHtml.getUnderlineTag(r.createTextHtml(gct))),
                            rootContent.indexOfChild(dividerAgencies));
                    v.setClickable(true);
                    v.setFocusable(true);
                    ViewUtils.setBackgroundResourceKeepPadding(v, R.drawable.list_selector_holo_light);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl));
                                startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(ConnectionActivity.this, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        } else {
            txtTrafficRestrictions.setVisibility(View.GONE);
            dividerTrafficRestrictions.setVisibility(View.GONE);
        }
    }

    /**
     * Collects agency names from the remarks and puts them as notes between the agencies header
     * and dividerFare. Old notes are removed first in the same way as for restrictions, and the
     * caption switches to the plural when there is more than one name.
     */
    private void setupAgencies(CrwsConnections.CrwsConnectionInfo con) {
        ArrayList<String> agencies = new ArrayList<>();
        for (CrwsTrains.CrwsRemarkInfo r : con.getRemarks().getRemarks()) {
            // Only remarks with the OWNER bit set are agency lists. Each is split on "|", so "A|B"
            // becomes two agency notes.
            if ((r.getType() & CrwsEnums.CrwsRemMask.OWNER) != 0) {
                String[] parts = r.getText().split("\\|");
                Collections.addAll(agencies, parts);
            }
        }
        if (agencies.size() > 0) {
            txtAgencies.setVisibility(View.VISIBLE);
            dividerAgencies.setVisibility(View.VISIBLE);
            int txtAgenciesInd = rootContent.indexOfChild(txtAgencies);
            rootContent.removeViews(txtAgenciesInd + 1, rootContent.indexOfChild(dividerFare) - txtAgenciesInd - 1);
            txtAgencies.setText(agencies.size() > 1 ? R.string.agencies : R.string.agency);
            for (int i = 0; i < agencies.size(); i++) {
                String r = agencies.get(i);
                if (i > 0) {
                    addDivider(true, rootContent.indexOfChild(dividerFare));
                }
                addTextNote(R.drawable.ic_publictransport_dot, CustomHtml.fromHtmlWithCustomSpans(this, r), rootContent.indexOfChild(dividerFare));
            }
        } else {
            txtAgencies.setVisibility(View.GONE);
            dividerAgencies.setVisibility(View.GONE);
        }
    }

    /**
     * The first price list drives the layout. Each section adds a header row with its stations,
     * then a tariff row and a price row per subsection; differing values from further price lists
     * are appended by findTarPrice2.
     */
    private void setupPrice(CrwsConnections.CrwsConnectionInfo con) {
        rootFare.removeAllViews();
        if (con.getPrices().size() > 0) {
            txtFare.setVisibility(View.VISIBLE);
            rootFare.setVisibility(View.VISIBLE);
            dividerFare.setVisibility(View.VISIBLE);
            for (int j = 0; j < con.getPrices().get(0).getSections().size(); j++) {
                CrwsConnections.CrwsSectionPriceInfo section = con.getPrices().get(0).getSections().get(j);
                addFareRow(true, R.string.price_section, section.getStation1() + " - " + section.getStation2());
                for (int k = 0; k < section.getPrices().size(); k++) {
                    CrwsConnections.CrwsSubsectionPriceInfo subsectionPrice = section.getPrices().get(k);
                    StringBuilder tariff2 = new StringBuilder();
                    StringBuilder price2 = new StringBuilder();
                    String priceInfo = "";
                    findTarPrice2(con.getPrices(), j, k, subsectionPrice.getPrice(), subsectionPrice.getPriceDest(), price2, tariff2);
                    if (!TextUtils.isEmpty(subsectionPrice.getPriceInfo())) {
                        // Extra price info is wrapped in brackets after the price, for example "10
                        // (info)".
                        priceInfo = " (" + subsectionPrice.getPriceInfo() + ")";
                    }
                    addFareRow(false, R.string.price_tariff, subsectionPrice.getPriceDest() + tariff2.toString());
                    addFareRow(false, R.string.price_price, subsectionPrice.getPrice() + price2.toString() + priceInfo);
                }
            }
        } else {
            txtFare.setVisibility(View.GONE);
            rootFare.setVisibility(View.GONE);
            dividerFare.setVisibility(View.GONE);
        }
    }

    /**
     * The optional left margin of column_width_large makes the divider start at the text column
     * instead of the screen edge.
     */
    private void addDivider(boolean withLeftMargin, int indexInParent) {
        View divider = getLayoutInflater().inflate(R.layout.divider_hor_thin, rootContent, false);
        if (withLeftMargin) {
            ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).leftMargin = getResources().getDimensionPixelOffset(R.dimen.column_width_large);
        }
        rootContent.addView(divider, indexInParent);
    }

    /**
     * Returns the inserted note so the caller can make it clickable.
     */
    private TrainNoteLayout addTextNote(int iconRid, CharSequence text, int indexInParent) {
        TrainNoteLayout v = (TrainNoteLayout) getLayoutInflater().inflate(R.layout.detail_note, rootContent, false);
        v.setIcon(iconRid);
        v.setText(text);
        rootContent.addView(v, indexInParent);
        return v;
    }

    /**
     * Rows with an icon start a section and get a larger top padding; the rows below them have
     * none.
     */
    private void addFareRow(boolean withIcon, int captionRid, String value) {
        View v = getLayoutInflater().inflate(R.layout.detail_price_row, rootFare, false);
        if (withIcon) {
            v.setPadding(v.getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal_large),
                    v.getPaddingRight(), v.getPaddingBottom());
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_publictransport_dot);
        }
        ((TextView) v.findViewById(R.id.txt_caption)).setText(captionRid);
        ((TextView) v.findViewById(R.id.txt_value)).setText(value);
        rootFare.addView(v);
    }

    /**
     * For every price list after the first that has the same section and subsection index, this
     * appends " / value" to price2 or tariff2 when the value differs from the first list's. For
     * example, prices "10", "10" and "15" give price2 " / 15", so the row reads "10 / 15".
     */
    private static void findTarPrice2(ImmutableList<CrwsConnections.CrwsPriceInfo> prices, int sectionInd, int priceInd, String price1, String tariff1, StringBuilder price2, StringBuilder tariff2) {
        for (int i = 1; i < prices.size(); i++) {
            if (prices.get(i).getSections().size() > sectionInd) {
                CrwsConnections.CrwsSectionPriceInfo section = prices.get(i).getSections().get(sectionInd);
                if (section.getPrices().size() > priceInd) {
                    CrwsConnections.CrwsSubsectionPriceInfo subsectionPrice = section.getPrices().get(priceInd);
                    if (!TextUtils.equals(price1, subsectionPrice.getPrice())) {
                        price2.append(" / ").append(subsectionPrice.getPrice());
                    }
                    if (!TextUtils.equals(tariff1, subsectionPrice.getPriceDest())) {
                        tariff2.append(" / ").append(subsectionPrice.getPriceDest());
                    }
                }
            }
        }
    }

    /**
     * Opens TrainActivity for one train, built from the connection handle, connection id, train
     * index and that train's delay query, with coordinates requested. It returns false without
     * opening anything when the connection parameter or data is missing, or the index is out of
     * range.
     */
    private boolean showTripDetailIfCan(int tripInd) {
        boolean shown = false;
        if ((getConnParam != null) && (connInfo != null) && (tripInd < connInfo.getTrains().size())) {

            Intent intent = TrainActivity.createIntent(this,
                    new TrainActivity.TripDetailActivityParam(
                            new CrwsConnections.CrwsGetConnectionTrainParam(getConnParam.getHandle(), getConnParam.getConnId(), tripInd,
                                    connInfo.getTrains().get(tripInd).getDelayQuery(), false).cloneWithCoors(true),
                            false));
            startActivity(intent);
            shown = true;
        }
        return shown;
    }

    /**
     * Captures each trip view's expanded flag in order, or null when there are no views yet.
     */
    private ImmutableList<Boolean> createOptTripsExpanded() {
        if (trips.size() == 0) {
            return null;
        } else {
            ImmutableList.Builder<Boolean> ret = ImmutableList.builder();
            for (TrainView view : trips) {
                ret.add(view.isExpanded(false));
            }
            return ret.build();
        }
    }


    /**
     * Parcelable input for this activity. save writes the fields in the same order as the reading
     * constructor reads them, so the two must change together.
     */
    public static class JourneyDetailActivityParam extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<JourneyDetailActivityParam> CREATOR = new ApiBase.ApiCreator<JourneyDetailActivityParam>() {
            @Override
            public JourneyDetailActivityParam create(ApiDataIO.ApiDataInput d) {
                return new JourneyDetailActivityParam(d);
            }

            @Override
            public JourneyDetailActivityParam[] newArray(int size) {
                return new JourneyDetailActivityParam[size];
            }
        };

        /**
         * Written and read as optional, so it may be null after a round trip.
         */
        public final CrwsConnections.CrwsGetConnectionParam optParam;
        public final boolean isArr;
        /**
         * Start of the one-day window used for the time-to-departure text.
         */
        public final DateTime normalIntervalStart;
        /**
         * Parameter of the journey-map task started in onCreate.
         */
        public final CrwsTrains.ICrwsGetJourneyForMapParam param;
        public final boolean showFirstTripPos;
        public final JourneyMapConnIdsList optConnIdsList;

        public JourneyDetailActivityParam(CrwsConnections.CrwsGetConnectionParam optParam, boolean isArr, DateTime normalIntervalStart,
                                          CrwsTrains.ICrwsGetJourneyForMapParam param, boolean showFirstTripPos, JourneyMapConnIdsList optConnIdsList) {
            this.optParam = optParam;
            this.isArr = isArr;
            this.normalIntervalStart = normalIntervalStart;
            this.param = param;
            this.showFirstTripPos = showFirstTripPos;
            this.optConnIdsList = optConnIdsList;
        }

        public JourneyDetailActivityParam(ApiDataIO.ApiDataInput d) {
            optParam = d.readOptObject(CrwsConnections.CrwsGetConnectionParam.CREATOR);
            isArr = d.readBoolean();
            normalIntervalStart = d.readDateTime();
            // Read with readParcelableWithName to match writeWithName in save, then cast to the
            // journey-param interface.
            param = (CrwsTrains.ICrwsGetJourneyForMapParam) d.readParcelableWithName();
            showFirstTripPos = d.readBoolean();
            optConnIdsList = d.readOptObject(JourneyMapConnIdsList.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.writeOpt(optParam, flags);
            d.write(isArr);
            d.write(normalIntervalStart);
            d.writeWithName(param, flags);
            d.write(showFirstTripPos);
            d.writeOpt(optConnIdsList, flags);
        }
    }


    /**
     * A list of connection ids with a current position in that list, stored as a parcelable.
     */
    public static class JourneyMapConnIdsList extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<JourneyMapConnIdsList> CREATOR = new ApiBase.ApiCreator<JourneyMapConnIdsList>() {
            @Override
            public JourneyMapConnIdsList create(ApiDataIO.ApiDataInput d) {
                return new JourneyMapConnIdsList(d);
            }

            @Override
            public JourneyMapConnIdsList[] newArray(int size) {
                return new JourneyMapConnIdsList[size];
            }
        };

        public final ImmutableList<Integer> connIds;
        public final int connIdsInd;

        public JourneyMapConnIdsList(ImmutableList<Integer> connIds, int connIdsInd) {
            this.connIds = connIds;
            this.connIdsInd = connIdsInd;
        }

        public JourneyMapConnIdsList(ApiDataIO.ApiDataInput d) {
            // Read in the same order save writes: the id list first, then the index.
            connIds = d.readIntegers();
            connIdsInd = d.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.writeIntegers(connIds);
            d.write(connIdsInd);
        }

        /**
         * Same id list with a different current index.
         */
        public JourneyMapConnIdsList cloneWithConnIdsInd(int connIdsInd) {
            return new JourneyMapConnIdsList(connIds, connIdsInd);
        }

        /**
         * Builds a new instance holding the same id list and index.
         */
        public JourneyMapConnIdsList cloneWithAllowPrevNext(boolean allowPrev, boolean allowNext) {
            return new JourneyMapConnIdsList(connIds, connIdsInd);
        }
    }
}
