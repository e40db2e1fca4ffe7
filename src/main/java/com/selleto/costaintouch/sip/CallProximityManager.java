/*
 * Watches the proximity sensor and the accelerometer during calls and shows or hides the screen
 * locker. startTracking registers both listeners, and stopTracking unregisters them and tears the
 * locker down. Each proximity reading passes through onSensorChanged, which shows the locker only
 * when the reading is near and the director says the call state allows it, then reports the
 * outcome to the director. Orientation updates from AccelerometerListener go through
 * updateProximitySensorMode to acquire or release, and both of those also notify the director.
 */
package com.selleto.costaintouch.sip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import com.normetix.costa.api.SipConfigManager;
import com.normetix.costa.utils.Compatibility;
import com.normetix.costa.utils.Log;

import java.lang.reflect.Method;

/**
 * Detects the proximity of the user to the phone (with help of the proximity
 * sensor) and shows or hides the screen locker accordingly during calls.
 */
public class CallProximityManager implements SensorEventListener,
        AccelerometerListener.OrientationListener {

    private static final String THIS_FILE = "CallProximityManager";

    // Screen locker acquire delay, longer on the emulator
    private final static int SCREEN_LOCKER_ACQUIRE_DELAY = "google_sdk"
            .equals(Build.PRODUCT) ? 10000 : 500;

    private static Method powerLockReleaseIntMethod;

    /**
     * Readings at or above this value count as far, whatever the sensor's own range.
     */
    private static final float PROXIMITY_THRESHOLD = 5.0f;

    /**
     * Null means not yet computed; shouldUseTimeoutOverlay fills it on first use and then keeps
     * the cached value.
     */
    private Boolean useTimeoutOverlay = null;

    /**
     * Read once from preferences in the constructor; when true, onSensorChanged flips its near/far
     * decision.
     */
    private boolean invertProximitySensor = false;

    // API objects
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;

    // Context
    private Context mContext;

    private ScreenLocker mScreenLocker;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * True while this object is registered with the sensor; it prevents double registration and
     * makes late events after stopTracking do nothing.
     */
    private boolean proximitySensorTracked = false;
    /**
     * Set on each startTracking so the first reading after registration is skipped.
     */
    private boolean isFirstRun = true;
    private ProximityDirector mDirector = null;

    // Accelerometer for screen rotation
    private AccelerometerListener accelerometerManager;
    private boolean accelerometerEnabled = false;
    // Current rotation of accelerometer
    private int mOrientation;

    private int WAIT_FOR_PROXIMITY_NEGATIVE = 1;

    /**
     * release only calls the wake lock's release while this is true, then clears it.
     */
    private boolean isProximityWakeHeld = false;

    /**
     * Callback that supplies the call state and receives each change in tracking.
     */
    public interface ProximityDirector {
        boolean shouldActivateProximity();

        /**
         * Receives true when the locker is shown or acquire runs, and false when it is hidden or
         * release runs.
         */
        void onProximityTrackingChanged(boolean aquired);
    }

    public CallProximityManager(Context context, ProximityDirector director,
                                ScreenLocker screenLocker) {
        mContext = context;
        mDirector = director;
        mScreenLocker = screenLocker;

        // Get an instance of the SensorManager
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        // Screen rotation detection
        accelerometerManager = new AccelerometerListener(context, this);

        if (proximityWakeLock == null) {
            // Init for first launch
            proximitySensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_PROXIMITY);
            invertProximitySensor = SipConfigManager
                    .getPreferenceBooleanValue(context,
                            "invert_proximity_sensor");

        }
    }

    /**
     * Safe to call repeatedly, because the flags stop a second registration of the sensor or the
     * accelerometer.
     */
    public synchronized void startTracking() {
        if (proximitySensor != null) {
            if (!proximitySensorTracked) {
                isFirstRun = true;
                Log.e("sip", "Register sensor");
                sensorManager.registerListener(this, proximitySensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                proximitySensorTracked = true;
            }
        }
        if (!accelerometerEnabled) {
            accelerometerManager.enable(true);
            accelerometerEnabled = true;
        }
    }

    public synchronized void stopTracking() {
        if (proximitySensor != null) {
            if (proximitySensorTracked) {
                proximitySensorTracked = false;
                // Unregisters this listener from every sensor it was registered with.
                sensorManager.unregisterListener(this);
                Log.e("sip", "Unregister to sensor is done !!!");
            }
        }
        if (accelerometerEnabled) {
            accelerometerManager.enable(false);
            accelerometerEnabled = false;
        }

        // Release lock overrider
        mScreenLocker.tearDown();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (proximitySensorTracked) {
            if (!isFirstRun) {
                // Grab parameters and check distance
                float distance = event.values[0];
                // For example, a reading of 0 on a sensor with a maximum of 5 is near, while 5 is
                // not. A reading of 3 on a sensor whose maximum is 1 is also not near, because it
                // is not below the maximum.
                boolean active = distance >= 0.0
                        && distance < PROXIMITY_THRESHOLD
                        && distance < event.sensor.getMaximumRange();
                if (invertProximitySensor) {
                    active = !active;
                }
                Log.e("sip", "Distance is now " + distance);

                // Without a director this stays false, so the locker is always hidden.
                boolean isValidCallState = false;
                if (mDirector != null) {
                    isValidCallState = mDirector.shouldActivateProximity();
                }

                if (isValidCallState && active) {
                    mScreenLocker.show();
                    if (mDirector != null) {
                        mDirector.onProximityTrackingChanged(true);
                    }
                } else {
                    mScreenLocker.hide();
                    if (mDirector != null) {
                        mDirector.onProximityTrackingChanged(false);
                    }
                }
            }
        }

        // Clears the flag even when tracking is off, so only the first event after startTracking
        // is ignored.
        if (isFirstRun) {
            isFirstRun = false;
        }
    }

    /**
     * Notifies the director with false on every call, even when no wake lock was held.
     */
    public synchronized void release(int flag) {
        if (proximityWakeLock != null) {
            if (isProximityWakeHeld) {
                boolean usedNewRelease = false;

                if (!usedNewRelease) {
                    proximityWakeLock.release();
                }
                isProximityWakeHeld = false;
            }
        }

        if (shouldUseTimeoutOverlay()) {

        }
        if (mDirector != null) {
            Log.e("sip", "Released!");
            mDirector.onProximityTrackingChanged(false);
        }
    }

    public synchronized void acquire() {
        if (shouldUseTimeoutOverlay()) {

        }

        if (mDirector != null) {
            Log.e("sip", "Acquired!");
            mDirector.onProximityTrackingChanged(true);
        }
    }

    /**
     * Driven by orientation changes; re-reads the call state each time instead of caching it.
     */
    public synchronized void updateProximitySensorMode() {
        // Orientation 2 is horizontal
        boolean activate = mOrientation == AccelerometerListener.ORIENTATION_HORIZONTAL;

        // Whether the current call state asks for the lock
        boolean activeRegardingCalls = false;
        if (mDirector != null) {
            activeRegardingCalls = mDirector.shouldActivateProximity();
        }
        Log.e("sip",
                "Horizontal : " + activate + " and activate for calls "
                        + activeRegardingCalls);
        // Tracking is acquired only while horizontal and a call asks for it, else released.
        if (activate && activeRegardingCalls) {
            acquire();
        } else {
            release(WAIT_FOR_PROXIMITY_NEGATIVE);
        }
    }

    private boolean shouldUseTimeoutOverlay() {
        // Computed only once, so a later change to the sensor or the wake lock does not change the
        // result. For example, with no sensor, no wake lock and a phone-sized screen, it stays
        // true.
        if (useTimeoutOverlay == null) {
            // Timeout overlay only without proximity sensor and wake lock, and not on tablets
            useTimeoutOverlay = (proximitySensor == null && proximityWakeLock == null && !Compatibility
                    .isTabletScreen(mContext));
        }
        return useTimeoutOverlay;
    }

    public void restartTimer() {
        if (shouldUseTimeoutOverlay()) {
        }
    }

    /**
     * Called by AccelerometerListener once startTracking has enabled it. It stores the orientation
     * that updateProximitySensorMode reads.
     */
    @Override
    public void orientationChanged(int orientation) {
        mOrientation = orientation;
        updateProximitySensorMode();
    }

}
