/*
 * Shared Robolectric base for the app's tests. Before each test it fetches the application object
 * and installs DeviceHost on it. After each test it cancels the timers of the tracked UIMain
 * screens, closes any popup and drains the main looper. Helpers load LoadingActivity, replay its
 * timer tick to open UIMain, poll the main looper until a condition holds, and tell whether a
 * Timer was cancelled.
 */
package au.com.belmedor.kathakstudio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import au.com.belmedor.kathakstudio.host.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Timer;

/** Starts the app as a device would, on Robolectric, with the host's part set up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    LehraApp app;

    @Before
    public void setUpHost() throws Exception {
        // The cast assumes the manifest's application class is LehraApp.
        app = (LehraApp) RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
    }

    /**
     * Only screens passed through track have their timers cancelled after the test.
     */
    final java.util.List<UIMain> mains = new java.util.ArrayList<UIMain>();

    @After
    public void stopAudio() throws Exception {
        for (UIMain main : mains) {
            // Cancelling stops the timer threads, which would otherwise keep firing into the next
            // test.
            main.playTimer.cancel();
            main.screenSaverTimer.cancel();
        }
        if (org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu() != null)
            org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().dismiss();
        app.isRunning = false;
        // A short pause, then the main looper is drained, so tasks posted meanwhile run in this
        // test rather than the next one.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
    }

    UIMain track(UIMain main) {
        mains.add(main);
        return main;
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only going offline changes anything; online keeps the shadow's default active network.
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Whether the timer was cancelled: a cancelled timer refuses a new task. */
    static boolean isCancelled(Timer timer) {
        try {
            // A cancelled Timer throws IllegalStateException on schedule. The 60-second delay
            // keeps the no-op task from running during a test on a live timer.
            timer.schedule(new java.util.TimerTask() {
                public void run() {}
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms. The final idle and assert turn a ten-second timeout into a "timed
        // out" failure.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts LoadingActivity and waits for its loader to finish. */
    LoadingActivity load() throws Exception {
        final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        idleUntil(() -> loader(loading).isCompleted());
        return loading;
    }

    static LehraResourceLoader loader(LoadingActivity loading) {
        try {
            // Reads the private loadTask field by reflection; renaming that field turns every
            // caller's lookup into an AssertionError.
            java.lang.reflect.Field field = LoadingActivity.class.getDeclaredField("loadTask");
            field.setAccessible(true);
            return (LehraResourceLoader) field.get(loading);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Loads, then opens UIMain as loadTimerEvent does once the tamper check has passed. */
    ActivityController<UIMain> startMain(boolean online) throws Exception {
        LoadingActivity loading = load();
        // load leaves loadTimer null after the tamper alert, so a fresh Timer is set before the
        // tick is replayed by hand.
        loading.loadTimer = new Timer();
        loading.loadTimerEvent();
        // Applied after the tick and before UIMain is built, so the new screen sees this network
        // state.
        setOnline(online);
        // Built from the intent LoadingActivity started, so UIMain receives whatever that intent
        // carries.
        ActivityController<UIMain> main = Robolectric.buildActivity(UIMain.class,
                shadowOf(loading).getNextStartedActivity()).setup();
        track(main.get());
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
