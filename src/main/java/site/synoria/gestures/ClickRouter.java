/*
 * Routes a click to one of two activity handlers, chosen by the kind fixed at construction. Kind 0
 * calls the TeachActivity retry-camera handler. Any other kind passes the target to
 * GuideActivity's static back-button handler.
 */
package site.synoria.gestures;

import android.view.View;

public final class ClickRouter
        implements View.OnClickListener {

    public final Object target;
    public final int kind;

    public ClickRouter(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // kind 0: target is a TeachActivity.
            case 0:
                ((TeachActivity) target).onRetryCameraClick(view);
                return;
            default:
                GuideActivity.onBackButtonClick((GuideActivity) target, view);
                return;
        }
    }
}
