/*
 * Tests the live wallpaper engine's life cycle with NativeLib renderers. Creating the engine
 * registers a non-preview renderer with Settings. Visibility turns the renderer on and off,
 * together with the sensors its flags ask for. Touches and accelerometer readings are handed to
 * the renderer unchanged. Destroying the engine unregisters the renderer and frees it.
 */
package com.pelsanix.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.pelsanix.AppTestBase;
import com.pelsanix.gl.NativeLib;
import com.pelsanix.settings.Settings;

import java.util.Collection;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class WallpaperTest extends AppTestBase {

    @Test
    public void engineRunsItsRendererUntilDestroyed() throws Exception {
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Both sensors exist, so only the flags decide which one gets a listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));

        final WallpaperService.Engine engine = createEngine();
        final NativeLib.Instance renderer = newestRenderer();
        assertFalse(renderer.isPreview);
        // FLAG_NOT_TOUCHABLE must be clear in the engine's private mWindowFlags; otherwise the
        // engine gets no touch events.
        assertEquals(0, ReflectionHelpers.<Integer>getField(engine, "mWindowFlags") & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(1, ReflectionHelpers.<Collection<?>>getStaticField(Settings.class, "renderers").size());

        engine.onVisibilityChanged(true);
        assertTrue(renderer.visible);
        // Flags 2: the accelerometer runs, the gyroscope does not.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{ 1f, 2f, 3f }).build());
        assertArrayEquals(new float[]{ 1f, 2f, 3f }, renderer.accelerometer, 0f);
        // The renderer stores { action, x, y }, and ACTION_MOVE is 2, so it must hold { 2, 10, 20
        // }.
        engine.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, 10f, 20f, 0));
        assertArrayEquals(new float[]{ MotionEvent.ACTION_MOVE, 10f, 20f }, renderer.touch, 0f);

        engine.onVisibilityChanged(false);
        assertFalse(renderer.visible);
        // Hiding the wallpaper unregisters the listener, so no sensor runs while it is off screen.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        engine.onDestroy();
        // After onDestroy, the renderer must be gone from both Settings.renderers and
        // NativeLib.instances.
        assertTrue(ReflectionHelpers.<Collection<?>>getStaticField(Settings.class, "renderers").isEmpty());
        assertFalse(NativeLib.instances.contains(renderer));
    }
}
