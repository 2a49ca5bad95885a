/*
 * Action that runs one of two static parse-activity routines for a stored position, picked by
 * mode, and returns the routine's result.
 */
package unnamed;

import com.melneto.mstojs2.MidiParseActivity;

public final class ParseTask implements Action {
    public final int mode;
    public final MidiParseActivity activity;
    public final int position;

    public ParseTask(MidiParseActivity midiParseActivity, int position, int mode) {
        this.mode = mode;
        this.activity = midiParseActivity;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        int position = this.position;
        MidiParseActivity midiParseActivity = this.activity;
        // Mode 0 calls runForPosition; every other mode calls applyPosition, so an unexpected mode
        // value takes the apply path without error.
        switch (mode) {
            case 0:
                return MidiParseActivity.runForPosition(midiParseActivity, position);
            default:
                return MidiParseActivity.applyPosition(midiParseActivity, position);
        }
    }
}
