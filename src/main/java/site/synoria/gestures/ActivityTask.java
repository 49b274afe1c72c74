/*
 * Packages a call to a static activity method as a Runnable, holding its activity, int and payload
 * until run.
 */
package site.synoria.gestures;

import android.app.Activity;

/**
 * Each constructor fixes branch, so the casts in run match the stored types: 0 calls runStepTask
 * with a Step, 1 calls runGestureTask with payload before number.
 */
public final class ActivityTask implements Runnable { public final Activity context; public final int number; public final Object payload; public final int branch;public ActivityTask(TeachActivity context, int number, TeachActivity.Step payload) { branch = 0; this.context = context; this.number = number; this.payload = payload; } @Override public final void run() { switch(branch) { case 0: TeachActivity.runStepTask((TeachActivity) context, number, (TeachActivity.Step) payload); return;default:CustomGesturesActivity.runGestureTask((CustomGesturesActivity) context, (String) payload, number); return;}} public ActivityTask(CustomGesturesActivity context, String payload, int number) {branch = 1;this.context = context; this.payload = payload; this.number = number;}}
