/*
 * Routes a click on a TeachActivity view to one of its static handlers, chosen by the ordinal
 * fixed when the listener is built, so one class serves many views.
 */
package site.synoria.gestures;

import android.view.View;

/**
 * Ordinals 0 to 9 each map to their own handler; any other value, negative or large, falls to
 * handleDefaultClick, so ordinal 12 runs handleDefaultClick.
 */
public final class TeachClickListener implements View.OnClickListener { public final TeachActivity activity; public final int ordinal;public TeachClickListener(TeachActivity activity, int ordinal) { this.ordinal = ordinal; this.activity = activity; } @Override public final void onClick(View view) { switch(ordinal) {case 0: TeachActivity.handleFirstClick(activity, view); return; case 1: TeachActivity.handleSecondClick(activity, view); return; case 2: TeachActivity.handleThirdClick(activity, view); return; case 3: TeachActivity.handleFourthClick(activity, view); return; case 4: TeachActivity.handleFifthClick(activity, view); return; case 5: TeachActivity.handleSixthClick(activity, view); return; case 6: TeachActivity.handleSeventhClick(activity, view); return; case 7: TeachActivity.handleEighthClick(activity, view); return;  case 8: TeachActivity.handleNinthClick(activity, view); return; case 9: TeachActivity.handleTenthClick(activity, view); return; default: TeachActivity.handleDefaultClick(activity, view); return;}}}
