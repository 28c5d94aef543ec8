package app.offline.engine;

import app.offline.ProcessUtils;
import app.offline.VirtuosoConfig;
import com.briridor.virtuososdk.client.Virtuoso;

import java.net.URL;
import java.util.concurrent.Semaphore;

/**
 * Startups are serialised by one permit. It is taken before registration and given back either in
 * the registration callback or when the backplane URL fails to parse.
 */
public final class EngineStarter implements EngineStartup, q.d.b.c {
    public final m.f_2 assetEngineLazy;
    public final m.f_2 virtuosoLazy;
    /**
     * One fair permit: waiting startups proceed one at a time in arrival order.
     */
    public final Semaphore startupSemaphore = new Semaphore(1, true);

    /**
     * Both dependencies are resolved lazily from the Koin scope on first access, not here.
     */
    public EngineStarter() {
        q.d.b.l.a scope = getKoin().b();
        this.assetEngineLazy = m.g_2.a(new AssetEngineProvider(scope, null, null));
        q.d.b.l.a scope2 = getKoin().b();
        this.virtuosoLazy = m.g_2.a(new VirtuosoProvider(scope2, null, null));
    }

    @Override
    public void startEngine(VirtuosoConfig config, m.u.c.l_2<? super Boolean, m.o_2> onSuccess) {
        String startMessage = "EngineStarter.doStartUp with params: " + config + " isVirtuosoAuthenticated: " + AssetUtils.isVirtuosoAuthenticated(getVirtuoso()) + " " + ProcessUtils.getThreadInfo();
        // Fast path: an authenticated engine needs no lock and no registration.
        if (AssetUtils.isVirtuosoAuthenticated(getVirtuoso())) {
            onSuccess.b(Boolean.TRUE);
            return;
        }
        lockSemaphore();
        // Recheck after acquiring the lock
        if (AssetUtils.isVirtuosoAuthenticated(getVirtuoso())) {
            onSuccess.b(Boolean.TRUE);
            unlockSemaphore();
            return;
        }
        getVirtuoso().o();
        // The observer is passed in before registerEngineUrl runs, so it is in place when the
        // registration result arrives.
        getVirtuoso().b(new RegisterObserver(getVirtuoso(), new m.u.c.l_2<Boolean, m.o_2>() {
            public void onResult(boolean success) {
                String resultMessage = "EngineStarter.OnRegisterObserver callback result: " + success + " " + AssetUtils.isVirtuosoAuthenticated(virtuosoOf(EngineStarter.this)) + " " + ProcessUtils.getThreadInfo();
                // The permit is returned before the engine starts and before the callback, so a
                // waiting startup is not held up by either.
                unlockOf(EngineStarter.this);
                if (success) {
                    assetEngineOf(EngineStarter.this).start();
                }
                onSuccess.b(success);
            }

            @Override
            public m.o_2 b(Boolean bool) {
                onResult(bool);
                return m.o_2.a;
            }
        }));
        String startupMessage = "EngineStarter.doStartup() with params: " + config + " " + ProcessUtils.getThreadInfo();
        Object result;
        try {
            m.j_2.a companion = m.j_2.p;
            result = new URL(config.getBackplaneUrl());
            m.j_2.b(result);
        } catch (Throwable th) {
            m.j_2.a companion = m.j_2.p;
            result = m.k_2.a(th);
            m.j_2.b(result);
        }
        // Exactly one of this check and the next holds, so the permit is released once on this
        // path.
        if (m.j_2.d(result) != null) {
            unlockSemaphore();
            onSuccess.b(Boolean.FALSE);
        }
        if (m.j_2.g(result)) {
            URL url = (URL) result;
            registerEngineUrl(config, getVirtuoso(), url);
        }
    }

    public final void registerEngineUrl(VirtuosoConfig params, Virtuoso virtuoso, URL url) {
        // The third argument is always null, and every registration shares the single
        // PushRegistrationLogger.
        virtuoso.q(url, params.getUserId(), null, params.getAppKey(), params.getAppSignature(), PushRegistrationLogger.instance);
    }

    public final AssetEngine getAssetEngine() {
        return (AssetEngine) assetEngineLazy.getValue();
    }

    public final Virtuoso getVirtuoso() {
        return (Virtuoso) virtuosoLazy.getValue();
    }

    @Override
    public q.d.b.a getKoin() {
        return q.d.b.c.a.a(this);
    }

    public final void lockSemaphore() {
        String message = "EngineStarter.lockSemaphore called availablePermits: " + startupSemaphore.availablePermits() + " " + ProcessUtils.getThreadInfo();
        Object result;
        try {
            m.j_2.a companion = m.j_2.p;
            // Failures from acquire are captured in the result rather than thrown to the caller.
            startupSemaphore.acquire();
            result = m.o_2.a;
            m.j_2.b(result);
        } catch (Throwable th) {
            m.j_2.a companion = m.j_2.p;
            result = m.k_2.a(th);
            m.j_2.b(result);
        }
        m.j_2.d(result);
    }

    public final void unlockSemaphore() {
        String message = "EngineStarter.unlockSemaphore called availablePermits: " + startupSemaphore.availablePermits() + " " + ProcessUtils.getThreadInfo();
        Object result;
        try {
            m.j_2.a companion = m.j_2.p;
            // Semaphore does not track owners, so each release must pair with one acquire; an
            // extra release would let two startups run at once.
            startupSemaphore.release();
            result = m.o_2.a;
            m.j_2.b(result);
        } catch (Throwable th) {
            m.j_2.a companion = m.j_2.p;
            result = m.k_2.a(th);
            m.j_2.b(result);
        }
        m.j_2.d(result);
    }

    /**
     * Static accessors used by the anonymous registration callback.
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
