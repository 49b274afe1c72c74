/*
 * Drives the app's screens under Robolectric the way a user would, finding views by the text they
 * show and clicking them. Each test opens activities with open, reads which activity or service
 * they started, and checks the values stored through Prefs. Many tests call onboarded first so the
 * main screen does not redirect. Phone.ready switches the phone from "not ready" to "ready"
 * partway through a test, so one test can check both branches. tearDown stops the service and
 * resets its static state so no test sees another's leftovers.
 */
package site.synoria.gestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import site.synoria.gestures.core.GestureEngine;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * GestureService.running and the accessibility service's static instance outlive a single
     * test, so they are cleared here after every test.
     */
    @After public void tearDown() {
        GestureService.stop(app);
        GestureService.running = false;
        if (GestureAccessibilityService.get() != null) GestureAccessibilityService.get().onDestroy();
    }

    /**
     * setup runs the activity up to resumed, so its views are built and its start-up redirects
     * have already happened.
     */
    private static <T extends Activity> T open(Class<T> c) { return Robolectric.buildActivity(c).setup().get(); }

    /**
     * Pops the next activity this screen started, giving null when it started none.
     */
    private Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Marks both first-run flags so MainActivity opens as itself instead of redirecting.
     */
    private void onboarded() { Prefs.put(app, "onboarded", true); Prefs.put(app, "teach_offered", true); }

    /**
     * On the first run the main screen sends the user to onboarding. Once OnboardingActivity has
     * been opened, a fresh main screen starts nothing.
     */
    @Test public void mainScreenBuildsAndOnboardsOnFirstRunOnly() {
        MainActivity first = open(MainActivity.class);
        assertEquals(OnboardingActivity.class.getName(), next(first).getComponent().getClassName());
        // Longer than 8 characters means something follows the "Version " prefix.
        assertTrue(Views.text(first, "Version ").getText().length() > 8);
        Views.text(first, "Status");
        Views.text(first, "✗  Camera not allowed");
        assertEquals(GestureEngine.Group.values().length, Views.all(first, CheckBox.class).size());
        int slots = 0;
        // Counts only the groups that have a slot, because only those get an action Spinner. For
        // example, if three groups had slots, three Spinners are expected.
        for (GestureEngine.Group g : GestureEngine.Group.values()) if (GestureEngine.Slot.forGroup(g) != null) slots++;
        assertEquals(slots, Views.all(first, Spinner.class).size());
        open(OnboardingActivity.class);
        assertNull(next(open(MainActivity.class)));
    }

    @Test public void checklistFixButtonsDoTheirJob() {
        onboarded();
        MainActivity a = open(MainActivity.class);
        List<android.widget.Button> fixes = new java.util.ArrayList<>();
        for (android.widget.Button b : Views.all(a, android.widget.Button.class)) if (b.getText().equals("Fix")) fixes.add(b);
        // Clears earlier starts so next(a) returns only what the first Fix click launched.
        shadowOf(a).clearNextStartedActivities();
        // The Fix buttons appear in checklist order: accessibility first, then the camera.
        fixes.get(0).performClick();   // accessibility
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", next(a).getAction());
        fixes.get(1).performClick();   // camera
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        Views.click(a, "Copy setup info");
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals(Setup.info(a), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Without permissions, the master switch refuses to stay on and the camera hint appears in its
     * place. After Phone.ready the same switch starts GestureService.
     */
    @Test public void masterSwitchStartsWhenReadyElseShowsTheFix() {
        onboarded();
        MainActivity a = open(MainActivity.class);
        Switch master = (Switch) Views.text(a, "Gesture control");
        master.setChecked(true);
        assertFalse(master.isChecked());
        assertEquals("Allow the camera so the app can see your hand.", Views.text(a, "Allow the camera").getText().toString());
        Phone.ready();
        master.setChecked(true);
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void changedSettingsAreStoredAndResetRestoresDefaults() {
        onboarded();
        MainActivity a = open(MainActivity.class);
        // The third SeekBar is the speed control. Its progress 4 is stored as raw 10, so the
        // stored value is a mapping of the progress and not the progress itself.
        SeekBar speed = Views.all(a, SeekBar.class).get(2);
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 4, true);
        assertEquals(10, Prefs.speedRaw(app));
        ((Switch) Views.text(a, "Flip left/right")).setChecked(true);
        assertTrue(Prefs.flipX(app));
        Spinner palm = Views.all(a, Spinner.class).get(1);
        palm.setSelection(GestureEngine.choicesFor(35).indexOf(GestureEngine.Action.BACK));
        // A Spinner reports a new selection through a posted callback, so the main looper must run
        // before the stored action can change.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(GestureEngine.Action.BACK, Prefs.action(app, GestureEngine.Slot.PALM));
        ((CheckBox) Views.text(a, Prefs.label(GestureEngine.Group.THREE))).setChecked(true);
        assertTrue(Prefs.gesture(app, GestureEngine.Group.THREE));
        List<android.widget.Button> resets = new java.util.ArrayList<>();
        for (android.widget.Button b : Views.all(a, android.widget.Button.class)) if (b.getText().equals("Reset to defaults")) resets.add(b);
        // The second "Reset to defaults" button restores the settings directly. The first one,
        // used in the next test, resets personal gestures behind a confirmation dialog.
        resets.get(1).performClick();
        assertEquals(GestureEngine.Action.HOME, Prefs.action(app, GestureEngine.Slot.PALM));
        assertFalse(Prefs.gesture(app, GestureEngine.Group.THREE));
    }

    /**
     * Seeds one learned sample so the personal-gestures line shows a count. Confirming the dialog
     * removes the stored TEACH entry, and the screen then falls back to the standard-settings
     * text.
     */
    @Test public void resetPersonalGesturesClearsTaughtData() {
        onboarded();
        GestureEngine.Config c = new GestureEngine.Config();
        c.personal = new site.synoria.gestures.core.PoseNet.Personal();
        c.personal.addAuto(0, new float[61]);
        Prefs.saveTeach(app, c);
        MainActivity a = open(MainActivity.class);
        Views.text(a, "Personalized: 0 taught samples + 1 learned");
        Views.click(a, "Reset to defaults");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is cleared until the positive button of the dialog is clicked.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(Prefs.sp(app).getString(Prefs.TEACH, null));
        Views.text(a, "Using the standard settings.");
    }

    /**
     * While the camera is missing, "Fix the next step" only shows the camera hint and the screen
     * stays open. Once the phone is ready, "Done" starts GestureService and finishes the screen.
     */
    @Test public void onboardingDoneStartsWhenReadyElseShowsTheNextFix() {
        OnboardingActivity o = open(OnboardingActivity.class);
        Views.click(o, "Fix the next step");
        Views.text(o, "Allow the camera so the app can see your hand.");
        assertFalse(o.isFinishing());
        Phone.ready();
        o = open(OnboardingActivity.class);
        Views.click(o, "Done, turn gestures on");
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(o.isFinishing());
    }

    /**
     * The guide lists the palm slot with its chosen action, marks a switched-off gesture as
     * "(switched off)", and lists each custom template with its action.
     */
    @Test public void guideListsEachSlotsActionAndCustomGestures() {
        Prefs.putAction(app, GestureEngine.Slot.PALM, GestureEngine.Action.BACK);
        Prefs.put(app, "g_SWIPE_UP", false);
        Prefs.saveCustom(app, java.util.Collections.singletonList(new site.synoria.gestures.core.CustomGestures.Template(
                "c1", "Rock", GestureEngine.Action.SCREENSHOT, new float[0][])));
        GuideActivity g = open(GuideActivity.class);
        Views.text(g, "Hold your open hand still for about a second = Back.");
        assertTrue(Views.text(g, "Open hand, a quick sweep down").getText().toString().contains("Scroll up (switched off)"));
        Views.text(g, "Rock = Screenshot.");
        Views.click(g, "Back");
        assertTrue(g.isFinishing());
    }

    /**
     * The toggle has three outcomes: with the phone not ready it opens onboarding, when ready it
     * starts GestureService, and while the service's running flag is set it stops the service.
     */
    @Test public void toggleStartsStopsOrOnboards() {
        ToggleActivity t = open(ToggleActivity.class);
        assertEquals(OnboardingActivity.class.getName(), next(t).getComponent().getClassName());
        Phone.ready();
        open(ToggleActivity.class);
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Setting the static flag is enough to make the next toggle stop the service instead of
        // starting it.
        GestureService.running = true;
        open(ToggleActivity.class);
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
