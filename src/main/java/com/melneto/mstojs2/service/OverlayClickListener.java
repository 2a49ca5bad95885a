/*
 * Routes clicks from the calibration overlay to one of four OverlayView handlers, each given the
 * owning CalibrationOverlayService and the clicked view. One listener class serves all four
 * buttons, with kind, set when the listener is built, choosing which handler runs.
 */
package com.melneto.mstojs2.service;

import android.view.View;

public final class OverlayClickListener implements View.OnClickListener {
    public final int kind;
    public final CalibrationOverlayService service;

    public OverlayClickListener(CalibrationOverlayService calibrationOverlayService, int n) {
        this.kind = n;
        this.service = calibrationOverlayService;
    }

    @Override
    public final void onClick(View view) {
        int n = this.kind;
        CalibrationOverlayService calibrationOverlayService = this.service;
        // Kinds 0, 1 and 2 map to the first three handlers; every other value, negative ones
        // included, falls through to the fourth, so an unexpected kind still triggers a handler.
        switch (n) {
            case 0: {
                CalibrationOverlayService.OverlayView.onFirstButtonClick(calibrationOverlayService, view);
                return;
            }
            case 1: {
                CalibrationOverlayService.OverlayView.onSecondButtonClick(calibrationOverlayService, view);
                return;
            }
            case 2: {
                CalibrationOverlayService.OverlayView.onThirdButtonClick(calibrationOverlayService, view);
                return;
            }
        }
        CalibrationOverlayService.OverlayView.onFourthButtonClick(calibrationOverlayService, view);
    }
}
