/*
 * Turns accelerometer samples into shake events. register hooks this listener to the default
 * accelerometer. onSensorChanged then works out each sample's acceleration beyond gravity and
 * calls the listener's onShake whenever that exceeds the threshold, which setThreshold may change
 * at any time.
 */
package com.zensalin.callrecorder.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the phone: the acceleration beyond gravity goes over the threshold (m/s²).
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    private final ShakeListener listener;
    private int threshold = 13;

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Starts listening to the accelerometer; false when the phone has none.
     */
    public boolean register(SensorManager sensorManager) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The && skips registerListener when there is no accelerometer. A true result means
        // samples now arrive at game rate until the listener is unregistered through
        // SensorManager.
        return accelerometer != null
                && sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // This is the length of the acceleration vector minus standard gravity. A phone at rest
        // reads about 9.81 and gives close to 0, while a jolt of magnitude 23 gives about 13.2,
        // which passes the default of 13.
        double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (force > threshold) {
            // This is called for every sample over the threshold, so a shake that spans several
            // samples reports several times.
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
