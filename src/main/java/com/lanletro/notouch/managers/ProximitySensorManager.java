/*
 * Turns the default proximity sensor's readings into covered and uncovered calls on one
 * ProximityCallback. startListening stores the callback and registers for readings, and
 * stopListening unregisters and clears it. isRegistered reports whether a callback is held, and
 * isAvailable whether the device has the sensor at all.
 */
package com.lanletro.notouch.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * ProximitySensorManager — tells when the proximity sensor is covered (pocket mode).
 */
public class ProximitySensorManager implements SensorEventListener {

    public interface ProximityCallback {
        void onCovered();
        void onUncovered();
    }

    private final SensorManager sensorManager;
    private final Sensor        sensor;
    private ProximityCallback   callback;

    public ProximitySensorManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no proximity sensor, which is exactly what isAvailable reports.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public boolean isAvailable() { return sensor != null; }

    public boolean isRegistered() { return callback != null; }

    public void startListening(ProximityCallback callback) {
        this.callback = callback;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
        if (callback == null) return;
        sensorManager.unregisterListener(this);
        callback = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive after stopListening are ignored. With a maximum range of 5, a
        // reading of 0 calls onCovered and a reading of 5 calls onUncovered.
        if (callback == null) return;
        // A reading nearer than the sensor's far value (its maximum range) means covered.
        if (event.values[0] < sensor.getMaximumRange()) callback.onCovered();
        else callback.onUncovered();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
