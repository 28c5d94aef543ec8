// Stand-in for the NexGuard watermark view (a proprietary SDK, not served; its service can't be
// reached): keeps its settings and listeners and whether it runs. The code names it only by an
// R8 letter; the name follows its listeners' onTelviTroError/onCacheDataReceive.
package com.nexguard.telvitro;

import android.content.Context;
import android.view.View;

public class TelviTro extends View {
    public final String secret;
    public final String origin;
    public String serviceUrl;
    public String apiKey;
    public String tenant;
    public String token;
    public String cacheData;
    public TlValidationListener validationListener;
    public ErrorListener errorListener;
    public CacheDataListener cacheDataListener;
    public boolean running;

    public TelviTro(Context context, String secret, String origin) {
        super(context);
        this.secret = secret;
        this.origin = origin;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCacheData(String cacheData) {
        this.cacheData = cacheData;
    }

    public void setTlValidationListener(TlValidationListener listener) {
        this.validationListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public void setCacheDataListener(CacheDataListener listener) {
        this.cacheDataListener = listener;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
