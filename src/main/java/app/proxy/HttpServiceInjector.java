package app.proxy;

import android.content.Context;

import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;

public final class HttpServiceInjector {

    public static void setContext(VirtuosoClientHTTPService service, Context context) {
        service.context = context;
    }

    /**
     * The engine is cast to LocalProxyServer, so any other type throws ClassCastException before
     * the field is set.
     */
    public static void setBackupEngine(VirtuosoClientHTTPService service, Object engine) {
        service.backupEngine = (LocalProxyServer) engine;
    }

    /**
     * Same cast rule as the backup engine.
     */
    public static void setPrimaryEngine(VirtuosoClientHTTPService service, Object engine) {
        service.primaryEngine = (LocalProxyServer) engine;
    }
}
