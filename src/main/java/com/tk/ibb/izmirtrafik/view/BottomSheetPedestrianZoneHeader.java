/*
 * Shows the top row of the pedestrian-zone bottom sheet: the zone name, its open state and a close
 * area. onFinishInflate resolves the three views, setupData fills in the text, and setupCallbacks
 * connects the close area to a listener kept in a field. Both setup methods depend on
 * onFinishInflate having run first.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.model.PedestrianZoneZone;

public class BottomSheetPedestrianZoneHeader extends LinearLayout {

    private Context mContext;

    private TextView tvBtsHeaderPedestrianName,
                     tvBtsHeaderPedestrianState;

    private LinearLayout llBtsHeaderPedestrianClose;


    public BottomSheetPedestrianZoneHeader(Context context) {
        this(context, null);
    }


    public BottomSheetPedestrianZoneHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public BottomSheetPedestrianZoneHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tvBtsHeaderPedestrianName = (TextView) findViewById(R.id.tv_bts_header_pedestrian_name);
        llBtsHeaderPedestrianClose = (LinearLayout) findViewById(R.id.ll_bts_header_pedestrian_close);
        tvBtsHeaderPedestrianState = (TextView) findViewById(R.id.tv_bts_header_pedestrian_state);
    }


    /**
     * Null data is ignored and leaves the previous name and state on screen.
     */
    public void setupData(PedestrianZoneZone data) {
        if (data != null) {
            // displays pedestrian zone polygon name
            tvBtsHeaderPedestrianName.setText(data.getName());

            // handles pedestrian zone polygon open state
            String state;
            // isOpen returns a nullable Boolean, so it is checked for null before it is unboxed:
            // true shows the opened string, false shows closed, and null falls through to the N/A
            // string.
            if (data.isOpen() != null && data.isOpen()) {
                state = mContext.getString(R.string.workspace_pedestrian_zone_opened);
            } else if (data.isOpen() != null && !data.isOpen()) {
                state = mContext.getString(R.string.workspace_pedestrian_zone_closed);
            } else {
                state = mContext.getString(R.string.string_na);
            }

            tvBtsHeaderPedestrianState.setText(state);
        }
    }


    /**
     * Passing null removes the click listener, so the close area stops responding to taps.
     */
    public void setupCallbacks(IBottomSheetCallbacks btsMarkerCallbacks) {
        callbacks = btsMarkerCallbacks;

        if (callbacks != null) {
            // close current bts view
            llBtsHeaderPedestrianClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callbacks field is read when the tap happens, not when the listener is
                    // created.
                    callbacks.onBtsClose();
                }
            });
        } else {
            llBtsHeaderPedestrianClose.setOnClickListener(null);
        }
    }


    /**
     * Holds the listener most recently passed to setupCallbacks.
     */
    private IBottomSheetCallbacks callbacks;
    /**
     * Implemented by the host to react when the header's close area is tapped.
     */
    public interface IBottomSheetCallbacks {
        void onBtsClose();
    }


}
