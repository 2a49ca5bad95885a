/*
 * Action that forwards to the coach-mark controller's prev, next or skip handler on invoke, chosen
 * by the mode given at construction, and returns that handler's result.
 */
package unnamed;

import com.melneto.mstojs2.ui.CoachMarkController;

public final class CoachMarkTask implements Action {
    public final int mode;
    public final CoachMarkController controller;

    public CoachMarkTask(CoachMarkController coachMarkController, int mode) {
        this.mode = mode;
        this.controller = coachMarkController;
    }

    @Override
    public final Object invoke() {
        // Mode 0 calls invokePrev, 1 calls invokeNext, and every other value calls invokeSkip.
        switch (this.mode) {
            case 0:
                return CoachMarkController.invokePrev(this.controller);
            case 1:
                return CoachMarkController.invokeNext(this.controller);
            default:
                return CoachMarkController.invokeSkip(this.controller);
        }
    }
}
