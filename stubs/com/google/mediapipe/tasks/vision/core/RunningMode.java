/* Stand-in for MediaPipe tasks-vision, which no registry reached here serves: only the members
 * HandTracker calls. It has no model, so it finds no hand. */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
