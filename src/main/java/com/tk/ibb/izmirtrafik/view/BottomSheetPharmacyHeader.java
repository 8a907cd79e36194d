/*
 * Shows the top row of the pharmacy bottom sheet: the pharmacy name, a status label and a close
 * area. onFinishInflate resolves the views, setupData maps the status text to a display string,
 * and setupCallbacks connects the close area to a listener stored in a field. Both setup methods
 * depend on onFinishInflate having run first.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.model.Pharmacy;

public class BottomSheetPharmacyHeader extends LinearLayout {

    private Context mContext;

    private TextView tvBtsHeaderPharmacyName,
            tvBtsHeaderPharmacyState;

    private LinearLayout llBtsHeaderPharmacyClose;


    public BottomSheetPharmacyHeader(Context context) {
        this(context, null);
    }


    public BottomSheetPharmacyHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public BottomSheetPharmacyHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tvBtsHeaderPharmacyName = (TextView) findViewById(R.id.tv_bts_header_pharmacy_name);
        llBtsHeaderPharmacyClose = (LinearLayout) findViewById(R.id.ll_bts_header_pharmacy_close);
        tvBtsHeaderPharmacyState = (TextView) findViewById(R.id.tv_bts_header_pharmacy_state);
    }


    /**
     * Null data is ignored and leaves the previous name and state in place.
     */
    public void setupData(Pharmacy data) {
        if (data != null) {
            // displays pharmacy business name
            tvBtsHeaderPharmacyName.setText(data.getName());

            // handles pharmacy open state
            String state;
            // The status is matched case-sensitively against exactly "Opened", "Closing" and
            // "Closed". Any other value, including null or "opened" in lower case, shows the N/A
            // string.
            if (data.getStatus() != null && data.getStatus().equals("Opened")) {
                state = mContext.getString(R.string.workspace_pharmacy_opened);
            } else if (data.getStatus() != null && data.getStatus().equals("Closing")) {
                state = mContext.getString(R.string.workspace_pharmacy_closing);
            } else if (data.getStatus() != null && data.getStatus().equals("Closed")) {
                state = mContext.getString(R.string.workspace_pharmacy_closed);
            } else {
                state = mContext.getString(R.string.string_na);
            }

            tvBtsHeaderPharmacyState.setText(state);
        }
    }


    /**
     * Passing null clears the click listener, so taps on the close area do nothing.
     */
    public void setupCallbacks(IBottomSheetCallbacks btsMarkerCallbacks) {
        callbacks = btsMarkerCallbacks;

        if (callbacks != null) {
            // close current bts view
            llBtsHeaderPharmacyClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callbacks field is read when the tap happens.
                    callbacks.onBtsClose();
                }
            });
        } else {
            llBtsHeaderPharmacyClose.setOnClickListener(null);
        }
    }


    /**
     * Holds the listener most recently passed to setupCallbacks.
     */
    private IBottomSheetCallbacks callbacks;

    /**
     * Has the same shape as the pedestrian header's interface but is a separate type, so a host
     * must implement each one to receive both close events.
     */
    public interface IBottomSheetCallbacks {
        void onBtsClose();
    }


}
