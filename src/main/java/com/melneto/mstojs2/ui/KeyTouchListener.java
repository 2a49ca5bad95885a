/*
 * Forwards each touch on a key view to ScoreKeyboardView.KeyAdapter.onKeyTouch and returns its
 * result as the consumed flag.
 */
package com.melneto.mstojs2.ui;

import android.view.MotionEvent;
import android.view.View;

public final class KeyTouchListener
implements View.OnTouchListener {
    public KeyTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return ScoreKeyboardView.KeyAdapter.onKeyTouch(view, motionEvent);
    }
}
