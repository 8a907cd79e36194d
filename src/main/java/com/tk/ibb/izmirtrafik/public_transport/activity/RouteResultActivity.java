/*
 * Shows one computed route on a map, with a bottom sheet giving its duration, distance, travel
 * mode, summary and arrival clock time, plus a button that hands the trip to an external
 * navigation app. The route, travel mode and start-from-my-location flag come in as intent extras
 * built by createIntent. onCreate decodes the encoded polyline, inflates and fills the sheet
 * views, and requests the map. When the map is ready it draws the line and the start and finish
 * markers; once the map has loaded it stops the spinner, builds the workspace sheet and fits the
 * camera to the route bounds. A minute-tick receiver keeps the arrival time current while the
 * screen is resumed.
 */
package com.tk.ibb.izmirtrafik.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.WorkspaceActivity;
import com.tk.ibb.izmirtrafik.model.Route;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.BaseBroadcastReceivers;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.utils.TimeAndDistanceUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

public class RouteResultActivity extends WorkspaceActivity implements OnMapReadyCallback {

    /**
     * Zoom level used when the toolbar's centre button centres on the user's position.
     */
    private static final float USER_LOCATION_ROUTE_ZOOM = 17;
    /**
     * Pixel margin passed to newLatLngBounds, so the route's ends sit inside the padded map area
     * and not on its edge.
     */
    private static final int ALL_POIS_ZOOM_OFFSET = 40;

    Route currentRoute;
    /**
     * When true, the navigation URL leaves out saddr, so the external app starts from the device
     * location.
     */
    boolean fromMyLocation;
    /**
     * Picks the driving or walking direction flag and the vehicle or foot icon; it is true when
     * the extra is absent.
     */
    boolean byVehicle;

    /**
     * Decoded in onCreate, before the map exists, so onMapReady can draw it at once.
     */
    List<LatLng> routePoints;

    private LinearLayout btsWorkspaceHeaderLayout;
    private LinearLayout btsWorkspaceContentLayout;

    private TextView tvTimeAndDistance;
    private ImageView ivVehicle;
    private TextView tvRouteSummary;

    private TextView tvArrive;
    private Button btnNavigate;

    /**
     * These key strings must match the ones onCreate reads back; the route travels as an intent
     * extra.
     */
    public static Intent createIntent(Context context, Route route, boolean byVehicle, boolean fromMyLocation) {
        return new Intent(context, RouteResultActivity.class)
                .putExtra("route", route)
                .putExtra("byVehicle", byVehicle)
                .putExtra("fromMyLocation", fromMyLocation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_transport_result);

        initWorkspaceMap(false);
        initSwipeRefreshLayout(R.color.colorAppPublicTransport, R.color.colorAppPublicTransport);
        // Of the three toolbar callbacks, only centring and zoom-out do anything; the info button
        // has no action here.
        showWorkspaceToolbar(
                R.drawable.ic_back_icon_black,
                true,
                R.drawable.ic_workspace_tile_searchconnections,
                getString(R.string.title_public_transport),
                R.color.colorAppBlack,
                -1,
                false,
                R.drawable.ic_workspace_btn_center_black,
                true,
                R.drawable.ic_workspace_btn_zoomout_black,
                true,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onInfoBtnClick() {
                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                        zoomToCurrLocation(USER_LOCATION_ROUTE_ZOOM);
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        zoomToShowWholeRoute();
                    }
                }
        );
        // The sheet stays hidden until the map has loaded and setBtsTypeWorkspace builds it.
        hideBottomSheet();

        // Assumes the activity was started through createIntent: the route extra is required here
        // and by every later step.
        currentRoute = (Route) getIntent().getExtras().get("route");
        byVehicle = getIntent().getBooleanExtra("byVehicle", true);
        fromMyLocation = getIntent().getBooleanExtra("fromMyLocation", false);

        // PolyUtil.decode turns Google's encoded polyline string into the list of LatLng points
        // drawn in onMapReady.
        routePoints = PolyUtil.decode(currentRoute.getPolylinePoints());

        // init bts_workspace layouts
        btsWorkspaceHeaderLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_route_detail_workspace_header, null);
        btsWorkspaceContentLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_route_detail_workspace_content, null);
        // The first global layout of the content view is when its height becomes known. Zooming
        // then lets zoomToShowWholeRoute use real heights for its bottom padding instead of zero.
        ViewUtils.addOnGlobalLayoutCalledOnce(btsWorkspaceContentLayout, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                zoomToShowWholeRoute();
            }
        });

        tvTimeAndDistance = (TextView) btsWorkspaceContentLayout.findViewById(R.id.tv_time_and_distance);
        ivVehicle = (ImageView) btsWorkspaceContentLayout.findViewById(R.id.iv_vehicle);
        tvRouteSummary = (TextView) btsWorkspaceContentLayout.findViewById(R.id.tv_route_summary);
        tvArrive = (TextView) btsWorkspaceContentLayout.findViewById(R.id.tv_arrive);
        btnNavigate = (Button) btsWorkspaceContentLayout.findViewById(R.id.btn_navigate);

        // The resource string holds a "^s^" placeholder, which is replaced with the formatted
        // duration and distance of the route.
        tvTimeAndDistance.setText(getResources().getString(R.string.route_time_and_distance).replace("^s^",
                TimeAndDistanceUtils.getTimeandDistanceString(
                        RouteResultActivity.this,
                        currentRoute.getDurationInSeconds(),
                        currentRoute.getDistanceInMeters()
                )
        ));
        ivVehicle.setImageDrawable(ContextCompat.getDrawable(
                RouteResultActivity.this,
                byVehicle ? R.drawable.ic_route_vehicle : R.drawable.ic_route_foot)
        );
        tvRouteSummary.setText(currentRoute.getSummary());
        // Fills the arrival text once now; the minute receiver refreshes it afterwards.
        refreshTimeToArrive();

        btnNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String intentString = "http://maps.google.com/maps?"
                        + (fromMyLocation ? "" : "saddr=" + Uri.encode(currentRoute.getStartAddress())) + "&daddr="
                        + Uri.encode(currentRoute.getEndAddress()) + "&dirflg=" + (byVehicle ? "d" : "w");

                Utils.openNavigationInExternalApp(RouteResultActivity.this, intentString);
            }
        });

        // This spinner is only cleared in onMapLoaded.
        getSwipeRefreshLayout().setRefreshing(true);

        // init map
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_map);
        // onMapReady runs later, asynchronously, with this activity as the callback.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means minute ticks only update the
        // text while the screen is visible.
        onMinuteChangeReceiver.register(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        onMinuteChangeReceiver.unregister(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The rest of this method draws through getMap() and not through the googleMap argument.
        super.onMapReady(googleMap);

        try {
            // If the style resource cannot be found, the error is logged and the map keeps its
            // default style.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.parking));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // 4dp is converted to pixels so the line looks equally thick on any screen density.
        float width = com.tk.ibb.izmirtrafik.utils.ViewUtils.getPixelsFromDp(this, 4);

        PolylineOptions line = new PolylineOptions();
        line.width(width);
        line.color(ContextCompat.getColor(this, R.color.colorAppPublicTransport));
        line.addAll(routePoints);

        getMap().addPolyline(line);

        // The start point gets the green start icon and the end point the red finish icon.
        getMap().addMarker(getLabeledMarkerOptions(true, currentRoute.getStartLocation()));
        getMap().addMarker(getLabeledMarkerOptions(false, currentRoute.getEndLocation()));

        // Sheet setup and the route fit wait until the map has loaded and rendered, and this is
        // also where the onCreate spinner is cleared.
        getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                getSwipeRefreshLayout().setRefreshing(false);
                setBtsTypeWorkspace();
                zoomToShowWholeRoute();
            }
        });
    }

    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks =
            new IWorkspaceBottomSheetChangeListener() {

                @Override
                public void onBottomSheetStateChange(int btsType, int btsState) {
                    // For the POI and legend sheets, only the hidden state rebuilds the sheet. Any
                    // other sheet type or state is ignored.
                    if (btsType == BOTTOM_SHEET_TYPE_POI) {
                        if (btsState == BOTTOM_SHEET_STATE_HIDDEN) {
                            setBtsTypeWorkspace();
                        }
                        return;
                    }

                    if (btsType == BOTTOM_SHEET_TYPE_LEGEND) {
                        if (btsState == BOTTOM_SHEET_STATE_HIDDEN) {
                            setBtsTypeWorkspace();
                        }
                        return;
                    }

                    // The collapsed state limits the sheet height before zooming, so the zoom uses
                    // the header-only padding chosen in zoomToShowWholeRoute.
                    if (btsType == BOTTOM_SHEET_TYPE_WORKSPACE) {
                        if (btsState == BOTTOM_SHEET_STATE_HIDDEN) {
                            // A hidden workspace sheet is brought back to its peek height, so this
                            // sheet does not stay gone.
                            showBottomSheetPeek();
                        } else if (btsState == BOTTOM_SHEET_STATE_COLLAPSED) {
                            setLlCustomMaxHeight(true);
                            zoomToShowWholeRoute();
                        } else if (btsState == BOTTOM_SHEET_STATE_EXPANDED) {
                            // When expanded, the bottom padding includes the content height, so
                            // the route is fitted above the full sheet.
                            zoomToShowWholeRoute();
                        }
                        return;
                    }
                }

            };

    /**
     * Rebuilds the workspace sheet from the header and content views inflated in onCreate. It runs
     * after map load and whenever a POI or legend sheet is hidden.
     */
    private void setBtsTypeWorkspace() {
        // clear already content layout if exist
        hideBottomSheet();
        // The delay lets the hide finish before the new sheet content is installed and shown.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showBottomSheetPeek();
                setLlCustomMaxHeight(false);

                // The same sheet type the state listener checks for, so later state changes of
                // this sheet reach the workspace branch.
                setBottomSheet(btsWorkspaceHeaderLayout,
                        btsWorkspaceContentLayout,
                        BOTTOM_SHEET_TYPE_WORKSPACE,
                        null);
                // Not hideable, so the user cannot swipe the route details away.
                setBottomSheetHideable(false);

                // expand closed bottom sheet
                showBottomSheetExpanded();

                // The state listener is registered again on every rebuild. Because it calls
                // setBtsTypeWorkspace for the POI and legend sheets, those paths rebuild and
                // re-register.
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * Pads the map for the toolbar and the sheet, then fits the route bounds inside what is left.
     * Example: toolbar 56px and status bar 24px give (56+24)*0.75 = 60 top padding. With a 100px
     * header and 300px content, bottom padding is 100 when collapsed and 400 otherwise. The bounds
     * are then fitted with a further 40px margin.
     */
    public void zoomToShowWholeRoute() {
        final int contentTopPadding = (int) ((
                getWorkspaceToolbarView().getHeight() + getStatusBarHeight()) * 0.75f);
        // Bottom padding is only the height of the header when collapsed, otherwise header plus content
        final int contentBottomPadding =
            getCurrBtsState() == BOTTOM_SHEET_STATE_COLLAPSED ?
                    btsWorkspaceHeaderLayout.getHeight() :
                    btsWorkspaceHeaderLayout.getHeight() + btsWorkspaceContentLayout.getHeight();

        getMap().setPadding(0, contentTopPadding, 0, contentBottomPadding);

        // Without a route or bounds, only the padding changes and the camera stays where it is.
        if (currentRoute != null && currentRoute.getBounds() != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(currentRoute.getBounds(), ALL_POIS_ZOOM_OFFSET);
            getMap().animateCamera(cu);
        }
    }

    /**
     * Builds the start (isFrom true) or finish marker at the given point, using the inherited
     * property-based builder.
     */
    private MarkerOptions getLabeledMarkerOptions(boolean isFrom, LatLng latLng) {

        int color = isFrom ? R.color.colorAppBusLinesGreen : R.color.colorAppBusLinesRed;
        int icon = isFrom ? R.drawable.ic_searchconnections_map_routestart : R.drawable.ic_searchconnections_map_routefinish;

        // Only the icon, the position and the background colour depend on isFrom; the other
        // arguments are the same for both markers.
        MarkerOptionsProperty property =
                new MarkerOptionsProperty(
                        VectorDrawableCompat.create(getResources(), icon, null), // icon
                        null,
                        latLng, // lat lng
                        R.color.colorAppWhite,
                        R.color.colorAppBusLines,
                        R.color.colorAppWhite,
                        color, // background color
                        false,
                        getResources().getDimension(R.dimen.marker_oval_side_padding),
                        180
                );

        return getLabeledMarkerOptions(property, true);
    }

    /**
     * Is registered only between onResume and onPause, and recomputes the arrival time on each
     * minute change.
     */
    private final BaseBroadcastReceivers.OnMinuteChangeReceiver onMinuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChange() {
            refreshTimeToArrive();
        }
    };

    /**
     * Arrival time is the current time plus the route duration, e.g. 14:10 plus 1500 seconds gives
     * 14:35. The text is the arrive label, a space, then the time in bold.
     */
    private void refreshTimeToArrive() {
        String finishTime = TimeAndDistanceUtils.getTimeToString(
                RouteResultActivity.this,
                (new DateTime()).plusSeconds(
                        currentRoute.getDurationInSeconds()),
                true,
                true
        );

        // The time is built as its own builder so the bold span covers just the time and not the
        // label.
        SpannableStringBuilder finishTimeText = new SpannableStringBuilder(finishTime);

        finishTimeText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, finishTimeText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder arriveText = new SpannableStringBuilder(getResources().getString(R.string.route_arrive) + " ");

        arriveText.append(finishTimeText);

        tvArrive.setText(arriveText);

    }

}
