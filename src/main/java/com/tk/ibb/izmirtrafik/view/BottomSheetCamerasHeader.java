package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.model.Camera;

/**
 * Class representing inflated camera header for cameras bottom sheet
 */
public class BottomSheetCamerasHeader extends LinearLayout {
    /* Private widgets */
    private TextView tvBtsHeaderCameraName;
    private LinearLayout llBtsHeaderCameraClose;

    /* Private vars */
    private Context mContext;
    private BaseActivity mActivity;
    private IBottomSheetCallbacks callbacks;

    /**
     * Default constructor.
     *
     * @param context app's context
     */
    public BottomSheetCamerasHeader(Context context) {
        this(context, null);
    }

    /**
     * Default constructor.
     *
     * @param context app's context
     * @param attrs   attributes from xml
     */
    public BottomSheetCamerasHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor.
     *
     * @param context      app's context
     * @param attrs        attributes from xml
     * @param defStyleAttr default style resource id
     */
    public BottomSheetCamerasHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
        // The context must be a BaseActivity; it supplies the fallback string.
        this.mActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tvBtsHeaderCameraName = (TextView) findViewById(R.id.tv_bts_header_camera_name);
        llBtsHeaderCameraClose = (LinearLayout) findViewById(R.id.ll_bts_header_camera_close);
    }

    /**
     * Prepare all necessary config and data for rendering.
     *
     * @param camera Camera object for the clicked camera
     */
    public void setupData(Camera camera) {
        // A null camera leaves the current header text unchanged.
        if (camera != null) {
            String cameraName = camera.getName();
            // A null or empty camera name falls back to string_na.
            if (cameraName != null && cameraName.length() > 0) {
                tvBtsHeaderCameraName.setText(cameraName);
            } else {
                tvBtsHeaderCameraName.setText(mActivity.getString(R.string.string_na));
            }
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
            llBtsHeaderCameraClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field when clicked, so it calls whatever callbacks were last
                    // stored.
                    callbacks.onBtsClose();
                }
            });
        } else {
            llBtsHeaderCameraClose.setOnClickListener(null);
        }
    }

    /**
     * Callbacks for cameras header.
     */
    public interface IBottomSheetCallbacks {
        /**
         * Notifies that user has clicked the close action.
         */
        void onBtsClose();
    }
}
