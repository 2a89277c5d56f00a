package com.zaldedex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.rigablue.RigCoreBluetooth;
import com.lanviro.rigablue.RigLeConnectionManager;
import com.lanviro.rigablue.RigLeDiscoveryManager;
import com.zaldedex.database.AppDatabase;
import com.zaldedex.host.StandInStrand;
import com.zaldedex.preferences.AppPreferences;
import com.zaldedex.util.MusicPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app in its host as Android starts it, with stand-in strands. The app's and the
 * Bluetooth library's singletons outlive a test in Robolectric's sandbox, so each test ends by
 * dropping them; the next test's ZaldedexApplication then builds them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    /**
     * Runs after every subclass test. The database is closed before its static is cleared so its
     * connection is not left open. Each singleton is reset by field name through reflection, so
     * these names must match the classes' statics or teardown throws.
     */
    @After
    public void dropSingletons() {
        AppDatabase database = ReflectionHelpers.getStaticField(AppDatabase.class, "sAppDbHelper");
        if (database != null) {
            database.close();
        }
        // The four Bluetooth-side managers all keep their instance in a field named mInstance, so
        // one loop resets them all.
        for (Class<?> singleton : new Class<?>[]{ZaldedexManager.class, RigCoreBluetooth.class,
                RigLeConnectionManager.class, RigLeDiscoveryManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "mInstance", null);
        }
        ReflectionHelpers.setStaticField(AppDatabase.class, "sAppDbHelper", null);
        ReflectionHelpers.setStaticField(MusicPlayer.class, "sMusicPlayer", null);
        // universal-image-loader keeps the first test's configuration and its loading threads
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // android-rate keeps the first test's context, and with it that test's launch count
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // The application class itself holds the current scene and effect in statics, so these are
        // cleared as well.
        ZaldedexApplication.sCurrentSceneBean = null;
        ZaldedexApplication.zaldedexEffect = null;
    }

    /** Starts MainActivity with Bluetooth on; auto-connect as given. */
    protected MainActivity startApp(boolean autoConnect) {
        // Written before the activity is built, so the value is in place when setup() runs the
        // activity's lifecycle.
        AppPreferences.INSTANCE.setBoolean("auto_connect", autoConnect);
        StandInStrand.setBluetoothEnabled(true);
        // setup() takes the activity through create, start, resume and visible, so the device list
        // is laid out and clickable when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInStrand.settle();
        return activity;
    }

    /** An installed, unlocked strand of 50 lights, type "H", firmware 1.1.5 (current). */
    protected StandInStrand strand(String address, String name) {
        // Both firmware strings are 1.1.5, which the javadoc calls current. Tests that need
        // another type or length build StandInStrand directly, as StrandControlsTest does for type
        // "L".
        StandInStrand strand = new StandInStrand(address, name, "H", "1.1.5", "1.1.5", "0000", 50);
        strand.install();
        return strand;
    }

    /** Starts the app without auto-connect, lists the strand and taps Connect on its row. */
    protected MainActivity startConnected(StandInStrand strand) {
        MainActivity activity = startApp(false);
        connect(activity, strand);
        return activity;
    }

    /** Lets the strand advertise, then taps Connect on its row. */
    protected void connect(MainActivity activity, StandInStrand strand) {
        // The row only exists once the advertisement has been settled into the list, and row()
        // asserts that it is there.
        strand.advertise();
        StandInStrand.settle();
        row(activity, strand.getName()).findViewById(R.id.btn_device_connect_status).performClick();
        StandInStrand.settle();
    }

    /** The device list row showing the given text. */
    protected View row(MainActivity activity, String text) {
        // The search matches any item whose text contains the string, so a bare name also finds a
        // longer label such as "Porch (50 lights)".
        View row = shadowOf((ListView) activity.findViewById(R.id.lv_devices)).findItemContainingText(text);
        assertNotNull("row with " + text, row);
        return row;
    }

    /** Lets the clock run on (timeouts, throttles), then settles. */
    protected void advanceClock(long millis) {
        // idleFor advances the paused main looper's clock and runs every message due in that span,
        // so timeouts and throttles fire without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        StandInStrand.settle();
    }

    /**
     * Lets the app run on until the CursorLoaders' background work (the support library's loader
     * threads) is done and delivered on the main looper.
     */
    protected void settleLoaders() {
        // The loaders' work runs on this support-library pool of real background threads, which
        // Robolectric's looper control does not drive. The pool is therefore read by reflection
        // and polled.
        ThreadPoolExecutor executor = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), "android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        StandInStrand.settle();
        // Loops until the pool has no active or queued task and the main looper is idle, yielding
        // so the background threads can progress. The 100000 bound keeps a stuck loader from
        // hanging the run; the test then fails at its assertions instead.
        for (int i = 0; i < 100000 && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()
                || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            Thread.yield();
            StandInStrand.settle();
        }
    }
}
