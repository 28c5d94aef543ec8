/*
 * Reduces player states to the strings idle, buffering, paused and playing for an event channel.
 * Idle and Finished both report idle, and a Buffering state reports "buffering" while STARTED and
 * "playing" once ENDED.
 */
package cast.plugin.channel;

import app.model.PlayerState;
import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackStateMapper extends BaseEventSink<PlayerState, String> {

    public PlaybackStateMapper(io.flutter.plugin.common.EventChannel.EventSink delegate) {
        super(delegate);
    }

    @Override
    public String mapEvent(PlayerState event) {
        Intrinsics.checkNotNullParameter(event, "event");
        String state;
        // Buffering and Idle are matched by type, while Finished, Paused and Playing are compared
        // against their single instances.
        if (event instanceof PlayerState.Buffering) {
            switch (((PlayerState.Buffering) event).getState()) {
                case ENDED:
                    state = "playing";
                    break;
                case STARTED:
                    state = "buffering";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } else if (!(event instanceof PlayerState.Idle) && !Intrinsics.areEqual(event, PlayerState.Finished.INSTANCE)) {
            if (Intrinsics.areEqual(event, PlayerState.Paused.INSTANCE)) {
                state = "paused";
            } else {
                if (!Intrinsics.areEqual(event, PlayerState.Playing.INSTANCE)) {
                    throw new NoWhenBranchMatchedException();
                }

                state = "playing";
            }
        } else {
            state = "idle";
        }

        return state;
    }
}
