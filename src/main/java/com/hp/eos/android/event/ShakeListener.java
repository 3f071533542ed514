/*
 * Registers for the accelerometer at game rate in its constructor and compares each accepted
 * sample with the previous one. Samples that arrive within INTERVAL milliseconds of the last
 * accepted one are dropped. Otherwise the length of the change vector, scaled by 10000 over the
 * elapsed milliseconds, is compared with THRESHOLD. The listener can be set after construction;
 * shakes before then go unreported.
 */
package com.hp.eos.android.event;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from its creation until stop(), and reports each shake: a change
 * of acceleration above the threshold within a short interval.
 */
public class ShakeListener implements SensorEventListener {
	private static final float THRESHOLD = 3000;
	private static final long INTERVAL = 70;

	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	/**
	 * Zero until the first accepted sample, so the first elapsed time is the whole wall-clock time
	 * and its speed is tiny.
	 */
	private long lastTime;
	private float lastX, lastY, lastZ;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		start();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void start() {
		// On a device without the service or without an accelerometer nothing registers and no
		// shake is ever reported.
		if (sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		long elapsed = now - lastTime;
		// Skipped samples do not update the stored values, so each comparison spans at least 70
		// ms.
		if (elapsed < INTERVAL) {
			return;
		}
		lastTime = now;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float dx = x - lastX;
		float dy = y - lastY;
		float dz = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		// Example: a change of length 21 over 70 ms gives 21 / 70 * 10000 = 3000, exactly the
		// threshold.
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / elapsed * 10000;
		if (speed >= THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
