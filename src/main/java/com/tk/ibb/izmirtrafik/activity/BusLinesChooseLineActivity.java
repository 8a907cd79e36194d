/*
 * Shows every bus line from the API as a coloured oval in a centred grid, and tapping an oval
 * stores that line and opens BusLinesWorkspaceActivity. onResume starts the first load through
 * getData(false), which runs BuslinesTask in the background, and its onPostExecute hands the
 * result to setData, which rebuilds the table rows. The first successful user-triggered load
 * starts PollingDataTask, which re-posts itself every 30 seconds and calls getData(true). A poll
 * starts a new fetch only when busLinesTask is null or finished, so fetches never overlap. onStop
 * halts polling, and a failed poll leaves the current grid unchanged.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.common.SharedPreferencesManager;
import com.tk.ibb.izmirtrafik.model.BusLine;
import com.tk.ibb.izmirtrafik.model.BusLinesObject;
import com.tk.ibb.izmirtrafik.utils.Utils;

import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

public class BusLinesChooseLineActivity extends BaseActivity {

    /**
     * Milliseconds the refresh spinner stays visible after a user-triggered load has been applied.
     */
    private static final long HIDE_SWIPE_REFRESH_LAYOUT_DELAY = 400;
    private ImageView ivToolbarChooseLineBackArrow;
    private ScrollView svChooseLine;
    private TableLayout tlChooseLineOvals;
    private SharedPreferencesManager mPrefsManager;
    private ImageView ivChooseLineLinesTransition;
    private Context mContext;
    private BusLinesChooseLineActivity mActivity;
    private BusLinesObject busLinesObject;
    /**
     * Inner table width in pixels, recomputed from the live layout on every successful setData.
     */
    private int containerWidthWithPaddings;
    /**
     * Oval side plus padding on both sides; the table width divided by this gives the ovals per
     * row.
     */
    private int ovalSideWithPaddings;
    private PollingDataTask pollingDataTask;
    private static final int POLLING_INTERVAL = 1000 * 30; // 30 seconds
    /**
     * Most recently started fetch; onResume checks it for null to detect the first load, and
     * polling checks its status to avoid overlap.
     */
    private AsyncTask<Boolean, Void, BusLinesObject> busLinesTask;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler mHandler;
    
    // Dialogs IDs
    private static final int DIALOG_NO_BUS_LINE_DATA = 90;
    
    public static Intent createIntent(Context context) {
        return new Intent(context, BusLinesChooseLineActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_lines_choose_line);
        mContext = this;
        mActivity = this;
        mPrefsManager = new SharedPreferencesManager(mContext);
        mHandler = new Handler();
        
        ivToolbarChooseLineBackArrow = (ImageView) findViewById(R.id.iv_toolbar_choose_line_back_arrow);
        ivChooseLineLinesTransition = (ImageView) findViewById(R.id.iv_choose_line_lines_transition);
        svChooseLine = (ScrollView) findViewById(R.id.sv_choose_line);
        tlChooseLineOvals = (TableLayout) findViewById(R.id.tl_choose_line_ovals);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The swipe gesture is disabled; the layout serves only as a spinner driven by
        // setRefreshing.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(mContext, R.color.colorAppBusLines),
                ContextCompat.getColor(mContext, R.color.colorAppBusLines));
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        pollingDataTask = new PollingDataTask();

        // For example, a 100 px oval background with 8 px padding gives 100 + 2 * 8 = 116 px per
        // oval.
        ovalSideWithPaddings = (int) (getResources().getDimension(R.dimen.bts_bus_lines_oval_side_bg) + 2 * getResources().getDimension(R.dimen.padding_smaller));

        ivToolbarChooseLineBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The transition image shows only while the list is scrolled away from the top, and hides
        // again at scrollY 0.
        svChooseLine.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = svChooseLine.getScrollY();
                if (scrollY > 0) {
                    ivChooseLineLinesTransition.setVisibility(View.VISIBLE);
                } else {
                    ivChooseLineLinesTransition.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // busLinesTask is null only before the first load. Later resumes restart polling instead,
        // stopping first so a resume without a stop leaves one chain. Because firstRun is already
        // false by then, startPolling fetches at once.
        if (busLinesTask == null) {
            getData(false);
        } else {
            if (pollingDataTask != null) {
                pollingDataTask.stopPolling();
                pollingDataTask.startPolling();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pollingDataTask != null) {
            pollingDataTask.stopPolling();
        }
    }

    private void getData(boolean fromPolling) {
        // A user load with a connection always starts a task and shows the spinner, while a poll
        // starts one only if none is running. Without a connection, only a user load reacts, by
        // hiding the spinner and showing a dialog. A poll without a connection does nothing.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            swipeRefreshLayout.setRefreshing(true);
            // Only the first parameter is read by doInBackground, and it marks the fetch as
            // user-triggered.
            busLinesTask = new BuslinesTask().execute(false, null, null);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            if ((busLinesTask == null) || (busLinesTask.getStatus() == AsyncTask.Status.FINISHED)) {
                busLinesTask = new BuslinesTask().execute(true, null, null);
            }
        } else if (!fromPolling){
            swipeRefreshLayout.setRefreshing(false);
            showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_BUS_LINE_DATA);
        }
    }

    /**
     * Create and show dialog
     */
    @Override
    public void showDialog(String title, String msg, int requestCode){
        SimpleDialogFragment.SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(mContext ,getSupportFragmentManager())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButtonText(R.string.dialog_ok)
                .setRequestCode(requestCode);
        if(b != null)
            b.showAllowingStateLoss();
    }
    
    /**
     * A null result from a poll is ignored, so the old grid stays. A null result from a user load
     * shows the no-data dialog instead.
     */
    private void setData(BusLinesObject linesObject, final boolean fromPolling) {

        if (linesObject != null || !fromPolling) {
            if (linesObject == null) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_BUS_LINE_DATA);
                swipeRefreshLayout.setRefreshing(false);
            } else {
                if (!fromPolling) {
                    // Stopping before starting keeps a single polling chain. Here firstRun is
                    // still true, so the first tick only schedules the next one 30 s later.
                    pollingDataTask.stopPolling();
                    pollingDataTask.startPolling();
                }
                busLinesObject = linesObject;

                // Width is measured now, so it follows the table's current size after rotation or
                // resizing.
                containerWidthWithPaddings = tlChooseLineOvals.getWidth() - tlChooseLineOvals.getPaddingStart()
                        - tlChooseLineOvals.getPaddingEnd();

                // A null or empty list skips removeAllViews, so the previous ovals stay on screen.
                if (busLinesObject.getBusLines() != null && busLinesObject.getBusLines().size() > 0) {
                    int currOvalsAtLine = 0;
                    tlChooseLineOvals.removeAllViews();
                    TableRow tr = new TableRow(mContext);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    tr.setLayoutParams(lp);
                    tr.setGravity(Gravity.CENTER);

                    // Integer division truncates; for example, a 1000 px width with 116 px ovals
                    // gives 8 ovals per row.
                    final int maxOvalsPerLine = containerWidthWithPaddings / ovalSideWithPaddings;

                    for (int i = 0; i < busLinesObject.getBusLines().size(); i++) {
                        final BusLine line = busLinesObject.getBusLines().get(i);
                        currOvalsAtLine++;

                        int fgColor = getAppropriateForegroundColor(line.getDelay());

                        RelativeLayout res = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_worskapce_bus_lines_oval, null);
                        TextView tvNumber = (TextView) res.findViewById(R.id.tv_bts_bus_lines_workspace_oval_number);
                        final ImageView ivFg = (ImageView) res.findViewById(R.id.iv_bts_bus_lines_workspace_oval_fg);
                        final ImageView ivBg = (ImageView) res.findViewById(R.id.iv_bts_bus_lines_workspace_oval_bg);

                        tvNumber.setText(line.getLine());
                        ivFg.getBackground().setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
                        // The line name is stored as the tag so the shared click listener can read
                        // back which oval was tapped.
                        res.setTag(line.getLine());
                        res.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The background turns black as tap feedback, then the line is
                                // saved before this screen closes and the workspace opens.
                                ivBg.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                                mPrefsManager.saveLastSelectedBusLine((String) v.getTag());
                                finish();
                                startActivity(BusLinesWorkspaceActivity.createIntent(mContext));
                            }
                        });
                        tr.addView(res);

                        // A full row is added to the table and a fresh row starts. Otherwise the
                        // last item adds its partial row. With 8 per row and 19 lines, this gives
                        // rows of 8, 8 and 3. If the last item exactly fills a row, the first
                        // branch adds it, so no empty row is appended.
                        if (currOvalsAtLine == maxOvalsPerLine) {
                            tlChooseLineOvals.addView(tr);
                            currOvalsAtLine = 0;
                            tr = new TableRow(mContext);
                            tr.setLayoutParams(lp);
                            tr.setGravity(Gravity.CENTER);
                        } else {
                            if (i == (busLinesObject.getBusLines().size() - 1)) {
                                tlChooseLineOvals.addView(tr);
                            }
                        }
                    }
                }
            }
        }
        
        // Runs for every user load, including failed ones, so the spinner started in getData is
        // always cleared.
        if (!fromPolling) {
            //Remove swiperefresh progressbar
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
        }
    }

    /**
     * Return appropriate foreground color for oval background.
     * @param delay - delay of bus
     * @return resolved color value
     */
    private int getAppropriateForegroundColor(int delay) {
        int fgColor;
        // Integer division by 60 with inclusive bounds: 1559 gives 25, which is yellow, and 1560
        // gives 26, which is orange. Any value under 660, including negatives, gives white.
        int min = delay / 60;
        if (min <= 10) {
            fgColor = R.color.colorAppWhite;
        } else if (min <= 25) {
            fgColor = R.color.colorAppBusLinesYellow;
        } else if (min <= 45) {
            fgColor = R.color.colorAppBusLinesOrange;
        } else {
            fgColor = R.color.colorAppBusLinesRed;
        }
        return ContextCompat.getColor(mContext, fgColor);
    }

    public class BuslinesTask extends AsyncTask<Boolean, Void, BusLinesObject> {
        private boolean fromPolling;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected BusLinesObject doInBackground(Boolean...fromPolling) {
            // Stored on the task so onPostExecute, on the UI thread, can pass the same flag to
            // setData.
            this.fromPolling = fromPolling[0];
            try {
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetBuses busLinesApi = restAdapter.create(IzmirApi.GetBuses.class);
                JsonArray resp = busLinesApi.getBusLines();
                ArrayList<BusLine> busLines = new ArrayList<>();
                // A null response or a RetrofitError both end in a null return, which setData
                // handles according to fromPolling.
                if (resp != null) {
                    for (JsonElement jBusLine : resp) {
                        BusLine busLine = new BusLine(jBusLine.getAsJsonObject());
                        busLines.add(busLine);
                    }
                    return new BusLinesObject(0, busLines);
                }
            } catch (final RetrofitError re) {
                Timber.e(re);
                // The toast must be shown on the UI thread; it appears for polls as well as user
                // loads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = IzmirApi.resolveApiError(mContext, re);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(BusLinesObject busLinesObject) {
            setData(busLinesObject, fromPolling);
        }
    }
    
    /**
     * Self-rescheduling tick guarded by going. Its Handler is created with the activity, on the
     * main thread, so each tick and each getData(true) call runs on that thread.
     */
    public class PollingDataTask implements Runnable {

        public Handler mHandler = new Handler();
        public boolean going = false;
        public boolean firstRun = true;

        @Override
        public void run() {
            if (going) {
                // The first tick after a start skips fetching, because the user load that
                // triggered the start has just delivered data.
                if (!firstRun)
                    getData(true);
                firstRun = false;
                // The next tick is 30,000 ms of uptime from now, and it is queued only while going
                // is true.
                mHandler.postAtTime(this, SystemClock.uptimeMillis() + POLLING_INTERVAL);
            }
        }

        public void stopPolling() {
            going = false;
            // Clearing going also stops a tick that is already running from re-posting itself, and
            // removeCallbacks drops the one already queued.
            mHandler.removeCallbacks(this);
        }

        public void startPolling() {
            going = true;
            run();
        }
    }
}
