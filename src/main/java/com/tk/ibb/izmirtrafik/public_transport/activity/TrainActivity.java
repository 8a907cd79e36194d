/*
 * Shows the details of one public-transport trip: a bottom sheet with the stops, a dot for the
 * vehicle's current position, any delay, the last reported station, traffic restrictions and
 * notes, and a map with the journey's route and stop markers. onCreate builds the sheet views,
 * asks for the map and starts TASK_GET_JOURNEY. onMapReady then starts TASK_GET_TRAIN, a batch of
 * the trip detail plus an optional delay query. onTaskCompleted stores each result and redraws
 * either the sheet (refreshGui) or the map (refreshMapObjects). A minute receiver, registered only
 * between onResume and onPause, moves the position dot using the stored data. The bottom sheet
 * callbacks update mapBottomPadding and mapTopPadding, and zoomToShowWholeTrain reads them
 * whenever it fits the camera to the markers.
 */
package com.tk.ibb.izmirtrafik.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsDelay;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsEnums;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsRestrictions;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.BaseBroadcastReceivers;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPoint;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskCommon;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskFragment;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.EqualsUtils;
import com.tk.ibb.izmirtrafik.public_transport.style.CustomHtml;
import com.tk.ibb.izmirtrafik.public_transport.style.MapPinCache;
import com.tk.ibb.izmirtrafik.utils.AppUtils;
import com.tk.ibb.izmirtrafik.utils.TimeAndDistanceUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.view.public_transport.TrainNoteLayout;
import com.tk.ibb.izmirtrafik.view.public_transport.TrainPathSegmentView;
import com.tk.ibb.izmirtrafik.view.public_transport.TrainPathSegmentView.PathSegmentState;
import com.tk.ibb.izmirtrafik.view.public_transport.TrainPositionCircleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Listens for background task results, hosts the TaskFragment that runs those tasks, and handles
 * marker clicks so the start, finish and transfer markers can ignore them.
 */
public class TrainActivity extends WorkspaceActivity implements
        TaskInterfaces.ITaskResultListener, TaskFragment.ITaskFragmentActivity, GoogleMap.OnMarkerClickListener {
    //Consts
    private static final String TASK_GET_TRAIN = "TASK_GET_TRAIN";
    /**
     * Task ids. Each is used to start a task and, in onTaskCompleted, to tell which result
     * arrived. The containsTask checks use them so the same task is never started twice at once.
     */
    private static final String TASK_GET_JOURNEY = "TASK_GET_JOURNEY";
    /**
     * Tag for the start, finish and transfer markers. onMarkerClick returns true for markers with
     * this tag, which consumes the click, so the map skips its default info window and camera
     * move.
     */
    private static final String NOT_CLICKABLE_MARKER_TAG = "NOT_CLICKABLE_MARKER_TAG";
    /**
     * Padding in pixels that newLatLngBounds leaves inside the map's own padding when it fits all
     * markers.
     */
    private static final int ALL_POIS_ZOOM_OFFSET = 40;
    private static final int ZOOM_DURATION = 500;
    /**
     * Zoom level used when the toolbar's my-location button centres on the user.
     */
    private static final float USER_LOCATION_TRAIN_ZOOM = 17;
    private static final int LOCATION_FROM_ID = 8888;
    private static final int LOCATION_TO_ID = 9999;

    //Params
    private TripDetailActivityParam activityParam;

    //Dynamic data
    private CrwsTrains.ICrwsGetTripDetailResult trainResult;
    /**
     * Null when the trip has no delay query or the delay result was missing or invalid. getDelay
     * and setupLastStation both treat null as "no live position data".
     */
    private CrwsDelay.CrwsDelayQueryResult optDelayResult;
    private String from;
    private String to;
    /**
     * Set when the journey arrives. refreshMapObjects reads it only when its type is
     * TYPE_TRIP_STOP, and then draws that stop's pin in the trip colour.
     */
    private WorkspaceActivity.IMarkerId optSelectedMarkerId;
    private LocPoint optSelectedMarkerPosition;
    /**
     * When true, refreshMapObjects stores its camera move in pendingMapMoveCallback instead of
     * running it. When false, it clears that callback.
     */
    private boolean pendingSetMapPaddings;
    private ViewTreeObserver.OnGlobalLayoutListener pendingMapMoveCallback;

    //Map Content Variables
    private Context mContext;
    private BaseActivity mActivity;
    private GlobalContext gct;
    /**
     * Every marker drawn by refreshMapObjects, keyed to the trip and stop it belongs to. It is
     * cleared together with the map. zoomToShowWholeTrain fits the camera to these marker
     * positions only, not to the polyline points.
     */
    private final HashMap<Marker, WorkspaceActivity.IMarkerId> mapMarkers = new HashMap<>();

    //Others
    private TaskFragment taskFragment;
    private RelativeLayout btsWorkspaceContentLayout;
    private LinearLayout btsWorkspaceHeaderLayout;
    private ScrollView scrollView;
    private RelativeLayout rlTripDetail;
    private ViewGroup rootContent;
    private ImageView ivVehIcon;
    private TextView txtVehName;
    private ViewGroup rootStops;
    private TrainPositionCircleView currPosCircle;
    private TextView txtDelay;
    private View dividerLastStation;
    private View rootLastStationBtn;
    private TextView txtLastStationValue;
    private View dividerTrafficRestrictions;
    private View txtTrafficRestrictions;
    private View dividerNotes;
    private View txtNotes;
    private TableLayout infoContent;
    /**
     * When true, refreshMapObjects fits the camera at once. Otherwise it waits for the next global
     * layout of rootContent.
     */
    private boolean wasLayout;
    //Res Data
    private CrwsTrains.ICrwsGetJourneyForMapResult journeyResult;
    private ConnectionActivity.JourneyMapConnIdsList optConnIdsList;
    private ImmutableList<WorkspaceActivity.TripWithPos> tripPositions;
    /**
     * Map padding in pixels, applied just before each fit so that markers stay clear of the
     * toolbar (top) and the bottom sheet (bottom).
     */
    int mapBottomPadding = 0;
    int mapTopPadding = 0;


    /**
     * Parcelable payload passed to this activity under the "activityParam" extra. It holds the
     * trip-detail request, which is also used as the journey request, and the flag passed to
     * tryGetSelectedMarkerId.
     */
    public static class TripDetailActivityParam extends ApiBase.ApiParcelable {
        public final CrwsTrains.ICrwsGetTripDetailParam param;
        public final boolean showFirstTripPos;

        public TripDetailActivityParam(CrwsTrains.ICrwsGetTripDetailParam param, boolean showFirstTripPos) {
            this.param = param;
            this.showFirstTripPos = showFirstTripPos;
        }

        /**
         * Reads the fields in the same order that save writes them: first the named parcelable,
         * then the boolean. Changing one side without the other breaks unparcelling.
         */
        public TripDetailActivityParam(ApiDataIO.ApiDataInput d) {
            param = (CrwsTrains.ICrwsGetTripDetailParam) d.readParcelableWithName();
            showFirstTripPos = d.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            // The write order must mirror the reading constructor above.
            d.writeWithName(param, flags);
            d.write(showFirstTripPos);
        }

        /**
         * Factory used when the parcelable is recreated, for example when the intent extra is read
         * back in onCreate.
         */
        public static final ApiBase.ApiCreator<TripDetailActivityParam> CREATOR = new ApiBase.ApiCreator<TripDetailActivityParam>() {
            @Override
            public TripDetailActivityParam create(ApiDataIO.ApiDataInput d) {
                return new TripDetailActivityParam(d);
            }

            @Override
            public TripDetailActivityParam[] newArray(int size) {
                return new TripDetailActivityParam[size];
            }
        };
    }

    /**
     * The "activityParam" key must match the one read by getParcelableExtra in onCreate.
     */
    public static Intent createIntent(Context context, TripDetailActivityParam param) {
        return new Intent(context, TrainActivity.class).putExtra("activityParam", param);
    }

    /**
     * Setup order matters: the layout and the workspace map come first, the views are inflated
     * before they are looked up, and the journey task is started last because it needs
     * activityParam.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);
        initWorkspaceMap(false);
        initSwipeRefreshLayout(R.color.colorAppPublicTransport, R.color.colorAppPublicTransport);
        // The info button handler is empty. The my-location button zooms to
        // USER_LOCATION_TRAIN_ZOOM, and the zoom-out button fits all markers using the current
        // paddings.
        showWorkspaceToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_searchconnections, getString(R.string.title_public_transport), R.color.colorAppBlack, -1, false,
                R.drawable.ic_workspace_btn_center_black, true, R.drawable.ic_workspace_btn_zoomout_black, true,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onInfoBtnClick() {
                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                        zoomToCurrLocation(USER_LOCATION_TRAIN_ZOOM);
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        zoomToShowWholeTrain();
                    }
                });

        mContext = this;
        mActivity = this;
        gct = GlobalContext.get();
        taskFragment = getTaskFragment();
        // Must be read before the journey task starts, because that task's parameter is
        // activityParam.param.
        activityParam = getIntent().getParcelableExtra("activityParam");

        // Both layouts are inflated without a parent. They are attached only when
        // setBtsTypeWorkspace passes them to setBottomSheet.
        btsWorkspaceHeaderLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_train_detail_workspace_header, null);
        btsWorkspaceContentLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_train_detail_workspace_content, null);
        rlTripDetail = (RelativeLayout) btsWorkspaceContentLayout.findViewById(R.id.rl_activity_trip_detail);
        scrollView = (ScrollView) btsWorkspaceContentLayout.findViewById(R.id.scroll_view);
        rootContent = (ViewGroup) btsWorkspaceContentLayout.findViewById(R.id.root_content);
        ivVehIcon = (ImageView) btsWorkspaceContentLayout.findViewById(R.id.iv_veh_icon);
        txtVehName = (TextView) btsWorkspaceContentLayout.findViewById(R.id.txt_veh_name);
        rootStops = (ViewGroup) btsWorkspaceContentLayout.findViewById(R.id.root_stops);
        currPosCircle = (TrainPositionCircleView) btsWorkspaceContentLayout.findViewById(R.id.curr_pos_circle);
        txtDelay = (TextView) btsWorkspaceContentLayout.findViewById(R.id.txt_delay);
        dividerLastStation = btsWorkspaceContentLayout.findViewById(R.id.divider_last_station);
        rootLastStationBtn = btsWorkspaceContentLayout.findViewById(R.id.root_last_station_btn);
        dividerTrafficRestrictions = btsWorkspaceContentLayout.findViewById(R.id.divider_traffic_restrictions);
        txtTrafficRestrictions = btsWorkspaceContentLayout.findViewById(R.id.txt_traffic_restrictions);
        dividerNotes = btsWorkspaceContentLayout.findViewById(R.id.divider_notes);
        txtNotes = btsWorkspaceContentLayout.findViewById(R.id.txt_notes);
        // The last-station value is a child of the last-station button, so it is looked up within
        // that view.
        txtLastStationValue = (TextView) rootLastStationBtn.findViewById(R.id.text);

        rootLastStationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The sheet starts hidden. It first appears when the TASK_GET_TRAIN result calls
        // setBtsTypeWorkspace.
        hideBottomSheet();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // onMapReady receives the map and is what starts the train data request, so the trip
        // details are fetched only after the map exists.
        mapFragment.getMapAsync(this);

        // The journey is requested only when none is loaded and no journey task with this id is
        // already registered. This avoids a duplicate request.
        if (journeyResult == null && !getTaskFragment().containsTask(TASK_GET_JOURNEY, null)) {
            getSwipeRefreshLayout().setRefreshing(true);
            // The refresh spinner set just above is turned off in onTaskCompleted.
            getTaskFragment().executeTask(TASK_GET_JOURNEY, activityParam.param, null,
                    true, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onMinuteChangeReceiver.register(this, true);
        if (trainResult != null && !trainResult.getInfo().getLegends().isEmpty()) {
            setInfoBtnResId(R.drawable.ic_dashboard_icon_info_black, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onMinuteChangeReceiver.unregister(this);
    }

    /**
     * Once a minute, recomputes the position dot from the stored trip and delay. Nothing is
     * fetched again, so the same delay value is reused until new data arrives.
     */
    private final BaseBroadcastReceivers.OnMinuteChangeReceiver onMinuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChange() {
            if (trainResult != null)
                setupCurrPositionCircle(trainResult.getInfo(), getDelay());
        }
    };

    /**
     * Applies the custom map style. If the style resource is missing, the error is logged and the
     * map keeps its default style.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.parking));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        getMap().setOnMarkerClickListener(this);
        // Initial bottom padding is half the screen height, which matches the padding used when
        // the sheet reports the expanded state.
        mapBottomPadding = (Utils.resolveScreenHeight(mActivity) / 2);
        // Runs only after the map listener and the padding are set.
        refreshData();
    }

    /**
     * Fits every marker in mapMarkers. LatLngBounds.Builder.build() throws IllegalStateException
     * when nothing was included, so nothing is done while there is no marker.
     */
    public void zoomToShowWholeTrain() {
        if (mapMarkers.isEmpty())
            return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Map.Entry<Marker, WorkspaceActivity.IMarkerId> entry : mapMarkers.entrySet()) {
            builder.include(entry.getKey().getPosition());
        }
        LatLngBounds bounds = builder.build();
        // Top padding is three quarters of the toolbar height plus the status bar height. For
        // example, a 168 px toolbar and a 72 px status bar give (168 + 72) × 0.75 = 180 px.
        mapTopPadding = (int) ((getWorkspaceToolbarView().getHeight() + getStatusBarHeight()) * 0.75);
        if (getMap() != null && bounds != null) {
            // The padding is set before the camera update, so the bounds are fitted into the area
            // left between the toolbar and the sheet.
            getMap().setPadding(0, mapTopPadding, 0, mapBottomPadding);
            // The 40 px is added inside the map padding. A newLatLngBounds update without a size
            // needs the map view to have been laid out, which is why refreshMapObjects waits for
            // layout before calling this method.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, ALL_POIS_ZOOM_OFFSET);
            getMap().animateCamera(cu);
        }
    }

    /**
     * Switches back to the workspace sheet whenever a POI or legend sheet is hidden. For the
     * workspace sheet itself, it keeps the sheet from staying hidden and recomputes the bottom
     * padding for each state. Collapsed gives the header height, expanded gives half the screen,
     * and in both cases the camera is fitted again. A hidden state changes only the padding,
     * without moving the camera.
     */
    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new WorkspaceActivity.IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onBottomSheetStateChange(int type, int state) {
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
                    // The header height is read when the callback runs, so it is 0 if the header
                    // has not been laid out yet.
                    mapBottomPadding = btsWorkspaceHeaderLayout.getHeight();
                } else if (state == BOTTOM_SHEET_STATE_COLLAPSED) {
                    setLlCustomMaxHeight(true);
                    mapBottomPadding = btsWorkspaceHeaderLayout.getHeight();
                    zoomToShowWholeTrain();
                } else if (state == BOTTOM_SHEET_STATE_EXPANDED) {
                    mapBottomPadding = ((Utils.resolveScreenHeight(mActivity) / 2));
                    zoomToShowWholeTrain();
                } else if (state == BOTTOM_SHEET_STATE_OTHER && getPrevBtsState() == BOTTOM_SHEET_STATE_EXPANDED) {
                    // The custom maximum height is lifted only when the sheet leaves the expanded
                    // state, not for other transitions.
                    setLlCustomMaxHeight(false);
                }
            }
        }
    };

    /**
     * Hides the current sheet and waits BTS_HIDING_DELAY milliseconds before rebuilding it as the
     * non-hideable, expanded workspace sheet. The state callbacks are re-attached only after the
     * new sheet is set.
     */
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
     * Needs a network connection. The batch always holds the trip detail at index 0, and a delay
     * query at index 1 only when the trip has a non-empty delay query. onTaskCompleted reads the
     * results by these same positions. When offline, the spinner is stopped and an error dialog is
     * shown instead.
     */
    private void refreshData() {
        if (Utils.checkInternetConnection(mContext)) {
            getSwipeRefreshLayout().setRefreshing(true);
            if (!getTaskFragment().containsTask(TASK_GET_TRAIN, null)) {
                ImmutableList.Builder<TaskInterfaces.ITaskParam> params = ImmutableList.builder();
                params.add(activityParam.param);
                if (!TextUtils.isEmpty(activityParam.param.getDelayQuery())) {
                    params.add(new CrwsDelay.CrwsDelayQueryParam(activityParam.param.getDelayQuery()));
                }
                getTaskFragment().executeTask(TASK_GET_TRAIN, new TaskCommon.BatchTaskParam(params.build()), null,
                        true, null);
            }
        } else {
            getSwipeRefreshLayout().setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }

    /**
     * setupStops must run before setupCurrPositionCircle, because the circle finds stop rows in
     * rootStops by their route index. The delay is computed once, so the stops, the dot and the
     * delay text all use the same value.
     */
    private void refreshGui() {
        if (trainResult == null) {
            scrollView.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            final CrwsTrains.CrwsTrainDataInfo train = trainResult.getInfo();
            int delay = getDelay();


            setupTrainHeader(train);
            setupStops(train, trainResult.getFrom(),
                    trainResult.getTo(), delay);
            setupCurrPositionCircle(train, delay);
            setupDelay(delay);
            // A null argument hides the last-station row.
            setupLastStation(optDelayResult != null ? optDelayResult.getInfo() : null);
            setupRestrictions(train);
            setupNotes(train);

            if (scrollView.getVisibility() != View.VISIBLE) {
                scrollView.setVisibility(View.VISIBLE);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.setScrollY(0);
                    }
                });
            }
        }
    }

    /**
     * Returns the delay in minutes, with Integer.MIN_VALUE meaning "unknown". A value is parsed
     * only when the delay result holds exactly one position entry. For example, "7" gives 7, while
     * a non-numeric string is logged and the result stays Integer.MIN_VALUE. Negative values pass
     * through unchanged.
     */
    private int getDelay() {
        int delay = Integer.MIN_VALUE;
        if (trainResult != null) {
            final CrwsDelay.CrwsTrainPositionInfo optTrainPos = (optDelayResult != null ? optDelayResult.getInfo() : null);
            if (optTrainPos != null && optTrainPos.getInfo().size() == 1) {
                String sDelay = optTrainPos.getInfo().get(0).getDelay();
                try {
                    delay = Integer.parseInt(sDelay);
                } catch (NumberFormatException e) {
                    Timber.e(e);
                }
            }
        }
        return delay;
    }

    private void setupTrainHeader(CrwsTrains.CrwsTrainDataInfo data) {
        // A resource id of 0 means there is no icon. In that case the icon is made INVISIBLE
        // rather than GONE, so its space in the header is kept.
        int vehIconResourceId = AppUtils.getVehIconResource(data.getInfo().getId());
        if (vehIconResourceId != 0) {
            ivVehIcon.setVisibility(View.VISIBLE);
            ivVehIcon.setImageResource(vehIconResourceId);
        } else {
            ivVehIcon.setVisibility(View.INVISIBLE);
        }

        txtVehName.setText(CustomHtml.getTripNameWithFixedCodes(this, data.getInfo().getFullName(), data.getInfo().getFixedCodes()));
    }

    /**
     * Draws one row per route stop, with the travelled part [from, to] drawn thick. Out-of-range
     * bounds are clamped to the route: with 5 stops, a from of -1 becomes 0 and a to of 7 becomes
     * 4.
     */
    private void setupStops(CrwsTrains.CrwsTrainDataInfo data, int tripFrom, int tripTo, int delay) {
        if (tripFrom < 0 || tripFrom >= data.getRoute().size())
            tripFrom = 0;
        if (tripTo < 0 || tripTo >= data.getRoute().size())
            tripTo = data.getRoute().size() - 1;
        final int from = tripFrom, to = tripTo;

        rootStops.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();

        int colorPrimary = ContextCompat.getColor(this, R.color.colorAppPublicTransport);
        int colorSecondary = getResources().getColor(R.color.path_segment_secondary);

        // Becomes true as soon as any stop's valid departure time is not a single-digit hour. The
        // flag is then passed to every departure time, and to an arrival time only at stops that
        // have no departure.
        boolean hasTwoDigitHoursRight = false;
        for (CrwsTrains.CrwsTrainRouteInfo r : data.getRoute()) {
            if (!TimeAndDistanceUtils.isTimeWithSingleDigitHour(this, r.getDepDateTimeValid(), r.getOptDepDateTime() == null)) {
                hasTwoDigitHoursRight = true;
                break;
            }
        }
        for (int i = 0; i < data.getRoute().size(); i++) {
            CrwsTrains.CrwsTrainRouteInfo stop = data.getRoute().get(i);

            View v = inflater.inflate(R.layout.trip_detail_stop, rootStops, false);
            TrainPathSegmentView pathSegment = (TrainPathSegmentView) v.findViewById(R.id.path_segment);
            TextView txtStop = (TextView) v.findViewById(R.id.txt_stop);
            TextView txtTime = (TextView) v.findViewById(R.id.txt_time);

            int lineTypeUp, lineTypeBottom;

            // Line types: NONE means no line (route ends), THICK means a segment inside the
            // travelled part [from, to], and THIN means a segment outside it. The upper half of
            // stop i belongs to segment (i-1, i), and the lower half to segment (i, i+1).
            if (i == 0) {
                lineTypeUp = PathSegmentState.LINE_TYPE_NONE;
            } else if (i > from && i <= to) {
                lineTypeUp = PathSegmentState.LINE_TYPE_THICK;
            } else {
                lineTypeUp = PathSegmentState.LINE_TYPE_THIN;
            }

            // Worked example with 5 stops, from = 1 and to = 3. Stop 0 is NONE/THIN, stop 1 is
            // THIN/THICK, stops 2 and 3 are THICK/THICK and THICK/THIN, and stop 4 is THIN/NONE.
            if (i + 1 == data.getRoute().size()) {
                lineTypeBottom = PathSegmentState.LINE_TYPE_NONE;
            } else if (i >= from && i < to) {
                lineTypeBottom = PathSegmentState.LINE_TYPE_THICK;
            } else {
                lineTypeBottom = PathSegmentState.LINE_TYPE_THIN;
            }
            // The upper and lower colours follow their own line types. The middle colour is
            // secondary only when neither half is thick and the stop is not the boarding stop. For
            // example, with from = to = 2, stop 2 has two thin halves but still gets the primary
            // middle colour because i == from and i is not greater than to.
            pathSegment.setState(new TrainPathSegmentView.PathSegmentState(lineTypeUp, lineTypeBottom,
                    (lineTypeUp == PathSegmentState.LINE_TYPE_THICK ? colorPrimary : colorSecondary),
                    (lineTypeUp != PathSegmentState.LINE_TYPE_THICK && lineTypeBottom != PathSegmentState.LINE_TYPE_THICK && (i != from || i > to) ? colorSecondary : colorPrimary),
                    (lineTypeBottom == PathSegmentState.LINE_TYPE_THICK ? colorPrimary : colorSecondary)));

            // The time text is "arrival - departure". It is just one of the two when the other is
            // missing, and empty when both are missing.
            StringBuilder time = new StringBuilder();
            if (stop.getOptArrDateTime() != null) {
                time.append(TimeAndDistanceUtils.getTimeToString(this, stop.getOptArrDateTime(), true, hasTwoDigitHoursRight && stop.getOptDepDateTime() == null));
            }
            if (stop.getOptDepDateTime() != null) {
                if (time.length() > 0)
                    time.append(" - ");
                time.append(TimeAndDistanceUtils.getTimeToString(this, stop.getOptDepDateTime(), false, hasTwoDigitHoursRight));
            }
            txtTime.setText(time.toString());

            // Combines the station's own fixed codes with the codes specific to this stop.
            txtStop.setText(CustomHtml.getStationNameWithFixedCodes(
                    this, stop.getStation().getName(), stop.getStation().getFixedCodes(), stop.getFixedCodes()));

            rootStops.addView(v);
        }
    }

    /**
     * Places the position dot on the stop list. The reference time is now minus the delay: a 5
     * minute delay compares the timetable with the time 5 minutes ago. The loop does not break, so
     * the last stop i with arrival ≤ t and a next arrival > t wins. For the final stop, its
     * departure ≥ t is used instead of a next arrival.
     */
    private void setupCurrPositionCircle(final CrwsTrains.CrwsTrainDataInfo data, final int delay) {
        //First look for the current position in terms of stations
        int currTripStopInd = -1;
        // A delay of Integer.MIN_VALUE (unknown) counts as 0 minutes.
        final DateTime currDateTimeWtDelay = new DateTime().minusMinutes(delay == Integer.MIN_VALUE ? 0 : delay);
        for (int i = 0; i < data.getRoute().size(); i++) {
            CrwsTrains.CrwsTrainRouteInfo stop = data.getRoute().get(i);
            if (stop.getArrDateTimeValid().getMillis() <= currDateTimeWtDelay.getMillis() &&
                    (i + 1 >= data.getRoute().size() ?
                            stop.getDepDateTimeValid().getMillis() >= currDateTimeWtDelay.getMillis() :
                            data.getRoute().get(i + 1).getArrDateTimeValid().getMillis() > currDateTimeWtDelay.getMillis())) {
                currTripStopInd = i;
            }
        }
        //Then interpolate more precisely
        if (currTripStopInd >= 0) {
            final int currTripStopIndFinal = currTripStopInd;
            // Needs laid-out rows. Row index equals route index because setupStops adds exactly
            // one child per route entry, in order.
            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View v = rootStops.getChildAt(currTripStopIndFinal);
                    if (v != null) {
                        final DateTime depTime = data.getRoute().get(currTripStopIndFinal).getDepDateTimeValid();
                        // The dot stays on the stop's centre in three cases: at the final stop,
                        // before the departure time, or when the departure is not earlier than the
                        // next arrival. The last case also avoids dividing by zero or a negative
                        // span below.
                        if (currTripStopIndFinal == data.getRoute().size() - 1 ||
                                depTime.getMillis() >= currDateTimeWtDelay.getMillis() ||
                                depTime.getMillis() >= data.getRoute().get(currTripStopIndFinal + 1).getArrDateTimeValid().getMillis()) {
                            //The train is at the current station (last stop, not departed yet, or no valid time gap to the next one)
                            currPosCircle.setState(v.getTop() + v.getHeight() / 2, data.getInfo().getColor());
                        } else {
                            View v2 = rootStops.getChildAt(currTripStopIndFinal + 1);
                            if (v2 != null) {
                                //The train is somewhere between the 2 stations
                                float pos = ((float) (currDateTimeWtDelay.getMillis() - depTime.getMillis())) /
                                        (data.getRoute().get(currTripStopIndFinal + 1).getArrDateTimeValid().getMillis() - depTime.getMillis());
                                int centerV = v.getTop() + v.getHeight() / 2;
                                int centerV2 = v2.getTop() + v2.getHeight() / 2;
                                currPosCircle.setState((int) ((centerV2 - centerV) * pos) + centerV, data.getInfo().getColor());
                            }
                        }
                    }
                }
            };
            View v = rootStops.getChildAt(currTripStopIndFinal);
            // If the row already has a height, the dot is placed at once. Otherwise a one-time
            // layout listener places it after the rows are measured.
            if (v != null && v.getHeight() > 0) {
                onGlobalLayoutListener.onGlobalLayout();
            } else {
                ViewUtils.addOnGlobalLayoutCalledOnce(rootStops, onGlobalLayoutListener);
            }
        } else {
            // Integer.MIN_VALUE with a transparent colour is what hides the dot when no stop
            // matches the current time.
            currPosCircle.setState(Integer.MIN_VALUE, Color.TRANSPARENT);
        }
    }

    private void setupDelay(int delay) {
        // A negative (early) delay is shown as 0.
        if (delay != Integer.MIN_VALUE) {
            txtDelay.setVisibility(View.VISIBLE);
            txtDelay.setText(CustomHtml.fromHtmlWithCustomSpans(this,
                    CustomHtml.getDelayTextHtml(this, Math.max(0, delay), "", false)));
        } else {
            txtDelay.setVisibility(View.GONE);
        }
    }

    private void setupLastStation(CrwsDelay.CrwsTrainPositionInfo optTrainPos) {
        // Shown only when there is exactly one position entry and its position text is not empty.
        if (optTrainPos != null && optTrainPos.getInfo().size() == 1 && !TextUtils.isEmpty(optTrainPos.getInfo().get(0).getPosition())) {
            dividerLastStation.setVisibility(View.VISIBLE);
            rootLastStationBtn.setVisibility(View.VISIBLE);
            txtLastStationValue.setText(optTrainPos.getInfo().get(0).getPosition());
        } else {
            dividerLastStation.setVisibility(View.GONE);
            rootLastStationBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The views between the restrictions title and dividerNotes are the restriction rows from the
     * previous refresh. They are removed first so rows are not duplicated. For example, with the
     * title at index 5 and dividerNotes at 9, the three views at 6 to 8 are removed. Each new row
     * is inserted at the current index of dividerNotes, which keeps the rows in list order ahead
     * of the notes.
     */
    private void setupRestrictions(CrwsTrains.CrwsTrainDataInfo data) {
        if (data.getRestrictions().size() > 0) {
            txtTrafficRestrictions.setVisibility(View.VISIBLE);
            dividerTrafficRestrictions.setVisibility(View.VISIBLE);
            int txtTrafficRestrictionsInd = rootContent.indexOfChild(txtTrafficRestrictions);
            rootContent.removeViews(txtTrafficRestrictionsInd + 1, rootContent.indexOfChild(dividerNotes) - txtTrafficRestrictionsInd - 1);

            for (int i = 0; i < data.getRestrictions().size(); i++) {
                final CrwsRestrictions.CrwsRestriction r = data.getRestrictions().get(i);
                if (i > 0) {
                    addDivider(true, rootContent.indexOfChild(dividerNotes));
                }
                // Without a URL the row is plain text. With one, the text is underlined and the
                // row opens the URL in an ACTION_VIEW activity. Any exception from starting that
                // activity becomes an error toast.
                final String detailUrl = r.createDetailUrlIfCan(gct);
                if (TextUtils.isEmpty(detailUrl)) {
                    addTextNote(R.drawable.ic_publictransport_dot_red,
                            CustomHtml.fromHtmlWithCustomSpans(this, r.createTextHtml(gct)),
                            rootContent.indexOfChild(dividerNotes));
                } else {
                    TrainNoteLayout v = addTextNote(R.drawable.ic_publictransport_dot_red,
                            CustomHtml.fromHtmlWithCustomSpans(this, CustomHtml.getUnderlineTag(r.createTextHtml(gct))),
                            rootContent.indexOfChild(dividerNotes));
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
                                Toast.makeText(TrainActivity.this, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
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
     * Notes are the last children of rootContent, so everything after the notes title is removed.
     * This happens before the empty check, so old notes are cleared even when the new trip has no
     * remarks.
     */
    private void setupNotes(CrwsTrains.CrwsTrainDataInfo data) {
        //Remove prev notes
        int txtNotesInd = rootContent.indexOfChild(txtNotes);
        rootContent.removeViews(txtNotesInd + 1, rootContent.getChildCount() - txtNotesInd - 1);
        if (data.getRemarks().getRemarks().size() > 0) {
            dividerNotes.setVisibility(View.VISIBLE);
            txtNotes.setVisibility(View.VISIBLE);

            ArrayList<String> list = new ArrayList<>();
            for (CrwsTrains.CrwsRemarkInfo r : data.getRemarks().getRemarks()) {
                // A remark is kept only when its type shares at least one bit with 0x11ff.
                if ((r.getType() & 0x11ff) != 0) {
                    // Remarks with the OWNER type bit that contain '|' become one note per
                    // '|'-separated part.
                    if ((r.getType() & CrwsEnums.CrwsRemMask.OWNER) != 0 && r.getText().contains("|")) {
                        // For example, "A|B" gives two notes, "A" and "B". String.split also drops
                        // trailing empty parts, so "A|B|" gives the same two notes.
                        Collections.addAll(list, r.getText().split("\\|"));
                    } else {
                        list.add(r.getText());
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                if (i > 0)
                    addDivider(true, rootContent.getChildCount());
                String s = list.get(i);
                int indStart, indEnd;
                indStart = -1;
                // Replaces each {text} span with the timetable-font HTML for that text. A '{' with
                // no later '}' is left as is, and the search continues after it.
                while ((indStart = s.indexOf('{', indStart + 1)) >= 0) {
                    indEnd = s.indexOf('}', indStart + 1);
                    if (indEnd > indStart) {
                        s = s.substring(0, indStart) + CustomHtml.getTtFontHtmlTagFromCrwsTtText(s.substring(indStart + 1, indEnd)) + s.substring(indEnd + 1);
                        indStart = indEnd + 1;
                    }
                }
                indStart = -1;
                // Same pass for «text» spans, which are turned into bold tags.
                while ((indStart = s.indexOf('\u00ab', indStart + 1)) >= 0) {
                    indEnd = s.indexOf('\u00bb', indStart + 1);
                    if (indEnd > indStart) {
                        s = s.substring(0, indStart) + CustomHtml.getBoldTag(s.substring(indStart + 1, indEnd)) + s.substring(indEnd + 1);
                        indStart = indEnd + 1;
                    }
                }
                // Each note is appended at the end, after the divider added just before it for
                // every note but the first.
                addTextNote(R.drawable.ic_publictransport_dot, CustomHtml.fromHtmlWithCustomSpans(this, s), rootContent.getChildCount());
            }
        } else {
            dividerNotes.setVisibility(View.GONE);
            txtNotes.setVisibility(View.GONE);
        }
    }

    private void addDivider(boolean withLeftMargin, int indexInParent) {
        // The divider is inflated with rootContent as its parent but not attached, so it gets that
        // parent's layout params and the margin cast below works.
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
     * Created lazily because onCreate and onTaskCompleted may ask for it before or after the field
     * is set.
     */
    @Override
    public TaskFragment getTaskFragment() {
        if (taskFragment == null) {
            taskFragment = TaskFragment.getInstance(this);
        }
        return taskFragment;
    }

    @Override
    public void onTaskCompleted(String taskUid, TaskInterfaces.ITaskResult result, Bundle args) {
        if (taskUid.equals(TASK_GET_TRAIN)) {
            if (result.isValidResult()) {
                TaskCommon.BatchTaskResult batchRes = (TaskCommon.BatchTaskResult) result;
                CrwsTrains.ICrwsGetTripDetailResult trainRes = (CrwsTrains.ICrwsGetTripDetailResult) batchRes.getResults().get(0);
                if (trainRes.isValidResult()) {
                    final CrwsDelay.CrwsDelayQueryResult optDelayResult;
                    if (batchRes.getResults().size() <= 1 || !(batchRes.getResults().get(1) instanceof CrwsDelay.CrwsDelayQueryResult) ||
                            !batchRes.getResults().get(1).isValidResult()) {
                        optDelayResult = null;
                    } else {
                        optDelayResult = (CrwsDelay.CrwsDelayQueryResult) batchRes.getResults().get(1);
                    }
                    trainResult = trainRes;
                    this.optDelayResult = optDelayResult;
                    refreshGui();
                    supportInvalidateOptionsMenu();
                } else if (trainResult != null) {
                    trainRes.getError().showToast(gct);
                } else {
                    trainRes.getError().showToast(gct);
                }
                // Runs for any valid batch, even when the trip detail inside it was invalid. The
                // workspace sheet is set up unless the current sheet type is above 200.
                if (getCurrBtsType() <= 200) {
                    setBtsTypeWorkspace();
                }
            } else {
                if (trainResult != null) {
                    result.getError().showToast(gct);
                } else {
                    result.getError().showToast(gct);
                }
            }
        } else if (taskUid.equals(TASK_GET_JOURNEY)) {
            // TASK_GET_JOURNEY result: on a trip map whose journey cannot be drawn, an error
            // dialog is shown and nothing is stored. Otherwise the selection is computed, the
            // journey is stored and the map is redrawn with a camera move. The toast that follows
            // is shown if the journey still cannot be drawn.
            if (result.isValidResult()) {
                CrwsTrains.ICrwsGetJourneyForMapResult res = (CrwsTrains.ICrwsGetJourneyForMapResult) result;
                if (isTripMap() && !res.canShowOnMap()) {
                    showDialog(getString(R.string.dialog_error), getString(R.string.trip_map_cant_show_trip), DIALOG_NO_DATA);
                } else {
                    ImmutableList<CrwsTrains.ICrwsTripForMap> trips = res.getTripsForMap();

                    final ArrayList<CrwsDelay.CrwsDelayQueryParam> delayParams = new ArrayList<>();
                    final ArrayList<Integer> tripInds = new ArrayList<>();
                    for (int i = 0; i < trips.size(); i++) {
                        CrwsTrains.ICrwsTripForMap t = trips.get(i);
                        if (!TextUtils.isEmpty(t.getDelayQuery())) {
                            delayParams.add(new CrwsDelay.CrwsDelayQueryParam(t.getDelayQuery()));
                            tripInds.add(i);
                        }
                    }

                    tripPositions = null;

                    optSelectedMarkerId = tryGetSelectedMarkerId(activityParam.showFirstTripPos, tripPositions);
                    journeyResult = res;
                    refreshMapObjects(true);
                    supportInvalidateOptionsMenu();
                    if (!journeyResult.canShowOnMap()) {
                        Toast.makeText(this, R.string.journey_map_cant_show_journey, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (journeyResult != null) {
                    result.getError().showToast(gct);
                } else {
                    result.getError().showToast(gct);
                }
            }
        }

        // Runs after either task. The spinner is stopped by whichever task finishes first, even if
        // the other is still running.
        if (trainResult != null && !trainResult.getInfo().getLegends().isEmpty()) {
            setInfoBtnResId(R.drawable.ic_dashboard_icon_info_black, false);
        }
        getSwipeRefreshLayout().setRefreshing(false);
    }

    /**
     * Marker type 1 is the green start pin, 2 the red finish pin and 3 the transfer pin. Any other
     * type gets a plain pin from the cache.
     */
    private MarkerOptions getLabeledMarkerOptions(int markerType, boolean isSelected, LocPoint locPoint) {
        int bgColor;
        int imageDrawable;
        if (markerType == 1) {
            bgColor = R.color.colorAppBusLinesGreen;
            imageDrawable = R.drawable.ic_searchconnections_map_routestart;
        } else if (markerType == 2) {
            bgColor = R.color.colorAppBusLinesRed;
            imageDrawable = R.drawable.ic_searchconnections_map_routefinish;
        } else if (markerType == 3) {
            bgColor = R.color.colorAppPublicTransport;
            imageDrawable = R.drawable.ic_searchconnections_map_routetransfer;
        } else {
            //We don't call this method for now for not points
            return gct.getMapPinCache().createMarkerOptions(0, 0, 0).
                    position(convertLocPoint(locPoint));
        }

        WorkspaceActivity.MarkerOptionsProperty property
                = new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), imageDrawable, null),
                null,
                new LatLng(locPoint.getLatitude(), locPoint.getLongitude()),
                R.color.colorAppWhite, R.color.colorAppBusLines,
                R.color.colorAppWhite,
                bgColor, isSelected,
                getResources().getDimension(R.dimen.marker_oval_side_padding), 180
        );

        return getLabeledMarkerOptions(property, true);
    }

    /**
     * Rebuilds every map object from journeyResult. For each trip whose first stop has
     * coordinates, it draws a grey connector from the previous trip's last point when the two
     * points differ. It then draws a line through each stop's path points from stop "from" up to
     * the stop before "to". A stop gets a pin only when its location is valid and differs from the
     * previous pin. This skips a transfer stop that shares the earlier trip's end point.
     */
    private void refreshMapObjects(boolean moveCamera) {
        if (getMap() != null) {
            getMap().clear();
            mapMarkers.clear();
            if (journeyResult != null && journeyResult.canShowOnMap()) {
                ImmutableList<CrwsTrains.ICrwsTripForMap> trips = journeyResult.getTripsForMap();

                MapPinCache mapPinCache = gct.getMapPinCache();

                LocPoint lastPoint = LocPoint.INVALID;
                LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

                float lineWidth = ViewUtils.getPixelsFromDp(this, 4);

                int selectedTripInd = -1;
                int selectedTripStopInd = -1;
                // Only TYPE_TRIP_STOP ids are TripStopId, so the cast is guarded by this type check.
                if (optSelectedMarkerId != null && optSelectedMarkerId.getType() == WorkspaceActivity.IMarkerId.TYPE_TRIP_STOP) {
                    WorkspaceActivity.TripStopId tripStopId = (WorkspaceActivity.TripStopId) optSelectedMarkerId;
                    selectedTripInd = tripStopId.tripInd;
                    selectedTripStopInd = tripStopId.tripStopInd;
                }

                for (int i = 0; i < trips.size(); i++) {
                    CrwsTrains.ICrwsTripForMap t = trips.get(i);
                    LocPoint tripStartLoc = t.getTrip().getRoute().get(t.getFrom()).getStation().getCoor();
                    if (t.getTrip().getRoute().get(t.getFrom()).getCoors().size() > 0) {
                        // The connector needs both points to be valid, so the first trip never
                        // gets one.
                        boolean transfer = lastPoint.isValid() && tripStartLoc.isValid() && !lastPoint.equals(tripStartLoc);
                        if (transfer) {
                            PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.add(convertLocPoint(lastPoint));
                            polylineOptions.add(convertLocPoint(tripStartLoc));
                            polylineOptions.color(getResources().getColor(R.color.colorAppGrey));
                            polylineOptions.width(lineWidth);
                            getMap().addPolyline(polylineOptions);
                        }

                        PolylineOptions line = new PolylineOptions();
                        line.width(lineWidth);
                        line.color(ContextCompat.getColor(mContext, R.color.colorAppPublicTransport));
                        for (int j = t.getFrom(); j <= t.getTo(); j++) {
                            LocPoint currPoint = t.getTrip().getRoute().get(j).getStation().getCoor();
                            if (currPoint.isValid() && !EqualsUtils.equalsCheckNull(lastPoint, currPoint)) {
                                lastPoint = currPoint;
                                int markerType = 0;
                                if (i == 0 && j == t.getFrom()) {
                                    markerType = 1;
                                }

                                // The conditions are checked in order and later ones win. i <
                                // trips.size() always holds inside this loop, so every trip's end
                                // stop becomes a transfer pin (3), and the last trip's end is then
                                // overridden to finish (2). For two trips, trip 0 gets 1 at its
                                // start and 3 at its end, and trip 1 gets 2 at its end.
                                if (i < trips.size() && j == t.getTo()) {
                                    markerType = 3;
                                }

                                if (i + 1 == trips.size() && j == t.getTo()) {
                                    markerType = 2;
                                }

                                Marker m;

                                // Only the selected stop's pin gets the trip colour; the 0 passed
                                // for all other stops is handed to the pin cache unchanged.
                                m = getMap().addMarker(mapPinCache.createMarkerOptions(0, selectedTripInd == i && selectedTripStopInd == j ?
                                        t.getTrip().getInfo().getColor() : 0, 0).
                                        position(convertLocPoint(lastPoint)).title(t.getTrip().getRoute().get(j).getStation().getName()));

                                if (markerType != 0) {
                                    m.setTag(NOT_CLICKABLE_MARKER_TAG);
                                }
                                mapMarkers.put(m, new TripStopId(i, j, markerType));

                                // Start, finish and transfer stops get a second, labelled marker
                                // on top of the plain pin. Both markers are recorded in
                                // mapMarkers, so both count when fitting the camera.
                                if (markerType != 0) {
                                    m = getMap().addMarker(getLabeledMarkerOptions(markerType, false, currPoint).
                                            title(t.getTrip().getRoute().get(j).getStation().getName()));
                                    m.setTag(NOT_CLICKABLE_MARKER_TAG);
                                    mapMarkers.put(m, new TripStopId(i, j, markerType));
                                }

                            }
                            // A stop's path points lead to the next stop, so the last stop of the
                            // trip adds none.
                            if (j < t.getTo()) {
                                for (LocPoint p : t.getTrip().getRoute().get(j).getCoors()) {
                                    LatLng latLng = convertLocPoint(p);
                                    line.add(latLng);
                                    boundsBuilder.include(latLng);
                                }
                            }
                        }
                        getMap().addPolyline(line);
                    }
                }

                if (moveCamera) {
                    boundsBuilder.build();
                    final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            zoomToShowWholeTrain();
                        }
                    };
                    // When map paddings are still pending, the camera move is stored in
                    // pendingMapMoveCallback instead of run now.
                    if (pendingSetMapPaddings) {
                        pendingMapMoveCallback = onGlobalLayoutListener;
                    } else {
                        pendingMapMoveCallback = null;
                        // Fits immediately once layout has happened. Otherwise it waits for one
                        // layout of rootContent, because a bounds fit needs a laid-out map.
                        if (wasLayout) {
                            onGlobalLayoutListener.onGlobalLayout();
                        } else {
                            ViewUtils.addOnGlobalLayoutCalledOnce(rootContent, onGlobalLayoutListener);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean ignore = marker.getTag() != null && marker.getTag().equals(NOT_CLICKABLE_MARKER_TAG);
        return ignore;
    }
}
