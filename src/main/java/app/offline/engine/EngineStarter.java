/*
 * Starts the Virtuoso engine and reports through a callback whether startup and registration
 * succeeded. startEngine returns early when the engine is already authenticated. Otherwise it
 * takes a fair one-permit semaphore, rechecks, starts Virtuoso, attaches a RegisterObserver, and
 * registers for push using the backplane URL from the config. The permit is released either when
 * that URL fails to parse or when the RegisterObserver callback fires. On success the AssetEngine
 * is started before onSuccess runs. Both dependencies come lazily from the Koin root scope.
 */
package app.offline.engine;

import kotlin.Result;

import app.offline.ProcessUtils;
import app.offline.VirtuosoConfig;
import com.briridor.virtuososdk.client.Virtuoso;

import java.net.URL;
import java.util.concurrent.Semaphore;

public final class EngineStarter implements EngineStartup, org.koin.core.component.KoinComponent {
    public final kotlin.Lazy assetEngineLazy;
    public final kotlin.Lazy virtuosoLazy;
    /**
     * The single permit serializes startup attempts, and fairness makes waiting callers acquire in
     * arrival order. Because the permit is held until registration reports back, a second caller
     * blocks in lockSemaphore in the meantime.
     */
    public final Semaphore startupSemaphore = new Semaphore(1, true);

    public EngineStarter() {
        org.koin.core.scope.Scope scope = getKoin().getScopeRegistry().getRootScope();
        // Kotlin's lazy defaults to synchronized mode, so each Koin lookup runs once even if
        // several threads read the value first at the same moment.
        this.assetEngineLazy = kotlin.LazyKt.lazy(new AssetEngineProvider(scope, null, null));
        org.koin.core.scope.Scope scope2 = getKoin().getScopeRegistry().getRootScope();
        this.virtuosoLazy = kotlin.LazyKt.lazy(new VirtuosoProvider(scope2, null, null));
    }

    @Override
    public void startEngine(VirtuosoConfig config, kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> onSuccess) {
        String startMessage = "EngineStarter.doStartUp with params: " + config + " isVirtuosoAuthenticated: " + AssetUtils.isVirtuosoAuthenticated(getVirtuoso()) + " " + ProcessUtils.getThreadInfo();
        // Fast path taken without the lock: an engine that is already authenticated reports true
        // and skips start and registration.
        if (AssetUtils.isVirtuosoAuthenticated(getVirtuoso())) {
            onSuccess.invoke(Boolean.TRUE);
            return;
        }
        lockSemaphore();
        // Recheck after acquiring the lock
        if (AssetUtils.isVirtuosoAuthenticated(getVirtuoso())) {
            onSuccess.invoke(Boolean.TRUE);
            unlockSemaphore();
            return;
        }
        // The engine is started and the observer attached before registerForPush is called, so the
        // observer is already in place when the backplane reports the register request.
        getVirtuoso().start();
        getVirtuoso().addObserver(new RegisterObserver(getVirtuoso(), new kotlin.jvm.functions.Function1<Boolean, kotlin.Unit>() {
            public void onResult(boolean success) {
                String resultMessage = "EngineStarter.OnRegisterObserver callback result: " + success + " " + AssetUtils.isVirtuosoAuthenticated(virtuosoOf(EngineStarter.this)) + " " + ProcessUtils.getThreadInfo();
                // The permit is released before the asset engine starts and before onSuccess runs,
                // so a callback that calls startEngine again can still acquire it.
                unlockOf(EngineStarter.this);
                if (success) {
                    assetEngineOf(EngineStarter.this).start();
                }
                onSuccess.invoke(success);
            }

            @Override
            public kotlin.Unit invoke(Boolean bool) {
                onResult(bool);
                return kotlin.Unit.INSTANCE;
            }
        }));
        String startupMessage = "EngineStarter.doStartup() with params: " + config + " " + ProcessUtils.getThreadInfo();
        Object result;
        try {
            kotlin.Result.Companion companion = kotlin.Result.Companion;
            // URL parsing is wrapped in a Kotlin Result, so a malformed backplane URL becomes a
            // failure value rather than an exception escaping startEngine.
            result = new URL(config.getBackplaneUrl());
        } catch (Throwable th) {
            kotlin.Result.Companion companion = kotlin.Result.Companion;
            result = kotlin.ResultKt.createFailure(th);
        }
        // On failure, registration is skipped, so nothing else on this path releases the permit.
        // It is therefore released here, and false is reported.
        if ((result instanceof Result.Failure ? ((Result.Failure) result).exception : null) != null) {
            unlockSemaphore();
            onSuccess.invoke(Boolean.FALSE);
        }
        if (!(result instanceof Result.Failure)) {
            URL url = (URL) result;
            registerEngineUrl(config, getVirtuoso(), url);
        }
    }

    public final void registerEngineUrl(VirtuosoConfig params, Virtuoso virtuoso, URL url) {
        // The push registration outcome goes to PushRegistrationLogger. The backplane REGISTER
        // result reaches the RegisterObserver attached in startEngine.
        virtuoso.registerForPush(url, params.getUserId(), null, params.getAppKey(), params.getAppSignature(), PushRegistrationLogger.instance);
    }

    public final AssetEngine getAssetEngine() {
        return (AssetEngine) assetEngineLazy.getValue();
    }

    public final Virtuoso getVirtuoso() {
        return (Virtuoso) virtuosoLazy.getValue();
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    public final void lockSemaphore() {
        String message = "EngineStarter.lockSemaphore called availablePermits: " + startupSemaphore.availablePermits() + " " + ProcessUtils.getThreadInfo();
        Object result;
        try {
            kotlin.Result.Companion companion = kotlin.Result.Companion;
            // acquire blocks until a permit is free. Any throwable, including an interrupt, is
            // caught and kept as a failure value rather than rethrown.
            startupSemaphore.acquire();
            result = kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            kotlin.Result.Companion companion = kotlin.Result.Companion;
            result = kotlin.ResultKt.createFailure(th);
        }
    }

    public final void unlockSemaphore() {
        String message = "EngineStarter.unlockSemaphore called availablePermits: " + startupSemaphore.availablePermits() + " " + ProcessUtils.getThreadInfo();
        Object result;
        try {
            kotlin.Result.Companion companion = kotlin.Result.Companion;
            // Each release must pair with exactly one acquire; an extra release would raise the
            // permit count above one.
            startupSemaphore.release();
            result = kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            kotlin.Result.Companion companion = kotlin.Result.Companion;
            result = kotlin.ResultKt.createFailure(th);
        }
    }

    /**
     * These static accessors let the anonymous callback in startEngine reach this instance's
     * lazies and semaphore.
     */
    public static final AssetEngine assetEngineOf(EngineStarter instance) {
        return instance.getAssetEngine();
    }

    public static final Virtuoso virtuosoOf(EngineStarter instance) {
        return instance.getVirtuoso();
    }

    public static final void unlockOf(EngineStarter instance) {
        instance.unlockSemaphore();
    }
}
