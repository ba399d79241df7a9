/*
 * Walks the app through one user session in order. The launcher asks to set the wallpaper, the
 * settings screen opens with the store bound, and a wallpaper engine is shown, touched, fed one
 * sensor reading and destroyed. Each stage prints what the app produced instead of asserting it.
 * All stages share the one process state that AppTestBase prepared.
 */
package com.pelsanix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanix.AppTestBase;
import com.pelsanix.Flat_Waves_Live_Wallpaper.MainActivity;
import com.pelsanix.gl.NativeLib;
import com.pelsanix.settings.colorpicker.ColorSwatch;
import com.pelsanix.wallpaper.SettingsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here, with Robolectric as its host: does the system's part (AppTestBase) and no
 * more, and prints what the app does. Run by `mvn -q -Pstart test`; not part of the test suite.
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The launcher: the user taps the app's icon.
        final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent the launcher started is read back from its shadow, since nothing runs it
        // here.
        final Intent asked = shadowOf(launcher).getNextStartedActivity();
        System.out.println("== Launcher asked the system for: " + asked.getAction() + " with "
                + asked.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT) + "; finishing: " + launcher.isFinishing());

        // The wallpaper picker opens the settings screen, with the stand-in store as the billing service.
        bindStore();
        // The store is bound first, so the screen finds the billing service when it is created.
        final SettingsActivity settings = openSettings();
        System.out.println("== Settings screen:");
        print(settings.findViewById(android.R.id.content), "  ");

        // The system creates the wallpaper's engine, shows it, touches it and destroys it.
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the engine turns visible, which is when the renderer
        // starts its sensors.
        shadowOf(sensors).addSensor(accelerometer);
        final WallpaperService.Engine engine = createEngine();
        // The newest instance, the one createEngine just made.
        final NativeLib.Instance renderer = newestRenderer();
        engine.onVisibilityChanged(true);
        engine.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 120.0f, 240.0f, 0));
        // The reading reaches the renderer only if its listener was registered when the engine
        // turned visible.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{ 0.5f, 9.8f, 0.1f }).build());
        System.out.println("== Wallpaper renderer received: visible " + renderer.visible
                + ", touch " + Arrays.toString(renderer.touch) + ", accelerometer " + Arrays.toString(renderer.accelerometer)
                + ", settings " + renderer.values);
        engine.onDestroy();
        // The instance's absence from NativeLib.instances is read as its release.
        System.out.println("== Wallpaper engine destroyed; renderer released: " + !NativeLib.instances.contains(renderer));
    }

    private static void print(final View view, final String indent) {
        String text = "";
        // CompoundButton is checked before TextView because it is a TextView subclass and would
        // otherwise print only its text.
        if (view instanceof CompoundButton) {
            text = " checked " + ((CompoundButton) view).isChecked();
        } else if (view instanceof ProgressBar) {
            text = " at " + ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax();
        } else if (view instanceof TextView) {
            text = " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ColorSwatch) {
            // ColorSwatch's label is read from its private field text. %08x prints the colour as
            // eight hex digits of ARGB, so opaque red gives ffff0000.
            text = String.format(" \"%s\" #%08x", ReflectionHelpers.getField(view, "text"), ((ColorSwatch) view).getColor());
        }
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                // Children print two spaces deeper, in child order.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
