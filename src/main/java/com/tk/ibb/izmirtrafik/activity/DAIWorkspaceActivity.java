/*
 * Shows a traffic index screen with a current reading and a bar graph by day, month or year, plus
 * a toolbar that fades and changes icons as the page scrolls. onCreate builds the views and calls
 * getData(false). getData runs a DaiTask, which fetches JSON through IzmirApi on a background
 * thread, wraps it in a DAIObject and passes it to setData on the main thread. setData stores the
 * object in daiObject, fills the current section, and redraws the selected graph scope. After the
 * first successful load it also starts polling, and each onPollingUpdate repeats the fetch quietly
 * with fromPolling set to true.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.DAIObject;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;
import com.tk.ibb.izmirtrafik.view.GraphView;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Implements the polling listener so that onPollingUpdate can re-run the fetch as a background
 * refresh, with no spinner and no dialogs.
 */
public class DAIWorkspaceActivity extends WorkspaceActivity implements WorkspaceActivity.IPollingListener {

    //Constants ---------------------------------------------------------------------------------------------------
    private static final long HIDE_SWIPE_REFRESH_LAYOUT_DELAY = 400;

    //System ------------------------------------------------------------------------------------------------------
    private Context mContext;
    /**
     * Kept so that anonymous inner classes can pass the activity to initialPolling.
     */
    private DAIWorkspaceActivity mActivity;

    //Layout ------------------------------------------------------------------------------------------------------
    private RelativeLayout toolbarView;
    private LinearLayout llDaiCurrent;
    private LinearLayout llDaiCenterDescriptionInfo;

    private ImageView ivToolbarArrow, ivToolbarLogo, ivToolbarInfo;
    private TextView tvToolbarTitle;

    private ScrollView scvDai;
    private TextView tvDaiIndex, tvDaiDate;

    private ImageView ivDaiTriangleIncreasing, ivDaiTriangleDecreasing, ivDaiCircle;

    private LinearLayout btsWorkspaceHeaderLayout;

    private TextView selectedDaiGraphScopeView;
    private TextView tvDaiGraphBtnYear, tvDaiGraphBtnMonth, tvDaiGraphBtnDaily;
    private TextView tvDaiGraphEmpty;
    private GraphView graphView;
    /**
     * Titles and values are kept in parallel lists and reused on every redraw. Daily holds 7
     * entries, monthly holds 12, and yearly is refilled from the server each time.
     */
    private List<String> dailyTitles, monthlyTitles, yearlyTitles;
    private List<Float> dailyValues, monthlyValues, yearlyValues;

    private SwipeRefreshLayout swipeRefreshLayout;

    //Utils -------------------------------------------------------------------------------------------------------
    private Handler mHandler;

    /**
     * The last non-null fetch result. It stays null until the first successful load, and until
     * then every graph scope shows the empty text.
     */
    private DAIObject daiObject;

    /**
     * Stays null until a fetch starts with a connection. onStart reads it as a sign that a load
     * has been tried, and polling checks its status so that only one polled fetch runs at a time.
     */
    private AsyncTask<Boolean, Void, DAIObject> daiTask;

    /**
     * Scroll distance in pixels over which the toolbar logo and title fade from opaque to clear.
     * It stays 0 until the second layout pass sets it.
     */
    private float circleLogoGapWithCorrection;
    /**
     * Scroll position in pixels past which the back and info icons switch to their inverted
     * images.
     */
    private int toolbarBottomChangeColorBound;
    /**
     * Records which icon set is showing, so the images change only when the scroll crosses the
     * bound and not on every scroll event.
     */
    private boolean isToolbarColorInverted = false;


    //Methods -----------------------------------------------------------------------------------------------------
    public static Intent createIntent(Context context) {
        // Builds the intent that opens this screen. It carries no extras.
        return new Intent(context, DAIWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dai_workspace);
        mContext = this;
        mActivity = this;

        mHandler = new Handler();

        dailyTitles = new ArrayList<>();
        // The order must match showGraphDaily, which adds values Monday to Sunday, because titles
        // and values are paired by position.
        dailyTitles.add(getString(R.string.monday_short));
        dailyTitles.add(getString(R.string.tuesday_short));
        dailyTitles.add(getString(R.string.wednesday_short));
        dailyTitles.add(getString(R.string.thursday_short));
        dailyTitles.add(getString(R.string.friday_short));
        dailyTitles.add(getString(R.string.saturday_short));
        dailyTitles.add(getString(R.string.sunday_short));

        monthlyTitles = new ArrayList<>();
        // Twelve labels from January to December, paired by position with the values added in
        // showGraphMonth.
        monthlyTitles.add(getString(R.string.january_short));
        monthlyTitles.add(getString(R.string.february_short));
        monthlyTitles.add(getString(R.string.march_short));
        monthlyTitles.add(getString(R.string.april_short));
        monthlyTitles.add(getString(R.string.may_short));
        monthlyTitles.add(getString(R.string.jun_short));
        monthlyTitles.add(getString(R.string.july_short));
        monthlyTitles.add(getString(R.string.august_short));
        monthlyTitles.add(getString(R.string.september_short));
        monthlyTitles.add(getString(R.string.october_short));
        monthlyTitles.add(getString(R.string.november_short));
        monthlyTitles.add(getString(R.string.december_short));

        // Starts empty because the year labels come from the server in showGraphYear.
        yearlyTitles = new ArrayList<>();

        dailyValues = new ArrayList<>();
        monthlyValues = new ArrayList<>();
        yearlyValues = new ArrayList<>();

        llDaiCurrent = (LinearLayout) findViewById(R.id.ll_dai_current);
        llDaiCenterDescriptionInfo = (LinearLayout) findViewById(R.id.ll_dai_center_description_info);

        scvDai = (ScrollView) findViewById(R.id.scv_dai);
        tvDaiIndex = (TextView) findViewById(R.id.tv_dai_index);
        tvDaiDate = (TextView) findViewById(R.id.tv_dai_date);

        ivDaiTriangleIncreasing = (ImageView) findViewById(R.id.iv_dai_triangle_increasing);
        ivDaiTriangleDecreasing = (ImageView) findViewById(R.id.iv_dai_triangle_decreasing);
        ivDaiCircle = (ImageView) findViewById(R.id.iv_dai_circle);

        tvDaiGraphBtnYear = (TextView) findViewById(R.id.tv_dai_graph_button_year);
        tvDaiGraphBtnMonth = (TextView) findViewById(R.id.tv_dai_graph_button_month);
        tvDaiGraphBtnDaily = (TextView) findViewById(R.id.tv_dai_graph_button_week);
        tvDaiGraphEmpty = (TextView) findViewById(R.id.tv_dai_graph_empty);
        // The weekly scope is selected at start, so the first load draws the daily graph. A tap on
        // the daily button does nothing until another scope has been picked.
        selectedDaiGraphScopeView = tvDaiGraphBtnDaily;

        graphView = (GraphView) findViewById(R.id.graph_dai);
        // Eleven gradient drawables, numbered 0 to 10, are handed to GraphView for its bars.
        final Integer[] graphBarsBackground = {R.drawable.dai_graph_gradient_0, R.drawable.dai_graph_gradient_1,
                R.drawable.dai_graph_gradient_2, R.drawable.dai_graph_gradient_3, R.drawable.dai_graph_gradient_4,
                R.drawable.dai_graph_gradient_5, R.drawable.dai_graph_gradient_6, R.drawable.dai_graph_gradient_7,
                R.drawable.dai_graph_gradient_8, R.drawable.dai_graph_gradient_9, R.drawable.dai_graph_gradient_10};
        graphView.setGraphBarsBackgroundDrawable(graphBarsBackground);
        graphView.setGraphBarsTitlesColor(ContextCompat.getColor(mContext, R.color.colorAppGreyLighterTransparent50));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh is turned off. The layout serves only as a loading spinner through
        // setRefreshing.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(mContext, R.color.colorAppDAI),
                ContextCompat.getColor(mContext, R.color.colorAppDAI));
        // Moves the spinner down by swipe_refresh_layout_height so it appears below the top of the
        // screen.
        swipeRefreshLayout.setProgressViewOffset(false, 0,
                getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        // Of the toolbar callbacks, only the info button does anything. The zoom-out and
        // my-location callbacks are left empty.
        showWorkspaceToolbar(R.drawable.ic_back_icon_black, false, R.drawable.ic_workspace_tile_dai, getString(R.string.title_dai_workspace), R.color.colorAppWhite,
                R.drawable.ic_dashboard_icon_info_black, false, -1, false, -1, false,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onMapZoomOutClick() {
                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                    }

                    @Override
                    public void onInfoBtnClick() {
                        // The bottom sheet header is inflated on the first tap and reused
                        // afterwards. Its close button hides the sheet.
                        if (btsWorkspaceHeaderLayout == null) {
                            btsWorkspaceHeaderLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_dai_workspace_header, null);
                            LinearLayout closeBtn = (LinearLayout) btsWorkspaceHeaderLayout.findViewById(R.id.ll_bts_header_dai_close);
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideBottomSheet();
                                }
                            });
                        }
                        // The cached header is installed as a workspace bottom sheet each time,
                        // and then the sheet is toggled.
                        setBottomSheet(btsWorkspaceHeaderLayout, null, BOTTOM_SHEET_TYPE_WORKSPACE, null);
                        showOrHideBottomSheet();
                    }
                });

        // Runs once, after the toolbar is laid out, so its height is known. It caches the
        // toolbar's child views, which the scroll listener needs.
        ViewUtils.addOnGlobalLayoutCalledOnce(getWorkspaceToolbarView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                toolbarView = getWorkspaceToolbarView();

                ivToolbarArrow = (ImageView) toolbarView.findViewById(R.id.iv_back_arrow);
                ivToolbarLogo = (ImageView) toolbarView.findViewById(R.id.iv_workspace_icon);
                tvToolbarTitle = (TextView) toolbarView.findViewById(R.id.tv_workspace_title);
                ivToolbarInfo = (ImageView) toolbarView.findViewById(R.id.iv_workspace_info);

                // Pushes the current section down by the toolbar height plus the status bar
                // height, so the content starts below the toolbar. This padding change causes
                // another layout, which the nested listener waits for.
                llDaiCurrent.setPadding(0, llDaiCurrent.getPaddingTop() + getWorkspaceToolbarView().getHeight() + (int) getResources().getDimension(R.dimen.status_bar_height), 0, 0);
                ViewUtils.addOnGlobalLayoutCalledOnce(getWorkspaceToolbarView(), new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Removes the same toolbar and status bar amount again to get back the
                        // section's original top padding.
                        int llCurrentPaddingTop = llDaiCurrent.getPaddingTop() - getWorkspaceToolbarView().getHeight() - (int) getResources().getDimension(R.dimen.status_bar_height);
                        int circleLogoGap = toolbarView.getPaddingBottom() + llCurrentPaddingTop;
                        // Example: a toolbar bottom padding of 20 and an original padding of 30
                        // give a gap of 50, which becomes 80 px after the 1.6 factor. The logo is
                        // then fully clear after 80 px of scroll.
                        circleLogoGapWithCorrection = circleLogoGap * 1.6f; //this * tuning, make scrolling smooth

                        // Uses the section height, which already includes the added padding, plus
                        // the top margin of the description block below it.
                        int toolbarPlusCircleHeight = llDaiCurrent.getHeight() + ((ViewGroup.MarginLayoutParams) llDaiCenterDescriptionInfo.getLayoutParams()).topMargin;
                        // The bottom edge of the back arrow on screen is the arrow height plus the
                        // toolbar top padding plus the status bar height.
                        int toolbarBackArrowBottomYcoord = ivToolbarArrow.getHeight() + toolbarView.getPaddingTop()
                                + (int) getResources().getDimension(R.dimen.status_bar_height);
                        // Example: 600 minus (48 + 16 + 24) gives 512, so the icons invert once
                        // the page has scrolled more than 512 px.
                        toolbarBottomChangeColorBound = toolbarPlusCircleHeight - toolbarBackArrowBottomYcoord;
                    }
                });
            }
        });

        scvDai.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scvDai.getScrollY();
                // Alpha falls in a straight line with scroll. With a gap of 80, a scrollY of 40
                // gives 0.5 and a scrollY of 80 gives 0.
                float newAlpha = 1 - (scrollY / circleLogoGapWithCorrection);
                ivToolbarLogo.setAlpha(newAlpha);
                tvToolbarTitle.setAlpha(newAlpha);

                // The flag checks make the icons change only when the scroll crosses the bound in
                // either direction.
                if (scrollY > toolbarBottomChangeColorBound) {
                    if (!isToolbarColorInverted) {
                        ivToolbarArrow.setImageResource(R.drawable.ic_back_icon_white_invert);
                        ivToolbarInfo.setImageResource(R.drawable.ic_dashboard_icon_info_white_invert);
                        isToolbarColorInverted = true;
                    }
                } else {
                    if (isToolbarColorInverted) {
                        // On the way back up, the black back icon resource is restored and tinted
                        // with the white colour, and the info icon goes back to its white image.
                        ivToolbarArrow.setImageResource(R.drawable.ic_back_icon_black);
                        DrawableCompat.setTint(ivToolbarArrow.getDrawable(), ContextCompat.getColor(mContext, R.color.colorAppWhite));
                        ivToolbarInfo.setImageResource(R.drawable.ic_dashboard_icon_info_white);
                        isToolbarColorInverted = false;
                    }
                }

            }
        });

        tvDaiGraphBtnYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the scope that is already selected does nothing. The new selection is
                // recorded before drawing, so later polled results redraw this scope.
                if (selectedDaiGraphScopeView != tvDaiGraphBtnYear) {
                    selectedDaiGraphScopeView = tvDaiGraphBtnYear;
                    // A user tap animates the graph, unlike a redraw caused by polling.
                    showGraphYear(true);
                }
            }
        });

        tvDaiGraphBtnMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDaiGraphScopeView != tvDaiGraphBtnMonth) {
                    selectedDaiGraphScopeView = tvDaiGraphBtnMonth;
                    showGraphMonth(true);
                }
            }
        });

        tvDaiGraphBtnDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDaiGraphScopeView != tvDaiGraphBtnDaily) {
                    selectedDaiGraphScopeView = tvDaiGraphBtnDaily;
                    showGraphDaily(true);

                }
            }
        });

        // The first load is a user load. It shows the spinner, and if there is no connection it
        // shows the error dialog.
        getData(false);
    }

    //Get formatted data and show on graphView
    private void showGraphDaily(boolean shouldAnimate) {
        // All three buttons are reset first, then this one is highlighted, so only one ever looks
        // selected.
        makeAllDaiGraphBtnsUnselected();
        tvDaiGraphBtnDaily.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dai_rectangle_light_bg_with_borders));
        tvDaiGraphBtnDaily.setTextColor(ContextCompat.getColor(mContext, R.color.colorAppDAIBtnsText));

        // With no data yet, or no daily block in the data, the empty text replaces the graph.
        if (daiObject != null && daiObject.getDaily() != null) {
            graphView.setVisibility(View.VISIBLE);
            tvDaiGraphEmpty.setVisibility(View.GONE);

            // The list is cleared before it is refilled, so repeated redraws always hold exactly
            // seven values, from Monday to Sunday.
            dailyValues.clear();
            dailyValues.add(Float.valueOf(daiObject.getDaily().getMonday()));
            dailyValues.add(Float.valueOf(daiObject.getDaily().getTuesday()));
            dailyValues.add(Float.valueOf(daiObject.getDaily().getWednesday()));
            dailyValues.add(Float.valueOf(daiObject.getDaily().getThursday()));
            dailyValues.add(Float.valueOf(daiObject.getDaily().getFriday()));
            dailyValues.add(Float.valueOf(daiObject.getDaily().getSaturday()));
            dailyValues.add(Float.valueOf(daiObject.getDaily().getSunday()));

            // When graphView.hasValues rejects the list, the empty text is shown instead of bars.
            if (graphView.hasValues(dailyValues)) {
                graphView.setupData(dailyTitles, dailyValues, shouldAnimate);
            } else {
                makeDaiGraphEmpty();
            }
        } else {
            makeDaiGraphEmpty();
        }
    }

    private void showGraphMonth(boolean shouldAnimate) {
        // Works the same way as showGraphDaily, but draws the twelve monthly values.
        makeAllDaiGraphBtnsUnselected();
        tvDaiGraphBtnMonth.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dai_rectangle_light_bg_with_borders));
        tvDaiGraphBtnMonth.setTextColor(ContextCompat.getColor(mContext, R.color.colorAppDAIBtnsText));
        if (daiObject != null && daiObject.getMonthly() != null) {
            graphView.setVisibility(View.VISIBLE);
            tvDaiGraphEmpty.setVisibility(View.GONE);

            // Refilled from January to December to line up with monthlyTitles.
            monthlyValues.clear();
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getJanuary()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getFebruary()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getMarch()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getApril()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getMay()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getJune()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getJuly()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getAugust()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getSeptember()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getOctober()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getNovember()));
            monthlyValues.add(Float.valueOf(daiObject.getMonthly().getDecember()));

            if (graphView.hasValues(monthlyValues)) {
                graphView.setupData(monthlyTitles, monthlyValues, shouldAnimate);
            } else {
                makeDaiGraphEmpty();
            }
        } else {
            makeDaiGraphEmpty();
        }
    }

    private void showGraphYear(boolean shouldAnimate) {
        // Works like the other scopes, but both the labels and the values come from the server's
        // yearly block.
        makeAllDaiGraphBtnsUnselected();
        tvDaiGraphBtnYear.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dai_rectangle_light_bg_with_borders));
        tvDaiGraphBtnYear.setTextColor(ContextCompat.getColor(mContext, R.color.colorAppDAIBtnsText));
        if (daiObject != null && daiObject.getYearly() != null) {
            graphView.setVisibility(View.VISIBLE);
            tvDaiGraphEmpty.setVisibility(View.GONE);

            // Both lists are cleared and refilled together so that year labels and values stay
            // paired by position. Their lengths are not compared here.
            yearlyTitles.clear();
            yearlyValues.clear();
            yearlyTitles.addAll(daiObject.getYearly().getYears());
            yearlyValues.addAll(daiObject.getYearly().getValues());

            if (graphView.hasValues(yearlyValues)) {
                graphView.setupData(yearlyTitles, yearlyValues, shouldAnimate);
            } else {
                makeDaiGraphEmpty();
            }
        } else {
            makeDaiGraphEmpty();
        }
    }

    private void makeDaiGraphEmpty() {
        // Hides the graph and shows the empty text. Button highlighting is left as it is.
        graphView.setVisibility(View.GONE);
        tvDaiGraphEmpty.setVisibility(View.VISIBLE);
    }

    private void makeAllDaiGraphBtnsUnselected() {
        // Gives all three scope buttons the transparent bordered background and white text. The
        // show methods then highlight one of them.
        tvDaiGraphBtnYear.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dai_rectangle_transp_bg_with_borders));
        tvDaiGraphBtnYear.setTextColor(ContextCompat.getColor(mContext, R.color.colorAppWhite));
        tvDaiGraphBtnMonth.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dai_rectangle_transp_bg_with_borders));
        tvDaiGraphBtnMonth.setTextColor(ContextCompat.getColor(mContext, R.color.colorAppWhite));
        tvDaiGraphBtnDaily.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dai_rectangle_transp_bg_with_borders));
        tvDaiGraphBtnDaily.setTextColor(ContextCompat.getColor(mContext, R.color.colorAppWhite));
    }
    //Polling -------------------------------------------------------------------------------------------------------
    @Override
    public void onPollingUpdate() {
        // Polled refreshes pass true, so getData skips the spinner and the dialogs, and setData
        // keeps the current screen when the result is null.
        getData(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops while the screen is not visible and starts again in onStart.
        stopPolling();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling restarts only after a fetch has been started at least once. The first start
        // happens in setData.
        if (daiTask != null)
            startPolling();
    }

    //Get data from Api with polling
    private void getData(boolean fromPolling) {
        // First case: a user load with a connection shows the spinner and always starts a new
        // task.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            swipeRefreshLayout.setRefreshing(true);
            daiTask = new DaiTask().execute(false, null, null);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            // Second case: a polled load starts a task only when the previous one has finished, so
            // at most one fetch runs at a time.
            if (daiTask.getStatus() != AsyncTask.Status.PENDING && daiTask.getStatus() != AsyncTask.Status.RUNNING)
                daiTask = new DaiTask().execute(true, null, null);
        } else {
            // Third case: with no connection, a user load hides the spinner and shows an error
            // dialog, while a polled load is skipped silently.
            if (!fromPolling) {
                swipeRefreshLayout.setRefreshing(false);
                showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
            }
        }
    }

    //Parse data and show it in the current and graph sections (with polling)
    private void setData(DAIObject dai, boolean fromPolling) {
        // A null result from polling is ignored and the data already on screen is kept. A null
        // result from a user fetch shows the no-data dialog.
        if (dai != null || !fromPolling) {
            if (dai == null) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), DIALOG_NO_DATA);
            } else {
                // Polling is set up and started only after the first successful non-polling load,
                // and only while the screen is shown (else onStart starts it). Later polled
                // results never restart it.
                if (!fromPolling) {
                    initialPolling(mActivity);
                    startPollingWhileShown();
                }
                // Stored before the views are filled, because the graph methods read daiObject and
                // not the parameter.
                daiObject = dai;

                //Current section
                if (daiObject.getCurrentObject() != null) {
                    // Shows the index only if it is above 0. A value of 0 or below shows the
                    // not-available string, and the date falls back the same way when the
                    // timestamp is null.
                    tvDaiIndex.setText(daiObject.getCurrentObject().getIndex() > 0 ? String.valueOf(daiObject.getCurrentObject().getIndex()) : getString(R.string.string_na));
                    tvDaiDate.setText(daiObject.getCurrentObject().getTimestamp() != null ? Utils.getFormattedJustDate(daiObject.getCurrentObject().getTimestamp(), mContext) : getString(R.string.string_na));

                    int colorRes;
                    // Indexes 1 to 10 each map to their own colour. For example, 7 maps to
                    // colorAppDAI_7. Any other value, including 0, negatives and values above 10,
                    // maps to grey.
                    switch (daiObject.getCurrentObject().getIndex()) {
                        case 1:
                            colorRes = R.color.colorAppDAI_1;
                            break;
                        case 2:
                            colorRes = R.color.colorAppDAI_2;
                            break;
                        case 3:
                            colorRes = R.color.colorAppDAI_3;
                            break;
                        case 4:
                            colorRes = R.color.colorAppDAI_4;
                            break;
                        case 5:
                            colorRes = R.color.colorAppDAI_5;
                            break;
                        case 6:
                            colorRes = R.color.colorAppDAI_6;
                            break;
                        case 7:
                            colorRes = R.color.colorAppDAI_7;
                            break;
                        case 8:
                            colorRes = R.color.colorAppDAI_8;
                            break;
                        case 9:
                            colorRes = R.color.colorAppDAI_9;
                            break;
                        case 10:
                            colorRes = R.color.colorAppDAI_10;
                            break;
                        default:
                            colorRes = R.color.colorAppGrey;
                            break;
                    }

                    // The same colour tints both triangles and the circle, so they always match
                    // the current index.
                    DrawableCompat.setTint(ivDaiTriangleIncreasing.getDrawable(), ContextCompat.getColor(mContext, colorRes));
                    DrawableCompat.setTint(ivDaiTriangleDecreasing.getDrawable(), ContextCompat.getColor(mContext, colorRes));
                    DrawableCompat.setTint(ivDaiCircle.getDrawable(), ContextCompat.getColor(mContext, colorRes));

                    // The trend is compared as an exact, case-sensitive string. Any value other
                    // than the two known ones hides both triangles.
                    if (daiObject.getCurrentObject().getTrend().equals("Increasing")) {
                        ivDaiTriangleIncreasing.setVisibility(View.VISIBLE);
                        ivDaiTriangleDecreasing.setVisibility(View.INVISIBLE);
                    } else if (daiObject.getCurrentObject().getTrend().equals("Decreasing")) {
                        ivDaiTriangleIncreasing.setVisibility(View.INVISIBLE);
                        ivDaiTriangleDecreasing.setVisibility(View.VISIBLE);
                    } else {
                        ivDaiTriangleIncreasing.setVisibility(View.INVISIBLE);
                        ivDaiTriangleDecreasing.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // Without a current object only the triangles are hidden. The index and date
                    // text keep the values from the previous update.
                    ivDaiTriangleIncreasing.setVisibility(View.INVISIBLE);
                    ivDaiTriangleDecreasing.setVisibility(View.INVISIBLE);
                }

                //Graphs section
                if (daiObject != null) {
                    // Only the selected scope is redrawn. It animates for user loads and not for
                    // polled ones. If the selected scope's block is null, the graph already on
                    // screen stays unchanged.
                    if (selectedDaiGraphScopeView == tvDaiGraphBtnDaily && daiObject.getDaily() != null) {
                        showGraphDaily(!fromPolling);
                    } else if (selectedDaiGraphScopeView == tvDaiGraphBtnMonth && daiObject.getMonthly() != null) {
                        showGraphMonth(!fromPolling);
                    } else if (selectedDaiGraphScopeView == tvDaiGraphBtnYear && daiObject.getYearly() != null) {
                        showGraphYear(!fromPolling);
                    }
                }




            }

        }

        // Every non-polling result hides the spinner after the delay, including a null one. Polled
        // results never touch the spinner.
        if (!fromPolling)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);

    }

    //Get data async from Api and return parsed Object
    public class DaiTask extends AsyncTask<Boolean, Void, DAIObject> {
        /**
         * Read from the first execute argument in the background thread and used in onPostExecute.
         * The other two arguments are ignored.
         */
        private boolean fromPolling = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected DAIObject doInBackground(Boolean... params) {
            fromPolling = params[0];
            try {
                // A new adapter and service proxy are built on every run. The call is synchronous,
                // which is why it sits in doInBackground.
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetDai getDai = restAdapter.create(IzmirApi.GetDai.class);
                JsonObject resp = getDai.getDai();

                // A null response body gives a null result, which setData treats as "no data".
                if (resp != null)
                    return new DAIObject(resp);

            } catch (final RetrofitError e) {
                // Retrofit failures are logged, and their message is shown as a toast. The toast
                // is posted to the UI thread because doInBackground runs off it. The task then
                // returns null.
                Timber.e(e);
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
        protected void onPostExecute(DAIObject daiObject) {
            // Runs on the main thread and hands the result, together with the polling flag, to
            // setData.
            setData(daiObject, fromPolling);
        }

    }
}
