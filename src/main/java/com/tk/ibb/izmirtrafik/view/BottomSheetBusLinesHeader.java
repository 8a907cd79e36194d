/*
 * A bottom-sheet header for a bus, showing its line, vehicle number, delay and occupancy. It also
 * forwards taps on a close row to a registered callback. Unlike the content view, it shows the
 * "not available" string when a value is missing instead of hiding a row. Views are bound in
 * onFinishInflate, so setupData and setupCallbacks must come after inflation.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.Bus;

import java.util.Locale;

public class BottomSheetBusLinesHeader extends LinearLayout {

    private Context mContext;
    private BaseActivity mActivity;
    private IBottomSheetCallbacks callbacks;

    private LinearLayout llBtsHeaderBusLineClose;
    private TextView tvBtsBusLinesLine;
    private TextView tvBtsBusLinesBus;
    private TextView tvBtsBusLinesDelayTitle;
    private TextView tvBtsBusLinesDelayValue;
    private TextView tvBtsBusLinesOccupancy;

    public BottomSheetBusLinesHeader(Context context) {
        this(context, null);
    }

    public BottomSheetBusLinesHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetBusLinesHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Requires a BaseActivity context. Text lookups below use mContext, which is the same
        // object.
        mActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        llBtsHeaderBusLineClose = (LinearLayout) findViewById(R.id.ll_bts_header_bus_line_close);
        // These ids match those used by the content view. findViewById searches only this view's
        // own descendants, so these resolve to the header's copies.
        tvBtsBusLinesDelayValue = (TextView) findViewById(R.id.tv_bts_bus_lines_delay_value);
        tvBtsBusLinesDelayTitle = (TextView) findViewById(R.id.tv_bts_bus_lines_delay_title);
        tvBtsBusLinesOccupancy = (TextView) findViewById(R.id.tv_bts_bus_lines_occupancy_value);
        tvBtsBusLinesLine = (TextView) findViewById(R.id.tv_bts_bus_lines_line_value);
        tvBtsBusLinesBus = (TextView) findViewById(R.id.tv_bts_bus_lines_bus_value);
    }

    /**
     * A null bus leaves all fields unchanged. Null or empty line and number strings fall back to
     * "not available".
     */
    public void setupData(Bus bus) {
        if (bus != null) {
            if (bus.getLine() != null && bus.getLine().length() > 0) {
                tvBtsBusLinesLine.setText(bus.getLine());
            } else {
                tvBtsBusLinesLine.setText(mContext.getString(R.string.string_na));
            }
            if (bus.getNumber() != null && bus.getNumber().length() > 0) {
                tvBtsBusLinesBus.setText(bus.getNumber());
            } else {
                tvBtsBusLinesBus.setText(mContext.getString(R.string.string_na));
            }
            // Integer.MIN_VALUE means the delay is unknown. In that case only the value reads "not
            // available" and the title text is left unchanged.
            if (bus.getDelay() > Integer.MIN_VALUE) {
                // A negative delay means the bus is running early and takes the "ahead" title.
                if (bus.getDelay() < 0) {
                    tvBtsBusLinesDelayTitle.setText(mContext.getString(R.string.bus_lines_ahead));
                } else {
                    tvBtsBusLinesDelayTitle.setText(mContext.getString(R.string.bus_lines_delay));
                }
                // The sign is dropped after choosing the title. Values above 60 seconds are shown
                // as minutes plus remaining seconds, so 61 gives "1 min 1 sec" while 45 gives "45
                // sec".
                int difference = Math.abs(bus.getDelay());
                String formattedDuration;
                if (difference > 60) {
                    formattedDuration = String.format(Locale.getDefault(), "%d ", difference / 60) + mContext.getString(R.string.bus_lines_min) + String.format(Locale.getDefault(), " %d ", difference % 60) + mContext.getString(R.string.bus_lines_sec);
                } else {
                    formattedDuration = difference + " " + mContext.getString(R.string.bus_lines_sec);
                }
                tvBtsBusLinesDelayValue.setText(formattedDuration);
            } else {
                tvBtsBusLinesDelayValue.setText(mContext.getString(R.string.string_na));
            }
            // Occupancy is written as a plain number, or "not available" for the sentinel.
            if (bus.getOccupancy() > Integer.MIN_VALUE) {
                tvBtsBusLinesOccupancy.setText(String.valueOf(bus.getOccupancy()));
            } else {
                tvBtsBusLinesOccupancy.setText(mContext.getString(R.string.string_na));
            }
        }
    }

    /**
     * A non-null callback is invoked on each tap of the close row. Passing null removes the
     * listener so taps do nothing.
     */
    public void setupCallbacks(IBottomSheetCallbacks btsMarkerCallbacks) {
        callbacks = btsMarkerCallbacks;
        if (callbacks != null) {
            llBtsHeaderBusLineClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onBtsClose();
                }
            });
        } else {
            llBtsHeaderBusLineClose.setOnClickListener(null);
        }
    }

    /**
     * Implemented by the sheet's owner to close the sheet when the header's close row is tapped.
     */
    public interface IBottomSheetCallbacks {
        void onBtsClose();
    }
}
