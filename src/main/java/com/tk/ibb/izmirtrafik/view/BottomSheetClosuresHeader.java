package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.Closure;
import com.tk.ibb.izmirtrafik.utils.Utils;

/**
 * Class representing inflated closure marker header for closures bottom sheet
 */
public class BottomSheetClosuresHeader extends LinearLayout {
    /* Private widgets */
    private TextView tvBtsHeaderClosuresName;
    private LinearLayout llBtsHeaderClosuresClose;
    private TextView tvBtsHeaderClosuresDate;

    /* Private vars */
    private Context mContext;
    private BaseActivity mActivity;
    private IBottomSheetCallbacks callbacks;

    /**
     * Default constructor.
     *
     * @param context app's context
     */
    public BottomSheetClosuresHeader(Context context) {
        this(context, null);
    }

    /**
     * Default constructor.
     *
     * @param context app's context
     * @param attrs   attributes from xml
     */
    public BottomSheetClosuresHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor.
     *
     * @param context      app's context
     * @param attrs        attributes from xml
     * @param defStyleAttr default style resource id
     */
    public BottomSheetClosuresHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
        // The context must be a BaseActivity; it supplies the fallback string.
        this.mActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tvBtsHeaderClosuresName = (TextView) findViewById(R.id.tv_bts_header_closures_name);
        llBtsHeaderClosuresClose = (LinearLayout) findViewById(R.id.ll_bts_header_closures_close);
        tvBtsHeaderClosuresDate = (TextView) findViewById(R.id.tv_bts_header_closures_date);
    }

    /**
     * Prepare all necessary config and data for rendering.
     *
     * @param closure Closure object for the clicked closure
     */
    public void setupData(Closure closure) {
        // A null closure leaves both title and date unchanged.
        if (closure != null) {
            // A null or empty title falls back to string_na.
            if (closure.getTitle() != null && closure.getTitle().length() > 0) {
                tvBtsHeaderClosuresName.setText(closure.getTitle());
            } else {
                tvBtsHeaderClosuresName.setText(mActivity.getString(R.string.string_na));
            }

            String date;

            // Both ends give "from – to" joined by an en dash; only one end shows that single
            // date; neither shows string_na.
            if (closure.getFrom() != null && closure.getTo() != null) {
                date = Utils.getFormattedDateAndTime(closure.getFrom(), mContext) + " – " +
                        Utils.getFormattedDateAndTime(closure.getTo(), mContext);
            } else if (closure.getFrom() != null && closure.getTo() == null) {
                date = Utils.getFormattedDateAndTime(closure.getFrom(), mContext);
            } else if (closure.getFrom() == null && closure.getTo() != null) {
                date = Utils.getFormattedDateAndTime(closure.getTo(), mContext);
            } else {
                date = mActivity.getString(R.string.string_na);
            }

            tvBtsHeaderClosuresDate.setText(date);
        }
    }

    /**
     * Setup callbacks for view content.
     *
     * @param btsMarkerCallbacks callbacks
     */
    public void setupCallbacks(IBottomSheetCallbacks btsMarkerCallbacks) {
        this.callbacks = btsMarkerCallbacks;
        // With null callbacks the close button is not wired, and any listener set earlier is
        // removed.
        if (callbacks != null) {
            llBtsHeaderClosuresClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field when clicked, so it calls whatever callbacks were last
                    // stored.
                    callbacks.onBtsClose();
                }
            });
        } else {
            llBtsHeaderClosuresClose.setOnClickListener(null);
        }
    }

    /**
     * Callbacks for closures header.
     */
    public interface IBottomSheetCallbacks {
        /**
         * Notifies that user has clicked to close action.
         */
        void onBtsClose();
    }
}
