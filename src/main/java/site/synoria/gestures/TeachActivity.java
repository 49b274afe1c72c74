/*
 * Runs a guided, step-by-step session that records the user's hand gestures from the live gesture
 * engine and turns them into personal samples and tuned thresholds. onCreate picks the steps. Then
 * startStep, withEngine and pollStep run one main-thread polling loop per step, held in poll,
 * which shows a countdown and then counts good frames while the engine records. finishStep turns
 * the recorded frames into samples and calibrations inside the shared work config, and advance
 * moves on until finishAll saves that config through Prefs. stopPoll must run before any new loop
 * starts, and the preview sink is attached to GestureService only between onResume and onPause.
 */
package site.synoria.gestures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import site.synoria.gestures.core.GestureEngine;
import site.synoria.gestures.core.HandPose;
import site.synoria.gestures.core.PoseNet;
import site.synoria.gestures.core.Teach;

/** Guided personalization: shows each gesture one at a time with a live
 *  progress bar, then reports what was learned. */
public class TeachActivity extends Activity {

    /**
     * Intent extra that carries a Step id. When it is present, onCreate keeps only the matching
     * step and runs the single-retrain flow.
     */
    public static final String EXTRA_STEP = "step";

    private static final int GREEN = 0xFF22C55E;
    private static final int RED = 0xFFEF4444;

    /**
     * One teaching step. A null pose means no pose samples are saved and finishStep handles the
     * step by its id alone. ms is the recording length passed to startTeach, and a non-null needs
     * drops the step when that gesture is off, except for FIST and THUMB_LEFT.
     */
    public static final class Step {
        final String id, title, how;
        final HandPose.Pose pose;   // null = special handling below
        final long ms;
        final GestureEngine.Group needs; // step skipped when this gesture is off
        public Step(String id, String title, String how, HandPose.Pose pose, long ms, GestureEngine.Group needs) {
            this.id = id; this.title = title; this.how = how; this.pose = pose;
            this.ms = ms; this.needs = needs;
        }
    }

    /**
     * The array order is the walkthrough order and also the retrain list order, since the dialog
     * index maps straight into ALL. pointcam must come before pointflick because pointcam resets
     * the pointing depth set and pointflick adds to it.
     */
    static final Step[] ALL = {
        new Step("open", "✋ Open hand", "Hold your open hand up to the front camera, " +
                "fingers spread, and keep it still. This also measures your hand.",
                HandPose.Pose.PALM, 3000, null),
        new Step("two", "✌️ Two-finger pointer", "Show your index and middle finger together, " +
                "like the pointer. Move it around a little.",
                HandPose.Pose.TWO, 3000, null),
        new Step("fist", "✊ Quick fist", "Start with two fingers, close your hand and open " +
                "it again. Do it 3 times, at your normal speed.",
                HandPose.Pose.FIST, 6000, GestureEngine.Group.FIST),
        new Step("pinch", "🤏 Pinch and hold", "Touch your thumb and index tips, hold a moment, " +
                "let go. Do it 3 times.",
                HandPose.Pose.PINCH, 6000, null),
        new Step("thumbleft", "👈 Thumb left", "Make a fist with your thumb sticking out " +
                "to the left, and hold it.",
                HandPose.Pose.THUMB_LEFT, 3000, GestureEngine.Group.THUMB_LEFT),
        new Step("swipe", "✋ Swipes", "Open hand: swipe left, right, up and down, one after " +
                "another, like you would to scroll.",
                null, 6000, null),
        new Step("pointcam", "☝️ Point at the camera", "Point your index finger straight at " +
                "the camera. Then tilt it slightly up, down, left and right, still pointing " +
                "toward the camera.",
                null, 5000, null),
        new Step("pointflick", "☝️ Point and flick your thumb", "Keep pointing at the camera " +
                "with one finger. Flick your thumb out and back in against your hand, " +
                "quickly, a few times, like clicking.",
                null, 4000, null),
        new Step("thumb", "👍 Thumb up", "Thumb up (or down), other fingers curled, and hold it.",
                HandPose.Pose.THUMB, 3000, GestureEngine.Group.THUMB),
        new Step("three", "🤟 Three fingers", "Index, middle and ring finger up, and hold it.",
                HandPose.Pose.THREE, 3000, GestureEngine.Group.THREE),
        new Step("shaka", "🤙 Call-me hand", "Thumb and little finger out, the rest curled, " +
                "and hold it.",
                HandPose.Pose.SHAKA, 3000, GestureEngine.Group.SHAKA),
    };

    /**
     * Uses the main looper, so every poll tick runs on the UI thread and can update views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Step> steps = new ArrayList<>();
    /**
     * -1 means the intro is showing. Any value at or past steps.size() sends startStep to
     * finishAll.
     */
    private int idx = -1;                 // current step index
    /**
     * True only when EXTRA_STEP matched a step. It hides the "Step n of m" prefix, lengthens the
     * countdown and turns off the thumb sample merging.
     */
    private boolean single = false;       // retrain flow
    /**
     * Loaded from Prefs.teachConfig and changed by every step. Only finishAll writes it back, so
     * skipping or leaving the screen discards the changes.
     */
    private GestureEngine.Config work;    // config being built
    /**
     * One line per step that ended well, listed on the final screen. Redoing a step adds a second
     * line for it.
     */
    private final List<String> summary = new ArrayList<>();
    // Camera frames from the service while teaching, drawn into the preview.
    private final GestureService.TeachSink sink = (frame, landmarks, extra, labels, value) -> {
        // Reads cam into a local so the null check and the call use the same reference. Without a
        // view to draw into, the frame bitmap is recycled here.
        GestureAccessibilityService.PreviewView preview = this.cam;
        if (preview != null) {
            preview.set(frame, landmarks, extra, value, landmarks != null, labels);
        } else {
            frame.recycle();
        }
    };

    private TextView title, body, live, count, ovTitle, ovCount, ovNote;
    private ProgressBar bar;
    private Button primary, secondary, skip;
    private GestureAccessibilityService.PreviewView cam;

    // Per-step collection state.
    private Runnable poll;
    /**
     * seen is how many of the engine's teach frames have already been scanned, so each frame is
     * judged only once across ticks. goodFrames is the running count of the ones that passed.
     */
    private int seen, goodFrames;
    /**
     * lastGoodAt is the time of the last good frame and triggers the red "Not counted" note.
     * lastRed limits that note to one every 700 ms.
     */
    private long lastGoodAt, lastRed;
    private final Set<String> done = new HashSet<>();
    private final List<float[]> pointDepth = new ArrayList<>();   // depth frames while pointing at the camera
    /**
     * Depth frames taken during the fist step. When it is empty, depthResult falls back to the
     * fist frames saved in work.depth.
     */
    private final List<float[]> fistDepth = new ArrayList<>();
    /**
     * The highest sample count already announced, so the green tick flashes once for each new
     * sample and not on every tick.
     */
    private int shown;
    private boolean thumbOutNow;   // dynamic pointflick state

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = Ui.col(this);
        int pad = Ui.dp(this, 18);
        root.setPadding(pad, Ui.dp(this, 28), pad, Ui.dp(this, 40));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.text(this, "Teach it your hand", 24, true));
        TextView sub = Ui.text(this, "About a minute. Show each gesture a few times so it's "
                + "read the way you do it. Saved on this phone only.", 14, false);
        sub.setAlpha(0.85f);
        root.addView(sub);

        // Live camera with the hand drawn over it.
        FrameLayout preview = new FrameLayout(this);
        cam = new GestureAccessibilityService.PreviewView(this);
        cam.setShowFps(false);
        preview.addView(cam, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Big readable state on top of the camera.
        LinearLayout ov = Ui.col(this);
        GradientDrawable ovBg = new GradientDrawable();
        ovBg.setColor(0xB30B1330);
        ovBg.setStroke(Ui.dp(this, 1), 0x40FFFFFF);
        ovBg.setCornerRadius(Ui.dp(this, 14));
        ov.setBackground(ovBg);
        int ovPad = Ui.dp(this, 10);
        ov.setPadding(ovPad, ovPad, ovPad, ovPad);
        ovTitle = Ui.text(this, "", 16, true);
        ovCount = Ui.text(this, "", 14, true); ovCount.setTextColor(0xFF7CF0B0);
        ovNote = Ui.text(this, "", 13, true);
        ov.addView(ovTitle); ov.addView(ovCount); ov.addView(ovNote);
        FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        olp.setMargins(ovPad, ovPad, ovPad, 0);
        preview.addView(ov, olp);
        // The preview is 4:3 over the padded width, capped at 55% of the screen height. For
        // example, a 1000 px width gives 1333 px, and on a 2000 px screen that is capped to 1100
        // px.
        int previewW = getResources().getDisplayMetrics().widthPixels - pad * 2;
        int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
        int previewH = Math.min(previewW * 4 / 3, maxH);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewH);
        lp.topMargin = Ui.dp(this, 12);
        root.addView(preview, lp);

        ViewGroup card = Ui.card(this);
        title = Ui.text(this, "", 19, true);
        body = Ui.text(this, "", 15, false);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        live = Ui.text(this, "", 15, true); live.setTextColor(0xFF7CF0B0);
        count = Ui.text(this, "", 14, false);
        card.addView(title);
        card.addView(body);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 10));
        barLp.topMargin = Ui.dp(this, 12);
        card.addView(bar, barLp);
        card.addView(live);
        card.addView(count);
        primary = Ui.button(this, "", true, null);
        secondary = Ui.button(this, "", false, null);
        card.addView(primary);
        card.addView(secondary);
        root.addView(card);

        skip = Ui.button(this, "Skip, use defaults", false, v -> skipAll());
        root.addView(skip);

        work = Prefs.teachConfig(this);
        // finishStep calls setTaught on work.personal, so it must exist before the first step.
        if (work.personal == null) work.personal = new PoseNet.Personal();

        // Decide the steps: single retrain, or the full walkthrough.
        String one = getIntent().getStringExtra(EXTRA_STEP);
        for (Step s : ALL) {
            // In retrain mode, needs is ignored so a gesture that is switched off can still be
            // retrained. An unknown id leaves steps empty, single stays false, and the intro shows
            // zero steps.
            if (one != null) { if (s.id.equals(one)) steps.add(s); continue; }
            if (s.needs != null && !Prefs.gesture(this, s.needs)
                    && s.needs != GestureEngine.Group.FIST
                    && s.needs != GestureEngine.Group.THUMB_LEFT) continue;
            steps.add(s);   // fist and thumb-left are taught even when their gesture is off
        }
        single = one != null && !steps.isEmpty();
        // In retrain mode the skip button reads "Cancel" but still runs skipAll, which finishes
        // without saving.
        if (single) { skip.setText("Cancel"); startStep(0); }
        else intro();
    }

    @Override public void onResume() {
        super.onResume();
        // The sink is attached only while this screen is in front. onPause detaches it, so frames
        // stop being drawn in the background.
        GestureService.setTeachSink(sink);
    }

    @Override public void onPause() {
        super.onPause();
        GestureService.setTeachSink(null);
        // A step that's still recording stops here, so backgrounding the
        // teacher can never leave the service stuck in teaching mode.
        if (poll != null) {
            stopPoll();
            // The Retry and Skip buttons are offered only when idx points at a real step.
            if (idx >= 0 && idx < steps.size()) {
                showText("Paused", "Tap Retry to do this step again.");
                applyButton(primary, "Retry", v -> startStep(idx));
                applyButton(secondary, "Skip this one", v -> advance(v));
            }
        }
    }

    // ---- intro ---------------------------------------------------------

    private void intro() {
        idx = -1;
        ovTitle.setText("Your camera view");
        ovCount.setText("");
        // The note depends on whether the engine is already running, because withEngine starts it
        // only after Start is pressed.
        applyNote(GestureService.liveEngine == null ? "Starts when you press Start"
                : "This is how your hand looks to the app", 0, false);
        title.setText("Personalize gestures");
        // The extras clause depends on the step count. Six steps have no needs and FIST and
        // THUMB_LEFT are always kept, which makes 8. Any count above 8 means at least one of
        // thumb, three or shaka is switched on.
        body.setText("You'll see " + steps.size() + " short steps: open hand, two-finger pointer, "
                + "quick fist, pinch, thumb left, swipes, pointing at the camera"
                + (steps.size() > 8 ? " and the extras you switched on" : "") + ". For each one "
                + "there's a short countdown, then hold or repeat the gesture while the bar fills.\n\n"
                + "Gestures are paused while you do this. You can redo it, retrain one gesture or go "
                + "back to defaults any time from the main screen.");
        live.setText("");
        count.setText("");
        bar.setProgress(0);
        applyButton(primary, "Start", v -> startStep(0));
        secondary.setVisibility(View.GONE);
    }

    // ---- step flow -----------------------------------------------------

    private void startStep(int i) {
        // stopPoll runs first so that an earlier loop and its engine recording are cancelled
        // before a new one starts, which keeps two loops from ever running at once. Both buttons
        // stay hidden until the step ends, fails or times out.
        stopPoll();
        idx = i;
        if (i >= steps.size()) { finishAll(); return; }
        Step st = steps.get(i);
        primary.setVisibility(View.GONE);
        secondary.setVisibility(View.GONE);
        withEngine(() -> pollStep(i, st));
    }

    /** Runs the step once the gesture engine is live, starting the service
     *  first if needed. */
    private void withEngine(Runnable go) {
        if (GestureService.liveEngine != null) { go.run(); return; }
        // When setup is incomplete, the camera is not started at all, and Back is the only way
        // out.
        if (!Setup.ready(this)) {
            showText("Finish setup first", Setup.fixFirst(this));
            applyButton(primary, "Back", v -> finish());
            secondary.setVisibility(View.GONE);
            return;
        }
        // Clears any earlier problem so the timeout message shows only what this start attempt
        // reported.
        GestureService.lastProblem = null;
        GestureService.start(this);
        showText("Starting the camera…", "Gesture control is turning on.");
        // The wait checks every 200 ms and gives up after 6 s. It is the poll, so skipping and
        // leaving the screen end it.
        long t0 = SystemClock.uptimeMillis();
        handler.post(poll = new Runnable() {
            @Override public void run() {
                // On success, go runs pollStep, which installs its own runnable in poll and
                // replaces this wait loop.
                if (GestureService.liveEngine != null) { go.run(); return; }
                if (SystemClock.uptimeMillis() - t0 > 6000) {
                    poll = null;
                    showText("Couldn't start the camera",
                            GestureService.lastProblem != null ? GestureService.lastProblem
                            : "Turn gesture control on in the main screen and try again.");
                    applyButton(primary, "Try again", v -> startStep(Math.max(0, idx)));
                    return;
                }
                handler.postDelayed(this, 200);
            }
        });
    }

    /**
     * Builds the per-step loop. The started and since fields live inside the runnable, so each
     * startStep gets a fresh countdown. The first phase counts down for 3 s on the first step or
     * in retrain mode, otherwise 2 s. The second phase starts engine recording and ticks every 100
     * ms until the engine stops teaching.
     */
    private void pollStep(final int i, final Step st) {
        final long t0 = SystemClock.uptimeMillis();
        poll = new Runnable() {
            boolean started = false;
            long since;
            @Override public void run() {
                GestureEngine eng = GestureService.liveEngine;
                // If the engine disappears mid-step, the loop returns without reposting, so it
                // ends and only the Try again button restarts the step.
                if (eng == null) { showText("Stopped", "Gesture control was turned off."); applyButton(primary, "Try again", v -> startStep(idx)); return; }
                long now = SystemClock.uptimeMillis();
                String prefix = single ? "" : "Step " + (i + 1) + " of " + steps.size() + " · ";
                if (!started) {
                    // Longer countdown on the first step and when retraining
                    // a single gesture.
                    long lead = (i == 0 || single) ? 3000 : 2000;
                    // secs is the number of milliseconds left in the countdown. For example, on
                    // step 2 the lead is 2000, so after 1500 ms secs is 500 and the overlay shows
                    // "Get ready: 1".
                    long secs = lead - (now - t0);
                    if (secs > 0) {
                        showText(prefix + st.title, st.how);
                        bar.setProgress(0);
                        String lv = eng.netStatus();
                        live.setText(lv.equals("none") ? "No hand in view yet" : "Pose: " + lv);
                        count.setText("");
                        // secs is in milliseconds. Rounding up keeps the count from reaching zero,
                        // so 3000 and 2900 ms left show 3 and 900 ms left shows 1.
                        ovTitle.setText(st.title + "\nGet ready: " + ((secs + 999) / 1000));
                        ovCount.setText("");
                        applyNote(lv.equals("none") ? "Show your hand to the camera" : "", 0, false);
                        handler.postDelayed(this, 100);
                        return;
                    }
                    // Runs once, on the first tick after the countdown. The counters are fields
                    // shared by every step, so they must be reset here before startTeach, or the
                    // previous step's counts would carry over.
                    started = true;
                    since = now;
                    seen = 0; goodFrames = 0; lastGoodAt = now; shown = 0; thumbOutNow = false;
                    eng.startTeach(st.ms);
                }
                List<GestureEngine.TeachFrame> frames = eng.teachFrames();
                // When the engine reports it is no longer teaching, the frames it holds go to
                // finishStep and the loop ends by not reposting.
                if (!eng.isTeaching()) { finishStep(st, frames); return; }
                // If no frame at all arrived in the 6 s after recording began, the recording is
                // cancelled and the user can retry or skip.
                if (frames.isEmpty() && now - since > 6000) {
                    eng.cancelTeach();
                    showText(prefix + st.title, "No hand seen. Keep your whole hand in view "
                            + "of the front camera.");
                    applyButton(primary, "Retry", v -> startStep(idx));
                    applyButton(secondary, "Skip this one", v -> advance(v));
                    return;
                }
                // Progress is time-based; the sample count only counts good frames:
                // pose steps count clean frames of the pose, point steps count frames
                // with depth, the flick step counts thumb out-and-back movements.
                float progress = frames.size() < 2 ? 0f
                        : Math.min(1f, (frames.get(frames.size() - 1).t - frames.get(0).t) / (float) st.ms);
                showText(prefix + st.title, st.how);
                bar.setProgress(Math.round(progress * 100));
                String pose = eng.netStatus();
                live.setText(frames.isEmpty() ? "Looking for your hand…" : "Pose: " + pose);
                // pi is -1 for pose-less steps. For those that are not point or flick steps, such
                // as swipe, every frame counts as good.
                int pi = st.pose == null ? -1 : PoseNet.indexOf(st.pose);
                boolean usesDepth = st.id.startsWith("point");
                // Motion steps have a dominant raw signal instead of a pose.
                boolean flick = st.id.equals("pointflick");
                // Picks up at index seen, so only frames added since the last tick are judged.
                while (seen < frames.size()) {
                    GestureEngine.TeachFrame fr = frames.get(seen);
                    if (flick) {
                        // One flick = thumb out past 0.47, then back in under 0.38.
                        if (!thumbOutNow && fr.thumb > 0.47000003f) thumbOutNow = true;
                        else if (thumbOutNow && fr.thumb < 0.38f) { thumbOutNow = false; goodFrames++; lastGoodAt = now; }
                    } else if (usesDepth ? fr.depth != null
                            : pi < 0 || Teach.good(fr, pi)) {
                        goodFrames++;
                        lastGoodAt = now;
                    }
                    seen++;
                }
                // Converts good frames into a sample count capped at Teach.SAMPLES. Each flick
                // counts as one, pose-less steps count one per 5 frames, and pose steps count one
                // per 3 frames. For example, 10 good pose frames show 3.
                int recorded = Math.min(Teach.SAMPLES, flick ? goodFrames : pi < 0 ? goodFrames / 5 : goodFrames / 3);
                // Prompt the user during the pre-roll window (first 1.5 s) so
                // they know the step is live before samples start trickling in.
                boolean preroll = now - since < 1500;
                ovTitle.setText(st.title + (preroll ? "\nRecording…" : ""));
                // The swipe step shows an encouragement instead of a count, and the card's count
                // line stays empty for every pose-less step.
                ovCount.setText(st.id.equals("swipe") ? "Keep swiping…" : "Good samples: " + recorded + "/5");
                count.setText(st.pose == null ? "" : "Good samples: " + recorded + "/5");
                // A green tick per good sample and a red note whenever a
                // stretch went by without one, so there's no guessing why a
                // gesture didn't count. Red shows at most every 0.7 s.
                if (recorded > shown) {
                    shown = recorded;
                    applyNote("✓ Sample " + recorded + " taken", GREEN, true);
                } else if (frames.isEmpty() || now - lastGoodAt > (flick ? 1500 : 700)) {
                    String reason = frames.isEmpty() ? "no hand in view"
                            : flick ? "thumb didn't clearly go out and back in"
                            : usesDepth ? "this camera gives no depth reading here"
                            : "looks like " + pose.replaceAll(" \\(.*", "");
                    if (now - lastRed > 700) { lastRed = now;
                        applyNote("✗ Not counted: " + reason, RED, true); }
                }
                handler.postDelayed(this, 100);
            }
        };
        handler.post(poll);
    }

    /**
     * Counts usable samples for a pose step from a whole frame list, using Teach.goodCount divided
     * by 3 and capped at Teach.SAMPLES. It returns 0 when the step's pose has no PoseNet index.
     */
    private int good(List<GestureEngine.TeachFrame> fr, Step st) {
        int pi = PoseNet.indexOf(st.pose);
        return pi < 0 ? 0 : Math.min(Teach.SAMPLES, Teach.goodCount(fr, pi) / 3);
    }

    private void finishStep(Step st, List<GestureEngine.TeachFrame> fr) {
        // The loop has already ended by not reposting. Clearing poll stops onPause from showing
        // "Paused" over this result.
        poll = null;
        bar.setProgress(100);
        StringBuilder sb = new StringBuilder(); boolean ok = true;
        int pi = st.pose == null ? -1 : PoseNet.indexOf(st.pose);
        if (pi >= 0) {
            List<float[]> samples = Teach.samplesFor(fr, pi, Teach.SAMPLES);
            // A pose step needs at least 3 samples from Teach.samplesFor, otherwise it fails and
            // offers Retry.
            if (samples.size() < 3) { ok = false; sb.append("Didn't see it clearly (").append(samples.size()).append(" good samples)."); }
            else {
                // When the other thumb step was already taught in this session,
                // keep what is stored for this pose in front of the new samples.
                List<float[]> merged = new ArrayList<>(samples);
                // Merging happens only in the full walkthrough. The stored samples are placed in
                // front of the new ones, and setTaught then stores the combined list for this
                // pose.
                if ((st.pose == HandPose.Pose.THUMB || st.pose == HandPose.Pose.THUMB_LEFT) && !single) {
                    String sibling = st.pose == HandPose.Pose.THUMB ? "thumbleft" : "thumb";
                    if (done.contains(sibling)) {
                        merged.addAll(0, work.personal.taught.get(pi));
                    }
                }
                work.personal.setTaught(pi, merged);
                sb.append("Saved ").append(samples.size()).append(" samples.");
            }
        }
        // After the pose samples, the step id chooses an extra calibration that writes into work.
        // A NaN or non-positive result keeps the default, and only swipe turns that into a failed
        // step.
        switch (st.id) {
            case "open": {
                float span = Teach.calibrateOpenHand(fr, work);
                if (!Float.isNaN(span)) sb.append(" Hand measured.");
                break;
            }
            case "fist": {
                long ms = Teach.calibrateFist(fr, work);
                if (ms > 0) sb.append(" Your quick fist: about ").append(ms).append(" ms.");
                // Fist depth frames are compared with the pointing frames once
                // both have been collected.
                fistDepth.clear();
                // The fist depth frames are filtered by the FIST pose index. The depth comparison
                // runs here only when pointing frames from this session already exist.
                fistDepth.addAll(Teach.depthFrames(fr, PoseNet.indexOf(HandPose.Pose.FIST)));
                if (!pointDepth.isEmpty()) sb.append(" ").append(depthResult());
                break;
            }
            case "pinch": {
                float gap = Teach.calibratePinch(fr, work);
                sb.append(Float.isNaN(gap) ? " Couldn't measure the pinch, kept the default."
                        : " Pinch tuned to your fingers.");
                break;
            }
            case "swipe": {
                float off = Teach.calibrateSwipes(fr, work);
                if (Float.isNaN(off)) { ok = false; sb.append("Didn't see clear swipes. Move your open hand a bit faster."); }
                else sb.append("Swipe distance tuned to you.");
                break;
            }
            case "pointflick": {
                float at = Teach.calibrateFlick(fr, work);
                sb.append(Float.isNaN(at) ? "Couldn't see clear thumb flicks, kept the default. "
                        : "Thumb flick tuned to you. ");
            }
            // pointflick falls through to the depth handling
            case "pointcam": {
                // The pointflick step doesn't show the "no depth" message, so its own flick result
                // stands alone.
                boolean flickOnly = st.id.equals("pointflick");
                List<float[]> pts = Teach.depthFrames(fr, -1);
                if (pts.isEmpty()) {
                    if (!flickOnly) sb.append("This camera doesn't report depth, so this step isn't needed. Skipped.");
                } else {
                    // Pointcam starts the depth set fresh; pointflick adds to it,
                    // starting from the saved points when retrained on its own.
                    if (st.id.equals("pointcam")) pointDepth.clear();
                    else if (single && pointDepth.isEmpty() && work.depth != null) pointDepth.addAll(work.depth.point);
                    pointDepth.addAll(pts);
                    sb.append(depthResult());
                }
                break;
            }
        }
        // Only steps that ended well are recorded in done, which the thumb merging uses, and in
        // the final summary.
        if (ok) { done.add(st.id); summary.add(st.title + ": " + sb.toString().trim()); }
        showText((ok ? "✓ " : "✗ ") + st.title, sb.toString().trim());
        ovTitle.setText((ok ? "✓ " : "✗ ") + st.title);
        ovCount.setText("");
        applyNote(ok ? "Saved" : sb.toString().trim(), ok ? GREEN : RED, true);
        live.setText("");
        count.setText("");
        if (ok) {
            // On the last step the button reads "Finish". advance then calls startStep past the
            // end, which leads to finishAll.
            applyButton(primary, idx + 1 >= steps.size() ? "Finish" : "Next", v -> advance(v));
            applyButton(secondary, "Redo this one", v -> startStep(idx));
        } else {
            applyButton(primary, "Retry", v -> startStep(idx));
            applyButton(secondary, "Skip this one", v -> advance(v));
        }
    }

    private String depthResult() {
        // Uses fist frames from this session when there are any, otherwise the ones saved in
        // work.depth. Teach.setDepth updates work and returns "ok", "mixed" or another result, and
        // each maps to a message.
        List<float[]> fists = fistDepth.isEmpty() && work.depth != null ? work.depth.fist : fistDepth;
        if (fists.isEmpty()) return "Saved; it's used once the quick-fist step is done too.";
        switch (Teach.setDepth(work, pointDepth, fists)) {
            case "ok": return "Pointing at the camera is now told apart from your fist.";
            case "mixed": return "On this camera pointing and a fist look too alike, so the standard handling is kept.";
            default: return "Not enough clear frames; kept the standard handling.";
        }
    }

    // ---- flow buttons --------------------------------------------------

    private void advance(View v) { startStep(idx + 1); }

    /**
     * The only place work is saved. It also marks the teaching as both offered and done, and then
     * builds the summary from the steps that ended well.
     */
    private void finishAll() {
        stopPoll();
        Prefs.saveTeach(this, work);
        Prefs.sp(this).edit().putBoolean(Prefs.TEACH_OFFERED, true)
                .putBoolean(Prefs.TEACH_DONE, true).apply();
        StringBuilder sb = new StringBuilder();
        for (String s : summary) sb.append("• ").append(s).append('\n');
        if (summary.isEmpty()) sb.append("Nothing new was saved.\n");
        // The custom-gesture hint and its button appear only after a full walkthrough.
        if (!single && !Prefs.custom(this).isEmpty())
            sb.append("\nYou have custom gestures too: re-record them in Custom gestures if they "
                    + "don't trigger reliably.");
        showText("All set", sb.toString().trim());
        bar.setProgress(100);
        live.setText(""); count.setText("");
        skip.setVisibility(View.GONE);
        applyButton(primary, "Done", v -> finish());
        if (!single && !Prefs.custom(this).isEmpty()) {
            applyButton(secondary, "Custom gestures", v -> {
                startActivity(new Intent(this, CustomGesturesActivity.class));
                finish();
            });
        } else secondary.setVisibility(View.GONE);
    }

    /**
     * Marks the teaching as offered but not done, and leaves without saving work.
     */
    private void skipAll() {
        stopPoll();
        Prefs.sp(this).edit().putBoolean(Prefs.TEACH_OFFERED, true).apply();
        finish();
    }

    /** Lets the user pick one step and opens the teacher for just that one. */
    public static void retrainPicker(Activity activity) {
        String[] titles = new String[ALL.length];
        for (int i = 0; i < ALL.length; i++) titles[i] = ALL[i].title;
        new AlertDialog.Builder(activity).setTitle("Retrain one gesture")
                .setItems(titles, (dialog, which) -> onRetrainItemClick(activity, dialog, which))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * which indexes ALL in the same order the titles were built, and the chosen step's id travels
     * in EXTRA_STEP.
     */
    public static void onRetrainItemClick(Activity activity, android.content.DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, TeachActivity.class).putExtra(EXTRA_STEP, ALL[which].id));
    }

    private void stopPoll() {
        // Cancels the engine's recording whether or not a loop was pending, so a step's recording
        // can't outlive the screen's loop.
        if (poll != null) handler.removeCallbacks(poll);
        poll = null;
        GestureEngine eng = GestureService.liveEngine;
        if (eng != null) eng.cancelTeach();
    }

    private void showText(String t, String b) { title.setText(t); body.setText(b); }

    /** Note shown over the camera; with flash the preview briefly lights up
     *  in the note's color. */
    private void applyNote(String text, int color, boolean flash) {
        ovNote.setText(text);
        // RED and GREEN are shown as lighter text tints, and any other color, such as 0, gets the
        // neutral pale tint. A green flash lasts 350 ms and any other lasts 250 ms.
        ovNote.setTextColor(color == RED ? 0xFFFCA5A5 : color == GREEN ? 0xFF86EFAC : 0xFFE6EBFF);
        if (flash) {
            GestureAccessibilityService.PreviewView preview = cam;
            if (preview != null) preview.flash(color, color == GREEN ? 350 : 250);
        }
    }

    private void applyButton(Button b, String text, View.OnClickListener l) {
        // Each call makes the button visible, enabled and fully opaque again, since earlier states
        // may have hidden it.
        b.setVisibility(View.VISIBLE); b.setText(text);
        b.setOnClickListener(l); b.setEnabled(true); b.setAlpha(1f);
    }

    // Entry points of the helper classes (ActivityRelay, ActivityTask, ClickRouter,
    // TeachClickRouter, TeachClickListener): each hands on to the button's code above, in the
    // order the buttons appear in this file.
    public void showPreviewFrame(android.graphics.Bitmap f, float[] x, float[] y, String[] labels, float v) { sink.onFrame(f, x, y, labels, v); }
    /**
     * Starts a step's polling loop directly, without the stopPoll and engine checks that startStep
     * does first.
     */
    public static void runStepTask(TeachActivity a, int i, Step st) { a.pollStep(i, st); }
    /**
     * Clamps idx to at least 0, so from the intro's -1 it restarts at the first step.
     */
    public void onRetryCameraClick(View v) { startStep(Math.max(0, idx)); }
    public void onRestartStepClick(View v) { startStep(idx); }
    public void onRetryStepClick(View v) { startStep(idx); }
    public void onNextStepClick(View v) { advance(v); }
    /**
     * Each static handler calls the matching instance method: skipAll, startStep for the current
     * or first step, advance, finish, or the camera retry.
     */
    public static void handleFirstClick(TeachActivity a, View v) { a.skipAll(); }
    public static void handleSecondClick(TeachActivity a, View v) { a.startStep(a.idx); }
    public static void handleThirdClick(TeachActivity a, View v) { a.advance(v); }
    public static void handleFourthClick(TeachActivity a, View v) { a.startStep(0); }
    public static void handleFifthClick(TeachActivity a, View v) { a.finish(); }
    public static void handleSixthClick(TeachActivity a, View v) { a.onRetryCameraClick(v); }
    public static void handleSeventhClick(TeachActivity a, View v) { a.startStep(a.idx); }
    public static void handleEighthClick(TeachActivity a, View v) { a.startStep(a.idx); }
    public static void handleNinthClick(TeachActivity a, View v) { a.advance(v); }
    public static void handleTenthClick(TeachActivity a, View v) { a.advance(v); }
    public static void handleDefaultClick(TeachActivity a, View v) { a.startStep(a.idx); }
}
