/*
 * Forwards a wallpaper surface's lifecycle, touches, visibility, setting values and sensor
 * readings to one native renderer instance. Every call names that instance by the int handle that
 * NativeLib.create returned. The constructor links Settings, the native instance and the surface
 * callbacks in that order. release undoes these links and destroys the native instance last, and
 * sensor listening follows visibility.
 */
package com.pelsanix.gl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelsanix.sensors.MotionSensors;
import com.pelsanix.settings.Settings;

/**
 * One renderer of the wallpaper. The native GL library draws; this hands it the surface, the
 * visibility, touches, setting changes and, while visible, the motion sensors' readings. It is
 * registered with Settings from construction until release.
 */
public final class NativeGlRenderer implements SurfaceHolder.Callback {

    private final Context context;
    private final SurfaceHolder surfaceHolder;
    /**
     * Native instance id, valid from construction until release destroys it.
     */
    private final int handle;
    /**
     * Passes each reading's three axes through unchanged.
     */
    private final MotionSensors motionSensors = new MotionSensors() {
        @Override
        public void onAccelerometer(final float x, final float y, final float z) {
            NativeLib.onAccelerometer(handle, x, y, z);
        }

        @Override
        public void onGyroscope(final float x, final float y, final float z) {
            NativeLib.onGyroscope(handle, x, y, z);
        }
    };

    public NativeGlRenderer(final Context context, final boolean isPreview, final SurfaceHolder surfaceHolder, final float scale) {
        this.context = context;
        this.surfaceHolder = surfaceHolder;
        // Registered first, so the library reads the saved values when it declares its settings.
        Settings.addRenderer(this);
        handle = NativeLib.create(context, isPreview, scale);
        // Added only after handle is set, since every surface callback passes the handle on.
        surfaceHolder.addCallback(this);
    }

    public void release() {
        // Sensors, surface callbacks and Settings, which all forward to the handle, are detached
        // before NativeLib.destroy frees it.
        motionSensors.stop();
        surfaceHolder.removeCallback(this);
        Settings.removeRenderer(this);
        NativeLib.destroy(handle);
    }

    /**
     * The sensors run only while visible: the accelerometer when the library set flag bit 2, the
     * gyroscope when it set flag bit 4.
     */
    public void setVisible(final boolean visible) {
        NativeLib.setVisible(handle, visible);
        if (visible) {
            // Both enabled flags are read again each time the renderer turns visible, so a changed
            // setting applies from the next show.
            motionSensors.start(context, Settings.isAccelerometerEnabled(), Settings.isGyroscopeEnabled());
        } else {
            motionSensors.stop();
        }
    }

    public void onTouchEvent(final MotionEvent event) {
        // Only the masked action and the first pointer's position are passed; any other pointers
        // are dropped.
        NativeLib.onTouch(handle, event.getActionMasked(), event.getX(), event.getY());
    }

    public Context getContext() {
        return context;
    }

    /**
     * Only the PRO app's package name carries the _PRO suffix that Settings.openProPage names.
     */
    public boolean isPro() {
        return context.getPackageName().endsWith("_PRO");
    }

    public void setSetting(final int id, final int value) {
        NativeLib.setSetting(handle, id, value);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        NativeLib.setSurface(handle, holder.getSurface());
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Only the new size is passed; the pixel format is ignored.
        NativeLib.resize(handle, width, height);
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Passes null so that the native instance no longer holds a surface once the holder has
        // destroyed it.
        NativeLib.setSurface(handle, null);
    }

}
