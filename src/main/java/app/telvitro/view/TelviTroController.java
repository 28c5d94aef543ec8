/*
 * Owns one TelviTro view and drives its life cycle. applyConfig must run first: it builds the
 * view, and until then getView throws and the other methods do nothing. start sets the token,
 * optional cache data, validator and listeners on its first call only, then starts the view. stop
 * stops the view and clears the started flag, so the next start sets them again. View errors reach
 * onError as integer ids, and received cache data reaches onCache.
 */
package app.telvitro.view;

import android.content.Context;
import android.view.View;

import app.security.hmac.HmacSha1Validator;
import app.viper.config.ViperConfiguration;
import app.viper.config.ViperStartConfig;

import com.nexguard.telvitro.CacheDataListener;
import com.nexguard.telvitro.ErrorID;
import com.nexguard.telvitro.ErrorListener;

import com.nexguard.telvitro.TelviTro;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TelviTroController {

    /**
     * True between start and stop; it controls attachView so that repeated start calls do not
     * install the listeners again.
     */
    public boolean started;
    /**
     * Null until applyConfig, and each applyConfig call replaces it with a new instance.
     */
    public TelviTro view;

    public final Context context;
    public final Function1<Integer, Unit> onError;
    public final Function1<String, Unit> onCache;

    public TelviTroController(Context context, final Function1<? super Integer, Unit> onError, final Function1<? super String, Unit> onCache) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onError, "onError");
        Intrinsics.checkNotNullParameter(onCache, "onCache");
        this.context = context;
        this.onError = (Function1<Integer, Unit>) onError;
        this.onCache = (Function1<String, Unit>) onCache;
    }

    public final View getView() {
        TelviTro view = this.view;
        if (view != null) {
            return view;
        }
        // Called before applyConfig, this throws a NullPointerException instead of returning null.
        Intrinsics.throwNpe();
        throw null;
    }

    public final void applyConfig(final ViperConfiguration config) {
        Intrinsics.checkNotNullParameter(config, "config");
        // Secret and origin are constructor arguments, and the other settings are applied
        // afterwards; the token and listeners are not set until start.
        TelviTro view = new TelviTro(this.context, config.getSecret(), config.getOrigin());
        view.setServiceUrl(config.getServiceUrl());
        view.setApiKey(config.getApiKey());
        view.setTenant(config.getTenant());
        this.view = view;
    }

    /**
     * Does nothing when no view exists yet; otherwise it reads config's token and cache, so config
     * must not be null.
     */
    public final void attachView(ViperStartConfig config) {
        TelviTro view = this.view;
        if (view != null) {
            TelviTro telviTro = view;
            telviTro.setToken(config.getToken());
            telviTro.setVerticalScrollBarEnabled(false);
            telviTro.setHorizontalScrollBarEnabled(false);
            // An empty cache string, which ConfigParser produces for a missing or non-String
            // entry, means no cached data is passed to the view.
            boolean hasCache = config.getCache().length() > 0;
            if (hasCache) {
                telviTro.setCacheData(config.getCache());
            }

            telviTro.setTlValidationListener(new HmacSha1Validator());
            telviTro.setErrorListener(new ErrorListener() {

                @Override
                public void onTelviTroError(TelviTro telviTro, ErrorID errorId, String errorDescription) {
                    Function1 onError = TelviTroController.this.onError;
                    Intrinsics.checkNotNullExpressionValue(errorId, "errorId");
                    // Only the numeric error id is forwarded; the description is dropped.
                    onError.invoke(errorId.getValue());
                }
            });
            telviTro.setCacheDataListener(new CacheDataListener() {

                @Override
                public void onCacheDataReceive(TelviTro telviTro, String cacheData) {
                    Function1 onCache = TelviTroController.this.onCache;
                    Intrinsics.checkNotNullExpressionValue(cacheData, "data");
                    onCache.invoke(cacheData);
                }
            });
        }
    }

    public final void loadUrl(String url) {
        TelviTro view = this.view;
        if (view != null) {
            // The argument goes to setToken rather than being loaded as a page, so it replaces the
            // token that start set.
            view.setToken(url);
        }

    }

    public final void start(ViperStartConfig viperStartConfig) {
        Intrinsics.checkNotNullParameter(viperStartConfig, "viperStartConfig");
        // On the first start after construction or after stop, the view is set up before it
        // starts; later calls only start it again.
        if (!this.started) {
            this.attachView(viperStartConfig);
        }

        TelviTro view = this.view;
        if (view != null) {
            view.start();
        }

        // Set even when no view exists, so a start after applyConfig then skips attachView until
        // stop is called.
        this.started = true;
    }

    public final void stop() {
        TelviTro view = this.view;
        if (view != null) {
            view.stop();
        }

        this.started = false;
    }

}
