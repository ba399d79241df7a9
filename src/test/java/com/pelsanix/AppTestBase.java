/*
 * Base for the Robolectric tests and the start run, doing the device system's part. Before each
 * test it resets the app's static state. It builds settings screens and the wallpaper engine the
 * way the system would, binds StandInStore as the billing service and declares which activity
 * intents resolve. Screens opened here are tracked, so any left open are destroyed after each
 * test. Helpers find views by type or by their place in the settings layout.
 */
package com.pelsanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;

import com.pelsanix.ads.InterstitialAds;
import com.pelsanix.common.gameservices.Billing;
import com.pelsanix.gl.NativeLib;
import com.pelsanix.settings.Settings;
import com.pelsanix.wallpaper.Service;
import com.pelsanix.wallpaper.SettingsActivity;
import com.store.billing.service.StandInStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Does the system's part for the tests: a new process's state, the screens, the engine, the store. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    /**
     * Every settings screen opened by openSettings, kept for closeScreens.
     */
    private final List<ActivityController<SettingsActivity>> screens = new ArrayList<>();

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps the app's static fields from one test to the next; a new process does not.
        ReflectionHelpers.setStaticField(Settings.class, "elements", null);
        ReflectionHelpers.setStaticField(Settings.class, "promptShown", false);
        ReflectionHelpers.setStaticField(Settings.class, "showPaidPrompt", true);
        ReflectionHelpers.setStaticField(Settings.class, "hasPaidElements", false);
        ReflectionHelpers.setStaticField(Settings.class, "locked", false);
        ReflectionHelpers.setStaticField(Settings.class, "changeCount", 0);
        // The collections are emptied in place rather than replaced.
        ReflectionHelpers.<Collection<?>>getStaticField(Settings.class, "renderers").clear();
        ReflectionHelpers.<Collection<?>>getStaticField(Settings.class, "activities").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(Billing.class, "purchaseMap").clear();
        // Only the first element of the shown-flag array is reset.
        ReflectionHelpers.<boolean[]>getStaticField(InterstitialAds.class, "shownFlag")[0] = false;
        // Clearing this means newestRenderer and instance counts see only the current test's
        // renderers.
        NativeLib.instances.clear();
    }

    @After
    public void closeScreens() {
        for (final ActivityController<SettingsActivity> screen : screens) {
            // Screens already destroyed through destroy() are skipped, so none is destroyed twice.
            if (!screen.get().isDestroyed()) screen.destroy();
        }
    }

    /** Opens the settings screen as the wallpaper picker does, once the renderer declared its settings. */
    protected SettingsActivity openSettings() throws Exception {
        final ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class);
        screens.add(screen);
        // setup takes the activity through create, start and resume to visible before settle runs
        // the work it posted.
        screen.setup();
        settle();
        return screen.get();
    }

    protected void destroy(final SettingsActivity activity) {
        for (final ActivityController<SettingsActivity> screen : screens) {
            // Pause and stop come first, in the lifecycle order the system uses.
            if (screen.get() == activity) screen.pause().stop().destroy();
        }
    }

    protected static void settle() throws Exception {
        // Native work is awaited first, so anything it posted to the main looper is queued by the
        // time idle runs.
        NativeLib.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the wallpaper's engine as the system does. */
    protected WallpaperService.Engine createEngine() throws Exception {
        final WallpaperService.Engine engine = Robolectric.setupService(Service.class).onCreateEngine();
        // The engine answers isPreview through an IWallpaperEngineWrapper. One is allocated
        // through Unsafe without running its constructor, and only mIsPreview is set, so all its
        // other fields stay null or zero.
        final java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        final Object wrapper = ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", false);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // onCreate gets the engine's own surface holder, and the await lets the native renderer it
        // creates finish starting.
        engine.onCreate(engine.getSurfaceHolder());
        NativeLib.await();
        return engine;
    }

    protected static NativeLib.Instance newestRenderer() {
        // Needs at least one instance; the last one added is the newest.
        return NativeLib.instances.get(NativeLib.instances.size() - 1);
    }

    /** Installs Play services and binds the stand-in store as the store's billing service. */
    protected StandInStore bindStore() {
        final PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Play services is installed as a package so the app finds it present.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        final ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = StandInStore.class.getName();
        // The billing bind intent now resolves to a service in the store's package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), resolveInfo);
        final StandInStore store = new StandInStore();
        // bindService on that component hands back this store object, which tests keep in order to
        // add owned purchases.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
        return store;
    }

    /** Starting an activity that nothing handles fails, as on a device; only these intents are handled. */
    protected void handled(final Intent... intents) {
        // With checkActivities on, starting an intent that does not resolve throws
        // ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        for (final Intent intent : intents) {
            final ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            // The package and class names only need to be present for the intent to resolve.
            resolveInfo.activityInfo.packageName = "handler";
            resolveInfo.activityInfo.name = "Handler";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        }
    }

    /** The views of a type under root, in layout order. */
    protected static <T extends View> List<T> find(final View root, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        // Pre-order: the root comes before its descendants, and each child's whole subtree comes
        // before the next child.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The settings rows' pane. */
    protected static View content(final SettingsActivity activity) {
        final ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 of the content frame is the screen's root, and its child 1 holds the rows. A
        // changed layout gives a ClassCastException or a different view.
        return root.getChildAt(1);
    }

    /** The header pane. */
    protected static View header(final SettingsActivity activity) {
        final ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the root's first child, under the same layout as content.
        return ((ViewGroup) root.getChildAt(0)).getChildAt(1);
    }
}
