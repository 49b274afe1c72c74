/*
 * Lets the user keep a set of custom hand-shape templates, stored through Prefs, and list, switch
 * on or off, assign an action to, rename, delete, record and live-test each one. Recording and
 * testing both go through withEngine, which makes sure GestureService has a live engine first. A
 * Runnable posted on the main-thread handler then polls that engine every 100 to 200 ms and writes
 * its progress into the status panel. Only one such poll is held at a time, in poll, and stopPanel
 * cancels it. Edits re-read the list from Prefs, change one entry by index and save it again.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import site.synoria.gestures.core.CustomGestures;
import site.synoria.gestures.core.GestureEngine;
import site.synoria.gestures.core.HandPose;

public class CustomGesturesActivity extends Activity {
    /**
     * Main-looper handler that runs every countdown, recording, test and startup poll, so those
     * callbacks can update views directly.
     */
    private final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * panel is the status card shared by recording, testing and engine startup, and list holds one
     * card per saved template, rebuilt by render().
     */
    private LinearLayout panel, list;
    private TextView panelTitle, panelText;
    private TextView strictInfo;
    private Button recordBtn;
    /**
     * The one pending poll callback, if any; each new poll overwrites it and stopPanel removes it
     * from h so it stops rescheduling itself.
     */
    private Runnable poll;
    /**
     * Actions offered for this SDK level; a position in this list is both the spinner position and
     * the item index in pickAction, so the two stay in step.
     */
    private final List<GestureEngine.Action> menu = GestureEngine.choicesFor(Build.VERSION.SDK_INT);

    private static final int IDLE = 0, RECORDING = 1;
    /**
     * Holds IDLE, RECORDING, or 2 while a live test runs; stopPanel and finishRecord put it back
     * to IDLE.
     */
    private int mode = IDLE;
    private int testIdx = -1;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = Ui.col(this);
        int p = Ui.dp(this, 18);
        root.setPadding(p, Ui.dp(this, 28), p, Ui.dp(this, 40));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.text(this, "Custom gestures", 24, true));
        root.addView(Ui.text(this,
                "Teach it your own hand shapes (up to 8) and pick what each one does. Hold the shape for about " +
                "half a second to use it. Built-in gestures that are switched on always come first.", 14, false));

        // status panel (Get ready / Hold it / Testing / message) with a Stop button
        panel = Ui.card(this);
        panelTitle = Ui.text(this, "", 18, true);
        panelText = Ui.text(this, "", 15, false);
        panel.addView(panelTitle);
        panel.addView(panelText);
        Button stop = Ui.button(this, "Stop", false, v -> stopPanel(null));
        panel.addView(stop);
        panel.setVisibility(View.GONE);
        root.addView(panel);

        // strictness control with a live summary
        LinearLayout strictCard = Ui.card(this);
        strictCard.addView(Ui.text(this, "Match strictness", 17, true));
        LinearLayout strictRow = new LinearLayout(this);
        strictRow.setGravity(Gravity.CENTER_VERTICAL);
        strictRow.addView(Ui.text(this, "Loose", 12, false));
        android.widget.SeekBar sb = new android.widget.SeekBar(this);
        // Progress 0..9 is stored as level progress + 1, so progress 4 saves strictness 5 and a
        // saved level 10 shows as progress 9.
        sb.setMax(9); // levels 1..10
        sb.setProgress(Prefs.customStrictness(this) - 1);
        sb.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(android.widget.SeekBar s, int progress, boolean fromUser) {
                // Only user drags are saved, so the setProgress call above, made while building
                // the screen, does not write the preference again.
                if (fromUser) { Prefs.put(CustomGesturesActivity.this, Prefs.CUSTOM_STRICT, progress + 1); showStrict(); }
            }
            public void onStartTrackingTouch(android.widget.SeekBar s) {}
            public void onStopTrackingTouch(android.widget.SeekBar s) {}
        });
        strictRow.addView(sb, new LinearLayout.LayoutParams(0,
                Ui.dp(this, 44), 1));
        strictRow.addView(Ui.text(this, "Strict", 12, false));
        strictCard.addView(strictRow);
        strictInfo = Ui.text(this, "", 12, false);
        strictInfo.setAlpha(0.85f);
        strictCard.addView(strictInfo);
        root.addView(strictCard);
        // The list container sits between the strictness card and the record button, and render()
        // refills only this container.
        root.addView(list = Ui.col(this));
        // Always starts a brand-new gesture (index -1); its label and enabled state are set by
        // render().
        root.addView(recordBtn = Ui.button(this, "", true, v -> askName(-1)));

        View tips = Ui.text(this, "\nTips: record in the light and spot you'll use it, keep your whole hand in " +
                "view, and hold the shape still while it records. Shapes too close to a switched-on built-in " +
                "(two-finger pointer, quick fist, open palm, thumb left, a pinch) won't trigger, so pick " +
                "something different, like a rock-on hand or crossed fingers. The same shape tilted or with " +
                "your other hand still counts, so thumbs-up and thumbs-down are the same gesture.", 13, false);
        tips.setAlpha(0.85f);
        root.addView(tips);

        root.addView(Ui.button(this, "Back", false, v -> finish()));
        // Both run once the views exist, because they write into strictInfo, list and recordBtn.
        showStrict();
        render();
    }

    /**
     * Rebuilds the summary from the saved level each time, so it follows the SeekBar as soon as a
     * drag is saved.
     */
    private void showStrict() {
        strictInfo.setText("A hand needs a " + CustomGestures.neededPercent(Prefs.customStrictness(this)) +
                "% match to trigger. Raise it if gestures fire by accident, lower it if they're hard to trigger.");
    }

    /**
     * Leaving the screen ends any countdown, capture or test, clears the engine's test index and
     * hides the panel.
     */
    @Override public void onPause() { super.onPause(); stopPanel(null); }

    // ---------- the list ----------

    private List<CustomGestures.Template> items() { return new ArrayList<>(Prefs.custom(this)); }

    /**
     * Clears and rebuilds every row from the saved list; with 3 templates the button reads "Record
     * new gesture (3/8)" and is enabled while 3 is below MAX_GESTURES.
     */
    private void render() {
        list.removeAllViews();
        List<CustomGestures.Template> items = items();
        if (items.isEmpty()) {
            LinearLayout empty = Ui.card(this);
            empty.addView(Ui.text(this, "No custom gestures yet. Tap \"Record new gesture\" below.", 14, false));
            list.addView(empty);
        }
        // An empty list still reaches this loop; it adds no rows, and the placeholder card above
        // is the only content.
        for (int i = 0; i < items.size(); i++) list.addView(row(items, i));
        recordBtn.setText("Record new gesture (" + items.size() + "/8)");
        recordBtn.setEnabled(items.size() < CustomGestures.MAX_GESTURES);
        recordBtn.setAlpha(recordBtn.isEnabled() ? 1f : 0.5f);
    }

    /**
     * Builds one row card whose listeners capture the position i. Each listener re-reads the list
     * when it fires, and the i < size checks skip stale positions left after the list has shrunk.
     */
    private View row(List<CustomGestures.Template> items, int i) {
        CustomGestures.Template t = items.get(i);
        LinearLayout card = Ui.card(this);

        Switch on = new Switch(this);
        on.setText("✋ " + t.name + "  (" + t.samples.length + " samples)");
        on.setTextColor(Color.WHITE); on.setTextSize(16); on.setChecked(t.on);
        // Toggling saves straight away without calling render(), so the row stays as built.
        on.setOnCheckedChangeListener((b, v) -> {
            List<CustomGestures.Template> cur = items();
            if (i < cur.size()) { cur.get(i).on = v; Prefs.saveCustom(CustomGesturesActivity.this, cur); }
        });
        card.addView(on);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.addView(Ui.text(this, "does  →  ", 13, false));
        Spinner sp = spinner(t.action);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                List<CustomGestures.Template> cur = items();
                // Saving only when the chosen action differs skips the selection callback that
                // simply repeats the stored action.
                if (i < cur.size() && cur.get(i).action != menu.get(pos)) {
                    cur.get(i).action = menu.get(pos);
                    Prefs.saveCustom(CustomGesturesActivity.this, cur);
                }
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        actionRow.addView(sp, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        card.addView(actionRow);

        LinearLayout actions = new LinearLayout(this);
        actions.addView(small("Test", v -> startTest(i)), w());
        actions.addView(small("Re-record", v -> startRecord(i, t.name)), w());
        actions.addView(small("Rename", v -> rename(i)), w());
        actions.addView(small("Delete", v -> delete(i)), w());
        card.addView(actions);
        return card;
    }

    /**
     * Labels come from menu in order. A current action that is not in menu makes indexOf return
     * -1, and the max() clamps the starting selection to 0.
     */
    private Spinner spinner(GestureEngine.Action current) {
        List<String> labels = new ArrayList<>();
        for (GestureEngine.Action a : menu) labels.add(GestureEngine.label(a));
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int p, View c, ViewGroup pa) {
                // Only the closed spinner view is restyled here; the dropdown rows use the
                // platform layout set below.
                TextView tv = (TextView) super.getView(p, c, pa); tv.setTextColor(Color.WHITE); tv.setTextSize(15); return tv; }
        };
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp = new Spinner(this);
        sp.setAdapter(ad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x26FFFFFF); bg.setStroke(Ui.dp(this, 1), 0x40FFFFFF); bg.setCornerRadius(Ui.dp(this, 12));
        sp.setBackground(bg); sp.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        // Passing false sets the initial selection without animating it.
        sp.setSelection(Math.max(0, menu.indexOf(current)), false);
        return sp;
    }

    /**
     * Equal-weight layout params, so the four row buttons split the width evenly, with small gaps
     * between them.
     */
    private LinearLayout.LayoutParams w() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1);
        lp.setMargins(Ui.dp(this, 3), Ui.dp(this, 6), Ui.dp(this, 3), 0);
        return lp;
    }

    private TextView small(String label, View.OnClickListener cl) {
        TextView tv = new TextView(this);
        tv.setText(label); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(13); tv.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0x33FFFFFF); bg.setCornerRadius(Ui.dp(this, 12));
        tv.setBackground(bg); tv.setOnClickListener(cl);
        return tv;
    }

    /**
     * Shows the panel and replaces both of its texts, so each poll tick overwrites the previous
     * status.
     */
    private void showPanel(String title, String text) {
        panel.setVisibility(View.VISIBLE); panelTitle.setText(title); panelText.setText(text);
    }

    // ---------- actions ----------

    private void askName(int replaceIdx) {
        // Returns early without a dialog when adding a new gesture and the limit is already
        // reached; re-recording (replaceIdx >= 0) skips that limit.
        List<CustomGestures.Template> items = items();
        if (replaceIdx < 0 && items.size() >= CustomGestures.MAX_GESTURES) return;
        // The default name uses the count at the time the dialog opens, so with 2 saved gestures
        // it offers "Gesture 3", and clearing the field falls back to that same name.
        EditText inp = field("Gesture " + (items.size() + 1));
        new AlertDialog.Builder(this).setTitle("Name your gesture").setView(inp)
                .setPositiveButton("Next: record", (d, w) ->
                        startRecord(replaceIdx, clean(inp.getText().toString(), "Gesture " + (items.size() + 1))))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Shows the rename dialog only for an index still in the list; the dialog starts with the
     * current name, selected.
     */
    private void rename(int i) {
        List<CustomGestures.Template> items = items();
        if (i >= items.size()) return;
        EditText inp = field(items.get(i).name);
        new AlertDialog.Builder(this).setTitle("Rename").setView(inp)
                .setPositiveButton("Save", (d, w) -> renameTo(i, inp)).setNegativeButton("Cancel", null).show();
    }

    /**
     * Re-reads the list when Save is tapped; a blank entry keeps the old name through clean().
     */
    private void renameTo(int i, EditText inp) {
        List<CustomGestures.Template> cur = items();
        cur.get(i).name = clean(inp.getText().toString(), cur.get(i).name);
        save(cur);
    }

    /**
     * Asks for confirmation with the gesture's current name; the removal itself happens in
     * deleteNow.
     */
    private void delete(int i) {
        List<CustomGestures.Template> items = items();
        if (i >= items.size()) return;
        new AlertDialog.Builder(this).setTitle("Delete \"" + items.get(i).name + "\"?")
                .setPositiveButton("Delete", (d, w) -> deleteNow(i)).setNegativeButton("Cancel", null).show();
    }

    private void deleteNow(int i) {
        // Ends any running test or recording first, because those refer to rows by index and the
        // indices after i shift down once this row is removed.
        stopPanel(null);
        List<CustomGestures.Template> cur = items();
        cur.remove(i);
        save(cur);
    }

    /**
     * Persists the list and then rebuilds the rows, so every row index matches the stored order
     * again.
     */
    private void save(List<CustomGestures.Template> list) { Prefs.saveCustom(this, list); render(); }

    /**
     * Trims the input and uses the fallback when nothing is left; "  Rock  " becomes "Rock", while
     * "   " gives the fallback.
     */
    private static String clean(String name, String fallback) {
        String n = name.trim(); return n.isEmpty() ? fallback : n;
    }

    /**
     * Single-line text field capped at 24 characters, with all text selected on focus so typing
     * replaces the suggested name.
     */
    private EditText field(String value) {
        EditText inp = new EditText(this);
        inp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inp.setText(value); inp.setSelectAllOnFocus(true);
        inp.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        return inp;
    }

    // ---------- recording ----------

    // Record a new shape (replaceIdx < 0) or re-record an existing one.
    private void startRecord(int replaceIdx, String name) {
        // Cancels whatever poll or capture is running before a new recording starts, including
        // when "Record again" restarts one from the warning dialog.
        stopPanel(null);
        withEngine(() -> beginRecording(name, replaceIdx));
    }

    /**
     * Posts a poll that shows a three-second countdown from t0, then starts engine capture and
     * follows it until the engine reports it has stopped, and then hands the result to
     * finishRecord.
     */
    private void beginRecording(String name, int replaceIdx) {
        mode = RECORDING;
        final long t0 = android.os.SystemClock.uptimeMillis();
        poll = new Runnable() {
            // Per-recording state of this runnable: whether capture has begun, and when it began,
            // so the timeout below counts from capture start rather than from t0.
            boolean started = false; long startedAt;
            public void run() {
                GestureEngine e = GestureService.liveEngine;
                // The engine can go away between ticks; stopPanel("") ends the poll but keeps the
                // panel visible so this message stays on screen.
                if (e == null) { stopPanel(""); showPanel("Stopped", "Gesture control was turned off."); return; }
                long now = android.os.SystemClock.uptimeMillis();
                if (!started) {
                    // Three-second countdown before capture. The shown digit is left rounded up to
                    // whole seconds, so left 3000 and 2950 show 3, 1950 shows 2 and 950 shows 1.
                    long left = 3000 - (now - t0);
                    if (left > 0) {
                        showPanel("Get ready: " + ((left + 999) / 1000),
                                "Make the \"" + name + "\" shape in front of the front camera and hold it still.");
                        h.postDelayed(this, 100); return;
                    }
                    // Capture starts once, on the first tick after the countdown ends; later ticks
                    // skip this block.
                    started = true; startedAt = now;
                    e.startCapture(CustomGestures.CAPTURE_MS);
                }
                if (e.isCapturing()) {
                    // Gives up only if no frame at all has arrived 6 s after capture began; once
                    // any frame is seen, the wait lasts as long as the engine keeps capturing.
                    if (e.capturedFrames() == 0 && now - startedAt > 6000) {
                        stopPanel("");
                        showPanel("No hand seen", "Keep your whole hand in view of the front camera and try again.");
                        return;
                    }
                    showPanel("Hold it… recording", e.capturedFrames() + " frames captured");
                    h.postDelayed(this, 100); return;
                }
                // The engine has stopped capturing, so this is the last tick; it neither
                // reschedules nor touches poll, and finishRecord clears poll itself.
                finishRecord(e, replaceIdx, name);
            }
        };
        h.post(poll);
    }

    private void finishRecord(GestureEngine e, int replaceIdx, String name) {
        // Clears the poll field and mode before any outcome, so Stop or onPause later finds
        // nothing left to cancel.
        poll = null; mode = IDLE;
        List<float[]> frames = e.capturedFeatures();
        // A null result means the captured frames could not be turned into samples; the panel then
        // shows how many frames arrived.
        float[][] samples = CustomGestures.build(frames);
        if (samples == null) {
            showPanel("Not enough frames (" + frames.size() + ")",
                    "Keep your hand in view and still for the whole recording, then try again.");
            return;
        }
        List<CustomGestures.Template> existing = items();
        int strict = Prefs.customStrictness(this);
        StringBuilder warn = new StringBuilder();
        // Each check below adds one bullet line. With no bullets the recording is saved at once;
        // with any bullet the user chooses whether to save it.
        HandPose.Pose builtin = e.capturedBuiltin();
        if (builtin != null) warn.append("• It looks like the built-in ")
                .append(GestureEngine.poseName(builtin)).append(" gesture, which is on and always wins, " +
                "so this won't trigger. Switch that one off or record a different shape.\n");
        if (e.capturedPinchShare() >= 0.5f) warn.append("• It looks like a pinch (thumb on index tip), which " +
                "is the built-in long press / drag.\n");
        // Both thumb poses are added together, so THUMB at 0.3 plus THUMB_LEFT at 0.25 gives 0.55
        // and adds the warning.
        if (e.capturedShare(HandPose.Pose.THUMB) + e.capturedShare(HandPose.Pose.THUMB_LEFT) >= 0.5f)
            warn.append("• Thumb shapes: tilt doesn't matter, so thumbs-up and thumbs-down " +
                    "(and thumb sideways) count as the same gesture. Don't record both.\n");
        // Returns an index into existing when the new samples are flagged as too close to that
        // template, otherwise a negative value; replaceIdx and the current strictness are passed
        // in as well.
        int similar = CustomGestures.tooSimilarTo(samples, existing, replaceIdx, strict);
        if (similar >= 0) warn.append("• It's very close to your \"").append(existing.get(similar).name)
                .append("\" gesture, so they may mix up.\n");
        Runnable save = () -> saveRecording(replaceIdx, samples, name);
        if (warn.length() == 0) { save.run(); return; }
        showPanel("Check this", "Recorded " + frames.size() + " frames.");
        // trim() removes the final newline left by the last bullet. Cancel hides the panel without
        // saving, and the neutral button records again under the same name and index.
        new AlertDialog.Builder(this).setTitle("Too similar?").setMessage(warn.toString().trim())
                .setPositiveButton("Save anyway", (d, w) -> save.run())
                .setNeutralButton("Record again", (d, w) -> startRecord(replaceIdx, name))
                .setNegativeButton("Cancel", (d, w) -> hidePanelOnDismiss(d, w)).show();
    }

    private void hidePanelOnDismiss(android.content.DialogInterface d, int w) { panel.setVisibility(View.GONE); }

    /**
     * Re-recording keeps the name, action and on state and swaps only the samples. Any other
     * index, including a replace target that has since gone from the list, adds a new template
     * instead.
     */
    private void saveRecording(int replaceIdx, float[][] samples, String name) {
        List<CustomGestures.Template> cur = items();
        if (replaceIdx >= 0 && replaceIdx < cur.size()) {
            cur.get(replaceIdx).samples = samples;
            save(cur);
            showPanel("Saved", "\"" + name + "\" re-recorded. Tap Test to try it.");
        } else {
            // New templates get an id of "c" plus the current time in milliseconds, and start with
            // Action.NONE until an action is picked.
            CustomGestures.Template t = new CustomGestures.Template("c" + System.currentTimeMillis(), name,
                    GestureEngine.Action.NONE, samples);
            cur.add(t); save(cur);
            showPanel("Saved", "\"" + name + "\" is saved. Pick what it does.");
            // The new template was appended, so its position is the last index; "Later" leaves it
            // on NONE, to be changed through the row's spinner.
            pickAction(cur.size() - 1, name);
        }
    }

    private void pickAction(int i, String name) {
        String[] opts = new String[menu.size()];
        for (int k = 0; k < opts.length; k++) opts[k] = GestureEngine.label(menu.get(k));
        new AlertDialog.Builder(this).setTitle("What should \"" + name + "\" do?")
                .setItems(opts, (d, which) -> setAction(i, which)).setNegativeButton("Later", null).show();
    }

    /**
     * Maps the dialog item position straight into menu, which pickAction built its labels from in
     * the same order.
     */
    private void setAction(int i, int which) {
        List<CustomGestures.Template> cur = items();
        if (i < cur.size()) { cur.get(i).action = menu.get(which); save(cur); }
    }

    // ---------- live test ----------

    private void startTest(final int i) {
        stopPanel(null);
        withEngine(() -> {
            GestureEngine e = GestureService.liveEngine;
            if (e == null) return;
            // Sets the engine's test index to this row; stopPanel later puts it back to -1.
            // testPct is reset so a reading left from an earlier test is not shown as this one's.
            mode = 2; testIdx = i;
            e.config().testIndex = i;
            GestureService.testPct = -1;
            final int strict = Prefs.customStrictness(this);
            final int needed = CustomGestures.neededPercent(strict);
            // The name is read once, when the test starts; if the row has gone, an empty name is
            // shown.
            final String name = i < items().size() ? items().get(i).name : "";
            poll = new Runnable() { public void run() {
                GestureEngine e2 = GestureService.liveEngine;
                if (e2 == null) { stopPanel(""); showPanel("Stopped", "Gesture control was turned off."); return; }
                String status;
                long age = android.os.SystemClock.uptimeMillis() - GestureService.testAt;
                // A reading counts only if it is newer than 600 ms; a result stamped 700 ms ago
                // falls back to the prompt text, so the match shown drops away soon after the hand
                // leaves the frame.
                if (age < 600 && GestureService.testPct >= 0) {
                    int pct = GestureService.testPct;
                    String verdict;
                    // A blocking built-in pose wins over the percentage, so a reading of 95% still
                    // shows the built-in verdict when testBlocked is set.
                    if (GestureService.testBlocked != null) {
                        verdict = "✗ The built-in " + GestureService.testBlocked + " gesture wins right now.";
                    } else {
                        verdict = pct >= needed ? "✓ This would trigger." : "✗ Not close enough.";
                    }
                    status = "Match " + pct + "% (needs " + needed + "%)\n" + verdict;
                } else {
                    status = "Show the \"" + name + "\" shape to the camera.\nNeeds "
                            + needed + "%. Actions are paused while testing.";
                }
                showPanel("Testing \"" + name + "\"", status);
                // The test poll never ends by itself; it runs until stopPanel removes it, or until
                // the engine goes away.
                h.postDelayed(this, 150);
            } };
            h.post(poll);
        });
    }

    /**
     * Only whether message is null matters here: null hides the panel, and any other value leaves
     * it visible so the caller can show a final message.
     */
    private void stopPanel(String message) {
        if (poll != null) h.removeCallbacks(poll);
        poll = null; mode = IDLE; testIdx = -1;
        GestureEngine e = GestureService.liveEngine;
        // Ends any capture and test selection on the live engine even if nothing was running, so
        // the engine is left idle.
        if (e != null) { e.cancelCapture(); e.config().testIndex = -1; }
        if (message == null) panel.setVisibility(View.GONE);
    }

    // ---------- engine boot ----------

    private void withEngine(Runnable next) {
        // If the engine is already live, the next step runs immediately. Otherwise the service is
        // started and polled every 200 ms for up to 6 s, as poll, so Stop and leaving end the wait.
        if (GestureService.liveEngine != null) { next.run(); return; }
        // When setup is incomplete, the engine is not started and the panel shows what to fix.
        if (!Setup.ready(this)) { showPanel("Finish setup first", Setup.fixFirst(this)); return; }
        // Clears any earlier problem first, so the timeout message reports only a failure from
        // this start attempt.
        GestureService.lastProblem = null;
        GestureService.start(this);
        showPanel("Starting the camera…", "Gesture control is turning on.");
        final long until = android.os.SystemClock.uptimeMillis() + 6000;
        // Stored as poll so stopPanel can cancel the wait. Once the engine appears, next replaces
        // poll with its own runnable.
        h.post(poll = new Runnable() { public void run() {
            if (GestureService.liveEngine != null) { next.run(); }
            else if (android.os.SystemClock.uptimeMillis() > until) {
                String why = GestureService.lastProblem != null ? GestureService.lastProblem
                        : "Turn gesture control on in the main screen and try again.";
                // On timeout this runnable stops rescheduling, and the panel keeps the reason
                // shown.
                showPanel("Couldn't start the camera", why);
            } else h.postDelayed(this, 200);
        } });
    }

    // Entry points of the helper classes (ConfirmDialogListener, CustomGestures*Listener,
    // ActivityTask): each hands on.
    public static void runSaveAnyway(Runnable save, android.content.DialogInterface d, int w) { save.run(); }
    /**
     * Forwards to the instance method, which hides the panel and ignores both dialog arguments.
     */
    public static void hidePanelOnDismiss(CustomGesturesActivity a, android.content.DialogInterface d, int w) { a.hidePanelOnDismiss(d, w); }
    public static void onStopClick(CustomGesturesActivity a, View v) { a.stopPanel(null); }
    public static void onAddClick(CustomGesturesActivity a, View v) { a.askName(-1); }
    public static void onBackClick(CustomGesturesActivity a, View v) { a.finish(); }
    public static void onRowRenameClick(CustomGesturesActivity a, int i, View v) { a.rename(i); }
    public static void onRowDeleteClick(CustomGesturesActivity a, int i, View v) { a.delete(i); }
    public static void onRowTestClick(CustomGesturesActivity a, int i, View v) { a.startTest(i); }
    /**
     * The dialog's which value is passed on as the index into menu.
     */
    public static void onActionPicked(CustomGesturesActivity a, int i, android.content.DialogInterface d, int w) { a.setAction(i, w); }
    /**
     * Calls deleteNow directly, so the row is removed with no further confirmation.
     */
    public static void onDeleteConfirmed(CustomGesturesActivity a, int i, android.content.DialogInterface d, int w) { a.deleteNow(i); }
    public static void applyRename(CustomGesturesActivity a, int i, EditText inp, android.content.DialogInterface d, int w) { a.renameTo(i, inp); }
    public static void onRecordAgainClick(CustomGesturesActivity a, int i, String name, android.content.DialogInterface d, int w) { a.startRecord(i, name); }
    /**
     * Starts the countdown and capture directly, without the engine check that startRecord runs
     * through withEngine.
     */
    public static void runGestureTask(CustomGesturesActivity a, String name, int replaceIdx) { a.beginRecording(name, replaceIdx); }
}
