/*
 * Builds the main screen in code: a master switch that starts or stops GestureService, a live
 * status line, a setup checklist, a checkbox and action spinner for each gesture, and tuning
 * sliders and switches. The gesture, tuning and battery controls write straight to Prefs through
 * small setter methods, so there is no save step. While the screen is resumed, a one-second tick
 * and the checklist keep the switch and status in step with GestureService's static fields, and
 * onPause stops both. The binding flag lets refresh set the master switch without its listener
 * treating that as a user toggle.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import site.synoria.gestures.core.GestureEngine;
import site.synoria.gestures.core.PoseNet;

/** Setup, status and settings screen. */
public class MainActivity extends Activity {

    /** Receives a changed boolean setting. */
    public interface BoolSink { void put(boolean on); }

    /** Receives a changed integer setting. */
    public interface IntSink { void put(int v); }
    /**
     * Main-looper handler, so the once-a-second tick and the delayed refresh after a toggle both
     * run on the UI thread, where the views can be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Checklist checklist;
    private Switch master;
    private TextView status, stats, teachInfo;
    private Button customBtn;
    private boolean binding = false;     // ignore setChecked callbacks while syncing
    /**
     * Text from Setup.fixFirst, shown instead of the default not-ready message after a failed
     * switch-on. It is cleared on the next toggle, or in onResume once setup is ready.
     */
    private String hint = null;
    /**
     * spinners, spinnerSlots and boxes are filled in build order. Spinner i pairs with
     * spinnerSlots i, and box i pairs with Group.values()[i]. onResetDefaults relies on both
     * pairings.
     */
    private final List<Spinner> spinners = new ArrayList<>();
    private final List<GestureEngine.Slot> spinnerSlots = new ArrayList<>();
    private final List<CheckBox> boxes = new ArrayList<>();
    /**
     * The actions offered depend on the running SDK level. Spinner labels are built from this list
     * in the same order, so a spinner position indexes it directly.
     */
    private final List<GestureEngine.Action> menu = GestureEngine.choicesFor(android.os.Build.VERSION.SDK_INT);

    /**
     * Refreshes, then reposts itself after 1000 ms, so the status updates about once a second
     * until onPause removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { refresh(); handler.postDelayed(this, 1000); }
    };

    /** Builds the row with the action spinner for one gesture slot. */
    private LinearLayout actionRow(final GestureEngine.Slot slot) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 32), 0, 0, Ui.dp(this, 6));
        row.addView(Ui.text(this, "does  →  ", 13, false));

        // Labels follow menu's order, so the listener below can map position pos to menu.get(pos).
        List<String> labels = new ArrayList<>();
        for (GestureEngine.Action a : menu) labels.add(GestureEngine.label(a));
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {
                // Only the closed spinner's view is restyled in white. The drop-down rows use the
                // stock dropdown layout.
                @Override public View getView(int pos, View cv, ViewGroup parent) {
                    TextView t = (TextView) super.getView(pos, cv, parent);
                    t.setTextColor(Color.WHITE); t.setTextSize(15); return t;
                }
            };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner sp = new Spinner(this);
        sp.setAdapter(adapter);
        android.graphics.drawable.GradientDrawable box =
            new android.graphics.drawable.GradientDrawable();
        box.setColor(0x26FFFFFF);
        box.setStroke(Ui.dp(this, 1), 0x40FFFFFF);
        box.setCornerRadius(Ui.dp(this, 12));
        sp.setBackground(box);
        sp.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        // Shows the saved action before the listener is attached. An action missing from menu
        // falls back to the first entry, as select does.
        select(sp, Prefs.action(this, slot));
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                GestureEngine.Action a = menu.get(pos);
                // only store a choice that differs from the saved one
                if (a != Prefs.action(MainActivity.this, slot)) {
                    Prefs.putAction(MainActivity.this, slot, a);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // Recorded as a pair, so onResetDefaults can set each spinner back to its slot's default.
        spinners.add(sp); spinnerSlots.add(slot);
        row.addView(sp, new LinearLayout.LayoutParams(
            0, Ui.dp(this, 44), 1));
        return row;
    }

    /**
     * Builds the whole screen into one scrolling column. It must run before refresh or onResume
     * touch master, status, checklist, customBtn and the other views it assigns.
     */
    private void build() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = Ui.col(this);
        int p = Ui.dp(this, 18);
        root.setPadding(p, Ui.dp(this, 28), p, Ui.dp(this, 40));
        scroll.addView(root);
        setContentView(scroll);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        header.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        LinearLayout titles = Ui.col(this);
        titles.setPadding(Ui.dp(this, 12), 0, 0, 0);
        titles.addView(Ui.text(this, "Synoria Gestures", 22, true));
        titles.addView(Ui.text(this, "Control your phone with your hand. Free.", 14, false));
        TextView version = Ui.text(this, Setup.version(this), 13, true);
        version.setTextColor(0xFF7CF0B0);
        titles.addView(version);
        header.addView(titles);
        root.addView(header);

        // main on/off switch and status
        ViewGroup mainCard = Ui.card(this);
        master = new Switch(this);
        master.setText("Gesture control");
        master.setTextColor(Color.WHITE); master.setTextSize(20);
        // The listener goes through onMasterToggled, which ignores calls while binding is set.
        master.setOnCheckedChangeListener(this::onMasterToggled);
        mainCard.addView(master);
        status = Ui.text(this, "", 14, false);
        status.setPadding(0, Ui.dp(this, 6), 0, 0);
        mainCard.addView(status);
        stats = Ui.text(this, "", 12, false);
        stats.setAlpha(0.8f);
        mainCard.addView(stats);
        mainCard.addView(Ui.text(this,
            "Tip: add the Gestures tile to Quick Settings (swipe down twice, tap the pencil) to switch it on or off from anywhere. The notification also has Pause and Turn off.", 12, false));
        root.addView(mainCard);

        // setup checklist + entry points
        ViewGroup setupCard = Ui.card(this);
        // The checklist calls back into refresh, so a change in setup also updates the switch and
        // the status line.
        checklist = new Checklist(this, this::refresh);
        setupCard.addView(checklist.view);
        root.addView(setupCard);
        root.addView(Ui.button(this, "How to use the gestures", true, this::openGuide));
        root.addView(Ui.button(this, "Setup and permissions", false, this::openOnboarding));
        customBtn = Ui.button(this, "Custom gestures", false, this::openCustomGestures);
        root.addView(customBtn);

        LinearLayout personalCard = Ui.card(this);
        personalCard.addView(Ui.text(this, "Personalize gestures", 17, true));
        teachInfo = Ui.text(this, "", 12, false); teachInfo.setAlpha(0.85f);
        personalCard.addView(teachInfo);
        personalCard.addView(Ui.button(this, "✋ Teach it your hand", true, this::openTeach));
        personalCard.addView(Ui.button(this, "Retrain one gesture", false, this::retrainGesture));
        toggle(personalCard, "Keep learning from your gestures", "When a gesture is clearly recognised and works, it quietly keeps a few of those hand measurements so it fits you better over time. A small, fixed amount, kept on this phone.",
            Prefs.keepLearning(this), this::setKeepLearning);
        personalCard.addView(Ui.button(this, "Reset to defaults", false, this::showResetDialog));
        root.addView(personalCard);

        // gesture on/off boxes and the action each one triggers
        ViewGroup gestureCard = Ui.card(this);
        gestureCard.addView(Ui.text(this, "Gestures and what they do", 17, true));
        TextView gestHelp = Ui.text(this,
            "✌️ Two fingers (index + middle) move the pointer. ✊ A quick fist (close your hand and open it again) selects, or point with one finger and flick your thumb out and back in. Tick the gestures you want on and pick what each one does; changes work straight away. Extras are off until you tick them.", 12, false);
        gestHelp.setAlpha(0.8f);
        gestureCard.addView(gestHelp);
        // Emptied before refilling, so the three parallel lists hold only this build's controls.
        spinners.clear(); spinnerSlots.clear(); boxes.clear();
        // Adds one checkbox per gesture group, saved under g_ plus the group name. A group whose
        // Slot.forGroup is null gets no action row.
        for (GestureEngine.Group g : GestureEngine.Group.values()) {
            final CheckBox cb = new CheckBox(this); boxes.add(cb);
            cb.setText(Prefs.label(g));
            cb.setTextColor(Color.WHITE); cb.setTextSize(15);
            cb.setChecked(Prefs.gesture(this, g));
            cb.setOnCheckedChangeListener((b, on) ->
                Prefs.put(this, "g_" + g.name(), on));
            cb.setMinHeight(Ui.dp(this, 44));
            gestureCard.addView(cb);
            GestureEngine.Slot slot = GestureEngine.Slot.forGroup(g);
            if (slot != null) gestureCard.addView(actionRow(slot));
        }
        gestureCard.addView(Ui.button(this, "Reset to defaults", false, this::onResetDefaults));
        root.addView(gestureCard);

        // Tuning
        LinearLayout tune = Ui.card(this);
        tune.addView(Ui.text(this, "Feel", 17, true));
        // Each slider gets its saved value and range. For example, cursor speed spans 6 to 20, so
        // its bar runs from 0 to 14.
        slider(tune, "Sensitivity", "Calm", "Quick", 1, 10, Prefs.sensitivity(this), this::setSensitivity);
        slider(tune, "Pinch sensitivity (how firm a pinch must be)", "Firm", "Light", 1, 10, Prefs.tapSensitivity(this), this::setTapSensitivity);
        slider(tune, "Cursor speed", "Slow", "Fast", 6, 20, Prefs.speedRaw(this), this::setSpeed);
        slider(tune, "Pointer smoothness", "Quick", "Steady", 0, 10, Prefs.smoothingRaw(this), this::setPointerSmoothing);
        toggle(tune, "Return cursor to center when idle", "When your hand shows no gesture for half a second, the dot glides back to the middle of the screen, and the pointer carries on from there.",
            Prefs.recenter(this), this::setRecenter);
        toggle(tune, "Thumb flick clicks", "Point with one finger and flick your thumb out and back in: it selects under the dot, like a quick fist.", Prefs.thumbFlick(this), this::setThumbFlick);
        toggle(tune, "Flip left/right", "Turn on if the pointer moves the opposite way to your hand.", Prefs.flipX(this), this::setFlipX);
        root.addView(tune);

        // Battery and debug
        LinearLayout eco = Ui.card(this);
        eco.addView(Ui.text(this, "Battery and display", 17, true));
        toggle(eco, "Debug: show camera view", "A live camera picture with your hand points and a status line: hand yes/no, the shape it sees and how sure it is, whether the pointer is moving (or why not) and the fingertip numbers. Turn off when done to save battery.",
            Prefs.preview(this), this::setPreview);
        toggle(eco, "Pause when the screen is off", "Turns the camera off while your screen is off.", Prefs.pauseScreenOff(this), this::setPauseScreenOff);
        toggle(eco, "Pause when Battery Saver is on", "Stops gestures while your phone's Battery Saver is on.", Prefs.pauseSaver(this), this::setPauseSaver);
        toggle(eco, "Battery saver mode", "Checks your hand 10 times a second instead of 15. Uses less power.", Prefs.lowPower(this), this::setLowPower);
        // Read directly from preferences with a default of true, instead of through a Prefs
        // getter.
        toggle(eco, "Use graphics chip (faster)", "Switches back to the main chip by itself if your phone doesn't support it.", Prefs.sp(this).getBoolean("gpu", true), this::setGpu);
        root.addView(eco);

        TextView privacy = Ui.text(this,
            "Private by design: the camera only runs while gestures are on. Your hand is tracked on the phone itself. No pictures or video are recorded, saved or sent, and this app has no internet access. Personalizing keeps a few hand measurements (numbers, not pictures) on this phone only.", 12, false);
        privacy.setPadding(0, Ui.dp(this, 16), 0, 0);
        root.addView(privacy);
    }

    private void onMasterToggled(CompoundButton b, boolean on) {
        // binding is set while code changes the switch itself, so such a change is not taken as a
        // user toggle.
        if (binding) return;
        // Each user toggle starts clean: the old stop reason and the fix-first hint are dropped.
        GestureService.lastProblem = null;
        hint = null;
        if (on) {
            if (Setup.ready(this)) {
                GestureService.start(this);
            } else {
                // not set up yet: switch back off and show what to fix
                binding = true; master.setChecked(false); binding = false;
                hint = Setup.fixFirst(this);
                // Refreshes at once, because the return skips the delayed refresh below.
                refresh();
                return;
            }
        } else GestureService.stop(this);
        // Refreshes after 400 ms, so GestureService's state is read some time after the start or
        // stop request rather than straight away.
        handler.postDelayed(this::refresh, 400);
    }

    private void openCustomGestures(View v) {
        startActivity(new Intent(this, CustomGesturesActivity.class));
    }

    private void openGuide(View v) { startActivity(new Intent(this, GuideActivity.class)); }
    private void openOnboarding(View v) { startActivity(new Intent(this, OnboardingActivity.class)); }

    /**
     * Resets the stored actions, then moves each spinner and checkbox to its default. The checkbox
     * listeners save any tick that changes. The spinner listeners find the default already stored
     * and write nothing.
     */
    private void onResetDefaults(View v) {
        Prefs.resetActions(this);
        for (int i = 0; i < spinners.size(); i++) select(spinners.get(i), spinnerSlots.get(i).def);
        for (int i = 0; i < boxes.size(); i++) boxes.get(i).setChecked(GestureEngine.Group.values()[i].defaultOn);
    }

    private void select(Spinner sp, GestureEngine.Action a) {
        // indexOf gives -1 for an action missing from this SDK's menu, and Math.max turns that
        // into position 0. false means the change is not animated.
        sp.setSelection(Math.max(0, menu.indexOf(a)), false);
    }

    private void setSensitivity(int v) { Prefs.put(this, "sensitivity", v); }
    private void setTapSensitivity(int v) { Prefs.put(this, "tap_sensitivity", v); }
    private void setSpeed(int v) { Prefs.put(this, "speed", v); }
    private void setPointerSmoothing(int v) { Prefs.put(this, "pointer_smooth", v); }
    private void setRecenter(boolean on) { Prefs.put(this, "recenter", on); }
    private void setThumbFlick(boolean on) { Prefs.put(this, "thumbflick", on); }
    private void setFlipX(boolean on) { Prefs.put(this, "flip_x", on); }
    private void setPreview(boolean on) { Prefs.put(this, "preview", on); }
    private void setPauseScreenOff(boolean on) { Prefs.put(this, "pause_screen_off", on); }
    private void setPauseSaver(boolean on) { Prefs.put(this, "pause_saver", on); }
    private void setLowPower(boolean on) { Prefs.put(this, "low_power", on); }
    /**
     * Each change of the graphics-chip setting also resets gpu_failed to false.
     */
    private void setGpu(boolean on) { Prefs.put(this, "gpu", on); Prefs.put(this, "gpu_failed", false); }

    private void resetTeach(android.content.DialogInterface d, int w) {
        // Redraws the teach info at once, so the screen shows the cleared samples.
        Prefs.resetTeach(this); showTeachInfo();
    }
    private void showResetDialog(View v) {
        new android.app.AlertDialog.Builder(this)
            .setTitle("Reset personal gestures?")
            .setMessage("Removes what it learned about your hand and goes back to the standard settings. Your custom gestures and other settings stay.")
            .setPositiveButton("Reset", this::resetTeach)
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Called by the tick, the checklist, focus and permission callbacks, and after toggles. The
     * switch is set from GestureService.running under binding, so no start or stop is triggered.
     */
    private void refresh() {
        if (checklist != null) checklist.refresh();
        binding = true; master.setChecked(GestureService.running); binding = false;
        // The status line takes the first case that applies: the running service's status, then
        // the stop reason, then the setup hint or default not-ready text, then the idle message.
        if (GestureService.running) {
            status.setText(GestureService.status);        // camera + progress, from the service
        } else if (GestureService.lastProblem != null) {
            status.setText(GestureService.lastProblem);   // why the service stopped
        } else if (!Setup.ready(this)) {
            status.setText(hint != null ? hint : "Almost ready: fix the ✗ items under Status, then tap the switch.");
        } else {
            status.setText("Off. Tap the switch to start. The camera stays closed until then.");
        }
        // Stats appear only while the service runs with a positive frame rate. %.0f rounds, so an
        // fps of 14.6 shows as 15 checks/sec. Locale.US keeps the number format independent of the
        // device locale.
        if (GestureService.running && GestureService.fps > 0)
            stats.setText(String.format(java.util.Locale.US,
                "Hand detected: %s · %.0f checks/sec · %.0f ms each · %s",
                GestureService.handSeen ? "yes" : "no",
                GestureService.fps, GestureService.inferMs, GestureService.gpu ? "graphics chip" : "main chip"));
        else stats.setText("");
    }

    /** Shows how many taught and learned samples the personal settings hold. */
    private void showTeachInfo() {
        // Returns before build has created the view.
        if (teachInfo == null) return;
        GestureEngine.Config config = Prefs.teachConfig(this);
        int n = 0;
        // Sums sample counts over all PoseNet.C classes. With no personal config, both totals stay
        // 0. For example, three classes with 5 taught samples each give n = 15.
        if (config.personal != null)
            for (int i = 0; i < PoseNet.C; i++) n += config.personal.taught.get(i).size();
        int learned = 0;
        if (config.personal != null)
            for (int i = 0; i < PoseNet.C; i++) learned += config.personal.auto.get(i).size();
        // If either total is nonzero, the personalised line is shown, and the learned part appears
        // only when learned is above 0. For example, n = 15 and learned = 0 give Personalized: 15
        // taught samples. Saved on this phone only.
        if (n == 0 && learned == 0) teachInfo.setText("Using the standard settings. Take about a minute to show it your gestures, so it reads them the way you do them.");
        else {
            teachInfo.setText("Personalized: " + n + " taught samples"
                + (learned > 0 ? " + " + learned + " learned while you used it" : "")
                + ". Saved on this phone only.");
        }
    }

    /** A labelled slider from min to max; only user moves are passed on. */
    private void slider(LinearLayout parent, String label, String lo, String hi,
                        final int min, final int max, int value, final IntSink sink) {
        TextView t = Ui.text(this, label, 15, false);
        t.setPadding(0, Ui.dp(this, 12), 0, 0);
        parent.addView(t);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(this, lo, 12, false));
        SeekBar bar = new SeekBar(this);
        // The bar runs from 0 to max - min and is offset by min. For cursor speed (6 to 20) the
        // bar max is 14, a saved 10 shows as progress 4, and dragging to 9 stores 15.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user drags reach the sink, so the setProgress call during build saves
                // nothing.
                if (user) sink.put(min + p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        row.addView(bar, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        row.addView(Ui.text(this, hi, 12, false));
        parent.addView(row);
    }

    /** A labelled switch with a line explaining what it actually does. */
    private void toggle(LinearLayout parent, String label, String detail, boolean value,
                        final BoolSink sink) {
        final Switch sw = new Switch(this);
        sw.setText(label); sw.setTextColor(Color.WHITE); sw.setTextSize(15);
        // Checked before the listener is attached, so the initial value is not written back.
        sw.setChecked(value);
        sw.setMinHeight(Ui.dp(this, 44));
        sw.setOnCheckedChangeListener((b, on) -> sink.put(on));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        parent.addView(sw, lp);
        TextView d = Ui.text(this, detail, 12, false);
        d.setAlpha(0.8f);
        parent.addView(d);
    }


    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Migration runs before any preference is read below or in build.
        Setup.migrate(this);
        // First run: greet the user and set the app up.
        if (!Prefs.sp(this).getBoolean("onboarded", false)) {
            // Onboarding opens on top while this screen is still built underneath, so this screen
            // is there when the user comes back.
            startActivity(new Intent(this, OnboardingActivity.class));
        }
        build();
    }

    @Override public void onResume() {
        super.onResume();
        Setup.continueAfterRestricted(this);
        if (customBtn != null) {
            int c = Prefs.custom(this).size();
            // Shows the saved custom gesture count out of 8.
            customBtn.setText("✨ Custom gestures (" + c + "/8)");
        }
        // returning from Settings / a permission dialog: don't keep a stale message
        if (Setup.ready(this)) hint = null;
        // Refreshed here, so samples added in TeachActivity show on return.
        showTeachInfo();
        // First time the core is ready: offer the optional "teach it your hand".
        // Once per install; skipping it is fine (it stays usable as-is).
        if (Setup.ready(this) && Prefs.sp(this).getBoolean("onboarded", false)
                && !Prefs.sp(this).getBoolean(Prefs.TEACH_OFFERED, false)) {
            // Stored before launching, so coming back to this screen does not open TeachActivity
            // again.
            Prefs.put(this, Prefs.TEACH_OFFERED, true);
            startActivity(new Intent(this, TeachActivity.class));
        }
        checklist.start();                     // live permission status
        // Runs the first refresh right away; the tick then repeats every second.
        handler.post(tick);
    }

    @Override public void onPause() {
        super.onPause();
        // Stops the tick and the checklist started in onResume, so nothing updates while the
        // screen is hidden.
        handler.removeCallbacks(tick);
        checklist.stop();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Coming back from Settings after granting access.
        if (hasFocus && checklist != null) { checklist.refresh(); refresh(); }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] p, int[] res) {
        // Refreshes whatever request or result arrived.
        checklist.refresh();
        refresh();
    }
    private void openTeach(View v) { startActivity(new Intent(this, TeachActivity.class)); }

    // "Retrain one gesture": no need to repeat the whole flow.
    private void retrainGesture(View v) { TeachActivity.retrainPicker(this); }

    private void setKeepLearning(boolean on) { Prefs.put(this, Prefs.LEARN, on); }

    // Entry points of the helper classes (ActivityCallback, ActivityClickListener,
    // CheckChangeListener, ConfirmDialogListener, CursorRefreshRunnable): each hands on.
    public static void refreshUi(MainActivity a) { a.refresh(); }
    /**
     * Same as refreshUi. Each static bridge here only forwards to the private instance method of
     * the given activity.
     */
    public static void refreshStatus(MainActivity a) { a.refresh(); }
    public static void setSensitivity(MainActivity a, int v) { a.setSensitivity(v); }
    public static void setTapSensitivity(MainActivity a, int v) { a.setTapSensitivity(v); }
    public static void setSpeed(MainActivity a, int v) { a.setSpeed(v); }
    public static void setPointerSmoothing(MainActivity a, int v) { a.setPointerSmoothing(v); }
    public static void setFlipX(MainActivity a, boolean on) { a.setFlipX(on); }
    public static void setPreview(MainActivity a, boolean on) { a.setPreview(on); }
    public static void setPauseScreenOff(MainActivity a, boolean on) { a.setPauseScreenOff(on); }
    public static void setPauseSaver(MainActivity a, boolean on) { a.setPauseSaver(on); }
    public static void setLowPower(MainActivity a, boolean on) { a.setLowPower(on); }
    public static void setGpu(MainActivity a, boolean on) { a.setGpu(on); }
    public static void setKeepLearning(MainActivity a, boolean on) { a.setKeepLearning(on); }
    public static void setRecenter(MainActivity a, boolean on) { a.setRecenter(on); }
    public static void setThumbFlick(MainActivity a, boolean on) { a.setThumbFlick(on); }
    public static void openGuide(MainActivity a, View v) { a.openGuide(v); }
    public static void openOnboarding(MainActivity a, View v) { a.openOnboarding(v); }
    public static void openCustomGestures(MainActivity a, View v) { a.openCustomGestures(v); }
    public static void openTeach(MainActivity a, View v) { a.openTeach(v); }
    public static void retrainGesture(MainActivity a, View v) { a.retrainGesture(v); }
    public static void showResetDialog(MainActivity a, View v) { a.showResetDialog(v); }
    public static void onResetDefaults(MainActivity a, View v) { a.onResetDefaults(v); }
    /**
     * Needs no activity: it passes the new checked state straight to the sink.
     */
    public static void dispatchToggle(BoolSink sink, CompoundButton b, boolean on) { sink.put(on); }
    /**
     * Goes through the same binding guard as a direct toggle.
     */
    public static void onMasterToggled(MainActivity a, CompoundButton b, boolean on) { a.onMasterToggled(b, on); }
    public static void onTeachReset(MainActivity a, android.content.DialogInterface d, int w) { a.resetTeach(d, w); }
}
