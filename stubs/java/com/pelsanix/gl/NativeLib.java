package com.pelsanix.gl;

import android.content.Context;
import android.view.Surface;

import com.pelsanix.settings.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN for the wallpaper's native GL library, which is not in this repo. It draws nothing.
 * Like the library, it declares the wallpaper's settings to Settings off the UI thread, on one
 * worker, and it keeps what each renderer hands it in an Instance, where a start or a test can
 * read it.
 */
public final class NativeLib {

    /** What the library holds for one renderer. */
    public static final class Instance {
        public final int id;
        public final boolean isPreview;
        public final float scale;
        /** Setting id to value: the declared values, then each one setSetting hands on. */
        public final Map<Integer, Integer> values = new ConcurrentHashMap<Integer, Integer>();
        public volatile boolean visible = false;
        public volatile Surface surface = null;
        public volatile int width = 0, height = 0;
        /** The last touch as { action, x, y }, and the last sensor readings as { x, y, z }. */
        public volatile float[] touch = null, accelerometer = null, gyroscope = null;

        private Instance(final int id, final boolean isPreview, final float scale) {
            this.id = id;
            this.isPreview = isPreview;
            this.scale = scale;
        }
    }

    /** The live instances, oldest first. */
    public static final List<Instance> instances = new CopyOnWriteArrayList<Instance>();

    // Flag bit 2 asks for the accelerometer; bits 1 (no prompt, no ads) and 4 (gyroscope) stay clear.
    private static final int FLAGS = 2;
    private static int nextId = 1;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "NativeLib");
            thread.setDaemon(true);
            return thread;
        }
    });

    private NativeLib() {}

    static synchronized int create(final Context context, final boolean isPreview, final float scale) {
        final Instance instance = new Instance(nextId++, isPreview, scale);
        instances.add(instance);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                declareSettings(context, instance);
            }
        });
        return instance.id;
    }

    /** Returns once the worker has done all that was handed to it so far. */
    public static void await() throws Exception {
        worker.submit(new Runnable() {
            @Override
            public void run() {}
        }).get();
    }

    static void destroy(final int id) {
        instances.remove(find(id));
    }

    static void setSurface(final int id, final Surface surface) {
        final Instance instance = find(id);
        if (instance != null) instance.surface = surface;
    }

    static void resize(final int id, final int width, final int height) {
        final Instance instance = find(id);
        if (instance != null) {
            instance.width = width;
            instance.height = height;
        }
    }

    static void setVisible(final int id, final boolean visible) {
        final Instance instance = find(id);
        if (instance != null) instance.visible = visible;
    }

    static void onTouch(final int id, final int action, final float x, final float y) {
        final Instance instance = find(id);
        if (instance != null) instance.touch = new float[]{ action, x, y };
    }

    static void onAccelerometer(final int id, final float x, final float y, final float z) {
        final Instance instance = find(id);
        if (instance != null) instance.accelerometer = new float[]{ x, y, z };
    }

    static void onGyroscope(final int id, final float x, final float y, final float z) {
        final Instance instance = find(id);
        if (instance != null) instance.gyroscope = new float[]{ x, y, z };
    }

    static void setSetting(final int id, final int settingId, final int value) {
        final Instance instance = find(id);
        if (instance != null) instance.values.put(settingId, value);
    }

    private static Instance find(final int id) {
        for (final Instance instance : instances) {
            if (instance.id == id) return instance;
        }
        return null;
    }

    /**
     * Reads the saved values ([id, 1, id0, val0, id1, val1, ...], or null when nothing was
     * declared yet) and declares five settings, each with its saved value where there is one.
     */
    private static void declareSettings(final Context context, final Instance instance) {
        final int[] saved = Settings.buildValues(FLAGS, true, instance.id);
        final Map<Integer, Integer> savedValues = new HashMap<Integer, Integer>();
        for (int i = 2; saved != null && i < saved.length; i += 2) {
            savedValues.put(saved[i], saved[i + 1]);
        }
        Settings.resetElements(5);
        declare(context, instance, savedValues, 1, new String[]{ "stub_motion" }, 1, 1, 0, 1);
        declare(context, instance, savedValues, 2, new String[]{ "stub_speed" }, 2, 50, 0, 100);
        declare(context, instance, savedValues, 3, new String[]{ "stub_shape", "stub_shape_round", "stub_shape_sharp" }, 3, 0, 0, 0);
        declare(context, instance, savedValues, 0, new String[0], 4, 0, 0, 0);
        declare(context, instance, savedValues, 4, new String[]{ "stub_color" }, 5, 0xff3f73db, 0, 0);
    }

    private static void declare(final Context context, final Instance instance, final Map<Integer, Integer> savedValues,
                                final int type, final String[] labels, final int id, final int defaultValue, final int min, final int max) {
        final Integer savedValue = savedValues.get(id);
        final int value = savedValue != null ? savedValue : defaultValue;
        instance.values.put(id, value);
        Settings.addElement(type, labels, id, value, min, max, false, context, false);
    }
}
