/*
 * Adapts two ScoreToMidi key functions on a MidiEvent to the Transform interface, with kind, fixed
 * at construction, choosing between them.
 */
package com.melneto.mstojs2.engine;

import unnamed.Transform;

public final class ScoreToMidiFunction implements Transform {
    public final int kind;

    public ScoreToMidiFunction(int n) {
        this.kind = n;
    }

    @Override
    public final Object invoke(Object object) {
        int n = this.kind;
        // Any argument that is not a ScoreToMidi.MidiEvent throws ClassCastException here, before
        // either key is computed.
        object = (ScoreToMidi.MidiEvent)object;
        // Only kind 0 selects eventKey; every other value, negative ones included, falls through
        // to eventSecondaryKey.
        switch (n) {
            case 0: {
                return ScoreToMidi.eventKey((ScoreToMidi.MidiEvent)object);
            }
        }
        return ScoreToMidi.eventSecondaryKey((ScoreToMidi.MidiEvent)object);
    }
}
