/*
 * A bottom-sheet header for an accident, showing its title and its from/to time range. It also
 * forwards clicks on a close row to a registered callback. Views are bound in onFinishInflate, and
 * both setupData and setupCallbacks depend on that having happened first.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.Accident;
import com.tk.ibb.izmirtrafik.utils.Utils;

public class BottomSheetAccidentsHeader extends LinearLayout {

    private Context mContext;
    private BaseActivity mActivity;
    private IBottomSheetCallbacks callbacks;

    private TextView tvBtsHeaderAccidentsName;
    private LinearLayout llBtsHeaderAccidentsClose;
    private TextView tvBtsHeaderAccidentsDate;

    public BottomSheetAccidentsHeader(Context context) {
        this(context, null);
    }

    public BottomSheetAccidentsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetAccidentsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Requires a BaseActivity context; any other context type fails this cast at construction.
        mActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvBtsHeaderAccidentsName = (TextView) findViewById(R.id.tv_bts_header_accidents_name);
        llBtsHeaderAccidentsClose = (LinearLayout) findViewById(R.id.ll_bts_header_accidents_close);
        tvBtsHeaderAccidentsDate = (TextView) findViewById(R.id.tv_bts_header_accidents_date);
    }

    /**
     * A null accident leaves the previous contents unchanged. An empty or null title falls back to
     * the "not available" string.
     */
    public void setupData(Accident accident) {
        if (accident != null) {
            String accidentTitle = accident.getTitle();
            if (accidentTitle != null && accidentTitle.length() > 0) {
                tvBtsHeaderAccidentsName.setText(accidentTitle);
            } else {
                tvBtsHeaderAccidentsName.setText(mActivity.getString(R.string.string_na));
            }
            String date;
            // With both ends present the range is joined by an en dash. With one end present only
            // that one is shown, and with neither the "not available" string is used.
            if (accident.getFrom() != null && accident.getTo() != null) {
                date = Utils.getFormattedDateAndTime(accident.getFrom(), mContext) + " – " + Utils.getFormattedDateAndTime(accident.getTo(), mContext);
            } else if (accident.getFrom() != null && accident.getTo() == null) {
                date = Utils.getFormattedDateAndTime(accident.getFrom(), mContext);
            } else if (accident.getFrom() == null && accident.getTo() != null) {
                date = Utils.getFormattedDateAndTime(accident.getTo(), mContext);
            } else {
                date = mActivity.getString(R.string.string_na);
            }
            tvBtsHeaderAccidentsDate.setText(date);
        }
    }

    /**
     * Registering a non-null callback makes the close row call onBtsClose on each click. Passing
     * null detaches the click listener.
     */
    public void setupCallbacks(IBottomSheetCallbacks btsMarkerCallbacks) {
        callbacks = btsMarkerCallbacks;
        if (callbacks != null) {
            llBtsHeaderAccidentsClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onBtsClose();
                }
            });
        } else {
            llBtsHeaderAccidentsClose.setOnClickListener(null);
        }
    }

    /**
     * Implemented by the owner of the bottom sheet to learn when the user tapped the close row.
     */
    public interface IBottomSheetCallbacks {
        void onBtsClose();
    }
}
