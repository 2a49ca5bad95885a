/*
 * Runnable that calls one of two static AudioEngine routines on a stored engine, picked by a mode
 * fixed at construction.
 */
package unnamed;

import com.melneto.mstojs2.audio.AudioEngine;

public final class AudioEngineTask implements Runnable {
    public final int mode;
    public final AudioEngine engine;

    public AudioEngineTask(AudioEngine audioEngine, int mode) {
        this.mode = mode;
        this.engine = audioEngine;
    }

    @Override
    public final void run() {
        // Mode 0 runs the task; every other value, not only 1, runs the follow-up.
        switch (this.mode) {
            case 0:
                AudioEngine.runTask(this.engine);
                return;
            default:
                AudioEngine.runFollowUp(this.engine);
                return;
        }
    }
}
