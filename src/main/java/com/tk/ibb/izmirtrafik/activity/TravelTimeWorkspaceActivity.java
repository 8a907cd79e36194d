/*
 * Shows the travel-time map screen and keeps its bottom-sheet data current. When the map is ready
 * it applies a raw-resource style, turns on the traffic layer and starts the first manual load.
 * TravelTimeTask fetches a JSON array through Retrofit off the main thread, wraps each element in
 * a TravelTimeTimeObject, and hands a TravelTimeObject to setData on the UI thread, which fills
 * the bottom sheet. The first successful manual load starts polling, and each poll comes back
 * through onPollingUpdate as a quiet reload. onStop halts polling and onStart resumes it once a
 * fetch has been started.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.TravelTimeObject;
import com.tk.ibb.izmirtrafik.model.TravelTimeTimeObject;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.view.BottomSheetTravelTimeContent;

import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

public class TravelTimeWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, WorkspaceActivity.IPollingListener {

    /**
     * Milliseconds, as used by Handler.postDelayed, between the first filled result and showing
     * the bottom-sheet peek.
     */
    private static final long SHOW_PEEK_DELAY = 200;
    /**
     * Zoom levels used by the toolbar's my-location and zoom-out buttons.
     */
    private static final float USER_LOCATION_CAMERA_ZOOM = 17f;
    private static final float DEFAULT_CAMERA_ZOOM = 11f;

    private Context mContext;

    /**
     * Latest fetch; getData reads its status so a poll never starts a second fetch while one is
     * pending or running, and onStart treats non-null as proof a load was begun.
     */
    private AsyncTask<Boolean, Void, TravelTimeObject> travelTimeTask;

    private BottomSheetTravelTimeContent btsContentLayout;
    private LinearLayout btsHeaderLayout;

    private TravelTimeWorkspaceActivity mActivity;
    private Handler mHandler;

    public static Intent createIntent(Context context) {
        return new Intent(context, TravelTimeWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_time_workspace);

        initWorkspaceMap(true);

        initSwipeRefreshLayout(R.color.colorAppTravelTime, R.color.colorAppTravelTime);
        mContext = this;
        mActivity = this;
        mHandler = new Handler();

        showWorkspaceToolbar(R.drawable.ic_back_icon_black, false, R.drawable.ic_workspace_tile_traveltime, getString(R.string.title_travel_time_workspace), R.color.colorAppWhite,
                R.drawable.ic_dashboard_icon_info_black, false, R.drawable.ic_workspace_btn_center_black, false, R.drawable.ic_workspace_btn_zoomout_black, false, new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onInfoBtnClick() {
                        showOrHideBottomSheet();
                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                        zoomToCurrLocation(USER_LOCATION_CAMERA_ZOOM);
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                    }
                });

        // The bottom sheet is built before the map callback is requested, so btsContentLayout
        // exists by the time any fetch result reaches setData.
        initializeBts();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);

        // The first data load waits for onMapReady, not onCreate.
        mapFragment.getMapAsync(this);
    }

    private void initializeBts() {
        btsHeaderLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_travel_time_header, null);
        btsContentLayout = (BottomSheetTravelTimeContent) getInflater().inflate(R.layout.layout_bts_travel_time_content, null);
        // Content starts empty (null data, null location) until the first result arrives.
        btsContentLayout.setupData(null, null);

        setBottomSheet(btsHeaderLayout, btsContentLayout, BOTTOM_SHEET_TYPE_WORKSPACE, null);
    }

    @Override
    public void onPollingUpdate() {
        // Polls pass true, so they show no spinner and no no-data or no-connection dialog.
        getData(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polls while the screen is not visible.
        stopPolling();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (travelTimeTask != null) {
            startPolling();
        }
    }

    /**
     * Four cases: manual with a connection shows the spinner and fetches; poll with a connection
     * fetches only if the last task has finished; manual without a connection hides the spinner
     * and shows an error dialog; poll without a connection does nothing.
     */
    private void getData(boolean fromPolling) {
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
            // Only the first vararg is read by doInBackground; the two nulls are ignored.
            travelTimeTask = new TravelTimeTask().execute(false, null, null);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            // Only a FINISHED task lets a poll start a new one.
            if (travelTimeTask.getStatus() != AsyncTask.Status.PENDING && travelTimeTask.getStatus() != AsyncTask.Status.RUNNING) {
                travelTimeTask = new TravelTimeTask().execute(true, null, null);
            }
        } else if (!fromPolling) {
            getSwipeRefreshLayout().setRefreshing(false);

            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
        }
    }

    public class TravelTimeTask extends AsyncTask<Boolean, Void, TravelTimeObject> {

        /**
         * Saved in doInBackground so onPostExecute can tell setData which path produced the
         * result.
         */
        private boolean fromPolling;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected TravelTimeObject doInBackground(Boolean... fromPolling) {
            this.fromPolling = fromPolling[0];
            try {
                final RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetTravelTimes travelTimesApi = restAdapter.create(IzmirApi.GetTravelTimes.class);
                // Runs as a blocking call on the background thread.
                JsonArray resp = travelTimesApi.getTravelTimes();

                ArrayList<TravelTimeTimeObject> travelTimes = new ArrayList<TravelTimeTimeObject>();

                // A null response falls through to return null; an empty array yields a
                // TravelTimeObject with an empty list.
                if (resp != null) {
                    for (JsonElement jTimes : resp) {
                        TravelTimeTimeObject time = new TravelTimeTimeObject(jTimes.getAsJsonObject());
                        travelTimes.add(time);
                    }

                    return new TravelTimeObject(travelTimes);
                }
            } catch (RetrofitError e) {
                Timber.e(e);

                // Toasts must run on the UI thread; this fires for polls as well as manual loads,
                // and the method still returns null.
                TravelTimeWorkspaceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String errorMessage = IzmirApi.resolveApiError(mContext, e);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(TravelTimeObject travelTimeObject) {
            setData(travelTimeObject, fromPolling);
        }
    }

    /**
     * Poll with null: only the spinner is hidden. Manual with null: no-data dialog. Manual with
     * data: polling starts, the sheet peeks, data is shown. Poll with data: the content is
     * refreshed only.
     */
    private void setData(TravelTimeObject travelTimes, boolean fromPolling) {
        if (travelTimes != null || !fromPolling) {
            if (travelTimes == null) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
            } else {
                if (!fromPolling) {
                    // Polling begins only after the first successful manual load, while the screen
                    // is shown (else onStart starts it), and later polls do not start it again.
                    initialPolling(mActivity);
                    startPollingWhileShown();

                    // The peek is delayed, then the sheet is made non-hideable so it stays on
                    // screen.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showBottomSheetPeek();
                            setBottomSheetHideable(false);
                        }
                    }, SHOW_PEEK_DELAY);
                }

                // Location may be absent; the current data replaces whatever the sheet showed
                // before.
                btsContentLayout.setupData(travelTimes, getLastKnownLocationIfAvailable());
            }
        }

        // Runs on every result, including polls and failures, so a spinner from a manual load
        // always clears.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefreshLayout().setRefreshing(false);
            }
        }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        try {
            // A missing style resource is only logged, and the map keeps its default look.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traveltimemap));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        getMap().setTrafficEnabled(true);

        // False marks this as a manual load, the only kind that can start polling.
        getData(false);
    }
}
