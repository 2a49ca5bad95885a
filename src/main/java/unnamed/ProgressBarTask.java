/*
 * Runnable that either shows a progress view or starts hiding it, chosen by the mode fixed at
 * construction.
 */
package unnamed;

import android.os.SystemClock;

public final class ProgressBarTask implements Runnable {
    public final int mode;
    public final ProgressView progressBar;

    public ProgressBarTask(ProgressView progressView, int mode) {
        this.mode = mode;
        this.progressBar = progressView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ProgressView progressBar = this.progressBar;
                if (progressBar.hideDelay > 0) {
                    SystemClock.uptimeMillis();
                }
                // 0 is View.VISIBLE.
                progressBar.setVisibility(0);
                return;
            default:
                ProgressView barToHide = this.progressBar;
                ((AnimatedDrawable) barToHide.getCurrentDrawable()).setVisible(false, false, true);
                // The view becomes INVISIBLE (4) only when neither the progress nor the
                // indeterminate drawable is still visible; a null drawable counts as not visible,
                // so with both null the view hides at once.
                if ((barToHide.getProgressDrawable() == null || !barToHide.getProgressDrawable().isVisible()) && (barToHide.getIndeterminateDrawable() == null || !barToHide.getIndeterminateDrawable().isVisible())) {
                    barToHide.setVisibility(4);
                }
                return;
        }
    }
}
