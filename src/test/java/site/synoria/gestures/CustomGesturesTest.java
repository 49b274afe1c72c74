/*
 * Drives the custom gesture screen under Robolectric through recording, naming, picking an action,
 * re-recording, renaming, switching off, deleting and live testing, and checks what Prefs saved
 * and which global actions the accessibility service performed. Clicks on the screen start
 * GestureService; live() builds that service from the started intent, and show() feeds made-up
 * hand landmarks into its camera callback. The clock t and the controller ctl are shared by the
 * helpers within one test: ctl is built once and reused, and t only moves forward. open() has to
 * run before any click, and live() before show().
 */
package site.synoria.gestures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.synoria.gestures.core.CustomGestures;
import site.synoria.gestures.core.GestureEngine.Action;
import site.synoria.gestures.core.HandPose.Pose;
import site.synoria.gestures.core.Hands;

@RunWith(RobolectricTestRunner.class)
public class CustomGesturesTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Made ready by Phone.ready; its shadow lists the global actions performed, and tearDown
     * destroys it after each test.
     */
    private final GestureAccessibilityService a11y = Phone.ready();
    private ServiceController<GestureService> ctl;
    private CustomGesturesActivity a;
    /**
     * Timestamp in ms of the next fake frame; it only grows, so frames keep rising in time across
     * several show calls in one test.
     */
    private long t = 1000;

    /**
     * ctl stays null when no step started the camera service, so it is destroyed just when live()
     * built it.
     */
    @After public void tearDown() {
        if (ctl != null) ctl.destroy();
        a11y.onDestroy();
    }

    /**
     * Moves the main looper's clock forward by ms and runs what falls due; idle(0) runs just what
     * is already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Creates the service the screen started, as Android would, and lets the screen's wait see it. */
    private void live() {
        // The null check makes a second Record in the same test reuse the first service instead of
        // building another; the intent is the one the screen's start call sent.
        if (ctl == null) ctl = Robolectric.buildService(GestureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(200);
    }

    /** Pose p held in front of the camera for ms, 15 frames a second, through the service's own callback. */
    private void show(Pose p, long ms) {
        float[][] h = Hands.make(p, 0.5f, 0.5f, 0.25f);
        // One frame per 66 ms of t, so ms = 2600 gives ceil(2600 / 66) = 40 frames, each with the
        // same landmark arrays.
        for (long end = t + ms; t < end; t += 66) ctl.get().camera.onHand(h[0], h[1], h[2], t, 480, 480);
        idle(0);
    }

    /** After a Record or Re-record click: the countdown, then the shape held while it records. */
    private void record(Pose p) {
        live();
        Views.text(a, "Get ready: 3");
        // Letting 3000 ms pass runs the countdown out, so the frames that follow fall inside the
        // recording window; the tests then expect 10 samples from it.
        idle(3000);
        Views.text(a, "Hold it… recording");
        show(p, 2600);
        // The extra 100 ms lets the screen finish the recording and open its next dialog.
        idle(100);
    }

    /**
     * The most recently shown dialog, so each call sees whatever the last step opened.
     */
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Types name into the latest dialog's custom view, its text field, presses the given button
     * and runs what the click posted.
     */
    private static void answer(String name, int button) {
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        dialog().getButton(button).performClick();
        idle(0);
    }

    /**
     * A saved template with id r and action BACK whose one sample is the features of a Pose.OTHER
     * hand, so a new Pose.OTHER recording comes out close to it.
     */
    private static CustomGestures.Template rock(String name) {
        float[][] h = Hands.make(Pose.OTHER, 0.5f, 0.5f, 0.25f);
        return new CustomGestures.Template("r", name, Action.BACK, new float[][] {CustomGestures.features(h[0], h[1], 1f)});
    }

    /**
     * Prefs must hold the templates before the activity is built, because the screen reads them
     * while setup() takes it through create, start and resume.
     */
    private void open(CustomGestures.Template... saved) {
        Prefs.saveCustom(app, java.util.Arrays.asList(saved));
        a = Robolectric.buildActivity(CustomGesturesActivity.class).setup().get();
    }

    @Test public void recordNamesCapturesAndSavesTheShapeWhichThenFiresItsAction() {
        List<CustomGestures.Template> seven = new ArrayList<>();
        // Seven sample-less templates take seven of the eight slots, so the next recording is the
        // last one allowed.
        for (int i = 0; i < 7; i++) seven.add(new CustomGestures.Template("e" + i, "Empty " + i, Action.NONE, new float[0][]));
        open(seven.toArray(new CustomGestures.Template[0]));
        Views.click(a, "Record new gesture (7/8)");
        // A name of only spaces counts as none, and the default Gesture 8 is used, as the title
        // below shows.
        answer("  ", DialogInterface.BUTTON_POSITIVE);
        record(Pose.OTHER);
        assertEquals("What should \"Gesture 8\" do?", shadowOf(dialog()).getTitle().toString());
        // List positions follow Action's declared order, so the ordinal picks BACK.
        shadowOf(dialog()).clickOnItem(Action.BACK.ordinal());
        Views.text(a, "✋ Gesture 8  (10 samples)");
        assertFalse(Views.text(a, "Record new gesture (8/8)").isEnabled());
        // With all eight slots used the button is off; clicking it opens nothing, so the latest
        // dialog stays the action picker.
        AlertDialog picked = dialog();
        Views.click(a, "Record new gesture");
        assertSame(picked, dialog());
        assertEquals(Action.BACK, Prefs.custom(app).get(7).action);

        // Ten frames of the recorded shape make the live engine fire the saved BACK action once.
        show(Pose.OTHER, 600);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(a11y).getGlobalActionsPerformed());
    }

    @Test public void rowsReRecordRenameSwitchPickAndDeleteAndLookalikesWarn() {
        open(rock("Rock"));
        Views.click(a, "Re-record");
        record(Pose.OTHER);
        CustomGestures.Template g = Prefs.custom(app).get(0);
        // Re-record keeps name and action and replaces the samples with the 10 new ones; joining
        // three values into one string shows all of them on failure.
        assertEquals("Rock " + Action.BACK + " 10", g.name + " " + g.action + " " + g.samples.length);

        Views.click(a, "Rename");
        // An empty new name leaves the old one in place.
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rock", Prefs.custom(app).get(0).name);
        Views.click(a, "Rename");
        answer("Horns", DialogInterface.BUTTON_POSITIVE);
        ((Switch) Views.text(a, "✋ Horns  (10 samples)")).setChecked(false);
        assertFalse(Prefs.custom(app).get(0).on);
        // Spinner rows follow Action's order too; idle(0) lets the selection listener save before
        // the check.
        Views.all(a, Spinner.class).get(0).setSelection(Action.HOME.ordinal());
        idle(0);
        assertEquals(Action.HOME, Prefs.custom(app).get(0).action);

        // The same shape again, and then a fist (a built-in that is on): both ask first.
        Views.click(a, "Record new gesture");
        answer("Twin", DialogInterface.BUTTON_POSITIVE);
        record(Pose.OTHER);
        assertEquals("Too similar?", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("close to your \"Horns\""));
        // Cancelling the warning throws the new recording away, which the count of 1 below
        // confirms.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Views.click(a, "Record new gesture");
        answer("Fisty", DialogInterface.BUTTON_POSITIVE);
        record(Pose.FIST);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("built-in fist"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, Prefs.custom(app).size());

        Views.click(a, "Delete");
        // Delete asks first; the positive button confirms it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(Prefs.custom(app).isEmpty());
        Views.text(a, "No custom gestures yet.");
    }

    @Test public void testShowsTheLiveMatchAgainstTheNeededPercentAndWhichBuiltInWins() {
        open(rock("Rock"));
        // Stop while the camera is starting ends the wait: no test begins once it is live.
        Views.click(a, "Test");
        Views.click(a, "Stop");
        live();
        // -1 means no template is under test, so Stop before the camera was live kept the test
        // from starting.
        assertEquals(-1, ctl.get().engine.config().testIndex);
        Views.click(a, "Test");
        show(Pose.OTHER, 200);
        // The extra 150 ms lets the screen refresh its match line from the service.
        idle(150);
        // An identical shape scores 100% against the needed 47%.
        Views.text(a, "Match 100% (needs 47%)\n✓ This would trigger.");
        show(Pose.FIST, 200);
        idle(150);
        // With a fist shown, the line ends by naming the built-in gesture that takes precedence.
        assertTrue(Views.text(a, "Match ").getText().toString().endsWith("✗ The built-in fist gesture wins right now."));
        // Testing holds actions back.
        assertTrue(shadowOf(a11y).getGlobalActionsPerformed().isEmpty());
    }
}
