package com.selleto.costaintouch.sip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells its listener whether the phone stands up (1, vertical) or lies flat (2, horizontal),
 * each time that changes while enabled.
 */
public class AccelerometerListener implements SensorEventListener {

	public static final int ORIENTATION_VERTICAL = 1;
	public static final int ORIENTATION_HORIZONTAL = 2;

	// Tilt of the screen from the horizontal plane above which the phone counts as vertical
	private static final double VERTICAL_ANGLE = 50;

	public interface OrientationListener {
		void orientationChanged(int orientation);
	}

	private final SensorManager sensorManager;
	private final Sensor sensor;
	private final OrientationListener listener;
	private int orientation;

	public AccelerometerListener(Context context, OrientationListener listener) {
		this.listener = listener;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void enable(boolean enable) {
		// With no accelerometer, enable does nothing and no change is ever reported.
		if (sensor == null) {
			return;
		}
		if (enable) {
			// 0 matches neither orientation, so the first reading after enabling is always
			// reported.
			orientation = 0;
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// These are the gravity components along the device axes, in m/s².
		double x = event.values[0], y = event.values[1], z = event.values[2];
		// Angle between gravity and the screen's normal: 0 lying face up, 90 standing
		double angle = Math.toDegrees(Math.atan2(Math.sqrt(x * x + y * y), Math.abs(z)));
		// For example, x=0, y=9.8, z=0 gives 90° (vertical), while x=0, y=5, z=8.4 gives about 31°
		// (horizontal). Because z is taken as an absolute value, face down also counts as flat.
		int newOrientation = angle > VERTICAL_ANGLE ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL;
		if (newOrientation != orientation) {
			orientation = newOrientation;
			listener.orientationChanged(orientation);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
