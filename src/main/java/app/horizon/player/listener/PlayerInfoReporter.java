package app.horizon.player.listener;

import com.google.android.exoplayer2.ExoPlaybackException;

import f.j.a.b.i2;
import f.j.a.b.j1;
import f.j.a.b.k1;
import f.j.a.b.r1;
import f.j.a.b.t1;
import f.j.a.b.u1;
import f.j.a.b.v2.s0;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.horizon.player.state.EventSinkHolder;
import app.player.debug.ObservableValue;
import app.player.debug.PlayerDebugInfo;

/**
 * While the observed flag is true, the debug text goes to the volume sink once per second and once
 * more on each J callback. Every other callback is passed to u1 unchanged.
 */
public final class PlayerInfoReporter implements t1.c {
    public final EventSinkHolder streamProvider;
    public final PlayerDebugInfo horizonPlayerInfoProvider;
    public final ObservableValue<Boolean> isPlayerInfoShouldBeProvider;
    public Timer timer;

    public PlayerInfoReporter(EventSinkHolder streamProvider, PlayerDebugInfo horizonPlayerInfoProvider, ObservableValue<Boolean> isPlayerInfoShouldBeProvider) {
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        Intrinsics.checkNotNullParameter(horizonPlayerInfoProvider, "horizonPlayerInfoProvider");
        Intrinsics.checkNotNullParameter(isPlayerInfoShouldBeProvider, "isPlayerInfoShouldBeProvider");
        this.streamProvider = streamProvider;
        this.horizonPlayerInfoProvider = horizonPlayerInfoProvider;
        this.isPlayerInfoShouldBeProvider = isPlayerInfoShouldBeProvider;
        isPlayerInfoShouldBeProvider.setListener(new Function1() {

            public final void handleValue(boolean shouldProvide) {
                // Each value change first cancels and drops the current timer, so a false value
                // stops reporting. A true value never leaves two timers running.
                Timer timer = PlayerInfoReporter.this.timer;
                if (timer != null) {
                    timer.cancel();
                }
                PlayerInfoReporter.this.timer = null;
                if (shouldProvide) {

                    TimerTask timerTask = new TimerTask() {

                        public void run() {
                            streamProvider.runOnMainThread(new kotlin.jvm.functions.Function0() {
                                public final void sendPlayerInfo() {
                                    // The sink is looked up on every tick, and a tick is skipped
                                    // while it is null.
                                    io.flutter.plugin.common.EventChannel.EventSink sink = streamProvider.getVolumeSink();
                                    if (sink != null) {
                                        sink.success(horizonPlayerInfoProvider.buildDebugText());
                                    }
                                }

                                @Override
                                public Object invoke() {
                                    sendPlayerInfo();
                                    return Unit.INSTANCE;
                                }
                            });
                        }
                    };

                    // A cancelled Timer cannot be scheduled again, so a new one is created for
                    // each true value.
                    final Timer timer2 = new Timer();
                    // The first run is immediate and later runs follow every 1000 ms. TimerTask
                    // runs on the timer's own thread, so the send is posted to the main thread.
                    timer2.scheduleAtFixedRate(timerTask, 0, 1000);
                    PlayerInfoReporter.this.timer = timer2;
                }
            }

            @Override
            public Object invoke(Object value) {
                handleValue(((Boolean) value).booleanValue());
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void A(k1 k1Var) {
        u1.g(this, k1Var);
    }

    @Override
    public void D(boolean z) {
        u1.r(this, z);
    }

    @Override
    public void F(t1 player, t1.d_2 dVar) {
        u1.b(this, player, dVar);
    }

    @Override
    public void H(int i) {
        u1.p(this, i);
    }

    /**
     * This extra update comes on top of the timer and is sent only while the flag is true.
     */
    @Override
    public void J(boolean z, int i) {
        u1.m(this, z, i);
        if (isPlayerInfoShouldBeProvider.getValue()) {
            streamProvider.runOnMainThread(new kotlin.jvm.functions.Function0() {
                public final void sendPlayerInfo() {
                    io.flutter.plugin.common.EventChannel.EventSink sink = streamProvider.getVolumeSink();
                    if (sink != null) {
                        sink.success(horizonPlayerInfoProvider.buildDebugText());
                    }
                }

                @Override
                public Object invoke() {
                    sendPlayerInfo();
                    return Unit.INSTANCE;
                }
            });
        }
    }

    @Override
    public void P(i2 i2Var, Object obj, int i) {
        u1.u(this, i2Var, obj, i);
    }

    @Override
    public void R(j1 j1Var, int i) {
        u1.f(this, j1Var, i);
    }

    @Override
    public void c0(boolean z, int i) {
        u1.h(this, z, i);
    }

    @Override
    public void d(r1 r1Var) {
        u1.i(this, r1Var);
    }

    @Override
    public void e(t1.f_2 f_2Var, t1.f_2 f_2Var2, int i) {
        u1.o(this, f_2Var, f_2Var2, i);
    }

    @Override
    public void e0(s0 trackGroups, f.j.a.b.x2.l_2 trackSelections) {
        u1.v(this, trackGroups, trackSelections);
    }

    @Override
    public void f(int i) {
        u1.k(this, i);
    }

    @Override
    public void g(boolean z) {
        u1.e(this, z);
    }

    @Override
    public void h(int i) {
        u1.n(this, i);
    }

    @Override
    public void l(List list) {
        u1.s(this, list);
    }

    @Override
    public void n(ExoPlaybackException exoPlaybackException) {
        u1.l(this, exoPlaybackException);
    }

    @Override
    public void o0(boolean z) {
        u1.d(this, z);
    }

    @Override
    public void q(boolean z) {
        u1.c(this, z);
    }

    @Override
    public void s() {
        u1.q(this);
    }

    @Override
    public void t(t1.b bVar) {
        u1.a(this, bVar);
    }

    @Override
    public void v(i2 i2Var, int i) {
        u1.t(this, i2Var, i);
    }

    @Override
    public void y(int i) {
        u1.j(this, i);
    }
}
