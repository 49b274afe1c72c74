/*
 * Shows a scrolling guide to the hand gestures, built in code as a single column of text, cards
 * and a Back button. Each gesture card pairs a title with a body whose action names are read from
 * the saved settings while the screen is being built, through does() for fixed slots and
 * customLine() for recorded shapes. The texts are put together once in onCreate, so changing a
 * setting while the guide is open shows up only when the activity is created again. The Back
 * button goes through a ClickRouter that holds this activity and the value 1, and close() then
 * ends the activity.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import site.synoria.gestures.core.CustomGestures;
import site.synoria.gestures.core.GestureEngine;

/**
 * In-app guide to every supported gesture. Each entry names the exact hand shape and what
 * it does under the current settings. The custom-gesture line is filled in live from
 * Prefs.custom, so it lists the shapes the user actually recorded and what each one does.
 */
public class GuideActivity extends Activity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = Ui.col(this);
        // One padding value serves the left and right sides, while the top and bottom get their
        // own larger values.
        int p = Ui.dp(this, 18f);
        root.setPadding(p, Ui.dp(this, 28f), p, Ui.dp(this, 40f));
        // The column sits inside a ScrollView, which takes a single child, so the whole guide can
        // scroll when it is taller than the screen.
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.text(this, "How to use the gestures", 24f, true));
        root.addView(Ui.text(this,
                "Hold your phone or stand it up, and keep your hand about an arm's length from the front camera, in good light.",
                15f, false));

        // Each row must hold a title at index 0 and a body at index 1, because the loop below
        // reads exactly those two entries from every row.
        String[][] rows = {
            {"\u270c\ufe0f  Two fingers = move",
             "Hold up your index and middle finger, pointing at the screen. The dot follows the point between the two fingertips. One finger, a fist or an open hand leave the dot where it is."},
            {"\u270a  Quick fist = select",
             "From two fingers, close your whole hand into a fist (thumb tucked in) and open it again straight away = "
             + does(GestureEngine.Slot.FIST) + ". It lands where the dot was before you closed your hand; the dot stays still while you close. Keep the fist closed for more than about half a second and nothing happens."},
            {"\ud83e\udd0f  Pinch and hold / move",
             "Touch your thumb to your index fingertip and keep it there = long press. Pinch, move your hand, let go = drag. A quick pinch on its own = "
             + does(GestureEngine.Slot.PINCH) + "."},
            {"\u270b  Open palm, hold",
             "Hold your open hand still for about a second = " + does(GestureEngine.Slot.PALM) + "."},
            {"\u270b  Swipe left / right",
             "Open hand, a quick sweep to the left = " + does(GestureEngine.Slot.SWIPE_LEFT)
             + ". To the right = " + does(GestureEngine.Slot.SWIPE_RIGHT) + "."},
            {"\u270b  Swipe down / up",
             "Open hand, a quick sweep down = " + does(GestureEngine.Slot.SWIPE_DOWN)
             + ". Up = " + does(GestureEngine.Slot.SWIPE_UP) + ". Slow moves don't count."},
            {"\ud83d\udc48  Thumb left",
             "Make a fist with your thumb sticking straight out toward the left of the screen and hold it a moment = "
             + does(GestureEngine.Slot.THUMB_LEFT)
             + ". The thumb must be clearly out: a fist with the thumb tucked in is the quick-fist select instead."},
            {"\u2728  Your own gestures", customLine()},
            {"\u2795  Extras (off until you tick them)",
             "\ud83d\udc4d Thumb up or down (not sideways) = " + does(GestureEngine.Slot.THUMB)
             + " \u00b7 \ud83e\udd1f Three fingers = " + does(GestureEngine.Slot.THREE)
             + " \u00b7 \ud83e\udd19 Thumb and pinky = " + does(GestureEngine.Slot.SHAKA) + "."},
        };
        for (String[] r : rows) {
            // Each row gets its own card, with a bold 17sp title above a plain 14sp body.
            ViewGroup card = Ui.card(this);
            card.addView(Ui.text(this, r[0], 17f, true));
            card.addView(Ui.text(this, r[1], 14f, false));
            root.addView(card);
        }

        root.addView(Ui.text(this,
                "\nThe App launcher shows big tiles: move the dot with two fingers and make a quick fist on a tile to open it, hand swipes change pages, and whichever gesture you set to Back (or to App launcher) closes it. You can change what each hand shape does in settings.",
                13f, false));
        root.addView(Ui.text(this,
                "\nEvery gesture needs its exact shape: a hand half way between two shapes does nothing, so make each one clearly. After a gesture fires, change your hand shape before doing it again. You can switch any gesture off in settings. Not working? Turn on \"Debug: show camera view\" to see whether it sees your hand.",
                13f, false));
        // The listener is built with this activity and 1 as its kind, which leads to
        // onBackButtonClick and then close().
        root.addView(Ui.button(this, "Back", false, new ClickRouter(this, 1)));
    }

    /** What the slot does according to the current settings. */
    private String does(GestureEngine.Slot s) {
        // The action is read even when the gesture is off, so the text still names what the
        // gesture would do once it is switched back on.
        GestureEngine.Action a = Prefs.action(this, s);
        // The on/off switch is checked by the slot's group, not by the slot itself, so every slot
        // in a group that is off gets the same " (switched off)" suffix.
        if (!Prefs.gesture(this, s.group)) return GestureEngine.label(a) + " (switched off)";
        return GestureEngine.label(a);
    }

    /** Built from the saved custom gestures. */
    private String customLine() {
        List<CustomGestures.Template> t = Prefs.custom(this);
        // With no recorded shapes, the card explains how to record them instead of listing any.
        if (t.isEmpty()) {
            return "Record up to 8 of your own hand shapes in Custom gestures and pick what each does. Hold the shape for about half a second.";
        }
        StringBuilder sb = new StringBuilder();
        for (CustomGestures.Template x : t) {
            // The separator goes in only once the builder already holds text, so it falls between
            // entries and never before the first one.
            if (sb.length() > 0) sb.append(" \u00b7 ");
            // A template that is off shows "off" in place of its action, so two templates, A on
            // and B off, give "A = <label of A's action> · B = off".
            sb.append(x.name).append(" = ")
              .append(x.on ? GestureEngine.label(x.action) : "off");
        }
        sb.append(". Hold the shape for about half a second.");
        return sb.toString();
    }

    /** Entry point used by ClickRouter for the Back button. */
    public static void onBackButtonClick(GuideActivity activity, View v) { activity.close(v); }

    /** Routed close target for the Back button. */
    private void close(View v) { finish(); }
}
