/*
 * Starts and binds the client HTTP service, then fetches its proxy URL on a separate thread and
 * stores it with CommonUtil.setSdkPackage. Three fields track the link: service holds the binder
 * interface, bound says the connection is live, and registered says bindService once succeeded, so
 * unbind() knows whether unbindService may be called. Connection loss clears the service, bound
 * and the stored value, which makes the next bind() try again.
 */
package app.proxy.backplane;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.proxy.ipc.IHttpProxyService;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Connector class for the proxy service
 */
public class ProxyServiceConnector {

    private IHttpProxyService service = null;
    private boolean bound;
    private boolean registered;

    /**
     * Both loss callbacks also clear the stored value, so bind() then sees an empty
     * getSdkPackage() and reconnects.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public synchronized void onBindingDied(ComponentName name) {
            CnCLogger.Log.error("Proxy binding dead");
            service = null;
            bound = false;
            CommonUtil.setSdkPackage(null);
        }

        @Override
        public synchronized void onServiceConnected(ComponentName className, IBinder binder) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Proxy Service Connected: " + className.getClassName());
            }
            // Connections for any other component are ignored, leaving service and bound as they
            // were.
            if (VirtuosoClientHTTPService.class.getName().equals(className.getClassName())) {
                service = IHttpProxyService.HttpProxyStub.asInterface(binder);
                if (service == null) {
                    CnCLogger.Log.warn("Proxy service null");
                    bound = false;
                } else {
                    bound = true;
                    // launch request for proxy url
                    ProxyUrlThread proxyThread = new ProxyUrlThread();
                    proxyThread.start();
                }
            }
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName className) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Proxy Service Disconnected: " + className.getClassName());
            }
            service = null;
            bound = false;
            CommonUtil.setSdkPackage(null);
        }
    };

    public synchronized void bind(Context ctx) {
        // Skips work only when a value is stored, the link is up and the service object exists;
        // any one missing triggers a fresh start and bind.
        if ((TextUtils.isEmpty(CommonUtil.getSdkPackage())) || !bound || service == null) {
            try {
                final Intent i = new Intent(ctx, VirtuosoClientHTTPService.class);
                i.setAction("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE");
                // The component returned by startService is set on the intent before bindService,
                // so the bind is explicit.
                ComponentName componentName = ctx.startService(i);
                i.setComponent(componentName);
                bound = ctx.bindService(i, connection, Context.BIND_AUTO_CREATE);
                // registered stays true after later failed binds, so one successful bind is enough
                // for unbind() to release the connection.
                registered = registered || bound;
                if (!bound) {
                    CnCLogger.Log.error("Could not bind proxy service");
                }

            } catch (IllegalStateException e) {
                CnCLogger.Log.warn("Attempt to start HTTP proxy while app is not in foreground. Is onResume() being called in the wrong place?");
            }
        }
    }

    public synchronized void unbind(final Context ctx) {
        // Only acts once bindService has accepted the connection; otherwise the call does nothing.
        if (registered) {
            ctx.unbindService(connection);
            registered = false;
            service = null;
            bound = false;
        }
    }

    private class ProxyUrlThread extends Thread {
        @Override
        public void run() {
            try {
                // Re-checks the link because it may have dropped between the callback and this
                // thread running.
                if (bound && service != null) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("setting proxy url");
                    }
                    CommonUtil.setSdkPackage(service.getProxyUrl());
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Cannot set proxy url, service not bound");
                    }
                }
            } catch (RemoteException e) {
                CnCLogger.Log.error("Remote exception on fetching proxy address ", e);
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Exception in getting proxy url on http service binding " + e.getMessage());
                }
            }
        }
    }
}
