/*
 * Tests GestureService, the foreground camera service, under Robolectric: start and stop, the
 * notification's pause, resume and off actions, hands moving the cursor and firing gestures
 * through the accessibility service, the reasons it stops itself, pausing for screen off, battery
 * saver and heat, live settings, the teach sink and test scoring, the debug preview, saved
 * learning and the quick-settings tile. start() calls GestureService.start, then builds the
 * service from the intent that call sent; show() feeds made-up hands into svc.camera on a clock t
 * that only moves forward. Static fields of GestureService outlive a test, so clear() and end()
 * reset them.
 */
package site.synoria.gestures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import site.synoria.gestures.core.CustomGestures;
import site.synoria.gestures.core.GestureEngine;
import site.synoria.gestures.core.HandPose.Pose;
import site.synoria.gestures.core.Hands;
import site.synoria.gestures.core.PoseNet;

@RunWith(RobolectricTestRunner.class)
public class GestureServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that run without the accessibility service, which end() checks.
     */
    private GestureAccessibilityService a11y;
    private ServiceController<GestureService> ctl;
    private GestureService svc;
    private long t = 1000;

    /**
     * lastProblem is static and would outlive the test that set it.
     */
    @Before public void clear() { GestureService.lastProblem = null; }

    /**
     * Destroys the service and drops the static teach sink, so nothing from one test reaches the
     * frames of the next.
     */
    @After public void end() {
        if (ctl != null) ctl.destroy();
        GestureService.setTeachSink(null);
        if (a11y != null) a11y.onDestroy();
    }

    private GestureService start() {
        GestureService.start(app);
        // The intent is the one GestureService.start sent; startCommand uses start id 1 and
        // press() later uses 2.
        ctl = Robolectric.buildService(GestureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        return svc = ctl.get();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for the tracker's own thread. */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about 5 s, running the main looper each round so
        // results posted from the tracker thread land; then fails if still false.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue(ok.getAsBoolean());
    }

    /** Shows pose p centred at cx, cy to the service's tracker callback for ms, 15 frames a second. */
    private void show(Pose p, float cx, float cy, long ms) {
        // ceil(ms / 66) frames: 66 ms gives exactly one, 1500 ms gives 23.
        for (long end = t + ms; t < end; t += 66) {
            float[][] h = Hands.make(p, cx, cy, 0.25f);
            svc.camera.onHand(h[0], h[1], h[2], t, 480, 480);
        }
        idle();
    }

    /**
     * Reads the tracker's private intervalMs, the gap between frames: 66 ms normally, 100 with low
     * power, 200 when hot, as the tests below expect.
     */
    private long interval() { return ReflectionHelpers.getField(svc.tracker, "intervalMs"); }

    /**
     * The first overlay of class c among the accessibility service's windows, or null.
     */
    private <T extends View> T overlay(Class<T> c) {
        ShadowWindowManagerImpl wm = Shadow.extract(a11y.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) if (c.isInstance(v)) return c.cast(v);
        return null;
    }

    @Test public void startRunsTheCameraInTheForegroundAndStopEndsIt() {
        a11y = Phone.ready();
        start();
        // Notification id 7, action 0 Pause and action 1 Turn off; press() uses those indexes.
        assertEquals(7, shadowOf(svc).getLastForegroundNotificationId());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Pause", n.actions[0].title.toString());
        assertEquals("Turn off", n.actions[1].title.toString());
        assertTrue(GestureService.running);
        assertEquals("Camera on · show two fingers to move the dot", GestureService.status);
        // liveEngine is the static handle to the running engine; the checks below find it null
        // once paused or stopped.
        assertSame(svc.engine, GestureService.liveEngine);
        assertTrue(svc.tracker.isRunning());
        assertEquals(66, interval());
        assertNotNull(overlay(GestureAccessibilityService.CursorView.class));

        GestureService.stop(app);
        // The stop request is read back from the shadow; ctl.destroy() then runs onDestroy, and
        // nulling ctl keeps end() from destroying it twice.
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ctl.destroy(); ctl = null;
        assertFalse(GestureService.running);
        assertNull(GestureService.liveEngine);
        assertFalse(svc.tracker.isRunning());
        assertNull(overlay(GestureAccessibilityService.CursorView.class));
    }

    @Test public void notificationPausesResumesAndTurnsOff() {
        a11y = Phone.ready();
        start();
        // Pause stops the tracker and reposts notification 7 with Resume as action 0.
        press(shadowOf(svc).getLastForegroundNotification(), 0);
        assertFalse(svc.tracker.isRunning());
        assertNull(GestureService.liveEngine);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Resume", n.actions[0].title.toString());
        press(n, 0);
        assertTrue(svc.tracker.isRunning());
        // Turn off makes the service stop itself.
        press(n, 1);
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    private void press(Notification n, int action) {
        // The intent saved in the notification action's PendingIntent, delivered through
        // onStartCommand as the system would on a tap.
        Intent i = shadowOf(n.actions[action].actionIntent).getSavedIntent();
        ctl.withIntent(i).startCommand(0, 2);
        idle();
    }

    @Test public void handsMoveTheDotAndTheirGesturesAreCarriedOut() {
        a11y = Phone.ready();
        start();
        GestureAccessibilityService.CursorView dot = overlay(GestureAccessibilityService.CursorView.class);
        float mid = dot.getResources().getDisplayMetrics().widthPixels / 2f;
        // Two fingers moved from 0.5 to about 0.35 of the width, one frame per step, drag the dot
        // left of the middle.
        for (float cx = 0.5f; cx > 0.35f; cx -= 0.01f) show(Pose.TWO, cx, 0.5f, 66);
        assertTrue(dot.px < mid);
        // Quick fist from two fingers: a tap at the dot.
        show(Pose.FIST, 0.35f, 0.5f, 200);
        show(Pose.TWO, 0.35f, 0.5f, 200);
        // Exactly one stroke is dispatched for the tap.
        assertEquals(1, shadowOf(a11y).getGesturesDispatched().size());
        // 23 frames of open palm perform HOME once.
        show(Pose.PALM, 0.5f, 0.5f, 1500);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(a11y).getGlobalActionsPerformed());
    }

    @Test public void withoutTheAccessibilityServiceItStopsAndSaysWhy() {
        // Without Phone.ready there is no connected accessibility service, so the service stops
        // itself at start and puts the reason in lastProblem.
        start();
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertFalse(GestureService.running);
        assertTrue(GestureService.lastProblem, GestureService.lastProblem.contains("Accessibility"));
    }

    @Test public void switchingAccessibilityOffStopsItAndSaysWhy() {
        a11y = Phone.ready();
        start();
        // Unbinding the accessibility service stops the camera service and records why.
        a11y.onUnbind(new Intent());
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(GestureService.lastProblem, GestureService.lastProblem.contains("switched off"));
    }

    @Test public void aTrackerErrorStopsWithTheReason() throws Exception {
        a11y = Phone.ready();
        // With that camera gone the tracker fails on its own thread, so waitFor polls until the
        // reason arrives.
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("1");
        start();
        waitFor(() -> GestureService.lastProblem != null);
        assertTrue(GestureService.lastProblem.contains("No camera found"));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test public void statsFillTheMainScreensLine() {
        a11y = Phone.ready();
        start();
        show(Pose.TWO, 0.5f, 0.5f, 66);
        // The arguments map to fps, inferMs and gpu, as the checks show.
        svc.camera.onStats(14.6f, 23f, true);
        assertTrue(GestureService.handSeen);
        assertEquals(14.6f, GestureService.fps, 0);
        assertEquals(23f, GestureService.inferMs, 0);
        assertTrue(GestureService.gpu);
        // A frame with no hand clears handSeen by the next stats call.
        svc.camera.onNoHand(t);
        svc.camera.onStats(15f, 20f, false);
        assertFalse(GestureService.handSeen);
    }

    @Test public void aGpuRunThatDiedFallsBackToTheMainChip() throws Exception {
        a11y = Phone.ready();
        // Left by HandTracker when the last run on the graphics chip never came back.
        Prefs.put(app, "gpu_trying", true);
        start();
        // Polls until the tracker's own thread has set its lm field.
        waitFor(() -> ReflectionHelpers.getField(svc.tracker, "lm") != null);
        // The leftover marker is read as a failed graphics run, so gpu_failed is set.
        assertTrue(Prefs.sp(app).getBoolean("gpu_failed", false));
        // Only a start on the graphics chip sets the marker again.
        assertFalse(Prefs.sp(app).getBoolean("gpu_trying", false));
    }

    @Test public void screenOffAndBatterySaverPauseTheCamera() {
        a11y = Phone.ready();
        start();
        // Each broadcast is handled on the main looper, hence idle() before each check.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(svc.tracker.isRunning());
        assertEquals("Paused while the screen is off", GestureService.status);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(svc.tracker.isRunning());
        // Battery saver pauses the camera as screen off does.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        idle();
        assertFalse(svc.tracker.isRunning());
    }

    @Test public void aHotPhoneSlowsItAndAnOverheatedOneStopsIt() {
        a11y = Phone.ready();
        start();
        // Thermal changes reach the service without idle: SEVERE raises the frame gap to 200 ms
        // but keeps running, CRITICAL stops it with a reason that mentions heat.
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(200, interval());
        assertTrue(svc.tracker.isRunning());
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertTrue(GestureService.lastProblem.contains("hot"));
    }

    @Test public void aChangedSettingTakesEffectAtOnce() {
        a11y = Phone.ready();
        start();
        // Each Prefs.put applies at once: g_PALM false turns off the palm gesture, so 1500 ms of
        // palm does nothing; speed 20 gives cursorSpeed 2; low_power sets a 100 ms frame gap.
        Prefs.put(app, "g_PALM", false);
        Prefs.put(app, "speed", 20);
        Prefs.put(app, "low_power", true);
        assertEquals(2f, svc.engine.config().cursorSpeed, 1e-6);
        assertEquals(100, interval());
        show(Pose.PALM, 0.5f, 0.5f, 1500);
        assertTrue(shadowOf(a11y).getGlobalActionsPerformed().isEmpty());
    }

    @Test public void framesGoToTheTeachSinkAndTestModeIsScored() {
        a11y = Phone.ready();
        start();
        List<Object[]> got = new ArrayList<>();
        // The sink receives frame, x, y, labels and v; frame, x and labels are kept.
        GestureService.setTeachSink((f, x, y, labels, v) -> got.add(new Object[] {f, x, labels}));
        // Setting a sink turns on the tracker's teachPreview.
        assertTrue(ReflectionHelpers.<Boolean>getField(svc.tracker, "teachPreview"));
        float[][] h = Hands.make(Pose.TWO, 0.5f, 0.5f, 0.25f);
        svc.camera.onHand(h[0], h[1], h[2], t, 480, 480);
        Bitmap frame = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // A preview frame with the hand's landmarks reaches the sink once the main looper runs.
        svc.camera.onPreview(frame, h[0], h[1]);
        idle();
        assertEquals(1, got.size());
        // The sink gets a copy, not the bitmap handed to onPreview.
        assertNotSame(frame, got.get(0)[0]);
        assertArrayEquals(h[0], (float[]) got.get(0)[1], 0);
        // The first label line is the engine's netStatus.
        assertEquals(svc.engine.netStatus(), ((String[]) got.get(0)[2])[0]);

        // Test mode scores custom gesture 0 and names the built-in that wins.
        float[][] fist = Hands.make(Pose.FIST, 0.5f, 0.5f, 0.25f);
        // One template built from a fist's features, so showing the same fist scores 100.
        Prefs.saveCustom(app, Collections.singletonList(new CustomGestures.Template("g0", "Rock",
                GestureEngine.Action.BACK, new float[][] {CustomGestures.features(fist[0], fist[1], 1f)})));
        // testIndex 0 puts custom gesture 0 under test.
        svc.engine.config().testIndex = 0;
        show(Pose.FIST, 0.5f, 0.5f, 66);
        assertEquals(100, GestureService.testPct);
        assertTrue(GestureService.testAt > 0);
        // testAt is set once scored, and testBlocked names the built-in that wins, here fist.
        assertEquals("fist", GestureService.testBlocked);
    }

    @Test public void theDebugCameraViewShowsFramesUntilSwitchedOff() {
        a11y = Phone.ready();
        // Turned on before start, so the overlay appears with the first preview frame.
        Prefs.put(app, "preview", true);
        start();
        svc.camera.onPreview(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), null, null);
        idle();
        assertNotNull(overlay(GestureAccessibilityService.PreviewView.class));
        // Turning the setting off removes the overlay once the main looper runs.
        Prefs.put(app, "preview", false);
        idle();
        assertNull(overlay(GestureAccessibilityService.PreviewView.class));
    }

    @Test public void keepLearningSavesWhatWasLearned() {
        a11y = Phone.ready();
        start();
        // An open palm held 1500 ms, then 1 s of looper time, leaves learned data saved under
        // Prefs.TEACH.
        show(Pose.PALM, 0.5f, 0.5f, 1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(Prefs.sp(app).getString(Prefs.TEACH, null));
        // A setting changed before the next save keeps what was learned since.
        show(Pose.TWO, 0.5f, 0.5f, 200);
        show(Pose.PALM, 0.5f, 0.5f, 1500);
        Prefs.put(app, "speed", 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two palm entries, one per palm hold: the speed change did not drop the second.
        assertEquals(2, Prefs.teachConfig(app).personal.auto.get(PoseNet.indexOf(Pose.PALM)).size());
    }

    @Test public void theTileShowsOnOffAndToggles() {
        a11y = Phone.ready();
        GestureTileService tile = Robolectric.setupService(GestureTileService.class);
        // Inactive before anything runs; the first click starts the service and shows active.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // Building the service from the click's start intent makes it running, so the next click
        // asks it to stop and the tile goes back to inactive.
        ctl = Robolectric.buildService(GestureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        tile.onClick();
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
