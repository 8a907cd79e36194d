package com.tk.ibb.izmirtrafik.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.longdo.mjpegviewer.MjpegView;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.CamerasWorkspaceActivity;
import com.tk.ibb.izmirtrafik.model.Camera;
import com.tk.ibb.izmirtrafik.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

/**
 * Class representing inflated content for cameras bottom sheet
 */
public class BottomSheetCamerasContent extends RelativeLayout {
    /**
     * Delay in milliseconds between a reported load error and showing the camera-off UI.
     */
    private static final long LOAD_STREAM_TIMEOUT = 2000;

    /* Private widgets */
    private MjpegView mjpegvBtsContentVideo;
    private ImageView ivBtsContentCover;
    private ImageView ivBtsContentFullscreenBtn;
    private LinearLayout llBtsContentCameraOff;
    private ProgressBar pbBtsContentVideoLoad;

    /* Private objects */
    private URL wholeUrl = null;
    /**
     * Posted with a delay on error and removed on a new start or a successful load, so a success
     * arriving inside the delay cancels the error UI.
     */
    private Runnable onErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showStreamError();
        }
    };
    /**
     * Created on the constructing thread's looper, which is the UI thread for a view, so the error
     * runnable touches views there.
     */
    private Handler mHandler = new Handler();

    /* Private vars */
    private CamerasWorkspaceActivity mActivity;

    /**
     * Default constructor.
     *
     * @param context      app's context
     * @param attrs        attributes from xml
     * @param defStyleAttr default style resource id
     */
    public BottomSheetCamerasContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The context must be a CamerasWorkspaceActivity; it supplies screen width, fullscreen
        // launch and UI-thread posting.
        this.mActivity = (CamerasWorkspaceActivity) context;
    }

    /**
     * Default constructor.
     *
     * @param context app's context
     */
    public BottomSheetCamerasContent(Context context) {
        this(context, null);
    }

    /**
     * Default constructor.
     *
     * @param context app's context
     * @param attrs   attributes from xml
     */
    public BottomSheetCamerasContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mjpegvBtsContentVideo = (MjpegView) findViewById(R.id.mjpegv_bts_content_video);
        ivBtsContentCover = (ImageView) findViewById(R.id.iv_bts_content_cover);
        ivBtsContentFullscreenBtn = (ImageView) findViewById(R.id.iv_bts_content_fullscreen_btn);
        llBtsContentCameraOff = (LinearLayout) findViewById(R.id.ll_bts_content_camera_off);
        pbBtsContentVideoLoad = (ProgressBar) findViewById(R.id.pb_video_load);
    }

    /**
     * Prepare all necessary config and data for rendering.
     *
     * @param camera        Camera object for the clicked camera
     * @param fromPolling   use set data from polling callback (if so, then do not requery stream)
     */
    public void setupData(Camera camera, boolean fromPolling) {
        // Polling updates skip all of this so a running stream is not restarted.
        if (camera != null && !fromPolling) {
            // Update MjpegView scale settings
            RelativeLayout.LayoutParams params = (LayoutParams) mjpegvBtsContentVideo.getLayoutParams();
            // Height is 75% of screen width, a 4:3 frame, e.g. 1080 px wide gives 810 px tall. The
            // cover shares the same params so both stay the same size.
            params.height = (int) (Utils.resolveScreenWidth(mActivity) * 0.75);
            mjpegvBtsContentVideo.setLayoutParams(params);
            ivBtsContentCover.setLayoutParams(params);
            // A null or empty stream URL stops the previous camera's stream and goes straight to
            // the camera-off UI without starting a stream.
            if (camera.getStreamUrl() != null && camera.getStreamUrl().length() > 0) {
                startStream(camera);
                ivBtsContentFullscreenBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // wholeUrl is read at click time, so fullscreen opens the most recently
                        // parsed stream URL.
                        mActivity.startStreamFullscreen(wholeUrl);
                    }
                });
            } else {
                stopStream();
                wholeUrl = null;
                showStreamError();
            }
        }
    }

    /**
     * Actions on starting MJPEG stream load.
     */
    private void onLoadStart() {
        // Cancels an error still pending from an earlier attempt so it cannot hide the new load.
        mHandler.removeCallbacks(onErrorRunnable);
        ivBtsContentCover.setVisibility(View.VISIBLE);
        ivBtsContentFullscreenBtn.setVisibility(View.VISIBLE);
        pbBtsContentVideoLoad.setVisibility(View.VISIBLE);
        llBtsContentCameraOff.setVisibility(View.GONE);
        mjpegvBtsContentVideo.setVisibility(View.GONE);
    }

    /**
     * Actions on successful MJPEG stream load.
     */
    private void onLoadOk() {
        mHandler.removeCallbacks(onErrorRunnable);
        ivBtsContentFullscreenBtn.setVisibility(View.VISIBLE);
        mjpegvBtsContentVideo.setVisibility(View.VISIBLE);
        ivBtsContentCover.setVisibility(View.GONE);
        pbBtsContentVideoLoad.setVisibility(View.GONE);
        llBtsContentCameraOff.setVisibility(View.GONE);
    }

    /**
     * Actions on failed MJPEG stream load.
     */
    private void onLoadError() {
        // The camera-off UI appears only after LOAD_STREAM_TIMEOUT; a new start or a successful
        // load inside that window cancels it.
        mHandler.postDelayed(onErrorRunnable, LOAD_STREAM_TIMEOUT);
    }

    /**
     * Stops stream properly.
     */
    public void stopStream() {
        // stop current stream (if active) before loading new one
        try {
            // A NullPointerException from the view's stopStream is caught and ignored, so this can
            // be called whether or not a stream is running.
            mjpegvBtsContentVideo.stopStream();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Starts MJPEG stream at specific url.
     *
     * @param camera Camera object containing streaming data
     */
    public void startStream(Camera camera) {
        // stop buffering old stream just in case
        stopStream();

        // The loading UI is shown before the URL is parsed, so a malformed URL goes from loading
        // to camera-off after the timeout.
        onLoadStart();

        try {
            wholeUrl = new URL(camera.getStreamUrl());
        } catch (MalformedURLException e) {
            // A malformed URL leaves no stream to open in fullscreen, not even the previous one.
            wholeUrl = null;
            ivBtsContentFullscreenBtn.setVisibility(View.GONE);
            onLoadError();
            Timber.e(e);
            return;
        }

        mjpegvBtsContentVideo.setMode(MjpegView.MODE_FIT_WIDTH);
        mjpegvBtsContentVideo.setUrl(wholeUrl.toString());

        // callbacks for loading feedback
        mjpegvBtsContentVideo.setCallbacks(new MjpegView.OnLoadCallbacks() {
            @Override
            public void onLoadErrorCallback() {
                // View changes from the library callbacks are posted to the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadError();
                    }
                });
            }

            @Override
            public void onLoadOkCallback() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadOk();
                    }
                });
            }
        });

        // start load
        mjpegvBtsContentVideo.startStream();
    }

    /**
     * Shows streaming error header UI and context.
     */
    private void showStreamError() {
        ivBtsContentFullscreenBtn.setVisibility(View.GONE);
        pbBtsContentVideoLoad.setVisibility(View.GONE);
        mjpegvBtsContentVideo.setVisibility(View.GONE);
        ivBtsContentCover.setVisibility(View.VISIBLE);
        llBtsContentCameraOff.setVisibility(View.VISIBLE);
    }

    /**
     * Getter for wholeUrl.
     *
     * @return wholeUrl property
     */
    public URL getWholeUrl() {
        return wholeUrl;
    }
}
