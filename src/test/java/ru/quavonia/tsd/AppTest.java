package ru.quavonia.tsd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app under Robolectric, started from its launcher screen and followed from
 * screen to screen through the intents it starts. The app keeps its state in static fields, which
 * live on between tests in one JVM, so each test begins as a freshly started process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void freshProcess() {
        GlobalPer.sync_status = 0;
        GlobalPer.ScanGoodsBarcode = new String[0];
        GlobalPer.ScanGoodsPrice = new String[0];
        GlobalPer.ScanGoodsQuan = new String[0];
        GlobalPer.ScanGoodsMarks = new String[0][];
        GlobalPer.mode_scan_only_marks = false;
        GlobalPer.curr_doc_id = 0;
        GlobalPer.curr_doc_type = 0;
        // the terminal's notification sound, which the app plays after a scan
        Context app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Ends the app's polling and scanner threads, as the end of the process would. */
    @After
    public void endThreads() throws Exception {
        BTScanner.btscan_conn_stat = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("ru.quavonia.tsd.")) {
                thread.interrupt();
                thread.join(5000);
            }
        }
        idle();
    }

    /** The launcher screen, as Android starts it. */
    protected actMain startApp() {
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        idle();
        return main;
    }

    /** The screen that the intent last started by the app resolves to through the manifest. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("the manifest does not resolve " + intent, info);
        Class<?> screen = Class.forName(info.activityInfo.name);
        assertTrue(screen + " opened instead of " + expected, screen == expected);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return (T) controller.get();
    }

    /** The Back key on a screen that next() opened: Android destroys the screen if it finishes. */
    protected void back(Activity screen) {
        screen.onBackPressed();
        if (screen.isFinishing()) screens.get(screen).pause().stop().destroy();
        idle();
    }

    /** A configuration change, such as turning the terminal: Android builds the screen anew. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T screen) {
        ActivityController<? extends Activity> controller = screens.remove(screen).recreate();
        screens.put(controller.get(), controller);
        idle();
        return (T) controller.get();
    }

    /** Lets the app run until as many threads of the given kind as given are alive. */
    protected static void waitForThreads(Class<? extends Thread> kind, long alive) throws Exception {
        waitFor(alive + " of " + kind.getSimpleName(),
                () -> Thread.getAllStackTraces().keySet().stream().filter(kind::isInstance).count() == alive);
    }

    protected static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue(view.performClick());
        idle();
    }

    protected static ListView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    protected static String itemText(Activity screen, int list, int position) {
        ListView view = list(screen, list);
        return ((TextView) view.getAdapter().getView(position, null, view)).getText().toString();
    }

    /** A tap on a list row: the row's view goes to the list's item click listener. */
    protected static void clickItem(Activity screen, int list, int position) {
        ListView view = list(screen, list);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads run until the condition holds, handling what they post. */
    protected static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    protected static void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }
}
