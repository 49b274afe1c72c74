/* Stand-in for MediaPipe tasks-vision, which no registry reached here serves: only the members
 * HandTracker calls. It has no model, so it finds no hand. */
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;

public class HandLandmarker implements AutoCloseable {
    public interface ResultListener { void run(HandLandmarkerResult result, MPImage input); }
    public interface ErrorListener { void onError(RuntimeException e); }

    private final HandLandmarkerOptions options;
    private boolean closed;

    private HandLandmarker(HandLandmarkerOptions options) { this.options = options; }

    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        return new HandLandmarker(options);
    }

    /** Without a model no hand is found: the listener gets an empty result for this frame. */
    public void detectAsync(MPImage image, long timestampMs) {
        // The listener runs before this call returns, unlike MediaPipe, which delivers results
        // later from its own thread.
        if (closed) throw new IllegalStateException("HandLandmarker is closed");
        if (options.resultListener != null)
            options.resultListener.run(new HandLandmarkerResult(Collections.emptyList(), timestampMs), image);
    }

    @Override public void close() { closed = true; }

    public static class HandLandmarkerOptions {
        final ResultListener resultListener;

        private HandLandmarkerOptions(Builder b) { resultListener = b.resultListener; }

        public static Builder builder() { return new Builder(); }

        public static class Builder {
            private ResultListener resultListener;

            /**
             * Setters ignore their arguments, unlike MediaPipe, which applies them; the error
             * listener is never called.
             */
            public Builder setBaseOptions(BaseOptions o) { return this; }
            public Builder setRunningMode(RunningMode m) { return this; }
            public Builder setNumHands(int n) { return this; }
            public Builder setMinHandDetectionConfidence(float v) { return this; }
            public Builder setMinHandPresenceConfidence(float v) { return this; }
            public Builder setMinTrackingConfidence(float v) { return this; }
            public Builder setResultListener(ResultListener l) { resultListener = l; return this; }
            public Builder setErrorListener(ErrorListener l) { return this; }
            public HandLandmarkerOptions build() { return new HandLandmarkerOptions(this); }
        }
    }
}
