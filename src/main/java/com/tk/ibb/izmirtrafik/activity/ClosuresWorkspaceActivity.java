/*
 * Runs the road-closures map screen. Once the map is ready, it loads the closure list from the API
 * on a background task, draws each closure's end-point markers and dotted path and detour lines,
 * and then keeps them current by polling. Every result goes through setData, which on a poll
 * removes every tracked marker and polyline and draws them again from the new list. Markers and
 * polylines carry their closure's ID as tag, so a click on either reaches selectClosure, which
 * swaps that closure's markers to the selected style, fills the marker bottom sheet and fits the
 * camera to it. closuresObject, selectedClosure, markersList and polylinesList are the state these
 * methods share, and drawing needs the map, which is why the first load starts from onMapReady.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.Closure;
import com.tk.ibb.izmirtrafik.model.ClosuresObject;
import com.tk.ibb.izmirtrafik.model.Detour;
import com.tk.ibb.izmirtrafik.model.Point;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.view.BottomSheetClosuresContent;
import com.tk.ibb.izmirtrafik.view.BottomSheetClosuresHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Kapanish workspace haritasinin kontrolcusu
 */
public class ClosuresWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnPolylineClickListener, WorkspaceActivity.IPollingListener {
    /**
     * Camera zoom levels: 11 frames the default location, used by the zoom-out fallback; 17 frames
     * the user's position after the first load and on the my-location button.
     */
    private static final float DEFAULT_CAMERA_ZOOM = 11.0F;
    private static final float USER_LOCATION_CAMERA_ZOOM = 17.0F;
    /**
     * Padding passed to zoomToShowAllPointsFromBounds: 25 when fitting one selected closure, 20
     * when fitting every closure from the zoom-out button.
     */
    private static final int CURRENT_CLOSURE_ZOOM_OFFSET = 25;
    private static final int ALL_POIS_ZOOM_OFFSET = 20;

    /**
     * Set to this in onCreate and handed to initialPolling when the first load succeeds.
     */
    private ClosuresWorkspaceActivity mActivity;
    private Context mContext;
    private Handler mHandler;
    /**
     * Last started fetch task. A user load assigns it before polling can begin, and both the
     * polling branch of getData and onStart read it to decide whether to start a fetch or resume
     * polling.
     */
    private AsyncTask<Boolean, Void, ClosuresObject> closuresTask;

    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Set in onCreate to 0.8 times the marker_oval_side_padding dimension in pixels, truncated by
     * the int cast, for example 10 px gives 8 and 11 px gives 8 (8.8 cut down).
     */
    private int iconOffset;

    /**
     * Marker sheet views, filled with the selected closure by selectClosure and refreshed by
     * setData after each poll; the workspace header below is inflated only on the first info
     * click.
     */
    private BottomSheetClosuresHeader btsMarkerHeaderLayout;
    private BottomSheetClosuresContent btsMarkerContentLayout;
    private RelativeLayout btsWorkspaceHeaderLayout;
    /**
     * A dot followed by a 6-pixel gap, shared by path and detour lines so every closure line is
     * dotted.
     */
    private List<PatternItem> pathPolylinePattern;

    /**
     * Every marker and polyline added to the map is kept here so it can be removed later; each
     * one's tag is its closure ID, which removeMarkersFromMapAndLists matches on.
     */
    private ArrayList<Marker> markersList;
    private ArrayList<Polyline> polylinesList;
    private ClosuresObject closuresObject;
    /**
     * Closure whose markers are drawn in selected style and whose data fills the marker sheet;
     * null when nothing is selected.
     */
    private Closure selectedClosure;

    /**
     * Registered through resetCallbacksWithDelay each time a sheet is swapped in, so swiping or
     * closing the marker sheet also ends the selection that sheet was showing.
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onBottomSheetStateChange(int btsType, int newState) {
            // Marker bottom sheet'i (101) state 200'e gectiginde secimi kaldir
            if (btsType == BOTTOM_SHEET_TYPE_POI && newState == BOTTOM_SHEET_STATE_HIDDEN) {
                deselectClosure();
            }
        }
    };

    /**
     * Intent that opens this screen; it carries no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ClosuresWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closures_workspace);

        initWorkspaceMap(true);
        initSwipeRefreshLayout(R.color.colorAppClosures, R.color.colorAppClosures);

        mContext = this;
        mActivity = ClosuresWorkspaceActivity.this;
        // Created on the main thread in onCreate, so every delayed step posted through it, such as
        // sheet swaps and stopping the spinner, runs on the UI thread.
        mHandler = new Handler();
        markersList = new ArrayList<>();
        polylinesList = new ArrayList<>();

        // Set up marker icon offset
        iconOffset = (int) (getResources().getDimension(R.dimen.marker_oval_side_padding) * 0.8);

        // Get layouts
        btsMarkerHeaderLayout = (BottomSheetClosuresHeader) getInflater().inflate(R.layout.layout_bts_closures_marker_header, null);
        // Both marker-sheet views are inflated once here with no parent; selectClosure inflates
        // them again only if they are null.
        btsMarkerContentLayout = (BottomSheetClosuresContent) getInflater().inflate(R.layout.layout_bts_closures_marker_content, null);

        // Set up polyline dash pattern
        pathPolylinePattern = Arrays.asList(new Dot(), new Gap(6));

        // Map ayaga kalktiginda workspace toolbar'i ayarlaniyor, widget'larin callback'leri ayarlaniyor
        showWorkspaceToolbar(
                R.drawable.ic_back_icon_black,
                true,
                R.drawable.ic_workspace_tile_closures,
                getString(R.string.title_closures),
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
                        // The workspace header is inflated on first use. A press while another
                        // sheet type is current switches to the workspace sheet; presses while it
                        // is already current toggle it open or closed.
                        if (btsWorkspaceHeaderLayout == null) {
                            btsWorkspaceHeaderLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_closures_workspace_header, null);
                        }
                        if (getCurrBtsType() != BOTTOM_SHEET_TYPE_WORKSPACE) {
                            setBtsTypeWorkspace();
                        } else {
                            showOrHideBottomSheet();
                        }
                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                        // Selection is cleared first so the selected closure's markers return to
                        // the normal style before the camera moves to the user.
                        deselectClosure();
                        zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        deselectClosure();
                        // Does nothing until the map exists and a load has returned data. With
                        // closures, the camera fits all their valid path and detour points; an
                        // empty list, or one with no valid coordinates, falls back to the default
                        // location at zoom 11.
                        if (getMap() != null && closuresObject != null && closuresObject.getClosures() != null) {
                            if (closuresObject.getClosures().size() > 0) {
                                LatLngBounds allPointsLatLngBounds = getAllClosurePointsBounds(closuresObject.getClosures());
                                if (allPointsLatLngBounds != null) {
                                    zoomToShowAllPointsFromBounds(allPointsLatLngBounds, ALL_POIS_ZOOM_OFFSET);
                                } else {
                                    zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                                }
                            } else {
                                zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                            }
                        }
                    }
                });

        // The map is created asynchronously; onMapReady continues the setup and starts the first
        // load.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Hides the current sheet, then after BTS_HIDING_DELAY clears any selection, installs the
     * workspace header with no content view and shows it, so the content is swapped only once the
     * hiding delay has passed.
     */
    private void setBtsTypeWorkspace() {
        hideBottomSheet();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deselectClosure();
                setBottomSheet(btsWorkspaceHeaderLayout, null, BOTTOM_SHEET_TYPE_WORKSPACE, null);
                showBottomSheet();
                resetCallbacksWithDelay(bottomSheetStateCallbacks);
            }
        }, BTS_HIDING_DELAY);
    }

    /**
     * Same hide-then-swap sequence as setBtsTypeWorkspace but with the marker header and content;
     * the selection is kept, since selectClosure has just set it.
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

    @Override
    public void onPollingUpdate() {
        // Polling ticks fetch quietly: no spinner and no dialog, and setData ignores a null
        // result.
        getData(true);
    }

    /**
     * Uygulama arka plana almida polling'i durdur
     */
    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
    }

    /**
     * Polling durduysa ve data zaten varsa, ekran tekrar yuklendiginde polling'i baslat
     */
    @Override
    protected void onStart() {
        super.onStart();
        // On the first start closuresTask is still null, because the first load waits for
        // onMapReady and starts polling itself from setData; later starts resume polling that
        // onStop ended.
        if (closuresTask != null) {
            startPolling();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Tags are the closure IDs set in addClosureObjectsToMap. Returning true consumes the
        // click, so the map's default marker behaviour (info window and camera move) does not run
        // and only selectClosure moves the camera.
        String markerTag = (String) marker.getTag();
        selectClosure(markerTag);
        return true;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        // Path and detour polylines carry the same closure-ID tag as markers, so clicking a line
        // selects its closure too.
        String polylineTag = (String) polyline.getTag();
        selectClosure(polylineTag);
    }

    /**
     * Tum point'leri iceren bounds bilgisini hesaplar
     *
     * @param closures Bounds'u cikarilacak kapanis listesi
     * @return LatLngBounds bilgisi; gosterilecek gecerli nokta yoksa null.
     */
    private LatLngBounds getAllClosurePointsBounds(List<Closure> closures) {
        // Only coordinates that pass Utils.isLocationValid are included, and the flag records
        // whether any did, because LatLngBounds.Builder.build throws when nothing was included.
        // Example: one closure with path points (38.40, 27.10) and (38.45, 27.20), both valid and
        // no detours, gives bounds from (38.40, 27.10) to (38.45, 27.20); a list whose points all
        // fail the check gives null.
        LatLngBounds.Builder pointsLatLngBoundsBuilder = new LatLngBounds.Builder();
        boolean hasAnyPointsToShow = false;
        if (closures != null && closures.size() > 0) {
            for (Closure closure : closures) {
                // Add path points
                if (closure.getPath() != null && closure.getPath().size() > 0) {
                    for (Point path : closure.getPath()) {
                        if (Utils.isLocationValid(path.getLat(), path.getLng())) {
                            pointsLatLngBoundsBuilder.include(new LatLng(path.getLat(), path.getLng()));
                            hasAnyPointsToShow = true;
                        }
                    }
                }
                // Add detours
                if (closure.getRoutes() != null && closure.getRoutes().size() > 0) {
                    for (Detour route : closure.getRoutes()) {
                        if (route.getPath() != null && route.getPath().size() > 0) {
                            for (Point path : route.getPath()) {
                                if (Utils.isLocationValid(path.getLat(), path.getLng())) {
                                    pointsLatLngBoundsBuilder.include(new LatLng(path.getLat(), path.getLng()));
                                    hasAnyPointsToShow = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return hasAnyPointsToShow ? pointsLatLngBoundsBuilder.build() : null;
    }

    /**
     * Linear search over the current data: returns the first closure whose ID equals closureID, or
     * null when there is no data or no match.
     */
    private Closure getClosureByID(String closureID) {
        if (closuresObject != null && closuresObject.getClosures() != null) {
            for (Closure closure : closuresObject.getClosures()) {
                if (closureID.equals(closure.getId())) {
                    return closure;
                }
            }
        }
        return null;
    }

    /**
     * API'dan verileri al
     */
    private void getData(boolean fromPolling) {
        // A user load with a connection shows the spinner and starts a task. A poll with a
        // connection starts one only when the previous task is no longer pending or running, so
        // polls never overlap an earlier fetch. A user load without a connection stops the spinner
        // and shows the no-internet dialog, while a poll without one does nothing and waits for
        // the next tick.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
            closuresTask = new ClosuresTask().execute(false);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            if (closuresTask.getStatus() != AsyncTask.Status.PENDING && closuresTask.getStatus() != AsyncTask.Status.RUNNING) {
                closuresTask = new ClosuresTask().execute(true);
            }
        } else if (!fromPolling) {
            getSwipeRefreshLayout().setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }

    private void setData(ClosuresObject closuresObject, boolean fromPolling) {
        // A poll that returned null is ignored and leaves the map as it was; a user load that
        // returned null shows the no-data dialog instead.
        if (!(closuresObject == null && fromPolling)) {
            if (closuresObject == null) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
            } else {
                this.closuresObject = closuresObject;
                // A successful user load starts polling. Each poll result first removes every
                // marker and polyline from the map and both lists, so the redraw below starts from
                // an empty map.
                if (!fromPolling) {
                    initialPolling(mActivity);
                    startPollingWhileShown();
                } else {
                    for (Marker marker : markersList) {
                        marker.remove();
                    }
                    markersList.clear();
                    for (Polyline polyline : polylinesList) {
                        polyline.remove();
                    }
                    polylinesList.clear();
                }
                // Iterate over points for each closure
                if (closuresObject.getClosures() != null) {
                    // An empty closure list only gets a toast and nothing is drawn.
                    if (closuresObject.getClosures().size() < 1) {
                        Toast.makeText(mContext, getString(R.string.workspace_closures_none), Toast.LENGTH_LONG).show();
                    } else {
                        for (Closure closure : closuresObject.getClosures()) {
                            // Every closure is drawn with its path and detour lines; the one whose
                            // ID matches the current selection keeps the selected marker style
                            // through the redraw.
                            addClosureObjectsToMap(closure, closure.getId() != null && selectedClosure != null && selectedClosure.getId().equals(closure.getId()), true);
                        }
                    }
                }
                // After a poll the open marker sheet is refreshed from the selected closure's new
                // data; a closure that is gone leaves no selection.
                if (selectedClosure != null) {
                    selectedClosure = getClosureByID(selectedClosure.getId());
                }
                if (selectedClosure != null) {
                    btsMarkerHeaderLayout.setupData(selectedClosure);
                    btsMarkerContentLayout.setupData(selectedClosure);
                }
            }
        }
        if (!fromPolling) {
            // This runs even when the load returned null. The 400 ms delay lets the first drawing
            // settle before the spinner stops and the camera moves to the user.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(false);
                    zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                }
            }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
        }
    }

    /**
     * Entry point for marker and polyline clicks. A new ID clears the old selection, replaces that
     * closure's markers with selected-style ones, fills both sheet views and brings up the marker
     * sheet, either by the delayed swap when another sheet type is current or by re-measuring the
     * peek height and showing it directly. Clicking the closure already selected skips all that
     * and only fits the camera again. A null ID does nothing.
     */
    public void selectClosure(String closureID) {
        if (closureID != null) {
            if (selectedClosure == null || !selectedClosure.getId().equals(closureID)) {
                // Deselect previously selected closure
                deselectClosure();
                // Get currently selected closure info
                selectedClosure = getClosureByID(closureID);
                // Remove closure objects from lists and map
                removeMarkersFromMapAndLists(selectedClosure);
                // Add all point objects to map and draw path
                addClosureObjectsToMap(selectedClosure, true, false);
                // Lazy create bottom sheet layouts
                if (btsMarkerHeaderLayout == null) {
                    btsMarkerHeaderLayout = (BottomSheetClosuresHeader) getInflater().inflate(R.layout.layout_bts_closures_marker_header, null);
                }
                if (btsMarkerContentLayout == null) {
                    btsMarkerContentLayout = (BottomSheetClosuresContent) getInflater().inflate(R.layout.layout_bts_closures_marker_content, null);
                }
                // Populate bottom sheet layouts
                btsMarkerHeaderLayout.setupData(selectedClosure);
                // The header's close button is wired to btsMarkerHeaderCallbacks on every new
                // selection.
                btsMarkerHeaderLayout.setupCallbacks(btsMarkerHeaderCallbacks);
                btsMarkerContentLayout.setupData(selectedClosure);
                // Differentiate between bts types
                if (getCurrBtsType() != BOTTOM_SHEET_TYPE_POI) {
                    setBtsTypeMarker();
                } else {
                    evaluatePeekHeight(btsMarkerHeaderLayout);
                    showBottomSheet();
                }
            }
            // Fits the camera to this closure's valid path and detour points with 25 padding; with
            // no valid points the camera stays where it is.
            LatLngBounds allClosurePointsLatLngBounds = getAllClosurePointsBounds(Collections.singletonList(selectedClosure));
            if (allClosurePointsLatLngBounds != null) {
                zoomToShowAllPointsFromBounds(allClosurePointsLatLngBounds, CURRENT_CLOSURE_ZOOM_OFFSET);
            }
        }
    }

    /**
     * Needs the map, since markers are rebuilt. Only the selected closure's markers are replaced,
     * now with isSelected false; its polylines stay as they are, and the selection is cleared last
     * because the two calls above read it.
     */
    private void deselectClosure() {
        if (selectedClosure != null && getMap() != null) {
            // Remove closure objects from lists and map
            removeMarkersFromMapAndLists(selectedClosure);
            // Add all point objects to map WITHOUT drawing path
            addClosureObjectsToMap(selectedClosure, false, false);
            // Delete currently selected closure info
            selectedClosure = null;
        }
    }

    private void removeMarkersFromMapAndLists(Closure closure) {
        // Removing through the iterator drops markers while walking the list without a
        // ConcurrentModificationException. Only markers are matched; polylines with the same tag
        // stay on the map and in polylinesList.
        Iterator<Marker> mIter = markersList.iterator();
        while (mIter.hasNext()) {
            Marker marker = mIter.next();
            if (closure.getId().equals(marker.getTag())) {
                marker.remove();
                mIter.remove();
            }
        }
    }

    /**
     * Builds a closure's end-point markers, and with drawPolylines its path and detour lines, then
     * adds them to the map and the tracking lists tagged with the closure ID. A null closure or
     * empty path adds nothing. isSelected is only passed into the marker properties.
     */
    private void addClosureObjectsToMap(Closure closure, boolean isSelected, boolean drawPolylines) {
        PolylineOptions optClosurePath = null;
        MarkerOptions optEnd1 = null;
        MarkerOptions optEnd2 = null;
        VectorDrawableCompat iconEnd1;
        VectorDrawableCompat iconEnd2;
        if (closure != null && closure.getPath() != null && closure.getPath().size() > 0) {
            if (drawPolylines) {
                optClosurePath = new PolylineOptions();
            }
            for (int i = 0; i < closure.getPath().size(); i++) {
                Point p = closure.getPath().get(i);
                // The first path point gets the end1 marker and the last gets the end2 marker;
                // with a one-point path both land on the same point. An end type of None yields no
                // icon, so that end gets no marker.
                if (i == 0) {
                    // Dunya'da statik bir noktaya isaret eden kutup nokta marker'i ekle
                    iconEnd1 = getMarkerPathEndPointIcon(closure.getEnd1());
                    if (iconEnd1 != null) {
                        MarkerOptionsProperty closurePathStartEndPointMarkerOptionsProperty = new MarkerOptionsProperty(iconEnd1, null, new LatLng(p.getLat(), p.getLng()), R.color.colorAppWhite, R.color.colorAppClosures,
                                R.color.colorAppWhite, Integer.MIN_VALUE, isSelected,
                                getResources().getDimension(R.dimen.marker_background_padding), -1);
                        optEnd1 = getLabeledMarkerOptions(closurePathStartEndPointMarkerOptionsProperty, false);
                        optEnd1.title(closure.getId());
                    }
                }
                if (drawPolylines) {
                    optClosurePath.add(new LatLng(p.getLat(), p.getLng()));
                }
                if (i == closure.getPath().size() - 1) {
                    // Dunya'da statik bir noktaya isaret eden kutup nokta marker'i ekle
                    iconEnd2 = getMarkerPathEndPointIcon(closure.getEnd2());
                    if (iconEnd2 != null) {
                        MarkerOptionsProperty closurePathStartEndPointMarkerOptionsProperty = new MarkerOptionsProperty(iconEnd2, null, new LatLng(p.getLat(), p.getLng()), R.color.colorAppWhite, R.color.colorAppClosures,
                                R.color.colorAppWhite, Integer.MIN_VALUE, isSelected,
                                getResources().getDimension(R.dimen.marker_background_padding), -1);
                        optEnd2 = getLabeledMarkerOptions(closurePathStartEndPointMarkerOptionsProperty, false);
                        optEnd2.title(closure.getId());
                    }
                }
            }
            // The path line is styled and added only after the loop has collected every point;
            // making it clickable lets onPolylineClick select the closure.
            if (drawPolylines) {
                setPolylineOptionsStyle(optClosurePath, ContextCompat.getColor(mContext, R.color.colorAppClosuresPath));
                Polyline closurePathPolyline = getMap().addPolyline(optClosurePath);
                closurePathPolyline.setTag(closure.getId());
                closurePathPolyline.setClickable(true);
                polylinesList.add(closurePathPolyline);
            }
            if (optEnd1 != null) {
                Marker marker = getMap().addMarker(optEnd1);
                marker.setTag(closure.getId());
                markersList.add(marker);
            }
            if (optEnd2 != null) {
                Marker marker = getMap().addMarker(optEnd2);
                marker.setTag(closure.getId());
                markersList.add(marker);
            }
            // Detour lines, in the detour colour, are drawn only when drawPolylines is set.
            if (closure.getRoutes() != null && closure.getRoutes().size() > 0 && drawPolylines) {
                for (Detour detour : closure.getRoutes()) {
                    if (detour != null && detour.getPath() != null && detour.getPath().size() > 0) {
                        PolylineOptions optClosureDetour = new PolylineOptions();
                        for (Point p : detour.getPath()) {
                            setPolylineOptionsStyle(optClosureDetour, ContextCompat.getColor(mContext, R.color.colorAppClosuresDetour));
                            optClosureDetour.add(new LatLng(p.getLat(), p.getLng()));
                            Polyline closureDetourPolyline = getMap().addPolyline(optClosureDetour);
                            closureDetourPolyline.setTag(closure.getId());
                            closureDetourPolyline.setClickable(true);
                            polylinesList.add(closureDetourPolyline);
                        }
                    }
                }
            }
        }
    }

    /**
     * Width 14 is in screen pixels.
     */
    private void setPolylineOptionsStyle(PolylineOptions polylineOptions, int strokeColor) {
        polylineOptions.pattern(pathPolylinePattern);
        polylineOptions.color(strokeColor);
        polylineOptions.width(14);
    }

    /**
     * Maps an end-point type string, matched case-sensitively, to its legend icon; None returns
     * null so the caller adds no marker for that end.
     */
    private VectorDrawableCompat getMarkerPathEndPointIcon(String typeEndPoint) {
        VectorDrawableCompat iconDrawable;
        int iconDrawableID;
        switch (typeEndPoint) {
            case "None":
                return null;
            case "OneWay":
                iconDrawableID = R.drawable.ic_legend_icon_closure_oneway;
                break;
            case "TwoWay":
                iconDrawableID = R.drawable.ic_legend_icon_closure_twoway;
                break;
            case "Over35":
                iconDrawableID = R.drawable.ic_legend_icon_closure_35t;
                break;
            case "Over60":
                iconDrawableID = R.drawable.ic_legend_icon_closure_60t;
                break;
            case "Over75":
                iconDrawableID = R.drawable.ic_legend_icon_closure_75t;
                break;
            case "Over125":
                iconDrawableID = R.drawable.ic_legend_icon_closure_125t;
                break;
            case "Water":
                iconDrawableID = R.drawable.ic_legend_icon_closure_water;
                break;
            case "Danger":
                iconDrawableID = R.drawable.ic_legend_icon_closure_danger;
                break;
            default:
                iconDrawableID = 0;
        }
        iconDrawable = VectorDrawableCompat.create(getResources(), iconDrawableID, null);
        if (iconDrawable != null) {
            bitmapHeight = iconDrawable.getIntrinsicHeight();
            bitmapWidth = iconDrawable.getIntrinsicWidth();
            // The drawable is inset by iconOffset on the left and top, and the stored size grows
            // by the same amount. Example: a 48×48 icon with iconOffset 8 is drawn in the box
            // 8..48, and bitmapWidth and bitmapHeight become 56. Both fields are overwritten on
            // every call and hold the last icon's values.
            iconDrawable.setBounds(iconOffset, iconOffset, bitmapWidth, bitmapHeight);
            bitmapHeight += iconOffset;
            bitmapWidth += iconOffset;
        }
        return iconDrawable;
    }

    /**
     * API'dan verileri cekmek icin kullanilan AsyncTask
     */
    public class ClosuresTask extends AsyncTask<Boolean, Void, ClosuresObject> {
        /**
         * Kept in a field because onPostExecute receives only the result, not the execute
         * arguments.
         */
        private boolean fromPolling;

        @Override
        protected void onPreExecute() { }

        @Override
        protected ClosuresObject doInBackground(Boolean... fromPolling) {
            this.fromPolling = fromPolling[0];
            try {
                // Runs on a worker thread. Each element of the response array becomes one Closure;
                // an empty array still yields a non-null object with an empty list, which setData
                // answers with the no-closures toast. A null response or a RetrofitError returns
                // null.
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetClosures closuresApi = restAdapter.create(IzmirApi.GetClosures.class);
                JsonArray resp = closuresApi.getClosures();
                ArrayList<Closure> closures = new ArrayList<>();
                if (resp != null) {
                    for (JsonElement jClosure : resp) {
                        Closure closure = new Closure(jClosure.getAsJsonObject());
                        closures.add(closure);
                    }
                    return new ClosuresObject(0, closures);
                }
            } catch (final RetrofitError e) {
                Timber.e(e);
                // The error toast is posted to the UI thread because doInBackground runs off it;
                // setData still receives null afterwards.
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
        protected void onPostExecute(ClosuresObject closuresObject) {
            // Runs on the UI thread, so setData can change the map and views directly.
            setData(closuresObject, fromPolling);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            // If the style resource is missing, the error is only logged and the map keeps its
            // default look.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.accidents_closures_pharmacies));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        // Click listeners
        getMap().setOnMarkerClickListener(this);
        getMap().setOnPolylineClickListener(this);
        // The first load starts only here, because drawing needs getMap to return the ready map.
        getData(false);
    }

    /**
     * The header's close button only hides the sheet; clearing the selection is left to
     * bottomSheetStateCallbacks, which reacts to the hidden state.
     */
    BottomSheetClosuresHeader.IBottomSheetCallbacks btsMarkerHeaderCallbacks = new BottomSheetClosuresHeader.IBottomSheetCallbacks() {
        @Override
        public void onBtsClose() {
            hideBottomSheet();
        }
    };
}
