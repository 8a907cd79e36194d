package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.Closure;

/**
 * Class representing inflated content for closures bottom sheet
 */
public class BottomSheetClosuresContent extends LinearLayout {
    /* Private widgets */
    private TextView tvBtsContentDescription;

    /* Private vars */
    private Context mContext;
    private BaseActivity mActivity;

    /**
     * Default constructor.
     *
     * @param context app's context
     */
    public BottomSheetClosuresContent(Context context) {
        this(context, null);
    }

    /**
     * Default constructor.
     *
     * @param context app's context
     * @param attrs   attributes from xml
     */
    public BottomSheetClosuresContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor.
     *
     * @param context      app's context
     * @param attrs        attributes from xml
     * @param defStyleAttr default style resource id
     */
    public BottomSheetClosuresContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
        // The context must be a BaseActivity; it supplies the fallback string.
        this.mActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tvBtsContentDescription = (TextView) findViewById(R.id.tv_bts_content_description);
    }

    /**
     * Prepare all necessary config and data for rendering.
     *
     * @param closure Closure object for the clicked closure
     */
    public void setupData(Closure closure) {
        // A null closure leaves the current description unchanged.
        if (closure != null) {
            // A null or empty description falls back to string_na.
            if (closure.getDescription() != null && closure.getDescription().length() > 0) {
                tvBtsContentDescription.setText(closure.getDescription());
            } else {
                tvBtsContentDescription.setText(mActivity.getString(R.string.string_na));
            }
        }
    }
}
