package app.download.cleanup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.download.api.SegmentedFileCallback;

import javax.inject.Provider;

/**
 * The client side of the parse manager's handler exchange. A new segmented file added with the
 * caller's observers registers a Messenger with the parse manager's handler (message 1) and, with a
 * permission observer, the file's uuid for permission reports (3). The file goes to the parse
 * manager through the same handler, so both are registered before its parse starts. The parse (2)
 * and permission (3) results sent for that file reach the caller's observers on the main thread.
 */
public class ParseManagerClient implements SegmentedFileCallback {

    public final Provider<ParseManager> manager;

    public ParseManagerClient(Provider<ParseManager> manager) {
        this.manager = manager;
    }

    @Override
    public void onSegmentedFileReady(final IEngVSegmentedFile segmentedFile, final AssetParams params) {
        final ParseManager parseManager = manager.get();
        Handler handler;
        // Adds race on their own threads; the manager makes its handler once.
        synchronized (parseManager) {
            handler = parseManager.getHandler();
        }
        if (params.parserObserver != null || params.permissionObserver != null) {
            Messenger service = new Messenger(handler);
            Message register = Message.obtain(null, 1);
            register.replyTo = new Messenger(new ObserverHandler(params, service));
            send(service, register);
            if (params.permissionObserver != null) {
                Message permission = Message.obtain(null, 3);
                permission.getData().putString("uuid", params.metadata);
                send(service, permission);
            }
        }
        handler.post(() -> parseManager.onSegmentedFileReady(segmentedFile, params));
    }

    static void send(Messenger messenger, Message msg) {
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CnCLogger.Log.warn("Parse manager unreachable: " + e.getMessage());
        }
    }

    /**
     * Hears the parse manager's results for one file (its uuid in params.metadata) and unregisters
     * after the last one it waits for: the permission result, or a failed parse, which has none.
     */
    public static class ObserverHandler extends Handler {

        public final AssetParams params;
        public final Messenger service;

        public ObserverHandler(AssetParams params, Messenger service) {
            super(Looper.getMainLooper());
            this.params = params;
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            data.setClassLoader(ObserverHandler.class.getClassLoader());
            IAsset asset = data.getParcelable("asset");
            if (asset == null || !params.metadata.equals(asset.getUniqueKey())) {
                return;
            }
            int code = data.getInt("code");
            boolean last = true;
            if (msg.what == 2) {
                last = params.permissionObserver == null || code != 0;
                if (params.parserObserver != null) {
                    params.parserObserver.complete((ISegmentedAsset) asset, code, data.getBoolean("queued"));
                }
            } else if (msg.what == 3 && params.permissionObserver != null) {
                params.permissionObserver.onPermissionChecked(data.getBoolean("queued"), data.getBoolean("permitted"), asset, code);
            }
            if (last) {
                Message unregister = Message.obtain(null, 2);
                unregister.replyTo = new Messenger(this);
                send(service, unregister);
            }
        }
    }
}
