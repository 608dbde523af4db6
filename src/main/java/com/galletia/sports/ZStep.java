/*
 * Keeps the latest value reported by the step-counter sensor, which it starts listening to when
 * constructed. getCurrStep returns that cumulative count, or 0 until the first event arrives.
 * Callers work out steps taken from the difference between two readings.
 */
package com.galletia.sports;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

/**
 * 计步：记下计步传感器最近一次报告的步数
 */
public class ZStep implements SensorEventListener {

    private int currStep = 0;

    public ZStep(UZModule module) {
        SensorManager sensorManager = (SensorManager) module.context().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public int getCurrStep() {
        return currStep;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The count arrives as a float in values[0] and is truncated to int.
        currStep = (int) event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
