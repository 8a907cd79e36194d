/*
 * Lets the user pick a departure or destination place for a public transport search, using a
 * search field in the toolbar above a list of suggestions. Each text change either requests CRWS
 * autocomplete results through the TaskFragment (delivered to onTaskCompleted) or Google
 * predictions through an AsyncTask. Both paths replace the shared immutable items list that the
 * adapter reads, then notify the adapter. A Handler loop runs between onResume and onPause and
 * keeps an own-location row fresh while the field is empty. Tapping a row or pressing Done returns
 * an AcActivityResult through ActivityUtils.setResultParcelable and finishes the activity.
 */
package com.tk.ibb.izmirtrafik.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivityWithLocation;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivityWithToolbar;
import com.tk.ibb.izmirtrafik.api.GoogleApi;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsAutocomplete;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsEnums;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsPlaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPoint;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskFragment;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ActivityUtils;
import com.tk.ibb.izmirtrafik.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashSet;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Serves as its own task result listener, task fragment host and location listener; location fixes
 * arrive in onLocationTaskDoneListener after startGettingLocation(this) in onCreate.
 */
public class StopsActivity extends BaseActivityWithToolbar
        implements TaskInterfaces.ITaskResultListener, TaskFragment.ITaskFragmentActivity, BaseActivityWithLocation.ILocationListener {

    /**
     * One tag is used both to cancel the previous CRWS request and to recognise its result in
     * onTaskCompleted.
     */
    private static final String TASK_GET_SUGGS_ONLINE = "TASK_GET_SUGGS_ONLINE";
    /**
     * Sent to Google instead of the user's text when that text is null or empty, so an empty field
     * still gets predictions.
     */
    private static final String DEFAULT_HIDDEN_MASK = "Izmir";
    private TaskFragment taskFragment;
    /**
     * Delay in milliseconds before mStatusChecker posts itself again.
     */
    private int mInterval = 5000;
    private Handler mHandler;
    /**
     * Caps the list: addItemIfCan and the copy loop in mStatusChecker enforce it, and it is also
     * the count requested from CRWS.
     */
    private static final int MAX_SUGGESTIONS_COUNT = 20;
    /**
     * Passed as the radius argument to GoogleApi.getRestAdapter.
     */
    private static final int NEARBY_OBJECTS_RADIUS = 20000;
    private MenuItem itemClear;
    /**
     * The adapter reads this field directly. It is always replaced by a new immutable list and
     * never mutated, so each refresh is one assignment followed by notifyDataSetChanged.
     */
    private ImmutableList<AcItem> items = ImmutableList.of();

    private Adapter adapter;
    private ListView listView;
    private EditText editText;

    /**
     * Null while no fix is known or after a location timeout; filled from
     * getLastKnownLocationIfAvailable and onLocationTaskDoneListener.
     */
    private Location currentLocation = null;

    /**
     * Posted on mHandler, which onCreate creates on the main thread, so it may touch views. It
     * rebuilds the list with a fresh own-location row at the top.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // With typed text it leaves the list alone, so query results are never overwritten
                // by this refresh.
                if (editText.getText().length() == 0) {
                    ArrayList<AcItem> items = new ArrayList<AcItem>();
                    HashSet<String> set = new HashSet<String>();

                    currentLocation = getLastKnownLocationIfAvailable();

                    if (currentLocation != null) {
                        addMyLocationIfCan(items, set);
                    }

                    // If the old list already starts with an own-location row, that row is skipped
                    // so it is not duplicated. For example, [My location (±12 m), A, B] with a new
                    // fix becomes [My location (±8 m), A, B]. Without a fix the old row is simply
                    // dropped.
                    if (StopsActivity.this.items.size() > 0 && StopsActivity.this.items.get(0).name.startsWith(getResources().getString(R.string.my_location))) {
                        for (int i = 0; i < StopsActivity.this.items.size(); i++) {
                            if (i == 0) continue;
                            items.add(StopsActivity.this.items.get(i));
                        }
                    } else {
                        // Copies stops at the cap. If a new location row was added to a list of
                        // 20, only 19 old rows are copied, so the total stays at 20.
                        for (int i = 0; i < StopsActivity.this.items.size(); i++) {
                            items.add(StopsActivity.this.items.get(i));
                            if (items.size() == MAX_SUGGESTIONS_COUNT) break;
                        }
                    }

                    StopsActivity.this.items = ImmutableList.copyOf(items);
                    adapter.notifyDataSetChanged();
                }
            } finally {
                // Sits in finally so the loop reschedules itself even if the body throws;
                // stopRepeatingTask removes this pending post.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };




    /**
     * Input the caller passes under the "activityParam" extra. isFrom picks the hint and is echoed
     * back, defMask pre-fills the field, forCrws chooses CRWS or Google, and searchConnResFlags is
     * returned unchanged.
     */
    public static class AcActivityParam extends ApiBase.ApiParcelable {

        public static final ApiBase.ApiCreator<AcActivityParam> CREATOR = new ApiBase.ApiCreator<AcActivityParam>() {
            @Override public AcActivityParam create(ApiDataIO.ApiDataInput d) {
                return new AcActivityParam(d);
            }

            @Override public AcActivityParam[] newArray(int size) {
                return new AcActivityParam[size];
            }
        };

        public final boolean isFrom;
        public final String defMask;
        public final String from;
        public final int searchConnResFlags;
        public final boolean forCrws;

        public AcActivityParam(boolean isFrom, String defMask, String from, int searchConnResFlags, boolean forCrws) {
            this.isFrom = isFrom;
            this.defMask = defMask;
            this.from = from;
            this.searchConnResFlags = searchConnResFlags;
            this.forCrws = forCrws;
        }

        /**
         * Reads fields in exactly the order save writes them; changing one order without the other
         * corrupts every field after the change.
         */
        public AcActivityParam(ApiDataIO.ApiDataInput d) {
            isFrom = d.readBoolean();
            defMask = d.readString();
            from = d.readString();
            searchConnResFlags = d.readInt();
            forCrws = d.readBoolean();
        }

        @Override public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(isFrom);
            d.write(defMask);
            d.write(from);
            d.write(searchConnResFlags);
            d.write(forCrws);
        }

    }

    /**
     * Result handed back to the caller. The name carries either the chosen text or an encoded
     * coordinate pair, and lat/lng carry the row's coordinates (0 for non-location rows).
     */
    public static class AcActivityResult extends ApiBase.ApiParcelable {

        public static final ApiBase.ApiCreator<AcActivityResult> CREATOR = new ApiBase.ApiCreator<AcActivityResult>() {
            @Override public AcActivityResult create(ApiDataIO.ApiDataInput d) {
                return new AcActivityResult(d);
            }

            @Override public AcActivityResult[] newArray(int size) {
                return new AcActivityResult[size];
            }
        };

        public final Boolean isFrom;
        public final CrwsPlaces.CrwsObjectName name;
        public final int searchConnResFlags;
        public final double lat;
        public final double lng;

        public AcActivityResult(Boolean isFrom, CrwsPlaces.CrwsObjectName name, int searchConnResFlags, double lat, double lng) {
            this.isFrom = isFrom;
            this.name = name;
            this.searchConnResFlags = searchConnResFlags;
            this.lat = lat;
            this.lng = lng;
        }

        public AcActivityResult(ApiDataIO.ApiDataInput d) {
            isFrom = d.readBoolean();
            // Mirrors d.write(name, flags) in save, using the CrwsObjectName creator to rebuild
            // the nested object.
            name = d.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
            searchConnResFlags = d.readInt();
            lat = d.readDouble();
            lng = d.readDouble();
        }

        @Override public void save(ApiDataIO.ApiDataOutput d, int flags) {
            // isFrom is unboxed here, so it must be non-null when saving; the constructors in this
            // class pass a primitive boolean.
            d.write(isFrom.booleanValue());
            d.write(name, flags);
            d.write(searchConnResFlags);
            d.write(lat);
            d.write(lng);
        }

    }

    /**
     * One list row. lat and lng hold real coordinates only for the own-location row; CRWS and
     * Google rows use 0.
     */
    private static class AcItem extends ApiBase.ApiParcelable {

        public static final ApiBase.ApiCreator<AcItem> CREATOR = new ApiBase.ApiCreator<AcItem>() {
            @Override public AcItem create(ApiDataIO.ApiDataInput d) {
                return new AcItem(d);
            }

            @Override public AcItem[] newArray(int size) {
                return new AcItem[size];
            }
        };

        public final String name;
        private final double lat;
        private final double lng;
        private final boolean fromCrws;

        public AcItem(String name, double lat, double lng, boolean fromCrws) {
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.fromCrws = fromCrws;
        }

        public AcItem(ApiDataIO.ApiDataInput d) {
            this.name = d.readString();
            this.lat = d.readDouble();
            this.lng = d.readDouble();
            this.fromCrws = d.readBoolean();
        }

        @Override public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(name);
            d.write(lat);
            d.write(lng);
            d.write(fromCrws);
        }

    }



    /**
     * The extra key must match the one onCreate reads with getParcelableExtra.
     */
    public static Intent createIntent(Context context, AcActivityParam activityParam) {
        return new Intent(context, StopsActivity.class)
                .putExtra("activityParam", activityParam);
    }

    private BaseActivity mActivity;
    private Context mContext;
    private StopsActivity.AcActivityParam activityParam;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ac);

        // Inflates the search field into the toolbar, which is why editText is looked up through
        // getToolbar() rather than the content view.
        LayoutInflater.from(getSupportActionBar().getThemedContext()).inflate(R.layout.ac_edit_text, getToolbar());

        setupUpNavigationButton(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAppPublicTransport));
        }

        // Used without a null check in the rest of onCreate, so the intent must carry this extra,
        // as createIntent sets it.
        activityParam = getIntent().getParcelableExtra("activityParam");
        mContext = this;
        mActivity = this;

        taskFragment = getTaskFragment();

        adapter = new Adapter();
        listView = (ListView) findViewById(R.id.list);
        editText = (EditText) getToolbar().findViewById(R.id.edit_text);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting the header count turns the list position into an index into items;
                // with no headers it is unchanged.
                StopsActivity.AcItem item = adapter.getItem(position - listView.getHeaderViewsCount());
                // Only an entry with nonzero lat and lng whose name starts with the my_location
                // string is sent as coordinates, e.g. 38.4237451 becomes 38.423745. Other entries
                // return their name with the item's coordinates, which are 0 for CRWS and Google
                // rows.
                // the own location entry is passed on as coordinates rounded to six decimals
                ActivityUtils.setResultParcelable(mActivity, RESULT_OK, new StopsActivity.AcActivityResult(activityParam.isFrom,
                        new CrwsPlaces.CrwsObjectName(item.lat != 0 && item.lng != 0 && item.name.startsWith(getResources().getString(R.string.my_location)) ? CrwsEnums.locTag + " " + Math.round(item.lat * 1000000) / 1000000d + " " + Math.round(item.lng * 1000000) / 1000000d : item.name, false, 0, 0, true),
                        activityParam.searchConnResFlags, item.lat, item.lng));
                finish();
            }
        });

        editText = (EditText) getToolbar().findViewById(R.id.edit_text);
        // defMask must be non-null because its length() is taken next; the selection puts the
        // cursor after the pre-filled text.
        editText.setText(activityParam.defMask);
        editText.setSelection(activityParam.defMask.length());
        // Each edit issues a new request: CRWS requests cancel the previous one by tag, while
        // Google requests start a new task each time.
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) {
                // itemClear stays null until onCreateOptionsMenu runs, so edits made before the
                // menu exists skip this step.
                if (itemClear != null) {
                    itemClear.setVisible(s.length() > 0);
                }

                if (activityParam.forCrws) {
                    refreshSuggestionsOnline(s.toString());
                } else {
                    getNearbyObjectsByGoogle(s.toString());
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done returns the raw typed text, with the second CrwsObjectName flag set to true
                // and zero coordinates, instead of a picked row. Returning false leaves the event
                // unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ActivityUtils.setResultParcelable(StopsActivity.this, RESULT_OK, new AcActivityResult(activityParam.isFrom,
                            new CrwsPlaces.CrwsObjectName(editText.getText().toString(), true, 0, 0, true),
                            activityParam.searchConnResFlags, 0, 0));
                    finish();
                }
                return false;
            }
        });

        editText.setHint(activityParam.isFrom ? getString(R.string.transport_from) : getString(R.string.transport_to));

        // Location updates arrive later through the listener; the last known fix is read now so
        // the first request can already include a position.
        startGettingLocation(this);
        currentLocation = getLastKnownLocationIfAvailable();

        // Must exist before onResume calls startRepeatingTask, because mStatusChecker posts to it.
        mHandler = new Handler();

        // Loads the first suggestions for the pre-filled text, because setText ran before the
        // watcher was added and fired no request.
        if (activityParam.forCrws) {
            refreshSuggestionsOnline(editText.getText().toString());
        } else {
            getNearbyObjectsByGoogle(editText.getText().toString());
        }

    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.ac_activity_menu, menu);
        itemClear = menu.findItem(R.id.clear);
        itemClear.setVisible(editText.getText().length() > 0);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        if (item.getItemId() == R.id.clear) {
            // Clearing the text fires afterTextChanged, which hides this item and requests
            // suggestions for an empty mask.
            editText.setText("");
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRepeatingTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRepeatingTask();
    }

    /**
     * Calls run directly, so the first refresh happens immediately and later ones follow every
     * mInterval ms through the repost in finally.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    private void refreshSuggestionsOnline(String mask) {
        getTaskFragment().cancelTask(TASK_GET_SUGGS_ONLINE, null);

        String val;
        boolean appendLocation = mask.contains(";") ? false : true;

        if (currentLocation != null && !currentLocation.equals(LocPoint.INVALID)
                && appendLocation) {
            val = mask + "\u00A7loc: " + currentLocation.getLatitude() + "; " + currentLocation.getLongitude();
        } else {
            val = mask;
        }
        // Requests at most MAX_SUGGESTIONS_COUNT items for the built query string.
        CrwsAutocomplete.CrwsSearchGlobalListItemsParam param = new CrwsAutocomplete.CrwsSearchGlobalListItemsParam("TR_Izmir", 0
                , val, MAX_SUGGESTIONS_COUNT);
        getTaskFragment().executeTask(TASK_GET_SUGGS_ONLINE, param, null, true, null);
    }

    private void getNearbyObjectsByGoogle(String mask) {
        new NearbyObjectsByGoogleTask().execute(mask, null, null);
    }

    /**
     * Fetches Google predictions off the main thread and sends a position of 0, 0 when no location
     * is known.
     */
    private class NearbyObjectsByGoogleTask extends AsyncTask<String, Void, ArrayList<AcItem>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<AcItem> doInBackground(final String... mask) {
            try {
                String currMask = mask[0];
                RestAdapter adapter = GoogleApi.getRestAdapter(
                        currentLocation != null ? currentLocation.getLatitude() : 0,
                        currentLocation != null ? currentLocation.getLongitude() : 0,
                        currMask == null || currMask.isEmpty() ? DEFAULT_HIDDEN_MASK : currMask,
                        NEARBY_OBJECTS_RADIUS, null, null, null,
                        null, null, null, null);
                GoogleApi.GetNearbyObjects nearbyObjectsApi = adapter.create(GoogleApi.GetNearbyObjects.class);
                final ArrayList<AcItem> predictions;
                // A blocking Retrofit call, which is acceptable here because doInBackground runs
                // on a worker thread.
                final JsonObject resp = nearbyObjectsApi.getNearbyObjects();
                if (resp != null) {
                    predictions = new ArrayList<AcItem>();
                    final HashSet<String> set = new HashSet<String>();
                    // The list is filled inside a runnable posted to the UI thread, and the same
                    // list object is returned for onPostExecute to copy into items.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The own-location row is added only for an empty field, matching the
                            // CRWS path.
                            if (editText.getText().length() == 0 && currentLocation != null) {
                                addMyLocationIfCan(predictions, set);
                            }
                            JsonArray jPredictions = JsonUtils.optJsonArrayNotNull(resp, "predictions");
                            for (int i = 0; i < jPredictions.size(); i++) {
                                JsonObject jPrediction = jPredictions.get(i).getAsJsonObject();
                                // Rows are added directly rather than through addItemIfCan, so
                                // neither the duplicate set nor MAX_SUGGESTIONS_COUNT applies to
                                // Google rows.
                                predictions.add(new AcItem(jPrediction.get("description").getAsString(), 0, 0, false));
                            }
                        }
                    });
                    return predictions;
                }
            } catch (final RetrofitError e) {
                // On failure the error is logged and a toast shows the resolved message on the UI
                // thread; returning null makes onPostExecute keep the current list.
                Timber.e(e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Update UI
                        String errorMessage = IzmirApi.resolveApiError(mContext, e);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<AcItem> predictions) {
            if (predictions != null) {
                StopsActivity.this.items = ImmutableList.copyOf(predictions);
                adapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Created lazily, so both onCreate and refreshSuggestionsOnline get the same instance.
     */
    @Override public TaskFragment getTaskFragment() {
        if (taskFragment == null) {
            taskFragment = TaskFragment.getInstance(this);
        }
        return taskFragment;
    }

    /**
     * Ignores other tags and invalid results. Otherwise it builds the list with the optional
     * own-location row first, then CRWS names with duplicates removed and the cap applied.
     */
    @Override public void onTaskCompleted(String tag, TaskInterfaces.ITaskResult taskResult, Bundle taskParam) {
        if (tag.equals(TASK_GET_SUGGS_ONLINE) && taskResult.isValidResult()) {
            CrwsAutocomplete.CrwsSearchGlobalListItemsResult res = (CrwsAutocomplete.CrwsSearchGlobalListItemsResult)taskResult;
            ArrayList<AcItem> list = new ArrayList<AcItem>();
            HashSet<String> set = new HashSet<String>();
            if (editText.getText().length() == 0 && currentLocation != null) {
                addMyLocationIfCan(list, set);
            }
            for (AcItem item : list) {
                set.add(item.name);
            }
            for(CrwsPlaces.CrwsGlobalListItemInfo item : res.getItems()) {
                // For example, CRWS names A, A, B yield rows A and B; the coordinates are 0
                // because only names are taken.
                addItemIfCan(list, set, item.getName(), 0, 0, true);
            }
            items = ImmutableList.copyOf(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a row only while the list is under the cap and the name has not been seen, and records
     * the name so later duplicates are dropped.
     */
    private void addItemIfCan(ArrayList<AcItem> list, HashSet<String> set, String name, double lat, double lng, boolean fromCrws) {
        if (list.size() < MAX_SUGGESTIONS_COUNT && !set.contains(name)) {
            list.add(new AcItem(name, lat, lng, fromCrws));
            set.add(name);
        }
    }

    /**
     * Dereferences currentLocation, so callers check it for null first. The accuracy is truncated
     * to whole metres, so 12.7 shows as "(±12 m)".
     */
    public void addMyLocationIfCan(ArrayList<AcItem> list, HashSet<String> set) {
        addItemIfCan(list, set, getResources().getString(R.string.my_location) + " (±" + (int)currentLocation.getAccuracy() + " m)"
                , currentLocation.getLatitude(), currentLocation.getLongitude(), false);
    }

    /**
     * Without permission a dialog is shown and currentLocation keeps its value; a timeout or a
     * null fix clears it.
     */
    @Override
    public void onLocationTaskDoneListener(Location location, boolean isLocationPermissionGranted, boolean isTimeout) {
        if (!isLocationPermissionGranted) {
            showDialog(getString(R.string.dialog_location_permission_title)
                    , getString(R.string.dialog_location_permission_msg), -1);
        } else {
            if (isTimeout || location == null) {
                currentLocation = null;
            } else {
                currentLocation = location;
            }
        }
    }

    /**
     * Reads the outer items field on every call, so assigning a new list and calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private class Adapter extends BaseAdapter {

        @Override public int getCount() {
            return items.size();
        }

        @Override public StopsActivity.AcItem getItem(int i) {
            return items.get(i);
        }

        @Override public long getItemId(int i) {
            return 0;
        }

        /**
         * Caches the row's TextView as the view tag, so recycled rows skip findViewById.
         */
        @Override public View getView(int i, View convertView, ViewGroup parent) {
            TextView t;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ac_list_item, parent, false);
                t = (TextView)convertView.findViewById(R.id.text);
                convertView.setTag(t);
            } else {
                t = (TextView) convertView.getTag();
            }
            t.setText(getItem(i).name);
            return convertView;
        }

    }

}
