/*
 * Lets the user pick a place on a Google map and hands it back to the caller as an activity
 * result. The caller's StopsMapActivityParam arrives in the intent and decides the marker colour,
 * whether the current location may be chosen and whether taps are resolved to named places by an
 * online task. Each choice goes through selectPosition, which swaps the single flag marker and
 * calls refreshCardGui to show, update or hide the bottom card. The card's height then drives
 * camera shifts so the marker is not left under it. While resumed, a Handler loop re-reads the
 * last known location to keep the "my location" accuracy on the card current.
 */
package com.tk.ibb.izmirtrafik.public_transport.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.WorkspaceActivity;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivityWithLocation;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivityWithToolbar;
import com.tk.ibb.izmirtrafik.common.GlobalContext;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsAutocomplete;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsEnums;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsPlaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocBounds;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPoint;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskFragment;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ActivityUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ViewUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

/**
 * Besides being the map screen, the activity is its own map-ready callback, task result listener,
 * map and marker click listener and location listener, so all callbacks share the fields below
 * without extra wiring.
 */
public class StopsMapActivity extends BaseActivityWithToolbar implements OnMapReadyCallback, TaskInterfaces.ITaskResultListener,
        TaskFragment.ITaskFragmentActivity, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        BaseActivityWithLocation.ILocationListener {
    /**
     * Ids given to the task fragment. onTaskCompleted matches results by these strings and acts
     * only on TASK_GET_SUGG_ONLINE and TASK_GET_SUGG_FROM_POINT_ONLINE.
     */
    private static final String TASK_GET_MAP_OBJECTS_OFFLINE = "TASK_GET_MAP_OBJECTS_OFFLINE";
    private static final String TASK_GET_MOST_USED_STATION_OFFLINE = "TASK_GET_MOST_USED_STATION_OFFLINE";
    private static final String TASK_GET_SUGG_OFFLINE = "TASK_GET_SUGG_OFFLINE";
    private static final String TASK_GET_SUGG_ONLINE = "TASK_GET_SUGG_ONLINE";
    private static final String TASK_GET_SUGG_FROM_POINT_ONLINE = "TASK_GET_SUGG_FROM_POINT_ONLINE";
    private static final String GET_LOC_ID_SUGGESTIONS = "GET_LOC_ID_SUGGESTIONS";

    private static final float MINIMAL_AREA_DEGREE = 0.0068558f;
    /**
     * Returned by initialZoom. It is used for the start zoom and when zooming to a found item or
     * to the current location.
     */
    private static final float DEFAULT_TT_CITY_ZOOM = 15.5f;
    private static final float MIN_STOPS_DISTANCE = 3f / 10000f;
    private static final float OBJECTS_ZOOM = 13f;
    /**
     * At or above this zoom, moveCameraToShowMarkerIfNeeded keeps the marker the larger label
     * margin above the card.
     */
    private static final float LABELS_ZOOM = 15f;
    /**
     * Masks shorter than this skip the online search in getSuggestionOnline, and the camera falls
     * back to the current location.
     */
    private static final int MIN_CHARS_FOR_ONLINE_TASK = 3;
    /**
     * Vibration length in milliseconds for the no-address feedback. ZOOM_DURATION below is the
     * camera animation length in milliseconds.
     */
    private static final long VIBRATE_TIME = 80;
    private static final int ZOOM_DURATION = 500;

    /**
     * Intent extra key that createIntent writes and onCreate reads.
     */
    protected static final String BUNDLE_KEY = StopsMapActivity.class.getName();
    /**
     * Sentinel for myLocationAccuracy. It means "showing my location, accuracy not known", so the
     * card shows the plain my_location text without a ± suffix.
     */
    private static final int UNKNOWN_ACCURACY = 999999;

    private TaskFragment taskFragment;
    private Context mContext;
    private BaseActivity mActivity;

    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootContent;
    private View rootCard;
    private TextView txtStop;
    private Button btnChoose;
    private ImageView iconCircle;

    private Animator animCard;

    /**
     * Options used to build flagMarker. Before the map is ready they only carry a position and
     * title; onMapReady rebuilds them.
     */
    private MarkerOptions flagOptions;

    private Location currentLocation = null;
    /**
     * -1 means the card shows an ordinary place. Any other value means my-location mode:
     * UNKNOWN_ACCURACY, or the accuracy in metres shown on the card.
     */
    private int myLocationAccuracy = -1;

    private StopsMapActivityParam activityParam;
    /**
     * The single selected-place marker. When it is null or hidden and myLocationAccuracy is -1,
     * refreshCardGui hides the card.
     */
    private Marker flagMarker;
    /**
     * Assigned only in onCreate. It sets the tap tolerance in onMapClick, the zoom in zoomToMarker
     * and the margin branch in moveCameraToShowMarkerIfNeeded.
     */
    private float currentZoom;
    private LocBounds currentLocBounds;
    /**
     * Pixel margins kept between the marker and the top of the card, computed from 8sp and 45sp in
     * onCreate.
     */
    private int movePointAboveCard;
    private int movePointAboveCardLabel;
    /**
     * Camera move held back until the padding callback from refreshMapPadding runs. That callback
     * invokes it once and clears it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener pendingMapMoveCallback;
    /**
     * True while refreshMapPadding waits for rootCard to be laid out. While it is set,
     * moveCameraToShowMarkerIfNeeded parks its move in pendingMapMoveCallback.
     */
    private boolean pendingSetMapPaddings;
    private Handler mHandler;
    /**
     * Poll delay once the map exists. While map is still null the shorter
     * unknownAccuracyStartingInterval is used.
     */
    private int mInterval = 5000; // 5 seconds
    private int unknownAccuracyStartingInterval = 1000; // 1 second

    private Toast toastObject;
    private GoogleMap map;
    /**
     * Set by the first global layout of rootContent. Before that, camera moves in
     * moveCameraToShowMarkerIfNeeded wait for the layout.
     */
    private boolean wasLayout;
    LocationManager locationManager;
    String locationProvider;

    private ImmutableList<AcMapItem> visibleItems = ImmutableList.of();
    private Set<AcMapItem> allItems = new HashSet<AcMapItem>();
    private Set<Marker> allMarkers = new HashSet<Marker>();
    private Set<Marker> labelMarkers = new HashSet<Marker>();
    private Set<AcMapItem> labelItems = new HashSet<AcMapItem>();

    private boolean tooMuchSugsSeen = false;
    private GlobalContext gct;
    private Vibrator vibrator;
    private boolean hasSetCameraAtLeastOnce = false;

    /**
     * The param travels as a parcelable extra under BUNDLE_KEY. onCreate reads the title and all
     * behaviour flags back from it.
     */
    public static Intent createIntent(Context context, StopsMapActivityParam activityParam) {
        return new Intent(context, StopsMapActivity.class).putExtra(BUNDLE_KEY, activityParam);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stops_map);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(((StopsMapActivityParam) getIntent().getParcelableExtra(BUNDLE_KEY)).hint);

        setupUpNavigationButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // setStatusBarColor exists only from Lollipop on, so older devices keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAppPublicTransport));
        }

        mContext = this;
        mActivity = this;

        taskFragment = getTaskFragment();
        gct = GlobalContext.get();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        rootContent = findViewById(R.id.root_content);
        rootCard = findViewById(R.id.root_card);
        txtStop = (TextView) findViewById(R.id.txt_stop);

        btnChoose = (Button) findViewById(R.id.btn_choose);

        // Turning off the pull gesture leaves the layout usable only as a progress spinner, driven
        // by setRefreshing in the search methods.
        swipeRefreshLayout.setEnabled(false);
        btnChoose.setOnClickListener(chooseButtonListener);
        rootCard.setOnClickListener(rootCardListener);

        activityParam = getIntent().getParcelableExtra(BUNDLE_KEY);

        // Converts 8sp and 45sp into pixels with the screen's scaled density. At a scaled density
        // of 2.0 they become 16 and 90 px.
        movePointAboveCard = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
        movePointAboveCardLabel = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 45, getResources().getDisplayMetrics());

        pendingMapMoveCallback = null;
        pendingSetMapPaddings = false;
        wasLayout = false;
        // Only flips wasLayout. Later camera moves use it to know whether rootContent already has
        // a size.
        ViewUtils.addOnGlobalLayoutCalledOnce(rootContent, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                wasLayout = true;
            }
        });

        currentZoom = initialZoom();
        // Placeholder options at 0,0 built before the map exists. onMapReady rebuilds them from
        // this position and title.
        flagOptions = getLabeledMarkerOptions(false, new LatLng(0.0, 0.0));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);
        // onMapReady runs later. Until then map is null, which is why every camera and marker
        // helper checks it.
        mapFragment.getMapAsync(this);

        mHandler = new Handler();
        // The activity is passed as the listener, so the location result lands in
        // onLocationTaskDoneListener.
        startGettingLocation(this);
        // Seeds currentLocation so taps and fallback zooms can use it before the location task
        // reports.
        currentLocation = getLastKnownLocationIfAvailable();
        // With no marker and myLocationAccuracy at -1, this call simply hides the card without
        // animation.
        refreshCardGui(false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Rebuilds the options at the stored position, keeping the title set before the map was
        // ready.
        flagOptions = getLabeledMarkerOptions(false, flagOptions.getPosition()).title(flagOptions.getTitle());

        map = googleMap;

        // configure map style
        try {
            // A missing style resource is only logged, and the map keeps its default style.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.parking));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        // The flag follows the device only while the card shows the my-location text. If no marker
        // is visible, it adds one titled with the card text.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (location == null)
                    return;

                if (rootCard.getVisibility() == View.VISIBLE &&
                        txtStop.getText().toString().startsWith(getResources().getString(R.string.my_location))) {
                    if (flagMarker != null && flagMarker.isVisible()) {
                        flagMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                    } else {
                        flagOptions = getLabeledMarkerOptions(false, new LatLng(location.getLatitude(), location.getLongitude()))
                                .title(txtStop.getText().toString());
                        flagMarker = map.addMarker(flagOptions);
                    }
                }
            }
        });

        // Enabling the location layer throws SecurityException without location permission. The
        // exception is swallowed, so the map still works without the blue dot.
        try {
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
        }
        // Selects the current location only when it is known and the param allows it (not for
        // departures, canShowMyLoc). Returning false lets the map still run its default move to
        // the location.
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (currentLocation != null &&
                        !activityParam.isForDepartures &&
                        activityParam.canShowMyLoc) {
                    myLocationAccuracy = (int) currentLocation.getAccuracy();

                    if (flagMarker != null && flagMarker.isVisible()) {
                        flagMarker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    } else {
                        flagOptions = getLabeledMarkerOptions(false,
                                new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                                .title(txtStop.getText().toString());
                        flagMarker = map.addMarker(flagOptions);
                    }
                    refreshCardGui(true);
                }
                return false;
            }
        });

        // Runs once, after rootContent's first layout. A non-empty defMask in CRWS mode starts an
        // online search; otherwise the camera goes to the current location.
        ViewUtils.addOnGlobalLayoutCalledOnce(rootContent, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (activityParam.defMask != null && !activityParam.defMask.equals("") && activityParam.forCrws)
                    getSuggestionOnline(activityParam.defMask);
                else {
                    zoomToCurrLocOrTt();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs one check at once. Each run then reposts itself until onPause removes it.
        startRepeatingTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRepeatingTask();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes marker taps, so the map neither centers on the marker nor opens
        // its info window.
        return true;
    }

    /**
     * Re-reads the last known location on every run. Accuracy and card text change only while the
     * card shows the my-location text.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                if (map != null) {
                    currentLocation = getLastKnownLocationIfAvailable();
                    if (currentLocation != null &&
                            rootCard.getVisibility() == View.VISIBLE &&
                            txtStop.getText().toString().startsWith(getResources().getString(R.string.my_location))) {
                        myLocationAccuracy = (int) currentLocation.getAccuracy();

                        refreshCardGui(true);
                    }
                }
            } finally {
                // Rescheduling sits in finally, so the loop keeps going even if a refresh throws:
                // every 1 s while the map is null, every 5 s after.
                if (map == null)
                    mHandler.postDelayed(mStatusChecker, unknownAccuracyStartingInterval);
                else
                    mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onMapClick(LatLng point) {
        // Reset first so a normal selection isn't shown as my location. The branch below sets it
        // again only when the tap hits the location dot.
        myLocationAccuracy = -1;

        if (activityParam.canShowMyLoc && currentLocation != null) {
            Projection proj = map.getProjection();
            Point locLocation = proj.toScreenLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            Point tapLocation = proj.toScreenLocation(point);
            // Half-side, in pixels, of the square around the location dot that counts as a hit. At
            // zoom 15.5 this is 46.5 px in each direction.
            float offset = 3f * currentZoom;

            if (tapLocation.x > locLocation.x - offset && tapLocation.x < locLocation.x + offset &&
                    tapLocation.y > locLocation.y - offset && tapLocation.y < locLocation.y + offset) {
                myLocationAccuracy = (int) currentLocation.getAccuracy();

                // selectPosition(null, null) removes any flag not titled as my location and keeps
                // one that is. The lines below then move or add the flag at the current location.
                selectMarker(null);
                if (flagMarker != null && flagMarker.isVisible()) {
                    flagMarker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                } else {
                    flagOptions = getLabeledMarkerOptions(false,
                            new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                            .title(txtStop.getText().toString());
                    flagMarker = map.addMarker(flagOptions);
                }
                refreshCardGui(true);
            } else {
                // In CRWS mode the tap is resolved by the server to a named place. Otherwise the
                // raw coordinates become the title.
                if (activityParam.forCrws) {
                    getSuggestionFromPointOnline(point);
                } else {
                    // Locale.ROOT keeps '.' as the decimal mark on every device. A tap at 38.5,
                    // 27.1 is titled "38.500000,27.100000".
                    selectPosition(point, String.format(Locale.ROOT, "%.6f", point.latitude) + "," + String.format(Locale.ROOT, "%.6f", point.longitude));
                    refreshCardGui(true);
                }
            }
        } else {
            if (activityParam.forCrws) {
                getSuggestionFromPointOnline(point);
            } else {
                selectPosition(point, String.format(Locale.ROOT, "%.6f", point.latitude) + "," + String.format(Locale.ROOT, "%.6f", point.longitude));
                refreshCardGui(true);
            }
        }
    }

    private void getSuggestionOnline(String defMask) {
        // Cancels any running offline or online search before starting a new one.
        getTaskFragment().cancelTask(TASK_GET_SUGG_OFFLINE, null);
        getTaskFragment().cancelTask(TASK_GET_SUGG_ONLINE, null);

        swipeRefreshLayout.setRefreshing(true);

        // Short masks skip the server: the spinner stops and the camera goes to the current
        // location instead.
        if (defMask.length() >= MIN_CHARS_FOR_ONLINE_TASK) {
            // Every '#' character is removed from a mask that starts with CrwsEnums.locTag, not
            // only the first.
            if (defMask.startsWith(CrwsEnums.locTag)) {
                defMask = defMask.replace("#", "");
            }

            CrwsAutocomplete.CrwsSearchTimetableObjectParam param = new CrwsAutocomplete.CrwsSearchTimetableObjectParam(
                    0, defMask, 0, 65, 10);
            // The result comes back through onTaskCompleted under TASK_GET_SUGG_ONLINE.
            getTaskFragment().executeTask(TASK_GET_SUGG_ONLINE, param, null, true, null);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            zoomToCurrLocOrTt();
        }
    }

    @Override
    public void onTaskCompleted(String taskId, TaskInterfaces.ITaskResult taskResult, Bundle b) {
        // Chooses the first item whose name equals the searched mask exactly, else the first item,
        // then drops it if it has no coordinates. Items named "Park Street" and "Park" for the
        // mask "Park" pick "Park".
        if (taskId.equals(TASK_GET_SUGG_ONLINE)) {
            if (taskResult.isValidResult()) {
                CrwsAutocomplete.CrwsSearchTimetableObjectResult res =
                        (CrwsAutocomplete.CrwsSearchTimetableObjectResult) taskResult;

                CrwsPlaces.CrwsTimetableObjectInfo exactSuggestion = null;

                for (CrwsPlaces.CrwsTimetableObjectInfo sug : res.getItems()) {
                    if (sug.getItem().getName().equals(res.getParam().getMask())) {
                        exactSuggestion = sug;
                        break;
                    }
                }

                if (exactSuggestion == null && res.getItems().size() > 0) {
                    exactSuggestion = res.getItems().get(0);
                }

                if (exactSuggestion != null && !exactSuggestion.hasCoor()) {
                    exactSuggestion = null;
                }

                if (exactSuggestion != null) {
                    // coorX is used as latitude and coorY as longitude, here and in the point
                    // lookup below.
                    LatLng position = new LatLng(exactSuggestion.getCoorX(), exactSuggestion.getCoorY());

                    // nameTmp stays empty unless the original defMask began with locTag. In that
                    // case it is the '#'-prefixed name, which is then checked against locTag.
                    String nameTmp = "";

                    if (activityParam.defMask.startsWith(CrwsEnums.locTag)) {
                        nameTmp = "#" + exactSuggestion.getItem().getName();
                    }

                    if (nameTmp.startsWith(CrwsEnums.locTag)) {
                        // The place is labelled as my location, with the accuracy appended only
                        // when myLocationAccuracy is not -1.
                        nameTmp = getResources().getString(R.string.my_location);

                        if (myLocationAccuracy != -1) {
                            nameTmp += " (±" + myLocationAccuracy + " m)";
                        }

                        // selectPosition sees the my-location title, sets myLocationAccuracy to
                        // UNKNOWN_ACCURACY and adds no marker. refreshCardGui then adds one at
                        // currentLocation if that is known.
                        selectPosition(position, nameTmp);
                    } else {
                        selectPosition(position, exactSuggestion.getItem().getName());
                    }
                }

                // zoomToItem returns false when the map is not ready. That case, like no usable
                // item, falls back to the current location and shows a toast with defMask in place
                // of "^s^".
                if (exactSuggestion == null || !zoomToItem(exactSuggestion)) {
                    zoomToCurrLocOrTt();

                    String msg = gct.getAndroidContext().getString(R.string.stops_object_position_not_found).replace("^s^", activityParam.defMask);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                // On a failed search the error shows its own toast, and the camera still falls
                // back to the current location.
                taskResult.getError().showToast(gct);
                zoomToCurrLocOrTt();
            }
            // The spinner stops whatever the outcome of the search.
            swipeRefreshLayout.setRefreshing(false);
        } else if (taskId.equals(TASK_GET_SUGG_FROM_POINT_ONLINE)) {
            // A tap that resolves to a named place selects it under that name. A null item means
            // nothing was found there, so feedback is given at the tapped coordinates, read back
            // from the request param.
            if (taskResult.isValidResult()) {
                CrwsAutocomplete.CrwsPointToGlobalListItemResult res =
                        (CrwsAutocomplete.CrwsPointToGlobalListItemResult) taskResult;

                CrwsPlaces.CrwsGlobalListItemInfo item = res.getItem();

                if (item != null) {
                    LatLng latLng = new LatLng(item.getCoorX(), item.getCoorY());
                    selectPosition(latLng, item.getName());
                } else {
                    showNoAddressMarkerAndVibrate(
                            new LatLng(res.getParam().getCoorX(), res.getParam().getCoorY()));
                }
            } else {
                taskResult.getError().showToast(gct);
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Zooms to the item at the initial zoom. It returns false when the item has no coordinates or
     * the map is not ready, so the caller can fall back.
     */
    private boolean zoomToItem(CrwsPlaces.CrwsTimetableObjectInfo itemInfo) {
        if (itemInfo.hasCoor() && map != null) {
            map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(itemInfo.getCoorX(), itemInfo.getCoorY()), initialZoom()),
                    ZOOM_DURATION, null);
            hasSetCameraAtLeastOnce = true;
            return true;
        }
        return false;
    }

    private interface IMarkerId extends ApiBase.IApiParcelable {
        public static final int TYPE_TRIP_STOP = 0;
        public static final int TYPE_TRIP_POS = 1;

        public int getType();
    }

    /**
     * Start points (isFrom) get a green start icon, other points a red finish icon. Both use angle
     * 180 and are built by the two-argument overload.
     */
    private MarkerOptions getLabeledMarkerOptions(boolean isLarge, LatLng latLng) {
        int bgColor;
        int imageDrawable;

        int angle = 180;
        if (activityParam.isFrom) {
            bgColor = R.color.colorAppBusLinesGreen;
            imageDrawable = R.drawable.ic_searchconnections_map_routestart;
        } else {
            bgColor = R.color.colorAppBusLinesRed;
            imageDrawable = R.drawable.ic_searchconnections_map_routefinish;
        }

        WorkspaceActivity.MarkerOptionsProperty property = new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), imageDrawable, null),
                null,
                latLng,
                R.color.colorAppWhite,
                R.color.colorAppBusLines,
                R.color.colorAppWhite,
                bgColor,
                isLarge,
                getResources().getDimension(R.dimen.marker_oval_side_padding),
                angle);

        return getLabeledMarkerOptions(property, true);
    }

    /**
     * Vibrates for 80 ms when a vibrator service exists and drops a red cross marker at the point.
     * This needs map to be set; the only caller runs after a map tap, so it is.
     */
    private void showNoAddressMarkerAndVibrate(LatLng latLng) {
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_TIME);
        }

        WorkspaceActivity.MarkerOptionsProperty property = new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_white_24px, null),
                null,
                new LatLng(latLng.latitude, latLng.longitude),
                R.color.colorAppWhite,
                R.color.colorAppAccidents,
                R.color.colorAppWhite,
                R.color.colorAppAccidents,
                true,
                getResources().getDimension(R.dimen.marker_oval_side_padding),
                -1);

        final MarkerOptions opt = getLabeledMarkerOptions(property, false);
        final Marker marker = map.addMarker(opt);

        // Alpha runs from 1 to 0 over 1000 ms after a 500 ms delay, so the cross is visible for
        // about 1.5 s in total.
        ValueAnimator ani = ValueAnimator.ofFloat(1.0f, 0.0f);
        ani.setDuration(1000);
        ani.setStartDelay(500);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setAlpha((Float) animation.getAnimatedValue());
            }
        });

        ani.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the marker at the end of the fade keeps these temporary markers from
                // piling up on the map.
                marker.remove();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        ani.start();
    }

    /**
     * Centers on the marker at currentZoom. It returns false when there is no marker, no position
     * or no map yet.
     */
    private boolean zoomToMarker(Marker marker) {
        if (marker != null && marker.getPosition() != null && map != null) {
            map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(marker.getPosition().latitude, marker.getPosition().longitude),
                            currentZoom),
                    ZOOM_DURATION, null);
            hasSetCameraAtLeastOnce = true;
            return true;
        }
        return false;
    }

    /**
     * Moves the camera only when the location is known and the param is for a start point;
     * otherwise the camera stays where it is.
     */
    private void zoomToCurrLocOrTt() {
        if (currentLocation != null &&
                activityParam.isFrom)
            zoomToCurrLoc();
    }

    private void zoomToCurrLoc() {
        zoomToCurrLoc(initialZoom());
    }

    private void zoomToCurrLoc(float zoom) {
        if (currentLocation != null) {
            if (map != null) {
                map.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), zoom),
                        ZOOM_DURATION, null);
                hasSetCameraAtLeastOnce = true;
            }
        }
    }

    /**
     * Sets the map's bottom padding to the card height while a flag is visible, and to zero
     * otherwise. If the card has no height yet, or the caller asks, it waits for rootCard's next
     * layout, applies the padding then, and runs any parked camera move.
     */
    private void refreshMapPadding(boolean mustWaitForLayout) {
        if (map != null) {
            if (flagMarker != null && flagMarker.isVisible()) {
                if (mustWaitForLayout || rootCard.getHeight() <= 0) {
                    pendingSetMapPaddings = true;
                    ViewUtils.addOnGlobalLayoutCalledOnce(rootCard, new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            pendingSetMapPaddings = false;
                            map.setPadding(0, 0, 0, rootCard.getHeight());
                            if (pendingMapMoveCallback != null) {
                                pendingMapMoveCallback.onGlobalLayout();
                                pendingMapMoveCallback = null;
                            }
                        }
                    });
                } else
                    map.setPadding(0, 0, 0, rootCard.getHeight());
            } else {
                map.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Null info gets a "loc:" coordinate label when the position is known. A null position, or
     * exactly 0.0,0.0, counts as no position and makes the selection invalid. Then only the marker
     * cleanup and the card refresh take effect.
     */
    public void selectPosition(LatLng position, String info) {
        boolean valid = true;

        if (info == null) {
            if (position != null) {
                // Locale.ENGLISH fixes the decimal mark, so 38.5, 27.1 becomes "loc: 38.500000
                // 27.100000".
                info = String.format(Locale.ENGLISH, "loc: %.06f %.06f", position.latitude, position.longitude);
            } else {
                valid = false;
            }
        }

        if (position == null || (position.latitude == 0.0 && position.longitude == 0.0)) {
            if (currentLocation != null) {
                position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            } else {
                position = new LatLng(0.0, 0.0);
            }
            valid = false;
        }

        // A flag not titled as my location is always removed. A my-location flag is removed only
        // when new info is given, so selectPosition(null, null) keeps it.
        if (flagMarker != null) {
            if (!flagMarker.getTitle().startsWith(getResources().getString(R.string.my_location))) {
                flagMarker.remove();
                flagMarker = null;
            } else if (info != null) {
                flagMarker.remove();
                flagMarker = null;
            }
        }

        if (valid && map != null) {
            // A my-location selection only switches the card into my-location mode. Its marker is
            // added by refreshCardGui or by the callers that track the location.
            if (info.startsWith(getResources().getString(R.string.my_location))) {
                myLocationAccuracy = UNKNOWN_ACCURACY;
            } else {
                flagOptions = getLabeledMarkerOptions(false, position).title(info);
                flagMarker = map.addMarker(flagOptions);
            }
        }
        refreshCardGui(true);
    }

    /**
     * A null marker clears the selection through selectPosition(null, null).
     */
    public void selectMarker(Marker marker) {
        if (marker != null) {
            selectPosition(marker.getPosition(), marker.getTitle());
        } else {
            selectPosition(null, null);
        }
    }

    /**
     * The card has three states: an ordinary marker (accuracy -1), my-location mode (accuracy not
     * -1), or nothing, which hides it.
     */
    private void refreshCardGui(boolean animation) {
        // Ending a running card animation fires its end listener now. A half-finished hide thus
        // sets GONE before this call decides visibility again.
        if (animCard != null) {
            animCard.end();
            animCard = null;
        }

        if (flagMarker != null && flagMarker.isVisible() && myLocationAccuracy == -1) {
            txtStop.setText(flagMarker.getTitle());
            rootCard.setTranslationY(0);
            if (rootCard.getVisibility() != View.VISIBLE) {
                rootCard.setVisibility(View.VISIBLE);
                if (animation) {
                    // Slide-in happens after layout, because the card's height is 0 until it has
                    // been laid out as visible. It is shifted down by its own height, then
                    // animated to 0 over 250 ms.
                    ViewUtils.addOnGlobalLayoutCalledOnce(rootCard, new ViewTreeObserver.OnGlobalLayoutListener() {
                                private void animateTo(int targetYTranslation) {
                                    animCard = ObjectAnimator.ofFloat(rootCard,
                                            View.TRANSLATION_Y,
                                            targetYTranslation);
                                    animCard.setDuration(250);
                                    animCard.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);

                                            animCard = null;
                                        }
                                    });
                                    animCard.start();
                                }

                                @Override
                                public void onGlobalLayout() {
                                    int h = rootCard.getHeight();
                                    rootCard.setTranslationY(h);
                                    animateTo(0);
                                }
                            });
                }
                // The camera is shifted only when the card has just become visible, because only
                // then can it newly cover the marker.
                moveCameraToShowMarkerIfNeeded(flagMarker);
            }
        } else if (myLocationAccuracy != -1) {
            // An accuracy of 12 shows the my_location string followed by " (±12 m)".
            // UNKNOWN_ACCURACY shows the string alone.
            txtStop.setText((myLocationAccuracy != UNKNOWN_ACCURACY) ?
                    getResources().getString(R.string.my_location) + " (±" + myLocationAccuracy + " m)" :
                    getResources().getString(R.string.my_location));

            rootCard.setTranslationY(0);

            // In my-location mode without a flag, one is added at the current location once both
            // map and location exist.
            if (flagMarker == null && map != null && currentLocation != null) {
                flagOptions = getLabeledMarkerOptions(false,
                        new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                        .title(txtStop.getText().toString());
                flagMarker = map.addMarker(flagOptions);
            }

            if (rootCard.getVisibility() != View.VISIBLE) {
                rootCard.setVisibility(View.VISIBLE);

                if (animation) {

                    ViewUtils.addOnGlobalLayoutCalledOnce(rootCard, new ViewTreeObserver.OnGlobalLayoutListener() {
                                private void animateTo(int targetYTranslation) {
                                    animCard = ObjectAnimator.ofFloat(rootCard,
                                            View.TRANSLATION_Y,
                                            targetYTranslation);
                                    animCard.setDuration(250);
                                    animCard.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);

                                            animCard = null;
                                        }
                                    });
                                    animCard.start();
                                }

                                @Override
                                public void onGlobalLayout() {
                                    int h = rootCard.getHeight();
                                    rootCard.setTranslationY(h);
                                    animateTo(0);
                                }
                            });
                }

                moveCameraToShowMarkerIfNeeded(flagMarker);
            }
        } else if (!animation) {
            rootCard.setVisibility(View.GONE);
        } else {
            animCard = ObjectAnimator.ofFloat(rootCard, View.TRANSLATION_Y,
                    rootCard.getHeight());
            animCard.setDuration(250);
            animCard.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    rootCard.setTranslationY(0);
                    rootCard.setVisibility(View.GONE);
                    animCard = null;
                }
            });
            animCard.start();
        }
    }

    /**
     * Measures how far above the bottom of the visible map the marker sits. If that is within the
     * card height (plus the label margin at LABELS_ZOOM or more), it recenters so the marker sits
     * that margin above the card.
     */
    private void moveCameraToShowMarkerIfNeeded(Marker marker) {
        if (marker != null && map != null) {
            Point bottomLeftCorner =
                    map.getProjection().toScreenLocation(map.getProjection().getVisibleRegion().latLngBounds.southwest);
            LatLng mapLatLng = marker.getPosition();
            Point mapPoint = map.getProjection().toScreenLocation(mapLatLng);
            int markerHeightAboveBottom = bottomLeftCorner.y - mapPoint.y;

            boolean isPointUnderCard;
            if (currentZoom >= LABELS_ZOOM) {
                isPointUnderCard = markerHeightAboveBottom <= rootCard.getHeight() + movePointAboveCardLabel;
            } else {
                isPointUnderCard = markerHeightAboveBottom <= rootCard.getHeight();
            }

            if (isPointUnderCard) {
                final LatLng newTarget;
                int newCenterX = rootContent.getWidth() / 2;
                int newCenterY;

                if (currentZoom >= LABELS_ZOOM) {
                    // With a root height of 1000, a card of 200, a marker 100 px above the bottom
                    // and a 90 px margin, the new center y is 500 + 200 - 100 + 90 = 690. That
                    // lifts the marker 190 px to 290 px above the bottom.
                    newCenterY = (rootContent.getHeight() / 2) +
                            rootCard.getHeight() - markerHeightAboveBottom +
                            movePointAboveCardLabel;
                } else {
                    newCenterY = (rootContent.getHeight() / 2) +
                            rootCard.getHeight() - markerHeightAboveBottom +
                            movePointAboveCard;
                }

                LatLng newPosition = map.getProjection().fromScreenLocation(new Point(newCenterX, newCenterY));
                newTarget = new LatLng(newPosition.latitude, newPosition.longitude);

                ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        map.animateCamera(CameraUpdateFactory.newLatLng(newTarget), ZOOM_DURATION, null);
                    }
                };

                // A pending padding change gets the move so it runs after the padding is applied.
                // Otherwise the move runs now if rootContent is laid out, or after its first
                // layout.
                if (pendingSetMapPaddings) {
                    pendingMapMoveCallback = onGlobalLayoutListener;
                } else {
                    pendingMapMoveCallback = null;
                    if (wasLayout) {
                        onGlobalLayoutListener.onGlobalLayout();
                    } else {
                        ViewUtils.addOnGlobalLayoutCalledOnce(rootContent, onGlobalLayoutListener);
                    }
                }
            }
        }
    }

    private void getSuggestionFromPointOnline(final LatLng clickPoint) {
        // Only the newest tap is looked up. The result comes back through onTaskCompleted under
        // TASK_GET_SUGG_FROM_POINT_ONLINE.
        getTaskFragment().cancelTask(TASK_GET_SUGG_FROM_POINT_ONLINE, null);

        // execute task
        swipeRefreshLayout.setRefreshing(true);

        CrwsAutocomplete.CrwsPointToGlobalListItemParam param =
                new CrwsAutocomplete.CrwsPointToGlobalListItemParam(
                        0,
                        clickPoint.latitude,
                        clickPoint.longitude);
        getTaskFragment().executeTask(TASK_GET_SUGG_FROM_POINT_ONLINE, param, null, true, null);
    }

    private float initialZoom() {
        return DEFAULT_TT_CITY_ZOOM;
    }

    /**
     * Parcelable map entry holding a name, point and city flag. equals and hashCode cover all
     * three fields, so equal entries collapse in the hash sets above.
     */
    private static class AcMapItem extends ApiBase.ApiParcelable {
        public final String name;
        public final LocPoint locPoint;
        public final boolean isFromCity;

        public AcMapItem(String name, LocPoint locPoint, boolean isFromCity) {
            this.name = name;
            this.locPoint = locPoint;
            this.isFromCity = isFromCity;
        }

        public AcMapItem(ApiDataIO.ApiDataInput d) {
            this.name = d.readString();
            this.locPoint = d.readObject(LocPoint.CREATOR);
            this.isFromCity = d.readBoolean();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            AcMapItem acMapItem = (AcMapItem) o;

            if (isFromCity != acMapItem.isFromCity)
                return false;
            // Compares names null-safely: two null names are equal, one null name never equals a
            // set one.
            if (name != null ? !name.equals(acMapItem.name) : acMapItem.name != null)
                return false;
            return locPoint != null ? locPoint.equals(acMapItem.locPoint) : acMapItem.locPoint == null;

        }

        @Override
        public int hashCode() {
            // Combines the three field hashes with the usual multiplier 31. Null fields count as 0
            // and isFromCity as 1 or 0.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (locPoint != null ? locPoint.hashCode() : 0);
            result = 31 * result + (isFromCity ? 1 : 0);
            return result;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(name);
            d.write(locPoint, flags);
            d.write(isFromCity);
        }

        public static final ApiBase.ApiCreator<AcMapItem> CREATOR = new ApiBase.ApiCreator<AcMapItem>() {
            @Override
            public AcMapItem create(ApiDataIO.ApiDataInput d) {
                return new AcMapItem(d);
            }

            @Override
            public AcMapItem[] newArray(int size) {
                return new AcMapItem[size];
            }
        };

    }

    /**
     * Caller's settings for the screen: start or end point, departures mode, title, search mask,
     * whether my location may be chosen, and whether taps and masks use the CRWS services.
     */
    public static class StopsMapActivityParam extends ApiBase.ApiParcelable {
        public final boolean isFrom;
        public final boolean isForDepartures;
        /**
         * The screen title. onCreate reads it from the intent extra.
         */
        public final String hint;
        public final String defMask;
        public final boolean canShowMyLoc;
        public final boolean forCrws;

        public StopsMapActivityParam(boolean isFrom, boolean isForDepartures,
                                     String hint, String defMask, boolean canShowMyLoc,
                                     boolean forCrws) {
            this.isFrom = isFrom;
            this.isForDepartures = isForDepartures;
            this.hint = hint;
            this.defMask = defMask;
            this.canShowMyLoc = canShowMyLoc;
            this.forCrws = forCrws;
        }

        /**
         * Reads fields in exactly the order save writes them.
         */
        public StopsMapActivityParam(ApiDataIO.ApiDataInput d) {
            this.isFrom = d.readBoolean();
            this.isForDepartures = d.readBoolean();
            this.hint = d.readString();
            this.defMask = d.readString();
            this.canShowMyLoc = d.readBoolean();
            this.forCrws = d.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(this.isFrom);
            d.write(this.isForDepartures);
            d.write(this.hint);
            d.write(this.defMask);
            d.write(this.canShowMyLoc);
            d.write(this.forCrws);
        }

        public static final ApiBase.ApiCreator<StopsMapActivityParam> CREATOR = new ApiBase.ApiCreator<StopsMapActivityParam>() {
            @Override
            public StopsMapActivityParam create(ApiDataIO.ApiDataInput d) {
                return new StopsMapActivityParam(d);
            }

            @Override
            public StopsMapActivityParam[] newArray(int size) {
                return new StopsMapActivityParam[size];
            }
        };
    }

    /**
     * Result sent back to the caller: the original param plus the chosen name and coordinates.
     */
    public static class StopsMapActivityResult extends ApiBase.ApiParcelable {
        public final StopsMapActivityParam param;
        public final CrwsPlaces.CrwsObjectName name;

        public StopsMapActivityResult(
                StopsMapActivityParam param,
                CrwsPlaces.CrwsObjectName name) {
            this.param = param;
            this.name = name;
        }

        public StopsMapActivityResult(ApiDataIO.ApiDataInput d) {
            this.param = d.readObject(StopsMapActivityParam.CREATOR);
            this.name = d.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(this.param, flags);
            d.write(this.name, flags);
        }

        public static final ApiBase.ApiCreator<StopsMapActivityResult> CREATOR = new ApiBase.ApiCreator<StopsMapActivityResult>() {
            @Override
            public StopsMapActivityResult create(ApiDataIO.ApiDataInput d) {
                return new StopsMapActivityResult(d);
            }

            @Override
            public StopsMapActivityResult[] newArray(int size) {
                return new StopsMapActivityResult[size];
            }
        };
    }

    private View.OnClickListener chooseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The name sent back is the card text in my-location mode, including any accuracy
            // suffix. Otherwise it is the marker's title. The coordinates come from flagMarker, or
            // are 0 (unknown) while my location has no marker yet.
            ActivityUtils.setResultParcelable(StopsMapActivity.this, RESULT_OK,
                    new StopsMapActivityResult(activityParam,
                            new CrwsPlaces.CrwsObjectName(
                                    txtStop.getText().toString().startsWith(
                                            getResources().getString(R.string.my_location)) ?
                                            txtStop.getText().toString() :
                                            flagMarker.getTitle(),
                                    false,
                                    flagMarker != null ? flagMarker.getPosition().latitude : 0,
                                    flagMarker != null ? flagMarker.getPosition().longitude : 0,
                                    true)));
            // The result is set before finish, so the caller receives it when this screen closes.
            finish();
        }
    };

    private View.OnClickListener rootCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the card re-centers the map on the selected marker at currentZoom.
            zoomToMarker(flagMarker);
        }
    };

    @Override
    public void onLocationTaskDoneListener(Location location, boolean permissionHasGranted, boolean failed) {

        // Without permission a dialog is shown and currentLocation is left as it was. A failure or
        // null location clears it, which turns off my-location taps and fallback zooms.
        if (!permissionHasGranted) {
            showDialog(getString(R.string.dialog_location_permission_title),
                    getString(R.string.dialog_location_permission_msg),
                    -1);
        } else if (!failed && location != null) {
            currentLocation = location;
        } else {
            currentLocation = null;
        }
    }

    @Override
    public TaskFragment getTaskFragment() {
        // Created on first use, so onCreate and the search methods share one task fragment
        // instance.
        if (taskFragment == null)
            taskFragment = TaskFragment.getInstance(this);

        return taskFragment;
    }
}
