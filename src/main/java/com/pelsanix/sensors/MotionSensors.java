/*
 * Streams accelerometer and gyroscope readings to two abstract callbacks, passing each event's x,
 * y and z values. start() first stops any earlier session, then registers one listener per
 * requested sensor; stop() unregisters whichever listeners exist.
 */
package com.pelsanix.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class MotionSensors
{

	private SensorManager sensorManager = null;
	private SensorEventListener accelListener = null;
	private SensorEventListener gyroListener = null;
	
	public abstract void onAccelerometer(float x, float y, float z);
	public abstract void onGyroscope(float x, float y, float z);
	
	@SuppressWarnings("deprecation")
	public final void start(Context context, boolean accelerometer, boolean gyroscope)
	{
		// Stopping first keeps a repeated start() from leaving old listeners registered.
		stop();
		
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

		// Sampling period in microseconds.
		final int interval = 16000;
		
		if (accelerometer)
		{
			accelListener = new SensorEventListener() {
				public void onSensorChanged(SensorEvent event)
				{ MotionSensors.this.onAccelerometer(event.values[0], event.values[1], event.values[2]); }
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			};
			
			// Registration fails when, for instance, the device has no such sensor; the listener
			// is then dropped and that callback never fires.
			if (!sensorManager.registerListener(accelListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), interval))
			{
				sensorManager.unregisterListener(accelListener);
				accelListener = null;
			}
		}
		
		if (gyroscope)
		{
			gyroListener = new SensorEventListener() {
				public void onSensorChanged(SensorEvent event) {
					MotionSensors.this.onGyroscope(event.values[0], event.values[1], event.values[2]);
				}
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			};
			
			if (!sensorManager.registerListener(gyroListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), interval))
			{
				sensorManager.unregisterListener(gyroListener);
				gyroListener = null;
			}
		}
	}
	
	public final void stop()
	{
		if (sensorManager != null)
		{
			// Each unregister has its own try, so a failure on one still lets the other run.
			try
			{
				if (accelListener != null)
					sensorManager.unregisterListener(accelListener);
			} catch (Throwable ex) {}

			try
			{
				if (gyroListener != null)
					sensorManager.unregisterListener(gyroListener);
			} catch (Throwable ex) {}
		}
	}
}
