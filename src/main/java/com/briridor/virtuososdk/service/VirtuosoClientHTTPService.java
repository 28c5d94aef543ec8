package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.proxy.LocalProxyServer;
import app.proxy.ipc.IHttpProxyService;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Hosts the local playback proxy. Its servers come from the SDK's DI; the primary one is started
 * on the loopback address, the backup one only when the primary cannot bind. Binders are told the
 * proxy's URL, which the running server has stored through setAddress and setPort.
 */
public class VirtuosoClientHTTPService extends Service {

    public Context context;
    public LocalProxyServer backupServer;
    public LocalProxyServer primaryServer;
    public LocalProxyServer runningServer;

    private final IHttpProxyService.HttpProxyStub binder = new IHttpProxyService.HttpProxyStub() {
        @Override
        public String getProxyUrl() {
            return CommonUtil.getSdkPackage();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtil.getDiComponent().inject(this);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (LocalProxyServer server : new LocalProxyServer[]{primaryServer, backupServer}) {
            try {
                int port = server.start(loopback, 0);
                server.setAddress(loopback);
                server.setPort(port);
                runningServer = server;
                return;
            } catch (IOException e) {
                CnCLogger.Log.error("Could not start the local proxy", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (runningServer != null) {
            try {
                runningServer.shutdown();
            } catch (IOException e) {
                CnCLogger.Log.warn("Could not stop the local proxy", e);
            }
        }
        super.onDestroy();
    }
}
