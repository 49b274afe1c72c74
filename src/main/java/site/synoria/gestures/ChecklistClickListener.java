/*
 * Dispatches a checklist view click to one of six static Checklist handlers, selected by the
 * constructor's mode and given the stored checklist and the clicked view.
 */
package site.synoria.gestures;

import android.view.View;

/** Click listener for the checklist; mode selects which checklist action runs. */
public final class ChecklistClickListener implements View.OnClickListener {

    public final int mode;
    public final Checklist checklist;

    public ChecklistClickListener(Checklist checklist, int mode) {
        this.mode = mode;
        this.checklist = checklist;
    }

    @Override public final void onClick(View view) {
        // Modes 0 to 4 map one-to-one to handlers; any other value, such as 5, copies the info.
        switch (mode) {
            case 0: Checklist.onOpenAccessibilityQuiet(checklist, view); break;
            case 1: Checklist.onOpenAccessibility(checklist, view); break;
            case 2: Checklist.onOpenRestricted(checklist, view); break;
            case 3: Checklist.onFixCamera(checklist, view); break;
            case 4: Checklist.onFixNotifications(checklist, view); break;
            default: Checklist.onCopyInfo(checklist, view); break;
        }
    }
}
