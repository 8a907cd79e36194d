/*
 * Plays an MJPEG camera stream full screen from a URL passed in the launch intent, with a close
 * button and an error panel. onStart starts the stream and onStop stops it. The stream's load
 * callbacks are moved onto the UI thread, and an error is shown only if no success or restart
 * cancels it within 2 seconds. Accelerometer and magnetometer events, received between onResume
 * and onPause, track orientation and close the screen when the device turns from landscape back to
 * portrait.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.longdo.mjpegviewer.MjpegView;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivity;
import com.tk.ibb.izmirtrafik.utils.OrientationUtils;

import java.net.URL;

public class CamerasStreamFullscreenActivity extends BaseActivity implements SensorEventListener {

    private URL url;
    /**
     * Intent extra key; the URL travels as a Serializable and is read back with
     * getSerializableExtra.
     */
    private static final String BUNDLE_STREAM_URL = "bundle_stream_url";
    private RelativeLayout rlVideoFullscreen;
    private MjpegView mjpegvVideoFullscreen;
    private ProgressBar pbVideoFullscreen;
    private ImageView ivVideoCancelFullscreen;
    private LinearLayout llVideoErrorFullscreen;
    /**
     * Milliseconds allowed between an error callback and showing the error panel.
     */
    private static final long LOAD_STREAM_TIMEOUT = 1000 * 2;
    private Handler mHandler;
    // sensor fields
    private SensorManager mSensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    /**
     * Last computed orientation, starting at portrait, kept so each sensor event can be compared
     * with the one before.
     */
    private int orientation = OrientationUtils.ORIENTATION_PORTRAIT;

    public static Intent createIntent(Context context, URL url) {
        return new Intent(context, CamerasStreamFullscreenActivity.class)
        .putExtra(BUNDLE_STREAM_URL, url);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras_fullscreen_layout);
        mHandler = new Handler();

        url = (URL) getIntent().getSerializableExtra(BUNDLE_STREAM_URL);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        rlVideoFullscreen = (RelativeLayout) findViewById(R.id.rl_video_fullscreen);
        mjpegvVideoFullscreen = (MjpegView) rlVideoFullscreen.findViewById(R.id.mjpegv_video_fullscreen);
        pbVideoFullscreen = (ProgressBar) rlVideoFullscreen.findViewById(R.id.pb_video_load_fullscreen);
        ivVideoCancelFullscreen = (ImageView) rlVideoFullscreen.findViewById(R.id.iv_video_fullscreen_cancel);
        llVideoErrorFullscreen = (LinearLayout) rlVideoFullscreen.findViewById(R.id.ll_video_fullscreen_error);

        ivVideoCancelFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopStreamFullscreen();
                finish();
            }
        });

        // onStart runs right after onCreate, so a valid URL starts here and again there;
        // startStreamFullscreen stops any earlier stream first.
        if (url != null && url.toString() != null && url.toString().length() > 0) {
            startStreamFullscreen();
        } else {
            showStreamError();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only while resumed means a paused activity does not react to rotation.
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopStreamFullscreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // No error is shown here for an empty URL, because onCreate has already shown it.
        if (url != null && url.toString().length() > 0) {
            startStreamFullscreen();
        }
    }

    private void onLoadStart() {
        // Cancelling the pending error keeps an earlier attempt's failure from hiding this new
        // attempt.
        mHandler.removeCallbacks(onErrorRunnable);
        pbVideoFullscreen.setVisibility(View.VISIBLE);
        llVideoErrorFullscreen.setVisibility(View.GONE);
        mjpegvVideoFullscreen.setVisibility(View.GONE);
    }

    private void onLoadOk() {
        mHandler.removeCallbacks(onErrorRunnable);
        mjpegvVideoFullscreen.setVisibility(View.VISIBLE);
        pbVideoFullscreen.setVisibility(View.GONE);
        llVideoErrorFullscreen.setVisibility(View.GONE);
        rlVideoFullscreen.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAppBlack));
    }
    
    private void onLoadError() {
        // A later onLoadOk or onLoadStart within 2000 ms removes every queued copy of
        // onErrorRunnable, so a brief failure never reaches the screen.
        mHandler.postDelayed(onErrorRunnable, LOAD_STREAM_TIMEOUT);
    }
    
    private Runnable onErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showStreamError();
        }
    };

    private void startStreamFullscreen() {
        stopStreamFullscreen();
        onLoadStart();
        mjpegvVideoFullscreen.setMode(MjpegView.MODE_BEST_FIT);
        mjpegvVideoFullscreen.setAdjustHeight(true);
        mjpegvVideoFullscreen.setUrl(url.toString());
        mjpegvVideoFullscreen.setCallbacks(new MjpegView.OnLoadCallbacks() {
            @Override
            public void onLoadErrorCallback() {
                // Wrapping the call ensures the view changes always run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadError();
                    }
                });
            }

            @Override
            public void onLoadOkCallback() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadOk();
                    }
                });
            }
        });
        mjpegvVideoFullscreen.startStream();
        // The status bar is hidden on each stream start.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }
    
    private void stopStreamFullscreen() {
        try {
            mjpegvVideoFullscreen.stopStream();
        } catch (NullPointerException e) {
            // no stream to stop
        }
    }

    private void showStreamError() {
        pbVideoFullscreen.setVisibility(View.GONE);
        mjpegvVideoFullscreen.setVisibility(View.GONE);
        llVideoErrorFullscreen.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int prevOrientation = orientation;
        orientation = OrientationUtils.getOrientationFromSensorEventWithMagnetic(event, orientation);

        // leave fullscreen when the device turns from landscape back to portrait
        if ((orientation == OrientationUtils.ORIENTATION_PORTRAIT || orientation == OrientationUtils.ORIENTATION_PORTRAIT_REVERSE)
                && (prevOrientation == OrientationUtils.ORIENTATION_LANDSCAPE || prevOrientation == OrientationUtils.ORIENTATION_LANDSCAPE_REVERSE)) {
            // The stream is stopped before finishing, so it ends immediately rather than only at
            // onStop.
            stopStreamFullscreen();
            finish();
        }
    }
}
