/*
 * Mapper whose kind, fixed at construction, picks what invoke does with its single argument. Most
 * kinds cast the argument to the type a static helper in an app class takes and return that
 * helper's result; one kind narrows a lifecycle owner, and the default returns a random number.
 * Because casting happens inside invoke, a dispatcher built with the wrong kind for its input only
 * fails when it is first called.
 */
package unnamed;

import com.melneto.mstojs2.AudioToMidiActivity;
import com.melneto.mstojs2.ChordDetectActivity;
import com.melneto.mstojs2.DetailActivity;
import com.melneto.mstojs2.audio.AndroidAudioDecoder;
import com.melneto.mstojs2.data.MsgStore;
import com.melneto.mstojs2.data.PositionStore;
import com.melneto.mstojs2.engine.ChordEngine;
import com.melneto.mstojs2.engine.JsExporter;
import com.melneto.mstojs2.engine.MidiParser;
import com.melneto.mstojs2.engine.MidiToScore;
import com.melneto.mstojs2.lua.LuaKit;
import com.melneto.mstojs2.net.EndpointManager;
import com.melneto.mstojs2.net.MsgApi;
import com.melneto.mstojs2.ui.PlayerBarOverlay;
import com.melneto.mstojs2.ui.PlayerBarView;
import com.melneto.mstojs2.ui.ScoreRollView;
import com.melneto.mstojs2.ui.ScoreRollView$drawJianpu$Item;

import java.util.List;
import java.util.Objects;

public final class Dispatcher implements Mapper {
    public final int kind;

    public Dispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 0 to 28 each have their own case; any other value, negatives included, falls to
        // the default. Each case casts obj to the type its helper takes, so an argument of another
        // type throws ClassCastException here.
        switch (kind) {
            case 0:
                return AndroidAudioDecoder.unitResult((Integer) obj);
            case 1:
                return AudioToMidiActivity.onIntValue((Integer) obj);
            case 2:
                return AudioToMidiActivity.onIntIndex((Integer) obj);
            case 3:
                return ChordDetectActivity.onIssue((ChordEngine.ChordIssue) obj);
            case 4:
                return ChordEngine.mapValue((Integer) obj);
            case 5:
                return ChordEngine.mapIndex((Integer) obj);
            case 6: {
                // Any other LifecycleOwner, or null, yields null instead of an exception; an
                // object that is not a LifecycleOwner at all still fails this first cast.
                LifecycleOwner owner = (LifecycleOwner) obj;
                return owner instanceof DispatchingOwner ? (DispatchingOwner) owner : null;
            }
            case 7:
                return DetailActivity.onTrack((Track) obj);
            case 8:
                return EndpointManager.checkEndpointUrls((String) obj);
            case 9:
                return EndpointManager.isAndroidRuntime((String) obj);
            case 10:
                return EndpointManager.persistSnapshotEagerMutate((String) obj);
            case 11:
                return EndpointManager.getRegistrationUsername((String) obj);
            case 12:
                return EndpointManager.providerRegistered((String) obj);
            case 13:
                return EndpointManager.encodeWithProviders((String) obj);
            case 14:
                return JsExporter.mapTrack((Track) obj);
            case 15:
                return JsExporter.mapTrackEntry((Track) obj);
            case 16:
                return LuaKit.noopMultipartProgress((Integer) obj);
            case 17:
                return LuaKit.noopBytesProgress((Integer) obj);
            case 18:
                return LuaKit.noopDownloadProgress((Integer) obj);
            case 19:
                return MidiToScore.mapList((List) obj);
            case 20:
                return MidiToScore.mapSequence((MidiSequence) obj);
            case 21:
                return MidiToScore.mapNote((MidiParser.MidiNote) obj);
            case 22:
                return MsgStore.mapSession((MsgApi.ChatSession) obj);
            case 23:
                return MsgStore.mapKey((String) obj);
            case 24:
                return MsgStore.mapId((String) obj);
            case 25:
                return PlayerBarOverlay.onModeChanged((PlayerBarView.Mode) obj);
            case 26:
                return PositionStore.mapKey((String) obj);
            case 27:
                return ScoreRollView.mapItem((ScoreRollView$drawJianpu$Item) obj);
            case 28:
                return ScoreRollView.mapItemEntry((ScoreRollView$drawJianpu$Item) obj);
            default:
                // The default ignores the argument's value but still rejects null with a
                // NullPointerException.
                Objects.requireNonNull(obj);
                RandomSource randomSource = Randoms.base;
                // With nextInt returning a value in [0, 0x7FFF0000), adding 0x10000 gives a result
                // from 65536 up to 0x7FFFFFFF inclusive: 0 becomes 65536 and 0x7FFEFFFF becomes
                // 0x7FFFFFFF, so the sum never overflows into negative numbers.
                return Randoms.platform.random().nextInt(0x7FFF0000) + 0x10000;
        }
    }
}
