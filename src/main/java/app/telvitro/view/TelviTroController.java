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

import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;

public final class TelviTroController {

    public boolean started;
    public b view;

    public final Context context;
    public final l_2<Integer, o_2> onError;
    public final l_2<String, o_2> onCache;

    public TelviTroController(Context context, final l_2<? super Integer, o_2> onError, final l_2<? super String, o_2> onCache) {
        j_2.f(context, "context");
        j_2.f(onError, "onError");
        j_2.f(onCache, "onCache");
        this.context = context;
        this.onError = (l_2<Integer, o_2>) onError;
        this.onCache = (l_2<String, o_2>) onCache;
    }

    public final View getView() {
        b view = this.view;
        if (view != null) {
            return view;
        }
        j_2.l();
        throw null;
    }

    public final void applyConfig(final ViperConfiguration config) {
        j_2.f(config, "config");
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
                    l_2 onError = TelviTroController.this.onError;
                    j_2.b(errorId, "errorId");
                    onError.b(errorId.getValue());
                }
            });
            telviTro.f(new CacheDataListener() {

                @Override
                public void onCacheDataReceive(b telviTro, String cacheData) {
                    l_2 onCache = TelviTroController.this.onCache;
                    j_2.b(cacheData, "data");
                    onCache.b(cacheData);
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
        j_2.f(viperStartConfig, "viperStartConfig");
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
