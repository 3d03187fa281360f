package com.sohu.health.sport;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.sohu.health.base.Constants;

import java.util.ArrayList;

/**
 * Finds walking steps in accelerometer samples. Each step makes the magnitude of the acceleration
 * swing from a valley up to a peak. A peak counts as a step when its rise above the lowest value
 * since the previous step is larger than the sensitivity (in units of 0.1 m/s^2, so 20.5 means a
 * swing of more than 2.05 m/s^2; a larger value counts fewer steps) and at least
 * MIN_STEP_INTERVAL_MS have passed since the previous step. The listeners are called on the thread
 * that delivers the sample.
 */
public class StepDetector implements SensorEventListener {

    /**
     * Sensitivity units per m/s^2.
     */
    private static final float SENSITIVITY_UNITS_PER_MS2 = 10f;
    private static final long MIN_STEP_INTERVAL_MS = 250;

    private final ArrayList<StepListener> mStepListeners = new ArrayList<StepListener>();

    private float mSensitivity = Constants.STEP_SENSITIVITY;

    private boolean mHasLastValue = false;
    private float mLastValue;
    /**
     * +1 while the magnitude rises, -1 while it falls, 0 before the first change.
     */
    private int mLastDirection = 0;
    /**
     * Lowest magnitude since the previous step (or since the first sample).
     */
    private float mLowest = Float.MAX_VALUE;
    private long mLastStepTime = -MIN_STEP_INTERVAL_MS;

    public StepDetector() {
    }

    public void addStepListener(StepListener l) {
        synchronized (mStepListeners) {
            mStepListeners.add(l);
        }
    }

    public void setSensitivity(float sensitivity) {
        mSensitivity = sensitivity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float value = (float) Math.sqrt(x * x + y * y + z * z);

        if (!mHasLastValue) {
            mHasLastValue = true;
            mLastValue = value;
            mLowest = value;
            return;
        }

        mLowest = Math.min(mLowest, value);

        int direction = value > mLastValue ? 1 : (value < mLastValue ? -1 : 0);
        if (direction < 0 && mLastDirection > 0) {
            // The magnitude turned from rising to falling: the previous sample was a peak.
            float swing = (mLastValue - mLowest) * SENSITIVITY_UNITS_PER_MS2;
            long time = event.timestamp / 1000000L;
            if (swing > mSensitivity && time - mLastStepTime >= MIN_STEP_INTERVAL_MS) {
                mLastStepTime = time;
                // The next step is measured from the valley that follows this peak.
                mLowest = value;
                notifyStep();
            }
        }
        if (direction != 0) {
            mLastDirection = direction;
        }
        mLastValue = value;
    }

    private void notifyStep() {
        synchronized (mStepListeners) {
            for (StepListener l : mStepListeners) {
                l.onStep();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
