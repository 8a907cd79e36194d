/*
 * Shows a parking lot's name and live availability in a bottom-sheet header, and forwards the
 * close button to a listener. After inflation, onFinishInflate binds the child views. setupData
 * fills the texts and setupCallbacks attaches or clears the close handler; both need the bound
 * views.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.model.ParkingLot;

public class BottomSheetParkingHeader extends LinearLayout {

    private Context mContext;
    private TextView tvBtsHeaderParkingName;
    private LinearLayout llBtsHeaderParkingClose;
    private TextView tvBtsHeaderParkingFreeSpaces;
    private TextView tvBtsHeaderParkingFreeOutOf;
    private ImageView ivBtsHeaderParkingDisabledIcon;
    private TextView tvBtsHeaderParkingDisabledCount;

    private IBottomSheetCallbacks callbacks;

    /**
     * Receives the close tap. The implementer is expected to dismiss the sheet.
     */
    public interface IBottomSheetCallbacks {
        void onBtsClose();
    }

    public BottomSheetParkingHeader(Context context) {
        this(context, null);
    }

    public BottomSheetParkingHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetParkingHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvBtsHeaderParkingName = findViewById(R.id.tv_bts_header_parking_name);
        llBtsHeaderParkingClose = findViewById(R.id.ll_bts_header_parking_close);

        tvBtsHeaderParkingFreeSpaces = findViewById(R.id.tv_bts_header_parking_free_spaces);
        tvBtsHeaderParkingFreeOutOf = findViewById(R.id.tv_bts_header_parking_free_out_of);
        ivBtsHeaderParkingDisabledIcon = findViewById(R.id.iv_bts_header_parking_disabled);
        tvBtsHeaderParkingDisabledCount = findViewById(R.id.tv_bts_header_parking_handicap_count);
    }

    /**
     * A null lot returns early and leaves the previous texts shown. Negative counts are treated as
     * missing data and show the N/A string.
     */
    public void setupData(ParkingLot lot) {
        if (lot == null) {
            return;
        }

        tvBtsHeaderParkingName.setText(lot.getName());

        //
        // Occupancy
        //
        tvBtsHeaderParkingFreeSpaces.setText(lot.getOccupancy() != null && lot.getOccupancy().getTotal() != null && lot.getOccupancy().getTotal().getFree() >=0
                ? String.valueOf(lot.getOccupancy().getTotal().getFree()) : mContext.getString(R.string.string_na));

        // The capacity is free plus occupied, so 12 free and 38 occupied show the "out of" text
        // followed by " 50". If either count is negative or absent, N/A follows the "out of" text
        // instead.
        tvBtsHeaderParkingFreeOutOf.setText(
            lot.getOccupancy() != null
                && lot.getOccupancy().getTotal() != null
                && lot.getOccupancy().getTotal().getFree() >=0
                && lot.getOccupancy().getTotal().getOccupied() >= 0 ?
                    mContext.getString(R.string.workspace_parking_bts_out_of) + " " + String.valueOf(lot.getOccupancy().getTotal().getFree() + lot.getOccupancy().getTotal().getOccupied()) :
                    mContext.getString(R.string.workspace_parking_bts_out_of) + " " +  mContext.getString(R.string.string_na));

        // Hide disabled icon and count if there's no data
        if (lot.getOccupancy() == null || lot.getOccupancy().getDisabled() == null || lot.getOccupancy().getDisabled().getFree() < 0) {
            tvBtsHeaderParkingDisabledCount.setVisibility(GONE);
            ivBtsHeaderParkingDisabledIcon.setVisibility(GONE);
        } else {
            // Only the free disabled-space count is shown; the disabled occupied count is not used
            // here.
            tvBtsHeaderParkingDisabledCount.setText(String.valueOf(lot.getOccupancy().getDisabled().getFree()));
            tvBtsHeaderParkingDisabledCount.setVisibility(VISIBLE);
            ivBtsHeaderParkingDisabledIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Passing null removes the close listener, so taps on the close area then do nothing.
     */
    public void setupCallbacks(IBottomSheetCallbacks btsMarkerCallbacks) {
        this.callbacks = btsMarkerCallbacks;

        if (callbacks != null) {
            llBtsHeaderParkingClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onBtsClose();
                }
            });
        } else {
            llBtsHeaderParkingClose.setOnClickListener(null);
        }
    }
}
