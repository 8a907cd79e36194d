/*
 * A bottom-sheet content view that shows a bus's delay and occupancy. Each value has its own row,
 * which is hidden when the model reports Integer.MIN_VALUE for it. The value text views are looked
 * up inside their row containers after inflation, so setupData must come after onFinishInflate.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.model.Bus;

import java.util.Locale;

public class BottomSheetBusLinesContent extends LinearLayout {

    private Context mContext;

    private LinearLayout llBtsBusLinesDelay;
    private LinearLayout llBtsBusLinesOccupancy;

    private TextView tvBtsContentBusLinesDelayTitle;
    private TextView tvBtsContentBusLinesDelayValue;

    private TextView tvBtsContentBusLinesOccupancy;

    public BottomSheetBusLinesContent(Context context) {
        this(context, null);
    }

    public BottomSheetBusLinesContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetBusLinesContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        llBtsBusLinesDelay = (LinearLayout) findViewById(R.id.ll_bts_bus_lines_delay);
        llBtsBusLinesOccupancy = (LinearLayout) findViewById(R.id.ll_bts_bus_lines_occupancy);
        // The lookups are scoped to each row container, so ids repeated elsewhere in the sheet
        // resolve to the views in this row.
        tvBtsContentBusLinesDelayValue = (TextView) llBtsBusLinesDelay.findViewById(R.id.tv_bts_bus_lines_delay_value);
        tvBtsContentBusLinesDelayTitle = (TextView) llBtsBusLinesDelay.findViewById(R.id.tv_bts_bus_lines_delay_title);
        tvBtsContentBusLinesOccupancy = (TextView) llBtsBusLinesOccupancy.findViewById(R.id.tv_bts_bus_lines_occupancy_value);
    }

    /**
     * A null bus leaves the rows as they are. Integer.MIN_VALUE marks a missing value, and
     * excluding it also keeps Math.abs from overflowing below.
     */
    public void setupData(Bus bus) {
        if (bus != null) {
            if (bus.getDelay() > Integer.MIN_VALUE) {
                llBtsBusLinesDelay.setVisibility(VISIBLE);
                // A negative delay means the bus is early and takes the "ahead" title. Zero or
                // positive takes the "delay" title.
                if (bus.getDelay() < 0) {
                    tvBtsContentBusLinesDelayTitle.setText(mContext.getString(R.string.bus_lines_ahead));
                } else {
                    tvBtsContentBusLinesDelayTitle.setText(mContext.getString(R.string.bus_lines_delay));
                }
                // The delay is treated as seconds. Above 60 it splits into minutes and seconds, so
                // -125 gives "ahead" with "2 min 5 sec". Exactly 60 stays as "60 sec".
                int difference = Math.abs(bus.getDelay());
                String formattedDuration;
                if (difference > 60) {
                    formattedDuration = String.format(Locale.getDefault(), "%d ", difference / 60) + mContext.getString(R.string.bus_lines_min) + String.format(Locale.getDefault(), " %d ", difference % 60) + mContext.getString(R.string.bus_lines_sec);
                } else {
                    formattedDuration = difference + " " + mContext.getString(R.string.bus_lines_sec);
                }
                tvBtsContentBusLinesDelayValue.setText(formattedDuration);
            } else {
                llBtsBusLinesDelay.setVisibility(GONE);
            }
            // Occupancy is shown as a raw integer, and its row is hidden under the same sentinel
            // rule as delay.
            if (bus.getOccupancy() > Integer.MIN_VALUE) {
                llBtsBusLinesOccupancy.setVisibility(VISIBLE);
                tvBtsContentBusLinesOccupancy.setText(String.valueOf(bus.getOccupancy()));
            } else {
                llBtsBusLinesOccupancy.setVisibility(GONE);
            }
        }
    }

}
