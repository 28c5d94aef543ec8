/*
 * Runs a Dart callback in a background FlutterEngine so widget work can happen without the app UI,
 * and lets other threads wait until the Dart side reports that it is ready. All state is static:
 * one engine, one method channel, a ready flag, a one-shot latch and a lazily resolved
 * WidgetCache. initialize() creates the engine, starts the callback whose handle is stored under
 * background_callback, and then opens the widgetsBackground channel. When Dart calls
 * widgetsBackgroundServiceInitialized, the flag is set and the latch is released, which unblocks
 * awaitInitialization(). The latch is final and counts down only once, so the ready state lasts
 * for the life of the process.
 */
package app.widget;

import android.content.Context;
import android.content.res.AssetManager;

import io.flutter.view.FlutterCallbackInformation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import org.jetbrains.annotations.NotNull;

public final class WidgetBackgroundService implements io.flutter.plugin.common.MethodChannel.MethodCallHandler, org.koin.core.component.KoinComponent {
    public static io.flutter.plugin.common.MethodChannel backgroundChannel;
    /**
     * Fast path for awaitInitialization(), set in onMethodCall just before the latch is released.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * A count of one, so the single ready call releases every thread that is waiting.
     */
    public static final CountDownLatch initLatch = new CountDownLatch(1);
    public static io.flutter.embedding.engine.FlutterEngine backgroundEngine;
    /**
     * WidgetCache is resolved from Koin's root scope on the first getPrefs() call, not when the
     * class loads.
     */
    public static final kotlin.Lazy prefsLazy;
    public static final WidgetBackgroundService instance;

    public final WidgetCache getPrefs() {
        return (WidgetCache) prefsLazy.getValue();
    }

    public final void runBackgroundCallback(Context context) {
        // A handle of 0 skips the run, and so does a handle the Flutter runtime cannot look up.
        long callbackHandle = this.getPrefs().getLong("background_callback");
        if (callbackHandle != 0L) {
            FlutterCallbackInformation information = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
            if (information != null) {
                AssetManager assets = context.getAssets();
                String bundlePath = io.flutter.view.FlutterMain.findAppBundlePath(context);
                if (bundlePath == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                // The callback is loaded from the app bundle and run in the existing background
                // engine. Calling this before initialize() has created the engine throws.
                io.flutter.embedding.engine.dart.DartExecutor.DartCallback callback = new io.flutter.embedding.engine.dart.DartExecutor.DartCallback(assets, bundlePath, information);
                io.flutter.embedding.engine.FlutterEngine engine = backgroundEngine;
                if (engine != null) {
                    engine.getDartExecutor().executeDartCallback(callback);
                    return;
                }

                Intrinsics.throwUninitializedPropertyAccessException("backgroundFlutterEngine");
                throw null;
            }
        }

    }

    /**
     * Blocks the caller until the ready call arrives. That call is delivered on the platform
     * thread, so calling this on that thread would wait forever. An InterruptedException is
     * rethrown unchecked through sneakyThrow.
     */
    public final void awaitInitialization() {
        try {
            if (!initialized.get()) {
                initLatch.await();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @NotNull
    public final io.flutter.embedding.engine.FlutterEngine getBackgroundEngine() {
        io.flutter.embedding.engine.FlutterEngine engine = backgroundEngine;
        if (engine != null) {
            return engine;
        }

        Intrinsics.throwUninitializedPropertyAccessException("backgroundFlutterEngine");
        throw null;
    }

    public final void initialize(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The engine is created once per process and reused by later initialize() calls.
        if (backgroundEngine == null) {
            backgroundEngine = new io.flutter.embedding.engine.FlutterEngine(context);
        }

        // Runs on every initialize() call, even when the engine already exists, so each call can
        // start the Dart callback again.
        this.runBackgroundCallback(context);
        // The channel and its handler are attached only once, and later calls keep the first
        // handler.
        if (backgroundChannel == null) {
            io.flutter.embedding.engine.FlutterEngine engine = backgroundEngine;
            if (engine == null) {
                Intrinsics.throwUninitializedPropertyAccessException("backgroundFlutterEngine");
                throw null;
            }
            io.flutter.embedding.engine.dart.DartExecutor executor = engine.getDartExecutor();
            Intrinsics.checkNotNullExpressionValue(executor, "backgroundFlutterEngine.dartExecutor");
            io.flutter.plugin.common.BinaryMessenger messenger = executor.getBinaryMessenger();
            io.flutter.plugin.common.MethodChannel channel = new io.flutter.plugin.common.MethodChannel(messenger, "widgetsBackground");
            backgroundChannel = channel;
            if (channel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("backgroundChannel");
                throw null;
            }
            channel.setMethodCallHandler(this);
        }
    }

    @Override
    public void onMethodCall(@NotNull io.flutter.plugin.common.MethodCall call, @NotNull io.flutter.plugin.common.MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            // The hash test only narrows the match and equals decides it, so a null or any other
            // method name falls through to notImplemented().
            if (method.hashCode() == 471026940) {
                if (method.equals("widgetsBackgroundServiceInitialized")) {
                    initialized.set(true);
                    CountDownLatch latch = initLatch;
                    // A repeated ready call sets the flag again and still answers success.
                    if (latch.getCount() > 0L) {
                        latch.countDown();
                    }

                    result.success((Object) null);
                    return;
                }
            }
        }

        result.notImplemented();
    }

    @Override
    @NotNull
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    static {
        // The single instance, and Koin's root scope, are obtained during class initialization, so
        // Koin must already be started when this class is first used.
        WidgetBackgroundService service = new WidgetBackgroundService();
        instance = service;
        org.koin.core.scope.Scope scope = service.getKoin().getScopeRegistry().getRootScope();
        org.koin.core.qualifier.Qualifier qualifier = (org.koin.core.qualifier.Qualifier) null;
        kotlin.jvm.functions.Function0 parameters = (kotlin.jvm.functions.Function0) null;
        prefsLazy = kotlin.LazyKt.lazy(() -> {
            return scope.get(Reflection.getOrCreateKotlinClass(WidgetCache.class), qualifier, parameters);
        });
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
