/*
 * A bottom-sheet content view that shows an accident's description, or the "not available" string
 * when the description is null or empty. The text view is found after inflation, so setupData only
 * works after onFinishInflate has run.
 */
package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.Accident;

public class BottomSheetAccidentsContent extends LinearLayout {

    private Context mContext;
    private BaseActivity mActivity;
    private TextView tvBtsContentDescription;

    public BottomSheetAccidentsContent(Context context) {
        this(context, null);
    }

    public BottomSheetAccidentsContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetAccidentsContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // The cast requires that this view is built with a BaseActivity context; any other context
        // throws here.
        mActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvBtsContentDescription = (TextView) findViewById(R.id.tv_bts_content_description);
    }

    /**
     * A null accident leaves the previous text in place.
     */
    public void setupData(Accident accident) {
        if (accident != null) {
            if (accident.getDescription() != null && accident.getDescription().length() > 0) {
                tvBtsContentDescription.setText(accident.getDescription());
            } else {
                tvBtsContentDescription.setText(mActivity.getString(R.string.string_na));
            }
        }
    }

}
