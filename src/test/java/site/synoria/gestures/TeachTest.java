/*
 * Walks the teach screen end to end against a live GestureService that is fed synthetic hands. A
 * test presses a button on TeachActivity, then live() builds the service the screen asked for.
 * show() pushes frames into that service's camera callback on a fake clock, and step() waits for
 * each countdown, records, and checks the step's tick. The results are then read back through
 * Prefs.teachConfig. The accessibility service comes from Phone.ready for each test instance and
 * is destroyed in tearDown, together with the service and the static teach sink.
 */
package site.synoria.gestures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static site.synoria.gestures.CustomGesturesTest.idle;

import android.app.Activity;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.synoria.gestures.core.GestureEngine;
import site.synoria.gestures.core.HandPose.Pose;
import site.synoria.gestures.core.Hands;
import site.synoria.gestures.core.PoseNet;

@RunWith(RobolectricTestRunner.class)
public class TeachTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test, so each test gets a freshly prepared phone and
     * its own accessibility service.
     */
    private final GestureAccessibilityService a11y = Phone.ready();
    private ServiceController<GestureService> ctl;
    /**
     * Fake frame clock shared by every show() call in a test. It only moves forward, so frame
     * times never repeat across steps.
     */
    private long t = 1000;

    @After public void tearDown() {
        if (ctl != null) ctl.destroy();
        // The teach sink is static, so it is cleared here to keep it from reaching the next test.
        GestureService.setTeachSink(null);
        a11y.onDestroy();
    }

    /** Creates the service the screen started, as Android would, and lets the screen's wait see it. */
    private void live() {
        // Builds the service from the exact intent the screen started, so the service receives the
        // screen's extras. The short idle then lets the screen notice that the service is there.
        ctl = Robolectric.buildService(GestureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(200);
    }

    /**
     * k is ignored: every frame shows the same centred pose at size 0.25.
     */
    private static IntFunction<float[][]> hand(Pose p) { return k -> Hands.make(p, 0.5f, 0.5f, 0.25f); }

    /** Hands to the service's own camera callback for ms, 15 frames a second; k counts the frames. */
    private void show(long ms, IntFunction<float[][]> hand) {
        // 66 ms per frame gives about 15 frames a second. For 1500 ms that is k from 0 to 22,
        // because 22 × 66 = 1452 is below 1500 while 23 × 66 = 1518 is not, so 23 frames.
        for (int k = 0; k * 66 < ms; k++, t += 66) {
            float[][] h = hand.apply(k);
            ctl.get().camera.onHand(h[0], h[1], h[2], t, 480, 480);
        }
    }

    /** One step: its countdown, then the hands while the live engine records, then its result. */
    private void step(Activity a, TeachActivity.Step st, long lead, IntFunction<float[][]> hand) {
        // The countdown: recording starts once it ran out.
        for (long w = 0; w <= lead + 500 && !ctl.get().engine.isTeaching(); w += 100) idle(100);
        assertTrue(ctl.get().engine.isTeaching());
        // Runs 100 ms past the step's length so recording ends while frames are still arriving.
        show(st.ms + 100, hand);
        idle(100);
        Views.text(a, "✓ " + st.title);
    }

    /** The button showing exactly this text (a note above also starts with "Start"). */
    private static void press(Activity a, String text) {
        // Needs an exact, visible match, because Views.text would also accept the note that begins
        // with "Start".
        for (Button b : Views.all(a, Button.class)) if (b.isShown() && b.getText().toString().equals(text)) { b.performClick(); return; }
        fail("no button " + text);
    }

    private static GestureEngine.Config saved() { return Prefs.teachConfig(RuntimeEnvironment.getApplication()); }

    @Test public void walkthroughRecordsEachStepAndDoneSavesTheSamplesAndCalibration() {
        Activity a = Robolectric.buildActivity(TeachActivity.class).setup().get();
        // No extras are switched on.
        assertFalse(Views.text(a, "You'll see 8 short steps").getText().toString().contains("extras"));
        press(a, "Start");
        live();
        Views.text(a, "✋ Open hand\nGet ready: 3");
        // Gestures are paused while the screen is open, its countdowns included.
        show(1500, hand(Pose.PALM));
        idle(0);
        // A palm held for 1500 ms fires no global action, which shows that gestures are paused
        // during the countdown.
        assertTrue(shadowOf(a11y).getGlobalActionsPerformed().isEmpty());
        // The eight hand feeds are in the same order as TeachActivity.ALL. For example, the third
        // alternates 4 TWO frames with 4 FIST frames, and the swipe feed jumps x between 0.3 and
        // 0.7 every 8 frames.
        List<IntFunction<float[][]>> hands = Arrays.asList(hand(Pose.PALM), hand(Pose.TWO),
                k -> Hands.make(k % 8 < 4 ? Pose.TWO : Pose.FIST, 0.5f, 0.5f, 0.25f),
                k -> Hands.make(k % 10 < 6 ? Pose.PINCH : Pose.TWO, 0.5f, 0.5f, 0.25f),
                hand(Pose.THUMB_LEFT),
                k -> Hands.make(Pose.PALM, k % 16 < 8 ? 0.3f : 0.7f, 0.5f, 0.25f),   // swipes
                hand(Pose.POINT),
                k -> k % 6 < 3 ? Hands.make(Pose.POINT, 0.5f, 0.5f, 0.25f) : Hands.pointThumbOut(0.5f, 0.5f, 0.25f));
        for (int i = 0; i < hands.size(); i++) {
            // The first step is given a longer countdown allowance than the later ones.
            step(a, TeachActivity.ALL[i], i == 0 ? 3000 : 2000, hands.get(i));
            press(a, i + 1 < hands.size() ? "Next" : "Finish");
        }
        Views.text(a, "All set");
        Views.text(a, "• ✋ Open hand: Saved 5 samples. Hand measured.");
        press(a, "Done");
        assertTrue(a.isFinishing());

        GestureEngine.Config c = saved();
        // Each of these five poses keeps exactly 5 taught samples.
        for (Pose p : new Pose[] {Pose.PALM, Pose.TWO, Pose.FIST, Pose.PINCH, Pose.THUMB})
            assertEquals(p.name(), 5, c.personal.taught.get(PoseNet.indexOf(p)).size());
        float[] cal = {c.calPointerOut, c.calPinchOn, c.calSwipe, c.calFlickIn, c.calFistMaxMs};
        // Every calibration value must be set above zero, and the array is printed if one is not.
        for (float v : cal) assertTrue(Arrays.toString(cal), v > 0);
        assertTrue(Prefs.teachDone(app));
    }

    @Test public void aStepWithoutAHandOffersRetryAndSkipSavesNothing() {
        Activity a = Robolectric.buildActivity(TeachActivity.class).setup().get();
        press(a, "Start");
        live();
        // Waits through the first countdown and its recording with no frames at all, so the step
        // ends without a hand.
        idle(3000 + 6100);
        Views.text(a, "No hand seen.");
        press(a, "Retry");
        idle(0);
        Views.text(a, "✋ Open hand\nGet ready: 3");
        // Skipping stores no TEACH entry and leaves teaching marked as not done.
        Views.click(a, "Skip, use defaults");
        assertTrue(a.isFinishing());
        assertNull(Prefs.sp(app).getString(Prefs.TEACH, null));
        assertFalse(Prefs.teachDone(app));
    }

    @Test public void retrainingOneGestureFromTheMainScreenReplacesOnlyItsSamples() {
        Prefs.put(app, "onboarded", true);
        Prefs.put(app, "teach_offered", true);
        GestureEngine.Config c = new GestureEngine.Config();
        c.personal = new PoseNet.Personal();
        // Seeds 2 taught samples at index 0, 1 at index 2 and 1 learned, which the main screen
        // sums to "3 taught + 1 learned".
        float[] palm = new float[PoseNet.FEAT];
        palm[0] = 0.5f;
        c.personal.setTaught(0, Arrays.asList(palm, palm));
        c.personal.setTaught(2, Arrays.asList(new float[PoseNet.FEAT]));
        c.personal.addAuto(1, new float[PoseNet.FEAT]);
        Prefs.saveTeach(app, c);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Views.text(main.get(), "Personalized: 3 taught samples + 1 learned while you used it.");

        Views.click(main.get(), "Retrain one gesture");
        // Item 1 leads to a TeachActivity for ALL[1]. The activity is built from the intent the
        // main screen started, so it carries that choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity a = Robolectric.buildActivity(TeachActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        live();
        step(a, TeachActivity.ALL[1], 3000, hand(Pose.TWO));
        press(a, "Finish");
        press(a, "Done");

        List<List<float[]>> taught = saved().personal.taught;
        assertEquals(0.5f, taught.get(0).get(1)[0], 0);
        // The single zero sample at index 2 is replaced by 5 new ones, while index 0 keeps its 0.5
        // sample, so the total becomes 2 + 5 = 7.
        assertEquals(5, taught.get(2).size());
        assertNotEquals(0f, taught.get(2).get(0)[0], 0);
        // Pausing and resuming makes the main screen re-read the saved counts.
        main.pause().resume();
        Views.text(main.get(), "Personalized: 7 taught samples + 1 learned");
    }
}
