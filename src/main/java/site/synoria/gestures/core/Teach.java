/*
 * Turns recorded teach frames into per-user thresholds stored in a shared GestureEngine.Config,
 * and converts that Config to and from text. Each calibrate method filters one frame field, takes
 * an order statistic, and writes a scaled, clamped threshold only when enough data passes;
 * otherwise it returns NaN (-1 for the fist) and leaves the Config alone. good, depthFrames and
 * samplesFor select frames for training, and setDepth installs depth samples only after a
 * leave-one-out ambiguity check. decode resets calibration before reading, so anything absent from
 * the payload reverts to defaults.
 */
package site.synoria.gestures.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Calibration from teach data. Derives the user's own thresholds from recorded frames, learns a
 * per-user point/fist depth sample set, and stores it all in a line-based "v1" format. Decoding
 * skips lines that are unknown or cannot be parsed.
 */
public final class Teach {
    /**
     * Minimum accepted frames for open-hand and pinch calibration; the other calibrations use
     * their own minimums.
     */
    public static final int SAMPLES = 5;
    private Teach() {}

    /** {@code cal} line: pinchOn, swipe travel, pointOut ext, max fist time. */
    private static final String CAL = "cal";
    private static final String TAUGHT_POSITIVE = "t";
    private static final String AUTO_POSITIVE = "a";
    private static final String FLICK_CAL = "flk";
    private static final String DEPTH_POINT = "dp";
    private static final String DEPTH_FIST = "df";

    // ── Calibration: NaN (or -1 for the fist) means too little data; the config is then left as it is. ──

    public static float calibrateOpenHand(List<GestureEngine.TeachFrame> s, GestureEngine.Config c) {
        float[] v = new float[s.size()];
        int n = 0;
        // v is sized for every frame, but only the first n entries are read, and those hold only
        // frames with ext above 1.
        for (GestureEngine.TeachFrame k : s) if (k.ext > 1) v[n++] = k.ext;
        if (n < SAMPLES) return Float.NaN;
        float spread = median(v, n);
        // Example: median 1.7 gives 0.7 * 1.7 = 1.19, which is kept; 2.0 gives 1.4, which is
        // clamped to 1.25. The unscaled median is returned.
        c.calPointerOut = clamp(0.7f * spread, 1.12f, 1.25f);
        return spread;
    }

    /** Calibrate pinch onset from the low (20th percentile) finger gap of the recording. */
    public static float calibratePinch(List<GestureEngine.TeachFrame> s, GestureEngine.Config c) {
        float[] g = new float[s.size()];
        int n = 0;
        for (GestureEngine.TeachFrame k : s)if (k.gap > 0 && !Float.isNaN(k.gap))g[n++] = k.gap;
        if (n < SAMPLES)return Float.NaN;
        float low=pct(g,n,0.2f);
        float high=pct(g,n,0.9f);
        // Only calibrate when the 90th percentile is at least 1.6x the 20th.
        if (high >= 1.6f * low) c.calPinchOn = clamp(1.2f * low + 0.04f, 0.16f, 0.30f); else return Float.NaN;
        return low;
    }

    public static float calibrateSwipes(List<GestureEngine.TeachFrame> frames, GestureEngine.Config c) {
        float WINDOW = .33f;
        float OPEN_THRESHOLD = .08f;

        float[] peaks = new float[frames.size()];
        int pn = 0;
        float peak = 0f;
        long burstT = -1;

        for (int i = 0; i < frames.size(); i++) {
            GestureEngine.TeachFrame a = frames.get(i);

            // farthest reach within the window
            float maxDist = 0f;
            for (int j = i + 1; j < frames.size(); j++) {
                GestureEngine.TeachFrame b = frames.get(j);
                // The break assumes frames are ordered by t; frames more than 330 ms after a are
                // never compared with it.
                if (b.t - a.t > (long) (WINDOW * 1000)) break;

                float d = (float) Math.hypot(b.hx - a.hx, b.hy - a.hy);
                if (d > maxDist) maxDist = d;
            }

            // remember the strongest movement
            if (maxDist > peak) {
                peak = maxDist;
                burstT = a.t;
            }

            // close the cluster
            if (burstT >= 0 && a.t - burstT > 400) {
                if (peak > OPEN_THRESHOLD) peaks[pn++] = peak;
                peak = 0f;
                burstT = -1;
            }
        }

        // last burst at the end of the recording
        if (peak > OPEN_THRESHOLD) peaks[pn++] = peak;

        if (pn < 2) return Float.NaN; // not enough valid swipes

        // Example: peaks 0.20, 0.30 and 0.45 give median 0.30 and calSwipe 0.18; for an even
        // count, median takes the upper middle value.
        float spread = median(peaks, pn);
        c.calSwipe = clamp(spread * 0.6f, 0.12f, 0.26f);

        return spread;
    }


    /** The fist hold window from closed-hand recordings: the median fist run (+66 ms), stored as
     * 1.4x clamped to 700–1000 ms; -1 when no run is found. */
    public static long calibrateFist(List<GestureEngine.TeachFrame> s, GestureEngine.Config c) {
        long run = 0;
        ArrayList<Long> runs = new ArrayList<>();
        long first = -1, last = -1;
        for (GestureEngine.TeachFrame k : s) {
            // A frame counts as closed if the rule pose is FIST or PoseNet output index 1 is at
            // least 0.6.
            boolean fistish = k.rule == HandPose.Pose.FIST || PoseNet.predict(k.feat)[1] >= 0.6f;
            if (fistish) {
                if (first < 0) first = k.t;
                last = k.t;
            } else if (first >= 0) {
                // Any other frame ends the run; its length is the last minus the first timestamp,
                // so a one-frame run is 0 ms, and runs under 60 ms are dropped.
                run = last - first;
                if (run >= 60) runs.add(run + 66);
                first = -1;
            }
        }
        if (first >= 0) {
            run = last - first;
            if (run >= 60) runs.add(run + 66);
        }
        if (runs.isEmpty()) return -1;
        Collections.sort(runs);
        // This takes the upper middle for even counts. Example: runs of 500 and 600 ms give 600,
        // stored as 840; a lone 400 gives 560, raised to 700.
        long median = runs.get(runs.size() / 2);
        c.calFistMaxMs = (long) clamp(median * 1.4f, 700, 1000);
        return median;
    }

    public static float calibrateFlick(List<GestureEngine.TeachFrame> s, GestureEngine.Config c) {
        ArrayList<Float> v = new ArrayList<>();
        for (GestureEngine.TeachFrame k : s) if (k.thumb > 0.0f) v.add(k.thumb);
        if (v.size() < 10) return Float.NaN;
        Collections.sort(v);
        float lo = v.get((int) (v.size() * 0.20f));
        float hi = v.get((int) (v.size() * 0.85f));
        float span = hi - lo;
        if (span < 0.25f) return Float.NaN;
        // Example: lo 0.20 and hi 0.80 give in 0.41 and out 0.59; out stays at least 0.12 above
        // in, and that floor stays under 0.80 because in is at most 0.45.
        c.calFlickIn = clamp(lo + span * 0.35f, 0.20f, 0.45f);
        c.calFlickOut = clamp(lo + span * 0.65f, c.calFlickIn + 0.12f, 0.80f);
        return c.calFlickIn;
    }

    // ── Depth samples from recordings: pointing vs fist, rejected when fist samples read as pointing. ──
    public static String setDepth(GestureEngine.Config config, List<float[]> point, List<float[]> fist) {
        // Both lists empty reports no-depth and one empty reports too-few; as with every non-ok
        // result, the Config is left unchanged.
        if (point.isEmpty() || fist.isEmpty()) return point.isEmpty() && fist.isEmpty() ? "no-depth" : "too-few";
        List<float[]> p = PointDepth.pick(point, PointDepth.MAX);
        List<float[]> f = PointDepth.pick(fist, PointDepth.MAX);
        if (p.size() < 3 || f.size() < 3) return "too-few";
        PointDepth.Samples s = new PointDepth.Samples();
        PointDepth.Samples.setCapped(s.point, p);
        PointDepth.Samples.setCapped(s.fist, f);
        int ambiguous = 0;
        // Leave-one-out over the unpicked fist list: each vector is tested against all point
        // samples plus the stored fist samples farther than 1e-6 from it. If none remain, the
        // vector itself is restored, so the fist set is never empty.
        for (float[] fv : fist) {
            PointDepth.Samples leave = new PointDepth.Samples();
            leave.point.addAll(s.point);
            for (float[] o : s.fist) if (PointDepth.dist(fv, o) > 1e-6f) leave.fist.add(o); // exclude ~this
            if (leave.fist.isEmpty()) leave.fist.add(fv);
            if (PointDepth.pointing(fv, leave)) ambiguous++;
        }
        // Integer division: 25 fist vectors become mixed at 3 ambiguous ones, and with under 10
        // vectors a single ambiguous one is enough.
        if (ambiguous > fist.size() / 10) return "mixed";
        config.depth = s;
        return "ok";
    }

    /** Depth vectors after the first 15% of frames; activeClass < 0 takes every frame with depth, else only good ones. */
    public static List<float[]> depthFrames(List<GestureEngine.TeachFrame> frames, int activeClass) {
        ArrayList<float[]> tail = new ArrayList<>();
        // Skips the first 15% by integer arithmetic, so 40 frames start at index 6.
        for (int j = frames.size() * 15 / 100; j < frames.size(); j++) {
            GestureEngine.TeachFrame f = frames.get(j);
            if (f.depth != null && (activeClass < 0 || good(f, activeClass))) tail.add(f.depth);
        }
        return tail;
    }
    /** True if a frame is a GOOD example of class c: canon rule matches, or a confident net read. */
    public static boolean good(GestureEngine.TeachFrame f, int activeClass) {
        HandPose.Pose canon = PoseNet.CLASSES[activeClass];
        // The THUMB class also accepts a THUMB_LEFT rule pose; otherwise the net must give
        // activeClass a probability of at least 0.5.
        boolean r = f.rule == canon || (canon == HandPose.Pose.THUMB && f.rule == HandPose.Pose.THUMB_LEFT);
        float[] probs = PoseNet.predict(f.feat);
        return r || probs[activeClass] >= 0.5f;
    }
    public static int goodCount(List<GestureEngine.TeachFrame> f, int c) {
        int g = 0;
        for (GestureEngine.TeachFrame x : f) if (good(x, c)) g++;
        return g;
    }
    public static List<float[]> samplesFor(List<GestureEngine.TeachFrame> frames, int activeClass, int n) {
        ArrayList<GestureEngine.TeachFrame> g = new ArrayList<>();
        for (GestureEngine.TeachFrame f : frames) if (good(f, activeClass)) g.add(f);
        ArrayList<float[]> out = new ArrayList<>();
        if (g.isEmpty()) return out;
        int take = Math.min(n, g.size());
        // Picks are evenly spaced at floor((k + 0.5) * size / take): 10 good frames with n = 4
        // give indices 1, 3, 6 and 8, and n <= 0 yields an empty list.
        for (int k = 0; k < take; k++) out.add(g.get(Math.min(g.size() - 1, (int) Math.floor((k + 0.5) * g.size() / take))).feat.clone());
        return out;
    }

    /**
     * Both pct and median sort a copy of the first n values and leave v untouched; pct caps its
     * index at n - 1, so q = 1 stays in range.
     */
    public static float pct(float[] v,int n,float q){if(n==0) return Float.NaN; float[] a=Arrays.copyOf(v,n); Arrays.sort(a); return a[Math.min(n-1,(int)(q*n))];}
    public static float median(float[] v, int n) { if (n == 0) return Float.NaN; float[] a = Arrays.copyOf(v, n); Arrays.sort(a); return a[n / 2]; }
    public static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    // ── Persistence: the line format. ──
    public static String encode(GestureEngine.Config c) {
        StringBuilder sb = new StringBuilder("v1\n").append(CAL + " ").append(c.calPinchOn)
                .append(' ').append(c.calSwipe).append(' ').append(c.calPointerOut)
                .append(' ').append(c.calFistMaxMs).append('\n');
        if (c.personal != null) for (int k = 0; k < PoseNet.C; k++) {
            for (float[] f : c.personal.taught.get(k))
                sb.append(TAUGHT_POSITIVE + " ").append(k).append(vec(f)).append('\n');
            for (float[] f : c.personal.auto.get(k))
                sb.append(AUTO_POSITIVE + " ").append(k).append(vec(f)).append('\n');
        }
        if (!Float.isNaN(c.calFlickIn))
            sb.append(FLICK_CAL + " ").append(c.calFlickIn).append(' ').append(c.calFlickOut).append('\n');
        if (c.depth != null) {
            for (float[] f : c.depth.point) sb.append(DEPTH_POINT).append(vec(f)).append('\n');
            for (float[] f : c.depth.fist) sb.append(DEPTH_FIST).append(vec(f)).append('\n');
        }
        return sb.toString();
    }
    public static void decode(String payload, GestureEngine.Config c) {
        // Resets first, so a null payload, a missing v1 prefix or absent rows leave the defaults;
        // c.personal is always replaced by a fresh Personal.
        c.resetCalibration();
        c.depth = null;
        PoseNet.Personal pers = new PoseNet.Personal();
        PointDepth.Samples depth = new PointDepth.Samples();
        if (payload != null && payload.startsWith("v1")) {
            // taught positives are collected and applied after the whole read; auto positives go straight in.
            ArrayList<ArrayList<float[]>> taught = new ArrayList<>();
            for (int k = 0; k < PoseNet.C; k++) taught.add(new ArrayList<>());
            for (String r : payload.split("\n")) {
                String[] t = r.trim().split(" ");
                try {
                // A later duplicate row overwrites an earlier one; if a cal row fails partway, the
                // fields parsed before the failure keep their new values.
                if (t[0].equals(CAL) && t.length == 5) {
                    c.calPinchOn = Float.parseFloat(t[1]);
                    c.calSwipe = Float.parseFloat(t[2]);
                    c.calPointerOut = Float.parseFloat(t[3]);
                    c.calFistMaxMs = Long.parseLong(t[4]);
                } else if (t[0].equals(FLICK_CAL) && t.length == 3) {
                    c.calFlickIn = Float.parseFloat(t[1]);
                    c.calFlickOut = Float.parseFloat(t[2]);
                } else if ((t[0].equals(TAUGHT_POSITIVE) || t[0].equals(AUTO_POSITIVE)) && t.length == 63) {
                    int klass = Integer.parseInt(t[1]);
                    if (klass < 0 || klass >= PoseNet.C) continue;
                    float[] v = new float[PoseNet.FEAT];
                    for (int i = 0; i < PoseNet.FEAT; i++) v[i] = Float.parseFloat(t[2 + i]);
                    if (t[0].equals(TAUGHT_POSITIVE)) taught.get(klass).add(v);
                    else pers.addAuto(klass, v);
                } else if ((t[0].equals(DEPTH_POINT) || t[0].equals(DEPTH_FIST)) && t.length == 9) {
                    float[] v = new float[PointDepth.N];
                    for (int i = 0; i < PointDepth.N; i++) v[i] = Float.parseFloat(t[1 + i]);
                    List<float[]> bin = t[0].equals(DEPTH_POINT) ? depth.point : depth.fist;
                    if (bin.size() < PointDepth.MAX) bin.add(v); // drop overflow, keep parsing
                }
                } catch (RuntimeException ignored) {}
            }
            // only classes with taught rows, after the full scan.
            for (int k = 0; k < PoseNet.C; k++) if (!taught.get(k).isEmpty()) pers.setTaught(k, taught.get(k));
            // Depth is kept only when the parsed samples are ready; otherwise it stays null from
            // the reset.
            if (depth.ready()) c.depth = depth;
        }
        c.personal = pers;
    }
    /**
     * Rounds each value to four decimals, so 0.123456 becomes 0.1235, and puts a space before each
     * one.
     */
    private static String vec(float[] v) { StringBuilder s = new StringBuilder(); for (float x : v) s.append(' ').append(Math.round(x * 10000f) / 10000f); return s.toString(); }
}
