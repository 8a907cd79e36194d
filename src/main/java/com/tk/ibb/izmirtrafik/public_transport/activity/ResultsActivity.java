/*
 * Shows the public transport connections from a search result passed in the launch intent, and
 * lets the user page in earlier or later connections and open one in detail. Each page load runs
 * as a tagged task on a TaskFragment, and onTaskCompleted routes its result by tag: it adds items
 * to the start or end of the adapter or replaces them all. The handle and normalTimeInterval are
 * fixed in onCreate and shared by paging, row rendering and the detail screen. While the activity
 * is resumed, a minute-change receiver redraws the rows, and the info button appears once any
 * loaded journey carries legends.
 */
package com.tk.ibb.izmirtrafik.public_transport.activity;

import static com.tk.ibb.izmirtrafik.utils.TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.WorkspaceActivity;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.common.GlobalContext;
import com.tk.ibb.izmirtrafik.public_transport.activity.ConnectionActivity.JourneyDetailActivityParam;
import com.tk.ibb.izmirtrafik.public_transport.activity.ConnectionActivity.JourneyMapConnIdsList;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsConnectionInfo;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsGetConnectionParam;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsGetConnectionsPageParam;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsGetConnectionsPageResult;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsConnections.CrwsSearchConnectionsResult;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains.CrwsFixedCodeInfo;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains.CrwsLegend;
import com.tk.ibb.izmirtrafik.public_transport.lib.adapter.base.BaseAdapterInfiniteStartEnd;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.BaseBroadcastReceivers.OnMinuteChangeReceiver;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.Exceptions.NotImplementedException;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskFragment;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskFragment.ITaskFragmentActivity;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces.ITaskResultListener;
import com.tk.ibb.izmirtrafik.public_transport.lib.view.Common;
import com.tk.ibb.izmirtrafik.public_transport.lib.view.CustomListView;
import com.tk.ibb.izmirtrafik.public_transport.lib.view.LoadingView;
import com.tk.ibb.izmirtrafik.public_transport.style.CustomHtml;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.view.SwipeRefreshLayout;
import com.tk.ibb.izmirtrafik.view.public_transport.ConnectionView;

import java.util.ArrayList;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class ResultsActivity extends WorkspaceActivity implements ITaskResultListener, ITaskFragmentActivity {
    /**
     * Tags name the page-load tasks; containsTask checks on these tags stop a second load of the
     * same kind from starting while one is pending.
     */
    private static final String TASK_LOAD_PREV_JOURNEYS = "TASK_LOAD_PREV_JOURNEYS";
    private static final String TASK_LOAD_NEXT_JOURNEYS = "TASK_LOAD_NEXT_JOURNEYS";
    private static final String TASK_REFRESH_JOURNEYS = "TASK_REFRESH_JOURNEYS";
    /**
     * Read from the intent and never replaced; its param supplies the direction and date, and its
     * info supplies the handle and the first page of connections.
     */
    private CrwsSearchConnectionsResult connectionsResult;
    private String from, to;
    /**
     * One-day window starting at midnight, given to every row view and to the detail screen as its
     * start.
     */
    private Interval normalTimeInterval;
    /**
     * Server handle of the search, copied once in onCreate; a value of 0 makes both page loads
     * return false without starting a task.
     */
    private int handle;
    private TaskFragment taskFragment;

    private RelativeLayout rlTransportResults;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * elapsedRealtime of the last scroll that left the top of the list; canStartAnim blocks the
     * pull animation for 400 ms after it.
     */
    private long scrolledOffTimeStamp;
    private CustomListView listView;
    private Adapter adapter;

    /**
     * Shared by every ConnectionView through init, so recycled and new rows draw from one cache.
     */
    private ConnectionView.FjResultJourneyViewCache journeyViewCache;

    private GlobalContext gct;
    private BaseActivity mActivity;
    private Context mContext;

    private TableLayout infoContent;

    /**
     * The extra keys here must match the ones onCreate reads back.
     */
    public static Intent createIntent(Context from, CrwsSearchConnectionsResult connectionsResult, String departureOrArrivalStationName, String destinationStationName){
        final Intent i = new Intent(from, ResultsActivity.class);
        i.putExtra("connectionsResult", connectionsResult);
        i.putExtra("from", departureOrArrivalStationName);
        i.putExtra("to", destinationStationName);
        return i;
    }

    /**
     * Built on the first info click and reused afterwards, so its legend rows reflect only the
     * journeys loaded at that moment.
     */
    private LinearLayout btsWorkspaceHeaderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transport_results);

        showWorkspaceToolbar(R.drawable.ic_back_icon_black, false, R.drawable.ic_workspace_tile_searchconnections, getString(R.string.title_public_transport), R.color.colorAppWhite, -1, false, -1, false, -1, false, new IWorkspaceToolbarClickListener() {
            @Override
            public void onInfoBtnClick() {
                if (btsWorkspaceHeaderLayout == null) {
                    btsWorkspaceHeaderLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_transport_results_legend, null);
                    infoContent = (TableLayout) btsWorkspaceHeaderLayout.findViewById(R.id.info_content);

                    LinearLayout llHeader = (LinearLayout) btsWorkspaceHeaderLayout.findViewById(R.id.ll_header);

                    llHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideBottomSheet();
                        }
                    });

                    // The set drops legends that compare equal, so a legend shared by several
                    // journeys gets one row.
                    HashSet<CrwsLegend> setLegends = new HashSet<>();
                    for (int i = 0; i < adapter.getItemsCount(); ++i)
                        setLegends.addAll(adapter.getItemAt(i).getLegends());
                    for (CrwsLegend i : setLegends) {
                        final String caption;
                        // Legends with tt text are shown as a font tag built from it; the others
                        // use their plain text.
                        if (!TextUtils.isEmpty(i.getTtText()))
                            caption = CustomHtml.getTtFontHtmlTagFromCrwsTtText(i.getTtText());
                        else
                            caption = i.getText();

                        final View v = getInflater().inflate(R.layout.legend_row, infoContent, false);
                        ((TextView) v.findViewById(R.id.txt_caption)).setText(CustomHtml.fromHtmlWithCustomSpans(mContext, CustomHtml.getColoredHtmlIfIsPlatform(caption, CrwsFixedCodeInfo.getIsPlatform(i.getDesc()))));
                        ((TextView) v.findViewById(R.id.txt_value)).setText(i.getDesc());

                        infoContent.addView(v);
                    }
                }

                // The sheet is set again on every click, and showOrHideBottomSheet toggles it, so
                // a second click closes it.
                setBottomSheet(btsWorkspaceHeaderLayout, null, BOTTOM_SHEET_TYPE_WORKSPACE, null);
                showOrHideBottomSheet();
            }

            @Override
            public void onMapMyLocBtnClick() {

            }

            @Override
            public void onMapZoomOutClick() {

            }
        });

        // The toolbar listener above reads mContext only when clicked, which is after this
        // assignment.
        mContext = this;
        mActivity= this;

        gct = GlobalContext.get();

        taskFragment = getTaskFragment();

        journeyViewCache = new ConnectionView.FjResultJourneyViewCache(gct, this);

        // onCreate dereferences this right away, so the launching intent must carry it, as
        // createIntent does.
        connectionsResult = getIntent().getParcelableExtra("connectionsResult");

        from = getIntent().getStringExtra("from");
        to = getIntent().getStringExtra("to");

        DateTime searchDate;
        // The MIN_VALUE_DATE_TIME_UTC sentinel means no date was chosen, so the window is built
        // around the current time.
        if (MIN_VALUE_DATE_TIME_UTC.equals(connectionsResult.getParam().getDateTime()))
            searchDate = new DateTime();
        else
            searchDate = connectionsResult.getParam().getDateTime();

        searchDate = searchDate.withTimeAtStartOfDay();
        // An arrival search at exactly midnight belongs to the day before: arrive by 00:00 on the
        // 15th gives searchDate 00:00 on the 15th, shifted to the 14th, so the interval runs from
        // 00:00 on the 14th to 00:00 on the 15th.
        if (!connectionsResult.getParam().getIsDep() && connectionsResult.getParam().getDateTime().getMinuteOfDay() == 0)
            searchDate  = searchDate.minusDays(1);

        // normal interval for dep
        normalTimeInterval = new Interval(searchDate, searchDate.plusDays(1));

        rlTransportResults = (RelativeLayout) findViewById(R.id.rl_activity_transport_results);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        listView = (CustomListView) findViewById(R.id.list);

        handle = connectionsResult.getInfo().getHandle();
        adapter = new Adapter(listView);
        listView.setAdapter(adapter);

        // The toolbar's height is known only after layout, so the content padding waits for the
        // first global layout.
        ViewUtils.addOnGlobalLayoutCalledOnce(getWorkspaceToolbarView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rlTransportResults.setPadding(0, getWorkspaceToolbarView().getHeight() + getStatusBarHeight(), 0, rlTransportResults.getPaddingBottom());
                getWorkspaceToolbarView().setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAppPublicTransport));
            }
        });

        // When the server reports no earlier or later page, that end is flagged with false before
        // the first render; the paths after an empty page or a failed load pass true instead.
        if (!connectionsResult.getInfo().getConnInfo().getAllowPrev())
            adapter.setNoMoreItemsStart(false);
        if (!connectionsResult.getInfo().getConnInfo().getAllowNext())
            adapter.setNoMoreItemsEnd(false);
        // The second argument is 1 for departure and 2 for arrival searches; onResume and the
        // refresh path pass 0.
        adapter.setItems(connectionsResult.getInfo().getConnInfo().getConnections(), connectionsResult.getParam().getIsDep() ? 1 : 2);

        scrolledOffTimeStamp = 0;
        // A scroll counts as leaving the top once the first visible row is past index 0 or is
        // shifted more than 8 dp upward.
        final int listViewMinOffset = ViewUtils.getPixelsFromDp(this, -8);
        listView.setOnScrollChangedListener(new Common.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (listView.getFirstVisiblePosition() > 0 || listView.getFirstVisiblePositionOffset() < listViewMinOffset)
                    scrolledOffTimeStamp = SystemClock.elapsedRealtime();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAppPublicTransport, R.color.colorAppPublicTransportTransparent, R.color.colorAppPublicTransport, R.color.colorAppPublicTransportTransparent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down asks for earlier journeys, not a full refresh; when no load starts,
                // the spinner is stopped at once and a toast explains why.
                if (!adapter.loadMoreItemsStart()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(mContext, R.string.results_no_prev_journeys, Toast.LENGTH_SHORT).show();
                }
            }
        });

        swipeRefreshLayout.setOnCanStartAnimListener(new SwipeRefreshLayout.OnCanStartAnimListener() {
            @Override
            public boolean canStartAnim() {
                // Math.abs keeps the comparison valid even if the stamp were ahead of the clock;
                // 400 ms is the quiet time needed after scrolling.
                return (Math.abs(SystemClock.elapsedRealtime() - scrolledOffTimeStamp) > 400);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // While earlier journeys load, their loading row stands before the items.
                i -= adapter.getStartRowCount();
                // The adjusted index picks both the item and the selected position in the id list
                // sent to the detail screen.
                CrwsConnectionInfo conn = adapter.getItemAt(i);

                // start activity with detailed information about the selected journey
                startActivity(ConnectionActivity.createIntent(mContext,
                        new JourneyDetailActivityParam(
                                new CrwsGetConnectionParam(handle, conn.getId(), !connectionsResult.getParam().getIsDep(), false),
                                !connectionsResult.getParam().getIsDep(),
                                normalTimeInterval.getStart(),
                                new CrwsGetConnectionParam(connectionsResult.getInfo().getHandle(), conn.getId(), !connectionsResult.getParam().getIsDep(), true),
                                false,
                                createConnIdsList(i)),
                                from, to));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The items are copied out of the adapter and set back with mode 0, so every row is built
        // again on each resume.
        ArrayList<CrwsConnectionInfo> items = new ArrayList<>();
        for (CrwsConnectionInfo i : adapter.generateItems())
            items.add(i);
        adapter.setItems(items, 0);

        // Registered on resume and unregistered in onPause, so minute redraws happen only while
        // the screen is in the foreground.
        onMinuteChangeReceiver.register(this, true);

        // show the info button when any journey has legends
        if(anyJourneyHasLegends()){
            setInfoBtnResId(R.drawable.ic_dashboard_icon_info_black, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        onMinuteChangeReceiver.unregister(this);
    }

    /**
     * Re-requests the span of loaded connections anchored at the first one: with 5 items the page
     * parameter is (handle, first id, 0, 4). The call is skipped while a refresh is pending or the
     * list has no first item.
     */
    public void refreshJourneys(){
        if (!getTaskFragment().containsTask(TASK_REFRESH_JOURNEYS, null)) {
            final CrwsConnectionInfo conn = adapter.getItemAt(0);
            if(conn != null) {
                final CrwsGetConnectionsPageParam param = new CrwsGetConnectionsPageParam(handle, conn.getId(), 0, adapter.getItemsCount() - 1);
                swipeRefreshLayout.setRefreshing(true);

                getTaskFragment().executeTask(TASK_REFRESH_JOURNEYS, param, null, true, null);
            }
        }
    }

    /**
     * Redraws every visible row once a minute through notifyDataSetChanged.
     */
    private final OnMinuteChangeReceiver onMinuteChangeReceiver = new OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChange() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Scans loaded journeys in order and stops at the first one with a legend; an empty list gives
     * false.
     */
    private boolean anyJourneyHasLegends(){
        for(int i = 0; i < adapter.getItemsCount(); i++){
            if(adapter.getItemAt(i).getLegends().size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the ids of all loaded connections in list order with the selected index: ids [7, 9,
     * 12] and connInd 1 mark the journey with id 9.
     */
    private JourneyMapConnIdsList createConnIdsList(int connInd) {
        final ImmutableList.Builder<Integer> connIds = ImmutableList.builder();
        for (int i = 0; i < adapter.getItemsCount(); i++)
            connIds.add(adapter.getItemAt(i).getId());

        return new JourneyMapConnIdsList(connIds.build(), connInd);
    }

    /**
     * Adds connection rows to the base adapter, which supplies loading rows at both ends and calls
     * the two onLoadMore hooks to fetch pages.
     */
    private class Adapter extends BaseAdapterInfiniteStartEnd<CrwsConnectionInfo> {
        public Adapter(CustomListView listView) {
            super(listView, getString(R.string.loading), getString(R.string.results_no_prev_journeys), getString(R.string.results_no_next_journeys));
        }

        @Override
        public int getViewTypeCount() {
            // One view type beyond the base ones is reserved.
            return super.getViewTypeCount() + 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows of view type 2 are never clickable, whatever the base class allows.
            return getItemViewType(position) != 2 && super.isEnabled(position);
        }

        @Override
        protected View getViewItem(int position, View convertView, ViewGroup parent) {
            final CrwsConnectionInfo item = (CrwsConnectionInfo) getItem(position);
            ConnectionView v = (ConnectionView) convertView;

            // A recycled view keeps its earlier init; only a new view needs the shared cache.
            if (v == null) {
                v = new ConnectionView(ResultsActivity.this);
                v.init(journeyViewCache);
            }

            v.setJourney(item, normalTimeInterval);

            return v;
        }

        @Override
        protected boolean onLoadMoreItemsStart() {
            boolean ret = true;

            // When a load of this kind is already pending, true is returned without starting
            // another.
            if (!getTaskFragment().containsTask(TASK_LOAD_PREV_JOURNEYS, null)) {
                final CrwsConnectionInfo c = getItemAt(0);

                // A zero handle or connection id means no page can be requested, so false is
                // returned.
                if (handle == 0 || c.getId() == 0)
                    ret = false;
                else {
                    // The anchor is the first loaded connection; direction 1 asks for journeys
                    // before it.
                    final CrwsGetConnectionsPageParam param = new CrwsGetConnectionsPageParam(handle, c.getId(), 1, 0);

                    getTaskFragment().executeTask(TASK_LOAD_PREV_JOURNEYS, param, null, true, null);
                }
            }

            return ret;
        }

        @Override
        protected boolean onLoadMoreItemsEnd() {
            boolean ret = true;

            if (!getTaskFragment().containsTask(TASK_LOAD_NEXT_JOURNEYS, null)) {
                // The anchor is the last loaded connection, and direction 2 asks for journeys
                // after it.
                final int ind = getItemsCount() - 1;
                final CrwsConnectionInfo c = getItemAt(ind);

                if (handle == 0 || c.getId() == 0)
                    ret = false;
                else {
                    final CrwsGetConnectionsPageParam param = new CrwsGetConnectionsPageParam(handle, c.getId(), 2, 0);

                    getTaskFragment().executeTask(TASK_LOAD_NEXT_JOURNEYS, param, null, true, null);
                }
            }

            return ret;
        }

        @Override
        protected void setupLoadingView(LoadingView loadingView, boolean isStart) {
            super.setupLoadingView(loadingView, isStart);

            // Recolors and resizes the loading row's text after the base setup, so these values
            // win.
            loadingView.getTextView().setTextColor(ContextCompat.getColor(mContext, R.color.colorAppGreyDarker));
            loadingView.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));
        }
    }

    @Override
    public void onTaskCompleted(String taskTag, ITaskResult taskResult, Bundle userData) {
        if (taskTag.equals(TASK_LOAD_PREV_JOURNEYS)) {
            // Pulling down starts this load, so the spinner is stopped whether it succeeds or
            // fails.
            swipeRefreshLayout.setRefreshing(false);

            if (taskResult.isValidResult()) {
                final CrwsGetConnectionsPageResult res = (CrwsGetConnectionsPageResult) taskResult;
                if (res.getInfo().getConnections().size() == 0) {
                    Toast.makeText(this, R.string.results_no_prev_journeys, Toast.LENGTH_SHORT).show();

                    // An empty page or a failed load flags the start with true, unlike the false
                    // used when the server disallows earlier pages.
                    adapter.setNoMoreItemsStart(true);
                } else {
                    if (!res.getInfo().getAllowPrev())
                        adapter.setNoMoreItemsStart(false);

                    // Prepends the page; the flag above, when set, is applied before the items
                    // arrive.
                    adapter.addItemsStart(res.getInfo().getConnections());
                }
            } else {
                adapter.setNoMoreItemsStart(true);
                taskResult.getError().showToast(gct);
            }
        } else if (taskTag.equals(TASK_LOAD_NEXT_JOURNEYS)) {
            // This branch leaves the spinner alone, because the pull gesture starts only
            // earlier-page loads.
            if (taskResult.isValidResult()) {
                final CrwsGetConnectionsPageResult res = (CrwsGetConnectionsPageResult) taskResult;
                if (res.getInfo().getConnections().size() == 0) {
                    Toast.makeText(this, R.string.results_no_next_journeys, Toast.LENGTH_SHORT).show();

                    adapter.setNoMoreItemsEnd(true);
                } else {
                    if (!res.getInfo().getAllowNext())
                        adapter.setNoMoreItemsEnd(false);

                    adapter.addItemsEnd(res.getInfo().getConnections());
                }
            } else {
                adapter.setNoMoreItemsEnd(true);
                taskResult.getError().showToast(gct);
            }
        } else if (taskTag.equals(TASK_REFRESH_JOURNEYS)) {
            // A refresh stops the spinner that refreshJourneys turned on.
            swipeRefreshLayout.setRefreshing(false);

            if (taskResult.isValidResult()) {
                // cancel previous or next journeys loading
                getTaskFragment().cancelTask(TASK_LOAD_PREV_JOURNEYS, null);
                getTaskFragment().cancelTask(TASK_LOAD_NEXT_JOURNEYS, null);

                final CrwsGetConnectionsPageResult res = (CrwsGetConnectionsPageResult) taskResult;

                if(!res.getInfo().getAllowPrev()) adapter.setNoMoreItemsStart(false);
                if(!res.getInfo().getAllowNext()) adapter.setNoMoreItemsEnd(false);

                // Replaces every item, so earlier positions and anchors no longer apply.
                adapter.setItems(res.getInfo().getConnections(), 0);
            } else
                taskResult.getError().showToast(gct);
        } else {
            // Any tag not started by this activity ends in an exception.
            throw new NotImplementedException();
        }

        // show the info button when any journey has legends
        if(anyJourneyHasLegends()){
            setInfoBtnResId(R.drawable.ic_dashboard_icon_info_black, false);
        }
    }

    @Override
    public TaskFragment getTaskFragment() {
        // Created lazily, so adapter callbacks that run before onCreate assigns the field still
        // get a fragment.
        if (taskFragment == null)
            taskFragment = TaskFragment.getInstance(this);

        return taskFragment;
    }
}
