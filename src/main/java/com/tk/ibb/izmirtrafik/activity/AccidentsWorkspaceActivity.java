/*
 * Shows traffic accidents as map markers, with a bottom sheet for the marker the user taps.
 * onCreate builds the toolbar and sheet views and asks for the map asynchronously. onMapReady
 * styles the map and calls getData(false), which runs an AccidentsTask off the UI thread. The
 * task's result reaches setData on the UI thread, where the markers are drawn. After the first
 * load, setData starts polling, and each onPollingUpdate reloads and redraws through
 * getData(true). markersDataHashMap and selectedMarker are shared by the selection and refresh
 * code: restyling a marker means adding a new Marker and moving its Accident to the new key.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.Accident;
import com.tk.ibb.izmirtrafik.model.AccidentsObject;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.view.BottomSheetAccidentsContent;
import com.tk.ibb.izmirtrafik.view.BottomSheetAccidentsHeader;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

//============================================================================
public class AccidentsWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, WorkspaceActivity.IPollingListener {
    //============================================================================
    private static final float DEFAULT_CAMERA_ZOOM = 11;
    private static final float USER_LOCATION_CAMERA_ZOOM = 17;
    /**
     * Offset passed with the accident bounds to zoomToShowAllPointsFromBounds when the zoom-out
     * button fits all accidents into view.
     */
    private static final int ALL_POIS_ZOOM_OFFSET = 20;

    private Context mContext;
    private AccidentsWorkspaceActivity mActivity;
    private AccidentsObject accidentsObject;
    /**
     * Last task started. It stays null until the first online getData(false), which is why onStart
     * checks it before resuming polling: getData(true) reads its status.
     */
    private AsyncTask<Boolean, Void, AccidentsObject> accidentsTask;

    private BottomSheetAccidentsHeader btsMarkerHeaderLayout;
    private BottomSheetAccidentsContent btsMarkerContentLayout;
    private Handler mHandler;
    /**
     * Keyed by the Marker currently drawn for each accident. When a marker is redrawn, the entry
     * is removed under the old key and put again under the new one, so each accident keeps a
     * single entry.
     */
    private HashMap<Marker, Accident> markersDataHashMap;
    /**
     * The marker drawn in the selected style. Selection and refresh code replace it with a new
     * Marker and keep it as a key of markersDataHashMap.
     */
    private Marker selectedMarker;

    public static Intent createIntent(Context context) {
        return new Intent(context, AccidentsWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accidents_workspace);
        initWorkspaceMap(true);
        initSwipeRefreshLayout(R.color.colorAppAccidents, R.color.colorAppAccidents);
        mContext = this;
        mActivity = this;

        mHandler = new Handler();
        markersDataHashMap = new HashMap<>();
        // Inflated with no parent and handed to setBottomSheet later. selectMarker inflates them
        // again if they are null.
        btsMarkerHeaderLayout = (BottomSheetAccidentsHeader) getInflater().inflate(R.layout.layout_bts_accidents_marker_header, null);
        btsMarkerContentLayout = (BottomSheetAccidentsContent) getInflater().inflate(R.layout.layout_bts_accidents_marker_content, null);

        showWorkspaceToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_accidents,
                getString(R.string.title_accidents), R.color.colorAppBlack, -1, false, R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true, new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onInfoBtnClick() {

                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                        zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                        deselectMarker();
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        // Clears the selection before moving the camera, so a selected marker is
                        // not left highlighted after the zoom-out.
                        if (selectedMarker != null) {
                            deselectMarker();
                        }

                        // Fits the camera to the accidents that have valid coordinates. For
                        // example, with three accidents where one has invalid coordinates, the
                        // bounds cover the other two. An empty list, or one with no valid point,
                        // falls back to the default zoom.
                        if (getMap() != null && accidentsObject != null && accidentsObject.getAccidents() != null) {
                            if (accidentsObject.getAccidents().size() > 0) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                // Needed because LatLngBounds.Builder.build() throws
                                // IllegalStateException when no point was included.
                                boolean hasValidLocation = false;
                                for (Accident accident : accidentsObject.getAccidents()) {
                                    if (Utils.isLocationValid(accident.getLat(), accident.getLng())) {
                                        builder.include(new LatLng(accident.getLat(), accident.getLng()));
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
                }
        );

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // The map arrives later in onMapReady, and that is where the first data load starts.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onPollingUpdate() {
        getData(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops while the activity is not visible and resumes in onStart.
        stopPolling();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (accidentsTask != null) {
            startPolling();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        selectMarker(marker);
        // Returning true consumes the click, so the map's default centering and info window do not
        // run. selectMarker handles the selection instead.
        return true;
    }

    //============================================================================
    // BOTTOM SHEET OPERATIONS
    //============================================================================
    private IWorkspaceBottomSheetChangeListener bottomSheetStateCallbacks = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onBottomSheetStateChange(int id, int state) {
            switch (id) {
                // Only the marker sheet is handled. Hiding it, whether by swipe or by the header's
                // close button, clears the selection.
                case BOTTOM_SHEET_TYPE_POI:
                    // marker bottom sheet was hidden
                    if (state == BOTTOM_SHEET_STATE_HIDDEN) {
                        deselectMarker();
                    }
                    break;
            }
        }
    };

    BottomSheetAccidentsHeader.IBottomSheetCallbacks btsMarkerHeaderCallbacks = new BottomSheetAccidentsHeader.IBottomSheetCallbacks() {
        @Override
        public void onBtsClose() {
            hideBottomSheet();
        }
    };

    /**
     * Redraws the selected accident in the normal style by adding a new marker, moving the
     * accident to it and removing the old marker. Does nothing when there is no selection or no
     * map.
     */
    private void deselectMarker() {
        if (selectedMarker != null && getMap() != null) {
            Marker newMarker = getMap().addMarker(getLabeledMarkerOptions(markersDataHashMap.get(selectedMarker), false));
            // The new marker is added before the entry is moved, because the accident is still
            // looked up under the old key.
            markersDataHashMap.put(newMarker, markersDataHashMap.remove(selectedMarker));
            selectedMarker.remove();
            selectedMarker = null;
        }
    }

    public void selectMarker(Marker marker) {
        // A null marker, or a tap on the marker that is already selected, returns early and does
        // not re-show the sheet.
        if (marker != null && !marker.equals(selectedMarker)) {
            if (selectedMarker != null) {
                // The previous selection is first swapped back to a normal-style marker, using the
                // same add, move-entry and remove sequence as deselectMarker.
                Marker newMarker = getMap().addMarker(getLabeledMarkerOptions(markersDataHashMap.get(selectedMarker), false));
                markersDataHashMap.put(newMarker, markersDataHashMap.remove(selectedMarker));
                selectedMarker.remove();
            }

            // The tapped marker is replaced by a selected-style marker for the same accident. From
            // here on, selectedMarker is the new key and the tapped marker is gone from the map.
            selectedMarker = getMap().addMarker(getLabeledMarkerOptions(markersDataHashMap.get(marker), true));
            markersDataHashMap.put(selectedMarker, markersDataHashMap.remove(marker));
            marker.remove();
        } else {
            return;
        }

        if (btsMarkerHeaderLayout == null) {
            btsMarkerHeaderLayout = (BottomSheetAccidentsHeader) getInflater().inflate(R.layout.layout_bts_accidents_marker_header, null);
        }
        if (btsMarkerContentLayout == null) {
            btsMarkerContentLayout = (BottomSheetAccidentsContent) getInflater().inflate(R.layout.layout_bts_accidents_marker_content, null);
        }
        // Fills the header and content from the accident of the new selected marker, then installs
        // and shows the sheet.
        btsMarkerHeaderLayout.setupData(markersDataHashMap.get(selectedMarker));
        btsMarkerHeaderLayout.setupCallbacks(btsMarkerHeaderCallbacks);
        btsMarkerContentLayout.setupData(markersDataHashMap.get(selectedMarker));
        setBottomSheet(btsMarkerHeaderLayout, btsMarkerContentLayout, BOTTOM_SHEET_TYPE_POI, bottomSheetStateCallbacks);
        showBottomSheet();
    }

    /**
     * Accident objects data
     */
    private void getData(boolean fromPolling) {
        // Four cases. A manual load while online shows the spinner and starts a task. A poll while
        // online starts a task only if the previous one has finished, so requests never overlap. A
        // manual load while offline stops the spinner and shows a dialog. A poll while offline
        // does nothing.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
            accidentsTask = new AccidentsTask().execute(false);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            if (accidentsTask.getStatus() == AsyncTask.Status.PENDING || accidentsTask.getStatus() == AsyncTask.Status.RUNNING) {
                // do nothing
            } else {
                accidentsTask = new AccidentsTask().execute(true);
            }
        } else if (!fromPolling) {
            getSwipeRefreshLayout().setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }

    private void setData(final AccidentsObject accidentsObject, final boolean fromPolling) {
        // A null result from polling is ignored, and the markers already on the map stay. A null
        // result from a manual load shows the no-data dialog.
        if (accidentsObject != null || !fromPolling) {
            if (accidentsObject == null) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
            } else {

                if (fromPolling) {
                    // Each marker is removed from the map before the map of entries is cleared, so
                    // no stale markers stay drawn when the list is rebuilt.
                    for (Marker m : markersDataHashMap.keySet()) {
                        m.remove();
                    }
                    markersDataHashMap.clear();
                } else {
                    // Only the manual load starts polling, so later poll results do not start it
                    // again.
                    initialPolling(mActivity);
                    startPollingWhileShown();
                }

                this.accidentsObject = accidentsObject;
                if (accidentsObject.getAccidents() != null) {
                    if (accidentsObject.getAccidents().size() < 1) {
                        Toast.makeText(mContext, getString(R.string.workspace_accidents_none), Toast.LENGTH_LONG).show();
                    } else {
                        for (Accident accident : accidentsObject.getAccidents()) {
                            Marker marker;
                            // The selection survives a refresh by exact coordinate match. For
                            // example, if the selected marker sat at 38.42, 27.14 and a new
                            // accident has exactly those coordinates, that accident is drawn
                            // selected and becomes selectedMarker.
                            if (selectedMarker != null && accident.getLat() == selectedMarker.getPosition().latitude && accident.getLng() == selectedMarker.getPosition().longitude) {
                                marker = getMap().addMarker(getLabeledMarkerOptions(accident, true));
                                selectedMarker = marker;
                            } else {
                                marker = getMap().addMarker(getLabeledMarkerOptions(accident, false));
                            }
                            markersDataHashMap.put(marker, accident);
                        }
                    }
                }
                // A selected accident that is gone or has moved leaves no selection behind.
                if (selectedMarker != null && !markersDataHashMap.containsKey(selectedMarker)) {
                    selectedMarker = null;
                }

                // Updates the open sheet with the refreshed accident data for the surviving
                // selection.
                if (selectedMarker != null) {
                    btsMarkerHeaderLayout.setupData(markersDataHashMap.get(selectedMarker));
                    btsMarkerContentLayout.setupData(markersDataHashMap.get(selectedMarker));
                }
            }
        }

        if (!fromPolling) {
            // After a delay, the spinner is stopped and the camera moves to the user's location.
            // This runs for manual loads even when the result was null.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(false);
                    zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                }
            }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
        }
    }

    //============================================================================
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            // Loads the map style from a raw resource. If the resource is missing, the error is
            // logged and the map keeps its default style.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.accidents_closures_pharmacies));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // The click listener is set before any markers exist, so every marker drawn by setData
        // responds to taps.
        getMap().setOnMarkerClickListener(this);
        getData(false);
    }

    private MarkerOptions getLabeledMarkerOptions(Accident accident, boolean isSelected) {
        // Every accident uses the same accident icon and colors, placed at its coordinates. Only
        // isSelected differs between the two styles used in this class.
        WorkspaceActivity.MarkerOptionsProperty property = new WorkspaceActivity.MarkerOptionsProperty(VectorDrawableCompat.create(getResources(),
                R.drawable.ic_marker_icn_accident, null), null, new LatLng(accident.getLat(), accident.getLng()),
                R.color.colorAppWhite, R.color.colorAppAccidents, R.color.colorAppWhite, R.color.colorAppAccidents, isSelected,
                getResources().getDimension(R.dimen.marker_oval_side_padding), -1);
        return getLabeledMarkerOptions(property, false);
    }

    //============================================================================
    // ASYNC TASK
    //============================================================================
    public class AccidentsTask extends AsyncTask<Boolean, Void, AccidentsObject> {
        /**
         * Set in doInBackground and read in onPostExecute, so setData learns which kind of load
         * produced the result.
         */
        private boolean fromPolling;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected AccidentsObject doInBackground(Boolean... fromPolling) {
            // Expects exactly one Boolean argument, as passed by both execute calls in getData.
            this.fromPolling = fromPolling[0];

            try {
                // A new adapter is built for each run, and the request runs synchronously on the
                // task's background thread.
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetAccidents accidentsApi = restAdapter.create(IzmirApi.GetAccidents.class);
                JsonArray resp = accidentsApi.getAccidents();

                ArrayList<Accident> accidents = new ArrayList<>();
                if (resp != null) {
                    for (JsonElement jAccident : resp) {
                        Accident accident = new Accident(jAccident.getAsJsonObject());
                        accidents.add(accident);
                    }
                    // Wraps the parsed list. An empty array still gives a non-null object, and
                    // setData then shows the "no accidents" toast.
                    return new AccidentsObject(0, accidents);
                }
            } catch (final RetrofitError e) {
                Timber.e(e);
                // The toast is posted to the UI thread because doInBackground does not run on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = IzmirApi.resolveApiError(mContext, e);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Returned when the response is null or the request failed. setData then handles it
            // according to fromPolling.
            return null;
        }

        @Override
        protected void onPostExecute(AccidentsObject accidentsObject) {
            // Runs on the UI thread, where setData can touch the map and views.
            setData(accidentsObject, fromPolling);
        }
    }
}
