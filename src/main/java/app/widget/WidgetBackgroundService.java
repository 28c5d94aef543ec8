package app.widget;

import android.content.Context;
import android.content.res.AssetManager;

import io.flutter.view.FlutterCallbackInformation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import m.u.d.j_2;
import m.u.d.t;
import org.jetbrains.annotations.NotNull;

/**
 * All state is static and lives for the whole process: one background engine and one channel
 * shared by every caller.
 */
public final class WidgetBackgroundService implements k.a.e.a.i_2.c, q.d.b.c {
    public static k.a.e.a.i_2 backgroundChannel;
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Released once the Dart side reports "widgetsBackgroundServiceInitialized"; the flag lets
     * later callers skip waiting.
     */
    public static final CountDownLatch initLatch = new CountDownLatch(1);
    public static k.a.d.b.b backgroundEngine;
    public static final m.f_2 prefsLazy;
    public static final WidgetBackgroundService instance;

    public final WidgetCache getPrefs() {
        return (WidgetCache) prefsLazy.getValue();
    }

    public final void runBackgroundCallback(Context context) {
        long callbackHandle = this.getPrefs().getLong("background_callback");
        // A handle of 0 means no callback is registered, and nothing runs.
        if (callbackHandle != 0L) {
            FlutterCallbackInformation information = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
            if (information != null) {
                AssetManager assets = context.getAssets();
                String bundlePath = k.a.h.d_2.b(context);
                // With no bundle path this throws, and no callback runs.
                if (bundlePath == null) {
                    j_2.l();
                    throw null;
                }

                k.a.d.b.f.b.b_2 callback = new k.a.d.b.f.b.b_2(assets, bundlePath, information);
                k.a.d.b.b engine = backgroundEngine;
                if (engine != null) {
                    engine.h().h(callback);
                    return;
                }

                j_2.p("backgroundFlutterEngine");
                throw null;
            }
        }

    }

    /**
     * Waits with no timeout. Calling it on the thread that delivers channel messages would wait
     * forever, because the release arrives through onMethodCall.
     */
    public final void awaitInitialization() {
        try {
            if (!initialized.get()) {
                initLatch.await();
            }
        } catch (Throwable throwable) {
            // Rethrows InterruptedException and any other throwable without wrapping or declaring
            // it.
            throw sneakyThrow(throwable);
        }
    }

    @NotNull
    public final k.a.d.b.b getBackgroundEngine() {
        k.a.d.b.b engine = backgroundEngine;
        if (engine != null) {
            return engine;
        }

        j_2.p("backgroundFlutterEngine");
        throw null;
    }

    /**
     * The engine is created before the callback runs so the callback has an engine to run on.
     * Repeat calls reuse the engine and channel, but the callback runs on each call.
     */
    public final void initialize(@NotNull Context context) {
        j_2.f(context, "context");
        if (backgroundEngine == null) {
            backgroundEngine = new k.a.d.b.b(context);
        }

        this.runBackgroundCallback(context);
        if (backgroundChannel == null) {
            k.a.d.b.b engine = backgroundEngine;
            if (engine == null) {
                j_2.p("backgroundFlutterEngine");
                throw null;
            }
            k.a.d.b.f.b executor = engine.h();
            j_2.b(executor, "backgroundFlutterEngine.dartExecutor");
            k.a.e.a.b messenger = executor.j();
            k.a.e.a.i_2 channel = new k.a.e.a.i_2(messenger, "widgetsBackground");
            backgroundChannel = channel;
            if (channel == null) {
                j_2.p("backgroundChannel");
                throw null;
            }
            channel.e(this);
        }
    }

    @Override
    public void onMethodCall(@NotNull k.a.e.a.h_2 call, @NotNull k.a.e.a.i_2.d_2 result) {
        j_2.f(call, "call");
        j_2.f(result, "result");
        String method = call.a;
        if (method != null) {
            if (method.hashCode() == 471026940) {
                if (method.equals("widgetsBackgroundServiceInitialized")) {
                    // The flag is set before the latch opens, so a caller that sees true never
                    // waits.
                    initialized.set(true);
                    CountDownLatch latch = initLatch;
                    if (latch.getCount() > 0L) {
                        latch.countDown();
                    }

                    result.success((Object) null);
                    return;
                }
            }
        }

        // Any other method name, or a null one, is answered notImplemented.
        result.notImplemented();
    }

    @Override
    @NotNull
    public q.d.b.a getKoin() {
        return q.d.b.c.a.a(this);
    }

    static {
        // The instance is created first because getKoin is an instance method; the WidgetCache
        // lookup sits inside a lambda read through prefsLazy in getPrefs.
        WidgetBackgroundService service = new WidgetBackgroundService();
        instance = service;
        q.d.b.l.a scope = service.getKoin().b();
        q.d.b.j.a qualifier = (q.d.b.j.a) null;
        m.u.c.a parameters = (m.u.c.a) null;
        prefsLazy = m.g_2.a(() -> {
            return scope.d(t.b(WidgetCache.class), qualifier, parameters);
        });
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
