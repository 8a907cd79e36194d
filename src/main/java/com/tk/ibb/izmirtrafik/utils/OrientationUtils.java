/*
 * Turns sensor events into one of four screen orientation codes. It keeps the latest accelerometer
 * and magnetic readings in static fields shared by all callers. Once both readings are present,
 * pitch and roll from the rotation matrix decide the result, using the caller's previous
 * orientation as hysteresis. With only the accelerometer, a three-sample moving average of the y
 * and z axes is used instead.
 */
package com.tk.ibb.izmirtrafik.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation bilgisi okuyucu.
 */

public class OrientationUtils {

    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 6;
    public static final int ORIENTATION_LANDSCAPE_REVERSE = 3;
    public static final int ORIENTATION_PORTRAIT_REVERSE = 8;

    /**
     * Ring buffers for the moving average, initially all zero. Early averages are pulled toward
     * zero until three samples have arrived.
     */
    private static int smoothness = 3;
    private static float[] yAxis = new float[smoothness];
    private static float[] zAxis = new float[smoothness];
    private static final float ORIENTATION_EDGE_LIMIT_ZAXIS = 4;
    private static final float ORIENTATION_EDGE_LIMIT_YAXIS = 6.5f;

    private static float[] mGravity;
    private static float[] mGeomagnetic;

    /**
     * Returns 0 until an accelerometer event has arrived, and also when the rotation matrix cannot
     * be computed. The stored arrays are the event's own value arrays.
     */
    public static int getOrientationFromSensorEventWithMagnetic(SensorEvent event, int lastOrientation) {
        int orientation = 0;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientationData[] = new float[3];
                SensorManager.getOrientation(R, orientationData);

                // Angles are converted to degrees and rounded to whole numbers.
                float pitch = Math.round(Math.toDegrees(orientationData[1]));
                float roll = Math.round(Math.toDegrees(orientationData[2]));
                orientation = calculateOrientation(pitch, roll, lastOrientation);
            }
        } else if (mGravity != null) {
            // Averaged y within ±6.5 means landscape, otherwise portrait. For example, y samples
            // 0, 0, 9 average 3, which gives LANDSCAPE.
            float tempYaxis = addValue(event.values[1], yAxis);
            float tempZaxis = addValue(event.values[2], zAxis);
            if (tempZaxis < -ORIENTATION_EDGE_LIMIT_ZAXIS || tempZaxis > ORIENTATION_EDGE_LIMIT_ZAXIS) {
                // device lies roughly flat: keep the previous orientation
                orientation = lastOrientation;
            } else {
                if (tempYaxis > -ORIENTATION_EDGE_LIMIT_YAXIS && tempYaxis < ORIENTATION_EDGE_LIMIT_YAXIS) {
                    orientation = ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ORIENTATION_PORTRAIT;
                }
            }
        }
        return orientation;
    }

    /**
     * Shifts the buffer left, puts value at the end and returns the mean of the buffer. With [0,
     * 0, 0], adding 9 gives [0, 0, 9] and returns 3.
     */
    private static float addValue(float value, float[] values) {
        float average = 0;
        for (int i = 1; i < smoothness; i++) {
            values[i - 1] = values[i];
            average += values[i];
        }
        values[smoothness - 1] = value;
        average = (average + value) / smoothness;
        return average;
    }

    private static int calculateOrientation(float pitch, float roll, int lastOrientation) {
        int orientation;
        // A portrait result is kept while roll stays within ±30 degrees, with pitch only choosing
        // normal or reverse. For example, last PORTRAIT, pitch -10, roll 10 gives PORTRAIT.
        if ((lastOrientation == ORIENTATION_PORTRAIT || lastOrientation == ORIENTATION_PORTRAIT_REVERSE) && roll > -30 && roll < 30) {
            if (pitch > 0) {
                orientation = ORIENTATION_PORTRAIT_REVERSE;
            } else {
                orientation = ORIENTATION_PORTRAIT;
            }
        } else {
            // Otherwise a pitch of 30 degrees or more either way means portrait and a smaller
            // pitch means landscape, with the sign picking reverse. For example, pitch -10 and
            // roll 50 give LANDSCAPE.
            if (Math.abs(pitch) >= 30) {
                if (pitch > 0) {
                    orientation = ORIENTATION_PORTRAIT_REVERSE;
                } else {
                    orientation = ORIENTATION_PORTRAIT;
                }
            } else {
                if (pitch > 0) {
                    orientation = ORIENTATION_LANDSCAPE_REVERSE;
                } else {
                    orientation = ORIENTATION_LANDSCAPE;
                }
            }
        }
        return orientation;
    }
}
