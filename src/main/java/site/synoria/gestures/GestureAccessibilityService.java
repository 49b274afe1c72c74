package site.synoria.gestures;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import site.synoria.gestures.core.GestureEngine;

/** Draws the dot and the overlays, and performs the gestures' taps, swipes and global actions. */
public class GestureAccessibilityService extends AccessibilityService {

    private static volatile GestureAccessibilityService instance;

    /** Launcher tiles per page: two columns of three rows, big enough to hit with the dot. */
    static final int COLS = 2, ROWS = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private volatile CursorView cursor;
    private PreviewView preview;
    private LinearLayout launcher, grid;
    private TextView pageTitle;
    private List<ResolveInfo> apps;
    private int page;
    private float dragX = Float.NaN, dragY;

    /** The connected service, or null. */
    public static GestureAccessibilityService get() { return instance; }

    /** The dot. */
    public static final class CursorView extends View {
        // By state: moving, still, pressed.
        private static final int[] COLORS = {0xE62F80ED, 0xE622C55E, 0xE6F43F5E};
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Off screen until the engine first places it.
        volatile float px = -100, py = -100;
        volatile int state;

        public CursorView(Context c) { super(c); }

        @Override protected void onDraw(Canvas c) {
            paint.setColor(COLORS[state]);
            c.drawCircle(px, py, Ui.dp(getContext(), 12), paint);
        }
    }

    /** Camera frame with the hand points and status lines. */
    public static final class PreviewView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF dst = new RectF();
        private Bitmap frame;
        private float[] x, y;
        private float value;
        private boolean hand, showFps;
        private String[] labels;
        private int flashColor;
        private long flashUntil;

        public PreviewView(Context c) { super(c); }

        public void setShowFps(boolean show) { showFps = show; postInvalidate(); }

        /** Takes over the frame: callers never reuse it, so the one it replaces is recycled here. */
        public synchronized void set(Bitmap frame, float[] x, float[] y, float value, boolean hand, String[] labels) {
            if (this.frame != null && this.frame != frame) this.frame.recycle();
            this.frame = frame; this.x = x; this.y = y; this.value = value; this.hand = hand; this.labels = labels;
            // Frames come in on the camera thread.
            postInvalidate();
        }

        public void flash(int color, long ms) {
            flashColor = color;
            flashUntil = SystemClock.uptimeMillis() + ms;
            postInvalidate();
            postInvalidateDelayed(ms);
        }

        // Synchronized with set so a frame is never recycled while it is being drawn.
        @Override protected synchronized void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            dst.set(0, 0, w, h);
            if (frame != null) {
                float s = Math.min(w / frame.getWidth(), h / frame.getHeight());
                float fw = frame.getWidth() * s, fh = frame.getHeight() * s;
                dst.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
                c.drawBitmap(frame, null, dst, null);
            }
            if (hand && x != null && y != null) {
                // The points are in 0..1 of the frame.
                paint.setColor(0xFF7CF0B0);
                for (int i = 0; i < Math.min(x.length, y.length); i++) {
                    c.drawCircle(dst.left + x[i] * dst.width(), dst.top + y[i] * dst.height(),
                            Ui.dp(getContext(), 3), paint);
                }
            }
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(Ui.dp(getContext(), 13));
            float line = paint.getTextSize() * 1.3f, ty = line, tx = Ui.dp(getContext(), 6);
            if (showFps) { c.drawText(String.format(Locale.US, "%.1f fps", value), tx, ty, paint); ty += line; }
            if (labels != null) for (String l : labels) { c.drawText(l, tx, ty, paint); ty += line; }
            if (SystemClock.uptimeMillis() < flashUntil) {
                paint.setColor((flashColor & 0xFFFFFF) | 0x66000000);
                c.drawRect(0, 0, w, h, paint);
            }
        }
    }

    @Override protected void onServiceConnected() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        instance = this;
    }

    @Override public boolean onUnbind(Intent intent) {
        instance = null;
        if (GestureService.running) {
            // Nothing can act without this service, so the camera goes off with it.
            GestureService.lastProblem = "Stopped: " + getString(R.string.a11y_label) + " was switched off in Settings › Accessibility.";
            GestureService.stop(this);
        }
        // The windows' token goes with the binding.
        showCursor(false);
        hidePreview();
        closeLauncher();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    // ---- what GestureService calls; x and y are in 0..1 of the screen ----

    /** Adds (on) or removes the dot's overlay window. */
    public void showCursor(boolean on) {
        if (!onMain(() -> showCursor(on))) return;
        if (on && cursor == null) {
            CursorView v = new CursorView(this);
            wm.addView(v, overlay(false));
            cursor = v;
        } else if (!on && cursor != null) {
            wm.removeView(cursor);
            cursor = null;
        }
    }

    /** Moves the dot; state is GestureEngine.MOVING, STILL or PRESSED. */
    public void moveCursor(float x, float y, int state) {
        CursorView v = cursor;
        if (v == null) return;
        DisplayMetrics m = metrics();
        v.px = x * m.widthPixels;
        v.py = y * m.heightPixels;
        v.state = state;
        v.post(new CursorRefreshRunnable(v, 0));
    }

    /** GestureEngine.LONG_PRESS, DRAG_START, DRAG_MOVE or DRAG_END at x, y. */
    public void touch(int kind, float x, float y) {
        DisplayMetrics m = metrics();
        float px = x * m.widthPixels, py = y * m.heightPixels;
        switch (kind) {
            case GestureEngine.LONG_PRESS: stroke(px, py, px, py, 600); break;
            case GestureEngine.DRAG_START: dragX = px; dragY = py; break;
            case GestureEngine.DRAG_MOVE: moveCursor(x, y, GestureEngine.PRESSED); break;
            case GestureEngine.DRAG_END:
                // One stroke from start to end, slow enough that apps read a drag, not a fling.
                if (!Float.isNaN(dragX)) stroke(dragX, dragY, px, py, 800);
                dragX = Float.NaN;
                break;
            default: break;
        }
    }

    /** Carries out an action at x, y; while the App launcher is open it drives the launcher. */
    public void perform(GestureEngine.Action a, float x, float y) {
        if (!onMain(() -> perform(a, x, y))) return;
        DisplayMetrics m = metrics();
        float w = m.widthPixels, h = m.heightPixels, px = x * w, py = y * h;
        if (launcher != null) {
            switch (a) {
                case SELECT:
                    View v = hit(launcher, px, py);
                    if (v != null) v.performClick();
                    return;
                case SCROLL_LEFT: turn(-1); return;
                case SCROLL_RIGHT: turn(1); return;
                case BACK: case APPS: closeLauncher(); return;
                default: break;
            }
        }
        switch (a) {
            case SELECT: stroke(px, py, px, py, 50); break;
            // Scrolling down brings up what is below, so the finger moves up; likewise the others.
            case SCROLL_DOWN: stroke(w / 2, h * 0.7f, w / 2, h * 0.3f, 300); break;
            case SCROLL_UP: stroke(w / 2, h * 0.3f, w / 2, h * 0.7f, 300); break;
            case SCROLL_RIGHT: stroke(w * 0.8f, h / 2, w * 0.2f, h / 2, 300); break;
            case SCROLL_LEFT: stroke(w * 0.2f, h / 2, w * 0.8f, h / 2, 300); break;
            case BACK: performGlobalAction(GLOBAL_ACTION_BACK); break;
            case HOME: performGlobalAction(GLOBAL_ACTION_HOME); break;
            case SCREENSHOT:
                invokeHideOverlays(this);
                // Give the hidden overlays a frame to leave the screen before the shot.
                main.postDelayed(new AccessibilityServiceRunnable(this, 2), 300);
                break;
            case APPS: openLauncher(); break;
            default: break;
        }
    }

    /** The debug camera view: frame, hand points (null without a hand) and status lines. */
    public void showPreview(Bitmap frame, float[] x, float[] y, String[] lines) {
        if (!onMain(() -> showPreview(frame, x, y, lines))) return;
        if (preview == null) {
            preview = new PreviewView(this);
            preview.setShowFps(true);
            // A box in the top corner, so the screen under it stays usable.
            WindowManager.LayoutParams lp = overlay(false);
            lp.width = metrics().widthPixels * 2 / 5;
            lp.height = lp.width * 4 / 3;
            lp.gravity = Gravity.TOP | Gravity.END;
            wm.addView(preview, lp);
        }
        preview.set(frame, x, y, GestureService.fps, x != null, lines);
    }

    public void hidePreview() {
        if (!onMain(new AccessibilityServiceRunnable(this, 0))) return;
        if (preview != null) {
            wm.removeView(preview);
            preview = null;
        }
    }

    static void invokeHideOverlays(GestureAccessibilityService s) { s.overlays(View.INVISIBLE); }
    static void invokeScreenshotAction(GestureAccessibilityService s) { s.screenshot(); }
    static void invokePageBack(GestureAccessibilityService s, View v) { s.turn(-1); }
    static void invokeCloseLauncher(GestureAccessibilityService s, View v) { s.closeLauncher(); }
    static void invokePageForward(GestureAccessibilityService s, View v) { s.turn(1); }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}

    /** Runs r on the main thread (the engine calls in from the camera thread); true when already there. */
    private boolean onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) return true;
        main.post(r);
        return false;
    }

    /** The whole display, bars and cutout included: the overlays cover all of it. */
    private DisplayMetrics metrics() {
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        return m;
    }

    /** A full-screen overlay window, never focused; touchable only for the launcher. */
    private static WindowManager.LayoutParams overlay(boolean touchable) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | (touchable ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutoutHelper.setCutoutMode(lp, Build.VERSION.SDK_INT >= 30
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.clearFitInsetsTypes(lp);
            WindowInsetsHelper.clearFitInsetsSides(lp);
            WindowInsetsHelper.ignoreFitInsetsVisibility(lp);
        }
        return lp;
    }

    /** One finger from x0, y0 to x1, y1 (a tap or press when they are the same) over ms. */
    private void stroke(float x0, float y0, float x1, float y1, long ms) {
        Path p = new Path();
        p.moveTo(x0, y0);
        if (x1 != x0 || y1 != y0) p.lineTo(x1, y1);
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, ms)).build(), null, null);
    }

    private void overlays(int visibility) {
        for (View v : new View[]{cursor, preview, launcher}) if (v != null) v.setVisibility(visibility);
    }

    private void screenshot() {
        performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
        // The shot is taken a moment after the call returns; the overlays stay out of it until then.
        main.postDelayed(() -> overlays(View.VISIBLE), 1000);
    }

    // ---- the App launcher ----

    private void openLauncher() {
        PackageManager pm = getPackageManager();
        apps = new ArrayList<>(pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        page = 0;
        int pad = Ui.dp(this, 16);
        launcher = Ui.col(this);
        launcher.setBackgroundColor(0xF00B1330);
        // Wide margins top and bottom: the window also covers the status and navigation bars.
        launcher.setPadding(pad, pad * 3, pad, pad * 3);
        pageTitle = Ui.text(this, "", 20, true);
        launcher.addView(pageTitle);
        grid = Ui.col(this);
        launcher.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        String[] names = {"\u2039 Page back", "Close", "Page forward \u203a"};
        for (int i = 0; i < names.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(pad / 4, pad / 2, pad / 4, 0);
            bar.addView(Ui.button(this, names[i], i == 1, new AccessibilityClickListener(this, i)), lp);
        }
        launcher.addView(bar);
        fill();
        wm.addView(launcher, overlay(true));
        // Windows stack in the order they are added: the dot goes back on top, so the user can aim.
        if (cursor != null) { wm.removeView(cursor); wm.addView(cursor, overlay(false)); }
    }

    /** Shows the tiles of the current page. */
    private void fill() {
        PackageManager pm = getPackageManager();
        pageTitle.setText("Apps \u00b7 page " + (page + 1) + " of " + pages());
        grid.removeAllViews();
        int gap = Ui.dp(this, 6), icon = Ui.dp(this, 56);
        for (int r = 0; r < ROWS; r++) {
            LinearLayout row = new LinearLayout(this);
            grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int c = 0; c < COLS; c++) {
                int i = (page * ROWS + r) * COLS + c;
                View tile = new View(this);   // keeps the grid even on the last page
                if (i < apps.size()) {
                    ResolveInfo ri = apps.get(i);
                    LinearLayout t = Ui.card(this);
                    t.setGravity(Gravity.CENTER);
                    ImageView iv = new ImageView(this);
                    iv.setImageDrawable(ri.loadIcon(pm));
                    t.addView(iv, new LinearLayout.LayoutParams(icon, icon));
                    TextView label = Ui.text(this, ri.loadLabel(pm), 16, true);
                    label.setGravity(Gravity.CENTER);
                    label.setMaxLines(2);
                    t.addView(label);
                    Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    t.setOnClickListener(v -> { startActivity(open); closeLauncher(); });
                    tile = t;
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(gap, gap, gap, gap);
                row.addView(tile, lp);
            }
        }
    }

    private int pages() { return Math.max(1, (apps.size() + COLS * ROWS - 1) / (COLS * ROWS)); }

    private void turn(int by) {
        if (launcher == null) return;
        int p = Math.max(0, Math.min(pages() - 1, page + by));
        if (p == page) return;
        page = p;
        fill();
    }

    private void closeLauncher() {
        if (launcher == null) return;
        wm.removeView(launcher);
        launcher = null;
    }

    /** The innermost clickable view under px, py (screen pixels), or null. */
    private static View hit(View v, float px, float py) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (px < at[0] || py < at[1] || px >= at[0] + v.getWidth() || py >= at[1] + v.getHeight()) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View h = hit(g.getChildAt(i), px, py);
                if (h != null) return h;
            }
        }
        return v.isClickable() ? v : null;
    }
}
