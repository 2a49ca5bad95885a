/*
 * Holds a pending smooth-scroll request for a RecyclerView and applies it on runIfNecessary,
 * clearing changed once it has been applied. A target position, when set, takes priority over the
 * scroll values. consecutiveUpdates counts how many runs in a row found a change.
 */
package unnamed;

import android.util.Log;
import android.view.animation.BaseInterpolator;

import androidx.recyclerview.widget.RecyclerView;

public final class SmoothScrollAction {
    public int dx, dy, duration, targetPosition;
    public BaseInterpolator interpolator;
    public boolean changed;
    public int consecutiveUpdates;

    public final void runIfNecessary(RecyclerView recyclerView) {
        // A non-negative target is consumed and reset to -1, so the jump happens only once per
        // request.
        int position = this.targetPosition;
        if (position >= 0) {
            this.targetPosition = -1;
            recyclerView.jumpToPositionForSmoothScroller(position);
            changed = false;
            return;
        }
        if (changed) {
            var i = interpolator;
            // Both error paths below return with changed still set, so the same check repeats on
            // the next call.
            if (i != null && duration < 1) {
                ErrorReporter.report(
                    "If you provide an interpolator, you must set a positive duration");
                return;
            }
            int d = duration;
            if (d >= 1) {
                recyclerView.mViewFlinger.smoothScrollBy(dx, dy, d, i);
                // More than 10 applied updates in a row without an unchanged run logs a warning,
                // but the scroll still happens.
                if (++consecutiveUpdates > 10) {
                    Log.e(
                        "RecyclerView",
                        "Smooth Scroll action is being updated too frequently. Make sure"
                            + " you are not changing it unless necessary");
                }
                changed = false;
                return;
            }
            ErrorReporter.report("Scroll duration must be a positive number");
        } else {
            // An unchanged run resets the counter.
            consecutiveUpdates = 0;
        }
    }
}
