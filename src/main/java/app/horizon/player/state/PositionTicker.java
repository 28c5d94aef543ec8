/*
 * Streams the player's playback position to a Flutter event channel once a second while a listener
 * is attached. onListen starts a java.util.Timer whose task runs on the timer's background thread.
 * Each tick hops to the main thread through handler, reads the position and, if it is positive,
 * sends it in seconds to the sink returned by the base class's getAccess. onCancel stops the
 * timer.
 */
package app.horizon.player.state;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.util.Timer;
import java.util.TimerTask;

import channel.bridge.EventChannelHandler;
import app.di.HorizonPlayer;
import player.utils.PlaybackUtilsKt;
import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PositionTicker extends EventChannelHandler {

    public final HorizonPlayer player;
    public final Handler handler;
    public Timer timer;

    public PositionTicker(@NotNull HorizonPlayer player, @NotNull Function1<? super EventChannel.EventSink, Unit> onListen, @NotNull Function0<Unit> onRelease, @NotNull Function0<? extends EventChannel.EventSink> getEventSink) {
        super(onListen, onRelease, getEventSink);
        this.player = player;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onListen(@Nullable Object arguments, @NonNull EventChannel.EventSink events) {
        super.onListen(arguments, events);
        Timer timer = new Timer();
        // A delay of 0 fires the first tick immediately. This overload uses fixed-delay
        // scheduling, so a late tick pushes later ticks back instead of bunching them.
        timer.schedule(new PositionTask(), 0, DateUtils.SECOND_IN_MILLIS);
        this.timer = timer;
    }

    @Override
    public void onCancel(@Nullable Object arguments) {
        super.onCancel(arguments);
        // The null check covers an onCancel that arrives before any onListen has created a timer.
        if (timer != null) timer.cancel();
    }

    // Sends the current playback position on the main thread while it is positive.
    public final class PositionTask extends TimerTask {

        @Override
        public void run() {
            // The timer thread only schedules work; the player is read and the sink is called on
            // the main thread.
            handler.post(() -> {
                long position = player.getCurrentPosition();
                if (position > 0) {
                    EventChannel.EventSink sink = PositionTicker.this.getAccess().invoke();
                    if (sink != null)
                        sink.success(PlaybackUtilsKt.toSeconds(position));
                }
            });
        }
    }
}
