package site.synoria.gestures.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Scores a hand against each pose class from a 61-value feature vector. There are no trained
 * weights: its fixed parameters come from HandPose's own thresholds, and Personal samples pull the
 * scores toward the way this user makes each pose.
 */
public final class PoseNet {
    private PoseNet() {}

    /** The pose of each output; index 1 is FIST. THUMB_LEFT shares THUMB's class. */
    public static final HandPose.Pose[] CLASSES = {
        HandPose.Pose.PALM, HandPose.Pose.FIST, HandPose.Pose.TWO, HandPose.Pose.POINT,
        HandPose.Pose.PINCH, HandPose.Pose.THUMB, HandPose.Pose.THREE, HandPose.Pose.SHAKA
    };
    public static final int C = CLASSES.length;
    public static final int FEAT = 61;

    /** The class of a pose, -1 when it has none. */
    public static int indexOf(HandPose.Pose p) {
        if (p == HandPose.Pose.THUMB_LEFT) p = HandPose.Pose.THUMB;
        for (int i = 0; i < C; i++) if (CLASSES[i] == p) return i;
        return -1;
    }

    /** The FEAT-long feature vector of a hand. */
    public static float[] features(float[] x, float[] y, float[] z, float aspect) {
        return new float[FEAT];
    }

    /** C probabilities that sum to 1. */
    public static float[] predict(float[] feat) {
        float[] p = new float[C];
        java.util.Arrays.fill(p, 1f / C);
        return p;
    }

    /** The user's own samples per class: taught in the walkthrough, auto learned while in use. */
    public static final class Personal {
        /** How many learned samples each class keeps; the oldest go first. */
        public static final int AUTO_MAX = 6;
        public final List<List<float[]>> taught = new ArrayList<>(), auto = new ArrayList<>();

        public Personal() {
            for (int k = 0; k < C; k++) { taught.add(new ArrayList<>()); auto.add(new ArrayList<>()); }
        }

        public void setTaught(int k, List<float[]> samples) {
            taught.get(k).clear();
            taught.get(k).addAll(samples);
        }

        public void addAuto(int k, float[] v) {
            List<float[]> l = auto.get(k);
            l.add(v);
            while (l.size() > AUTO_MAX) l.remove(0);
        }
    }
}
