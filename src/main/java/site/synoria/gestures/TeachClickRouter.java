/*
 * Forwards a click to one of three TeachActivity step handlers, chosen by the kind fixed at
 * construction: restart, retry, or next.
 */
package site.synoria.gestures;

import android.view.View;

/**
 * Sends a click from a teach step to the TeachActivity handler picked by kind.
 */
public final class TeachClickRouter
        implements View.OnClickListener {

    public final TeachActivity target;
    public final int kind;

    public TeachClickRouter(TeachActivity target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                target.onRestartStepClick(view);
                return;
            case 1:
                target.onRetryStepClick(view);
                return;
            // Any kind other than 0 or 1, negatives included, goes to the next-step handler.
            default:
                target.onNextStepClick(view);
                return;
        }
    }
}
