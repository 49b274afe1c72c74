/* Stand-in for MediaPipe tasks-vision, which no registry reached here serves: only the members
 * HandTracker calls. It has no model, so it finds no hand. */
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    public final String modelAssetPath;
    public final Delegate delegate;

    private BaseOptions(Builder b) { modelAssetPath = b.modelAssetPath; delegate = b.delegate; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) { modelAssetPath = path; return this; }
        public Builder setDelegate(Delegate d) { delegate = d; return this; }
        public BaseOptions build() { return new BaseOptions(this); }
    }
}
