package app.telvitro.view;

import android.content.Context;
import android.view.View;

import app.security.hmac.HmacSha1Validator;
import app.viper.config.ViperConfiguration;
import app.viper.config.ViperStartConfig;

import com.nexguard.telvitro.CacheDataListener;
import com.nexguard.telvitro.ErrorID;
import com.nexguard.telvitro.ErrorListener;

import f.s.a.b;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TelviTroController {

    public boolean started;
    public b view;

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
        b view = this.view;
        if (view != null) {
            return view;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    public final void applyConfig(final ViperConfiguration config) {
        Intrinsics.checkNotNullParameter(config, "config");
        b view = new b(this.context, config.getSecret(), config.getOrigin());
        view.v(config.getServiceUrl());
        view.q(config.getApiKey());
        view.s(config.getTenant());
        this.view = view;
    }

    public final void attachView(ViperStartConfig config) {
        b view = this.view;
        if (view != null) {
            b telviTro = view;
            telviTro.u(config.getToken());
            telviTro.setVerticalScrollBarEnabled(false);
            telviTro.setHorizontalScrollBarEnabled(false);
            boolean hasCache = config.getCache().length() > 0;
            if (hasCache) {
                telviTro.r(config.getCache());
            }

            telviTro.h(new HmacSha1Validator());
            telviTro.g(new ErrorListener() {

                @Override
                public void onTelviTroError(b telviTro, ErrorID errorId, String errorDescription) {
                    Function1 onError = TelviTroController.this.onError;
                    Intrinsics.checkNotNullExpressionValue(errorId, "errorId");
                    onError.b(errorId.getValue());
                }
            });
            telviTro.f(new CacheDataListener() {

                @Override
                public void onCacheDataReceive(b telviTro, String cacheData) {
                    Function1 onCache = TelviTroController.this.onCache;
                    Intrinsics.checkNotNullExpressionValue(cacheData, "data");
                    onCache.invoke(cacheData);
                }
            });
        }
    }

    public final void loadUrl(String url) {
        b view = this.view;
        if (view != null) {
            view.u(url);
        }

    }

    public final void start(ViperStartConfig viperStartConfig) {
        Intrinsics.checkNotNullParameter(viperStartConfig, "viperStartConfig");
        if (!this.started) {
            this.attachView(viperStartConfig);
        }

        b view = this.view;
        if (view != null) {
            view.w();
        }

        this.started = true;
    }

    public final void stop() {
        b view = this.view;
        if (view != null) {
            view.x();
        }

        this.started = false;
    }

}
