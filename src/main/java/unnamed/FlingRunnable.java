/*
 * Per-frame fling step for a photo view: each run advances the scroller, shifts the view's matrix
 * by the change since the last frame, and reposts itself for the next animation frame until the
 * scroll ends.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.OverScroller;

public final class FlingRunnable implements Runnable {
    public final PhotoView owner;
    public final OverScroller scroller;
    public int lastX;
    public int lastY;

    public FlingRunnable(PhotoView photoView, Context context) {
        this.owner = photoView;
        this.scroller = new OverScroller(context);
    }

    @Override
    public final void run() {
        OverScroller overScroller = this.scroller;
        if (overScroller.isFinished() || !overScroller.computeScrollOffset()) {
            return;
        }
        int currX = overScroller.getCurrX();
        int currY = overScroller.getCurrY();
        PhotoView photoView = this.owner;
        // The delta is last minus current, so last 100 and current 80 translate by +20. Both last
        // values start at 0, so they must match the scroller's start before the first run, or that
        // frame applies the whole offset at once.
        photoView.matrix.postTranslate(this.lastX - currX, this.lastY - currY);
        photoView.applyMatrix();
        this.lastX = currX;
        this.lastY = currY;
        View view = photoView.targetView;
        view.postOnAnimation(this);
    }
}
