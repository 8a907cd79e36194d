/*
 * Draws a simple bar chart as a row of titles and a row of bars, with each slot taking an equal
 * share of the width. setupData builds the titles first, which sets the per-slot weight that the
 * bars then reuse. Bars passed without titles therefore keep the weight from the previous call, or
 * 0 at first. Each bar's image comes from the drawable array set through
 * setGraphBarsBackgroundDrawable, which must be set before any bar is drawn. Bars can slide up
 * into place one after another.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;

import java.util.List;

public class GraphView extends RelativeLayout {

    private static final long BAR_ANIMATION_TIME = 1500; //1.5 sec
    private static final long BAR_ANIMATION_START_DELAY = 100; //0.1 sec

    private Context mContext;
    private BaseActivity mActivity;

    private LinearLayout llBars;
    private LinearLayout llTitles;
    /**
     * Share of width per slot, 1 divided by the title count; with 4 titles each slot gets 0.25.
     */
    private float itemWidthWeight;
    /**
     * Indexed by the rounded bar value; see resolveGraphBarBg.
     */
    private Integer[] barDrawableIds;
    /**
     * Stays 0 until setGraphBarsTitlesColor is called, so that call should come before setupData.
     */
    private int titlesColor;

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        llBars = (LinearLayout) findViewById(R.id.graph_bars);
        llTitles = (LinearLayout) findViewById(R.id.graph_titles);
    }

    public void setupData(List<String> titles, List<Float> bars, boolean shouldAnimate){
        //If titles exist set them to slots
        if(titles != null && titles.size() > 0){
            itemWidthWeight = 1f / titles.size();
            llTitles.removeAllViews();
            for (String title : titles) {
                TextView tvTitle = (TextView) mActivity.getInflater().inflate(R.layout.layout_graph_title_view, null);
                llTitles.addView(tvTitle);
                tvTitle.setText(title);
                tvTitle.setTextColor(titlesColor);
                // More than 8 titles switch to the tiny text size so the labels fit in narrower
                // slots.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(titles.size() > 8 ? R.dimen.text_tiny : R.dimen.text_medium));
                LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                // Zero width with a weight lets the LinearLayout split the row evenly among the
                // titles.
                titleLp.width = 0;
                titleLp.weight = itemWidthWeight;
                tvTitle.setLayoutParams(titleLp);
            }
        }

        //If bars exist set them to slots
        if(bars != null && bars.size() > 0){
            llBars.removeAllViews();
            for (int i = 0; i< bars.size(); i++) {
                Float bar = bars.get(i);
                // A negative value draws no bar; an empty view keeps its slot, so the later bars
                // stay under their titles.
                if(bar >= 0) {
                    LinearLayout barLL = (LinearLayout) mActivity.getInflater().inflate(R.layout.layout_graph_bar_view, null);
                    llBars.addView(barLL);
                    ImageView ivBar = (ImageView) barLL.findViewById(R.id.iv_graph_bar);
                    ivBar.setImageDrawable(ContextCompat.getDrawable(mContext, resolveGraphBarBg(bar)));
                    LinearLayout.LayoutParams barLL_lp = (LinearLayout.LayoutParams) barLL.getLayoutParams();
                    barLL_lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    barLL_lp.weight = itemWidthWeight;
                    barLL.setLayoutParams(barLL_lp);
                    LinearLayout.LayoutParams ivBarLp = (LinearLayout.LayoutParams) ivBar.getLayoutParams();
                    // A value of 7 gives the image weight 0.7 inside its slot, so the value sets
                    // the bar's share of the slot's height.
                    ivBarLp.weight = bar / 10f;
                    ivBar.setLayoutParams(ivBarLp);
                    //Animate bars
                    if (shouldAnimate) {
                        // Each bar starts pushed down by its own share of the container height and
                        // slides back to 0; bar i starts i times 100 ms later, so the bar at index
                        // 3 waits 300 ms.
                        ivBar.setTranslationY(llBars.getHeight() * bar / 10f);
                        ivBar.animate().translationY(0)
                                .setDuration(BAR_ANIMATION_TIME)
                                .setStartDelay(i * BAR_ANIMATION_START_DELAY)
                                .start();
                    }
                } else {
                    llBars.addView(new View(mContext), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, itemWidthWeight));
                }
            }
        }
    }

    /**
     * True when at least one entry is 0 or more, matching the entries setupData draws as bars; a
     * null or all-negative list gives false.
     */
    public boolean hasValues(List<Float> graphData) {
        if(graphData != null)
            for (Float data : graphData) {
                if(data >= 0)
                    return true;
            }
        return false;
    }

    private int resolveGraphBarBg(float value){
        int roundedValue = Math.round(value);
        // Values that round past the end of the array fall back to the first drawable: with 5 ids,
        // 4.6 rounds to 5 and uses index 0.
        if(roundedValue >= barDrawableIds.length){
            return barDrawableIds[0];
        } else {
            return barDrawableIds[roundedValue];
        }
    }

    public void setGraphBarsBackgroundDrawable(Integer[] ids) {
        this.barDrawableIds = ids;
    }

    public void setGraphBarsTitlesColor(int color) {
        this.titlesColor = color;
    }
}
