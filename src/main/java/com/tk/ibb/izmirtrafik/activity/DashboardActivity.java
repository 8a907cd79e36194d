/*
 * Shows a grid of tiles built from the dashboard endpoint, where tapping a tile opens that topic's
 * screen. The first onResume calls getData, which runs a DashboardTask off the main thread; its
 * onPostExecute passes the parsed Dashboard to setData. setData rebuilds the tiles list that the
 * adapter shares, redraws the grid and restarts PollingDataTask, which calls getData(true) every
 * 30 seconds until onStop stops it. When offline, getData either shows a no-data message or keeps
 * the current tiles if the last saved data is under five minutes old. In both cases it registers a
 * connectivity receiver that fetches again once the network returns and then unregisters itself.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivityWithLocation;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.common.SharedPreferencesManager;
import com.tk.ibb.izmirtrafik.model.Dashboard;
import com.tk.ibb.izmirtrafik.public_transport.activity.SearchActivity;
import com.tk.ibb.izmirtrafik.utils.CustomTextViewInduitBold;
import com.tk.ibb.izmirtrafik.utils.CustomTextViewInduitMedium;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.view.ExpandableHeightGridView;

import java.text.NumberFormat;
import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Location is requested in onCreate, and the listener callback only reacts to a denied permission;
 * the location value is not used on this screen.
 */
public class DashboardActivity extends BaseActivityWithLocation implements BaseActivityWithLocation.ILocationListener {



    private ExpandableHeightGridView gvTiles;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView tvData;
    private ImageView ivDashboardInfo;

    /**
     * Created once in onCreate and reused; start and stop only toggle its flag and its queued
     * callbacks, so the firstRun state survives across restarts.
     */
    private PollingDataTask pollingDataTask;
    /**
     * Null until the first getData(false). onResume uses null to tell the first resume from later
     * ones, and getData(true) reads its status, so polling must never start before a task exists.
     */
    private AsyncTask<Boolean, Void, Dashboard> dashboardTask;
    private TileAdapter adapter;

    private RelativeLayout rlDashboardToolbar;
    private Handler mHandler;

    private Context mContext;
    private NetworkConnectionStateChangeReceiver connectionReceiver;
    private SharedPreferencesManager mPrefsManager;
    /**
     * This same list instance is held by the adapter and indexed by the click listener, so setData
     * clears and refills it in place and never replaces it.
     */
    private ArrayList<DashboardTile> tiles;


    /**
     * 30000 ms, so one poll every 30 seconds.
     */
    private static final int POLLING_INTERVAL = 30000;
    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes: the most age the last saved data may have
     * before an offline poll switches to the no-data screen.
     */
    private static final int FRESH_DATA_INTERVAL = 1000 * 60 * 5;


    /**
     * Stored as the tile view's tag so that recycled views skip findViewById.
     */
    class ViewHolder {
        ImageView ivIcon;
        CustomTextViewInduitMedium tvTitle;
        CustomTextViewInduitMedium tvValueUnit;
        CustomTextViewInduitBold tvValue;
        RelativeLayout llRoot;
    }

    /**
     * One grid cell. type picks the screen opened on click and the colour and icon; value and
     * valueUnit are null for tiles without a figure and empty strings when a figure is missing.
     */
    class DashboardTile {
        private int type;
        private String title;
        private String value;
        private String valueUnit;

        /**
         * These codes are matched in both the click switch and getView; a type without a case does
         * nothing on click and keeps whatever colour and icon the recycled view had.
         */
        public static final int TYPE_DAI = 0;
        public static final int TYPE_TRAVEL_TIME = 1;
        public static final int TYPE_PHARMACY = 2;
        public static final int TYPE_WEATHER = 3;
        public static final int TYPE_PEDESTRIAN_ZONES = 4;
        public static final int TYPE_PUBLIC_TRANSPORT = 5;
        public static final int TYPE_CLOSURES = 6;
        public static final int TYPE_ACCIDENTS = 7;
        public static final int TYPE_PARKING = 8;
        public static final int TYPE_CAMERAS = 9;
        public static final int TYPE_BUS_LINES = 10;

        public DashboardTile(int type, String title, String value, String valueUnit) {
            this.type = type;
            this.title = title;
            this.value = value;
            this.valueUnit = valueUnit;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValueUnit() {
            return valueUnit;
        }

        public void setValueUnit(String valueUnit) {
            this.valueUnit = valueUnit;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        mContext = this;
        mHandler = new Handler();
        mPrefsManager = new SharedPreferencesManager(mContext);

        rlDashboardToolbar = (RelativeLayout)findViewById(R.id.rl_dashboard_toolbar);
        ivDashboardInfo = (ImageView)rlDashboardToolbar.findViewById(R.id.iv_dashboard_info);

        gvTiles = (ExpandableHeightGridView)findViewById(R.id.gv_tiles);
        tvData = (TextView)findViewById(R.id.tv_data);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        // Disabled so the user cannot pull; the spinner is only driven by setRefreshing calls from
        // getData and setData.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(mContext, R.color.colorAppSplashscreen), ContextCompat.getColor(mContext, R.color.colorAppSplashscreen));
        // Puts the spinner's resting position at the swipe_refresh_layout_height dimension below
        // the top.
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        pollingDataTask = new PollingDataTask();
        tiles = new ArrayList<>();
        // The adapter gets the same tiles list that setData refills.
        adapter = new TileAdapter(this, tiles);
        gvTiles.setAdapter(adapter);
        gvTiles.setExpanded(true);

        gvTiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Grid position equals the index in tiles because the adapter renders that list in
                // order.
                DashboardActivity.DashboardTile tile = tiles.get(position);

                switch (tile.getType()) {
                    case DashboardTile.TYPE_DAI:
                        startActivity(DAIWorkspaceActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_TRAVEL_TIME:
                        startActivity(TravelTimeWorkspaceActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_PHARMACY:
                        startActivity(PharmaciesWorkspaceActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_WEATHER:
                        startActivity(WeatherWorkspaceActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_PEDESTRIAN_ZONES:
                        startActivity(PedestrianZoneWorkspaceActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_PUBLIC_TRANSPORT:
                        startActivity(SearchActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_CLOSURES:
                        startActivity(ClosuresWorkspaceActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_ACCIDENTS:
                        startActivity(AccidentsWorkspaceActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_PARKING:
                        startActivity(ParkingWorkspaceActivity.createIntent(mContext));
                        break;
                    case DashboardTile.TYPE_CAMERAS:
                        startActivity(CamerasWorkspaceActivity.createIntent(mContext));
                        break;

                    case DashboardTile.TYPE_BUS_LINES:
                        // If no bus line was saved yet, the user must pick one first; otherwise
                        // the workspace opens directly.
                        if(mPrefsManager.getLastSelectedBusLine() == null) {
                            startActivity(BusLinesChooseLineActivity.createIntent(mContext));
                        } else {
                            startActivity(BusLinesWorkspaceActivity.createIntent(mContext));
                        }
                        break;
                }
            }
        });


        ivDashboardInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AboutActivity.createIntent(mContext));
            }
        });

        // Passes this activity as the listener; the result arrives in onLocationTaskDoneListener.
        startGettingLocation(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume does a full fetch with spinner, and polling only begins after that
        // fetch succeeds.
        if(dashboardTask == null) {
            getData(false);
        } else {
            // Stopping first keeps a single chain when the activity resumes without a stop.
            if(pollingDataTask != null) {
                pollingDataTask.stopPolling();
                // After the very first run firstRun is false, so this start calls getData(true) at
                // once: a return to the screen refreshes immediately, then every 30 s.
                pollingDataTask.startPolling();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the queued poll so no fetches run while the screen is hidden; onResume starts it
        // again.
        if (pollingDataTask != null) {
            pollingDataTask.stopPolling();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is still registered if the connection never came back while this screen
        // lived; this undoes the registration made in setBroadcastConnectionReceiver.
        if(connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }



    /**
     * There are four cases. Online and user-driven: show spinner and fetch. Online and from a
     * poll: fetch only if the previous task has finished. Offline and user-driven: no-data screen.
     * Offline and from a poll: it depends on how old the saved data is. dashboardTask is non-null
     * on the poll path because polling is only started after a task exists.
     */
    private void getData(boolean fromPolling) {

        // no data screen (no connection and saved data too old)
        // * info message + network connection BROADCAST RECEIVER

        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            swipeRefreshLayout.setRefreshing(true);
            // Only the first argument is read by doInBackground, as its fromPolling flag; the two
            // nulls are ignored.
            dashboardTask = new DashboardTask().execute(false, null, null);
        } else if(Utils.checkInternetConnection(mContext) && fromPolling) {
            // Skipping while PENDING or RUNNING keeps at most one request in flight when a poll
            // fires during a slow fetch.
            if(dashboardTask.getStatus() != AsyncTask.Status.PENDING && dashboardTask.getStatus() != AsyncTask.Status.RUNNING) {
                // do not restart the thread if it is running
                dashboardTask = new DashboardTask().execute(true, null, null);
            }
        } else if (!fromPolling) {
                setNoDataScreen();
        } else if(fromPolling) {
            // Example: data saved 6 minutes ago gives 360000 >= 300000, so the no-data screen
            // shows and polling keeps going. Data saved 2 minutes ago keeps the tiles shown,
            // registers the receiver and stops polling until the connection returns.
            if(System.currentTimeMillis() - getPrefsManager().getSavedLastDashboardDataTime() >= FRESH_DATA_INTERVAL) {
                setNoDataScreen();
            } else {
                setBroadcastConnectionReceiver();
                if (pollingDataTask != null) {
                    pollingDataTask.stopPolling();
                }
            }
        }
    }

    /**
     * Leaves the tiles list and polling untouched and only swaps the visible views. The receiver
     * registration is what brings data back once the device is online.
     */
    private void setNoDataScreen() {
        // show no data screen
        swipeRefreshLayout.setRefreshing(false);
        gvTiles.setVisibility(View.GONE);
        tvData.setVisibility(View.VISIBLE);
        tvData.setText(getString(R.string.task_data_empty));

        setBroadcastConnectionReceiver();
    }

    /**
     * dashboard is null when the request failed or returned nothing. fromPolling decides whether
     * polling restarts and whether a failure replaces the screen. runBroadcastReceiver is false
     * after an API error.
     */
    private void setData(Dashboard dashboard, boolean fromPolling, boolean runBroadcastReceiver) {

        if(dashboard != null) {

            // Saved only on success; getData compares this time against FRESH_DATA_INTERVAL when a
            // poll finds no connection.
            mPrefsManager.saveLastDashboardDataTime(System.currentTimeMillis());

            // build tiles from values, add them to adapter
            // on data receive (not from polling) restart polling task

            tiles.clear();

            if(dashboard.getDaiObject() != null) {
                tiles.add(new DashboardTile(DashboardTile.TYPE_DAI, getString(R.string.title_dai_workspace), null, null));
            }

            if(dashboard.getCamerasObject() != null) {
                tiles.add(new DashboardTile(DashboardTile.TYPE_CAMERAS, getString(R.string.title_cameras), null, null));
            }

            if(dashboard.getTravelTimeObject() != null) {
                tiles.add(new DashboardTile(DashboardTile.TYPE_TRAVEL_TIME, getString(R.string.title_travel_time), null, null));
            }

            tiles.add(new DashboardTile(DashboardTile.TYPE_PUBLIC_TRANSPORT, getString(R.string.title_public_transport), null, null));

            if(dashboard.getBusLinesObject() != null) {
                tiles.add(new DashboardTile(DashboardTile.TYPE_BUS_LINES, getString(R.string.title_bus_lines), null, null));
            }

            if(dashboard.getParkingObject() != null) {
                String value = "";
                String valueUnit = "";
                // The free count is shown only above Integer.MIN_VALUE; at that value the tile
                // still appears, with empty value and unit. For example, 12 free spaces shows "12"
                // with the parking unit string.
                if(dashboard.getParkingObject().getFree() > Integer.MIN_VALUE) {
                    value = String.valueOf(dashboard.getParkingObject().getFree());
                    valueUnit = getString(R.string.dashboard_parking_zones_free);
                }

                tiles.add(new DashboardTile(DashboardTile.TYPE_PARKING, getString(R.string.title_parking), value, valueUnit));
            }

            if(dashboard.getPharmaciesTiles() != null) {
                String value = "";
                String valueUnit = "";
                if(dashboard.getPharmaciesTiles().getOpened() > Integer.MIN_VALUE) {
                    value = String.valueOf(dashboard.getPharmaciesTiles().getOpened());
                    valueUnit = getString(R.string.dashboard_pharmacy_opened);
                }

                tiles.add(new DashboardTile(DashboardTile.TYPE_PHARMACY, getString(R.string.title_pharmacy), value, valueUnit));
            }

            // Closures and accidents show a bare count with no unit string (null).
            if(dashboard.getClosuresObject() != null) {
                String value = "";
                if (dashboard.getClosuresObject().getCount() > Integer.MIN_VALUE) {
                    value = String.valueOf(dashboard.getClosuresObject().getCount());
                }

                tiles.add(new DashboardTile(DashboardTile.TYPE_CLOSURES, getString(R.string.title_closures), value, null));
            }

            if(dashboard.getAccidentsObject() != null) {
                String value = "";
                if (dashboard.getAccidentsObject().getCount() > Integer.MIN_VALUE) {
                    value = String.valueOf(dashboard.getAccidentsObject().getCount());
                }

                tiles.add(new DashboardTile(DashboardTile.TYPE_ACCIDENTS, getString(R.string.title_accidents), value, null));
            }

            if(dashboard.getPedestrianZoneObject() != null) {
                String value = "";
                String valueUnit = "";
                if (dashboard.getPedestrianZoneObject().getOpened() > Integer.MIN_VALUE) {
                    value = String.valueOf(dashboard.getPedestrianZoneObject().getOpened());
                    valueUnit = getString(R.string.dashboard_pedestrian_opened);
                }

                tiles.add(new DashboardTile(DashboardTile.TYPE_PEDESTRIAN_ZONES, getString(R.string.title_pedestrian_zones), value, valueUnit));
            }

            if(dashboard.getWeatherObject() != null) {
                String value = "";
                String valueUnit = "";
                // The temperature is shown unless it equals Double.MIN_VALUE. NumberFormat uses
                // the default locale, so 21.5 may render as "21.5" or "21,5" depending on the
                // device language.
                if (dashboard.getWeatherObject().getAirTemperature() != Double.MIN_VALUE) {
                    value = NumberFormat.getInstance().format(dashboard.getWeatherObject().getAirTemperature());
                    valueUnit = getString(R.string.dashboard_weather_celsia_degree);
                }

                tiles.add(new DashboardTile(DashboardTile.TYPE_WEATHER, getString(R.string.title_weather), value, valueUnit));
            }

            // Passes the same list again; notifyDataSetChanged makes the grid call getView for the
            // rebuilt tiles.
            adapter.setItems(tiles);
            adapter.notifyDataSetChanged();

            gvTiles.setVisibility(View.VISIBLE);
            tvData.setVisibility(View.GONE);

            // Only a user-driven success restarts polling, which resets the 30 s schedule; a
            // successful poll leaves the running chain alone.
            if(!fromPolling) {
                pollingDataTask.stopPolling();
                pollingDataTask.startPolling();
            }

        } else if (!fromPolling) {

            // show no data screen
            gvTiles.setVisibility(View.GONE);
            tvData.setVisibility(View.VISIBLE);
            tvData.setText(getString(R.string.task_data_empty));

            // False when the request threw a RetrofitError, which already showed a toast; a null
            // response without an error still registers the receiver.
            if(runBroadcastReceiver) {
                setBroadcastConnectionReceiver();
            }
        }

        // Runs on every call, poll or not, and hides the spinner after the delay set in
        // WorkspaceActivity.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, WorkspaceActivity.HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
    }

    private void setBroadcastConnectionReceiver() {
        // The null check keeps at most one registration even when polls hit this repeatedly while
        // offline; the receiver clears the field when it unregisters.
        if(connectionReceiver == null) {


            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            connectionReceiver = new NetworkConnectionStateChangeReceiver();
            registerReceiver(connectionReceiver, filter);
        }
    }

    //-------------------------------------------------------------------------------------
    //-- adapter
    //-------------------------------------------------------------------------------------
    public class TileAdapter extends BaseAdapter {
        /**
         * items starts as the activity's tiles list. getItem returns null and getItemId returns 0,
         * so clicks read tiles directly rather than going through the adapter.
         */
        private Context context;
        private ArrayList<DashboardActivity.DashboardTile> items;
        /**
         * Pixels trimmed from the top of the icon's rectangle before the overlap test, so a small
         * overlap at the icon's top edge does not hide it.
         */
        private final static int TILE_TOP_CORRECTION = 10;

        public TileAdapter(Context context, ArrayList<DashboardActivity.DashboardTile> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // get data model
            final DashboardTile data = items.get(position);

            // viewholder
            final ViewHolder viewHolder;
            if(convertView == null) {
                // Inflated with a null parent, and the holder is attached as the tag so later
                // recycles find the same child views.
                convertView = getInflater().inflate(R.layout.layout_dashboard_tile, null);
                viewHolder = new ViewHolder();

                viewHolder.tvTitle = (CustomTextViewInduitMedium)convertView.findViewById(R.id.tv_tile_title);
                viewHolder.tvValue = (CustomTextViewInduitBold) convertView.findViewById(R.id.tv_tile_value);
                viewHolder.tvValueUnit = (CustomTextViewInduitMedium) convertView.findViewById(R.id.tv_tile_value_unit);
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_tile_icon);

                viewHolder.llRoot = (RelativeLayout)convertView.findViewById(R.id.ll_root);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            if(data != null) {

                viewHolder.tvTitle.setText(data.getTitle());
                viewHolder.tvValue.setText(data.getValue());
                viewHolder.tvValueUnit.setText(data.getValueUnit());

                // Each case sets both background and icon, because a recycled view would otherwise
                // keep the previous tile's look.
                switch (data.getType()) {
                    case DashboardTile.TYPE_DAI:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppDAI), 0.7f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_dai));
                        break;
                    case DashboardTile.TYPE_TRAVEL_TIME:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppTravelTime), 0.85f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_traveltime));
                        break;
                    case DashboardTile.TYPE_PHARMACY:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context,R.color.colorAppPharmacy), 0.85f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_pharmacies));
                        break;
                    case DashboardTile.TYPE_WEATHER:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppWeather), 0.85f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_weather));
                        break;
                    case DashboardTile.TYPE_PEDESTRIAN_ZONES:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppPedestrianZones), 0.85f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_pedestrianzones));
                        break;
                    case DashboardTile.TYPE_PUBLIC_TRANSPORT:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppPublicTransport), 0.85f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_searchconnections));

                        break;
                    case DashboardTile.TYPE_CLOSURES:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppClosures), 0.8f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_closures));
                        break;
                    case DashboardTile.TYPE_ACCIDENTS:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppAccidents), 0.7f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_accidents));
                        break;
                    case DashboardTile.TYPE_PARKING:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppParking), 0.8f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_parking));
                        break;
                    case DashboardTile.TYPE_CAMERAS:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppCamerasTile), 0.8f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicns_cameras));
                        break;
                    case DashboardTile.TYPE_BUS_LINES:
                        viewHolder.llRoot.setBackgroundColor(ViewUtils.makeColorTransparent(ContextCompat.getColor(context, R.color.colorAppBusLinesTile), 0.8f));
                        viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_dashboard_tileicn_buslines));
                        break;
                }



                // hide the icon once laid out if it overlaps the value text
                ViewUtils.addOnGlobalLayoutCalledOnce(convertView, new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Visibility is set both ways because a recycled view may have had its
                        // icon hidden for an earlier tile. The check runs after layout because
                        // screen positions and measured sizes are not valid before then.
                        viewHolder.ivIcon.setVisibility(checkViewsIntersect(viewHolder.ivIcon, viewHolder.tvValue) ? View.GONE : View.VISIBLE);
                    }
                });
            }



            return convertView;
        }

        /**
         * An empty value never hides the icon. Example: icon at (40,100) and 48x48 gives rect
         * (40,110,88,148); value at (20,130) and 60x30 gives (20,130,80,160); they overlap, so the
         * result is true.
         */
        private boolean checkViewsIntersect(ImageView ivIcon, TextView tvValue) {
            boolean result = false;
            if (tvValue.getText().length() > 0) {
                int[] firstPosition = new int[2];
                int[] secondPosition = new int[2];

                ivIcon.getLocationOnScreen(firstPosition);
                tvValue.getLocationOnScreen(secondPosition);

                Rect rectFirstView = new Rect(firstPosition[0],
                        firstPosition[1] + TILE_TOP_CORRECTION,
                        firstPosition[0] + ivIcon.getMeasuredWidth(), firstPosition[1] + ivIcon.getMeasuredHeight());
                Rect rectSecondView = new Rect(secondPosition[0],
                        secondPosition[1],
                        secondPosition[0] + tvValue.getMeasuredWidth(), secondPosition[1] + tvValue.getMeasuredHeight());

                // Rect.intersect returns true only when the rectangles share a non-empty area; it
                // also shrinks rectFirstView, which is discarded afterwards.
                result = rectFirstView.intersect(rectSecondView);
            }

            return result;
        }

        /**
         * Replaces the reference only; callers must call notifyDataSetChanged themselves, as
         * setData does.
         */
        public void setItems(ArrayList<DashboardActivity.DashboardTile> items) {
            this.items = items;
        }

        public ArrayList<DashboardActivity.DashboardTile> getItems() {
            return items;
        }
    }



    //-------------------------------------------------------------------------------------
    //-- polling task
    //-------------------------------------------------------------------------------------

    public class PollingDataTask implements Runnable {

        /**
         * Created during onCreate on the main thread, so run and getData execute on the UI thread.
         */
        public Handler mHandler = new Handler();
        public boolean going = false;
        public boolean firstRun = true;

        @Override
        public void run() {
            // The first run after creation only schedules. Each later run fetches and then
            // reschedules itself 30 s ahead on uptime, so a cleared flag ends the chain at the
            // next run.
            if (going) {
                if(!firstRun) {
                    getData(true);
                }

                // Never set back to true, so only the first startPolling skips the immediate
                // fetch.
                firstRun = false;
                mHandler.postAtTime(this, SystemClock.uptimeMillis()
                        + POLLING_INTERVAL);
            }
        }

        public void stopPolling() {
            going = false;
            // Removes only queued runs of this instance; clearing the flag also makes a run that
            // still fires return without rescheduling.
            mHandler.removeCallbacks(PollingDataTask.this);
        }

        public void startPolling() {
            going = true;
            // Runs synchronously on the caller's thread, so any fetch it triggers starts before
            // startPolling returns.
            PollingDataTask.this.run();
        }
    }


    //-------------------------------------------------------------------------------------
    //-- dashboard task
    //-------------------------------------------------------------------------------------

    public class DashboardTask extends AsyncTask<Boolean, Void, Dashboard> {

        /**
         * Written in doInBackground and read in onPostExecute on the main thread.
         */
        private boolean fromPolling = false;
        /**
         * Stays true unless an API error clears it; setData then skips registering the receiver
         * for that failure.
         */
        private boolean runBroadcastReceiver = true;


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Dashboard doInBackground(Boolean... fromPolling) {
            // Set before the request, so a poll that fails is still handled as a poll.
            this.fromPolling = fromPolling[0];

            try {
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetDashboard dashboardApi = restAdapter.create(IzmirApi.GetDashboard.class);
                // A blocking request, which is why it runs in doInBackground; the JSON is handed
                // to Dashboard to parse.
                JsonObject resp = dashboardApi.getDashboard();

                // A null body falls through to the final return null, which setData treats as no
                // data.
                if(resp != null) {
                    return new Dashboard(resp);
                }
            }  catch (final RetrofitError e) {
                Timber.e(e);
                // The toast has to be shown on the main thread. Posting it here queues it ahead of
                // onPostExecute, so the flag is normally cleared before setData reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runBroadcastReceiver = false;
                        final String errorMessage = IzmirApi.resolveApiError(mContext, e);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Dashboard dashboard) {
            // Runs on the main thread with the flags captured during the request.
            setData(dashboard, fromPolling, runBroadcastReceiver);
        }
    }


    //-------------------------------------------------------------------------------------
    //-- Broadcast receiver for connectivity changes
    //-------------------------------------------------------------------------------------

    public class NetworkConnectionStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Disconnect broadcasts are ignored. When online, it fetches as a user refresh, which
            // shows the spinner and restarts polling on success, then unregisters and clears the
            // field so setBroadcastConnectionReceiver can register again later.
            if(Utils.checkInternetConnection(mContext)) {
                getData(false);
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }
        }
    }

    @Override
    public void onLocationTaskDoneListener(Location location, boolean permissionGranted, boolean locNotFound) {
        // Only the denied-permission case gets a dialog; a missing location is not reported on
        // this screen.
        if(!permissionGranted) {
            showDialog(getString(R.string.dialog_location_permission_title), getString(R.string.dialog_location_permission_msg), -1);
        }
    }
}
