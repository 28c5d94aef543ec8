/*
 * Supplies DRM key and provisioning responses to ExoPlayer. Key requests go to a Flutter method
 * channel as base64 text through the MethodInvoker bridge, and the reply bytes are returned.
 * Channel errors are passed on through the optional onResult callback. Provisioning requests skip
 * the channel and are posted as signed requests to the URL the request names.
 */
package app.drm.license2;

import android.util.Base64;

import channel.bridge.MethodInvoker;

import app.signing.SignedRequestSender;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.UUID;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LicenseCallback implements MediaDrmCallback {

    public final MethodInvoker bridge;
    public final MethodChannel channel;
    /**
     * May be null, since the error path checks it before calling; it receives only the error
     * message, not the code or the details.
     */
    public final Function1<String, Unit> onResult;


    public LicenseCallback(MethodChannel channel, final Function1<? super String, Unit> onResult) {

        Intrinsics.checkNotNullParameter(channel, "channel");
        this.channel = channel;
        this.onResult = (Function1<String, Unit>) onResult;
        this.bridge = new MethodInvoker();
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) {
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(request, "request");

        // Passes the message of a failed channel call on to onResult
        final class ResultCallback extends Lambda implements Function3 {
            /**
             * Arity 3 matches the code, message and details arguments that the bridge's error
             * callback takes.
             */
            public ResultCallback() {
                super(3);
            }

            public final void invoke(String code, String message, Object details) {
                Function1 callback = LicenseCallback.this.onResult;
                if (callback != null) {
                    callback.invoke(message);
                }
            }

            @Override
            public Object invoke(Object first, Object second, Object third) {
                invoke((String) first, (String) second, third);
                return Unit.INSTANCE;
            }
        }

        // Flag 2 is Base64.NO_WRAP, so the request payload is sent as a single line with no
        // newline characters.
        byte[] response = (byte[]) this.bridge.invokeBlocking(this.channel,
                "executeLicenseRequest", Base64.encodeToString(request.getData(), 2),
                new ResultCallback());
        // A null reply, as after a channel error, becomes an empty array, so ExoPlayer never
        // receives null as the key response.
        return response != null ? response : new byte[0];
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(request, "request");
        // Unlike key requests, provisioning uses the request's default URL and raw payload bytes
        // directly.
        return (new SignedRequestSender()).postSignedRequest(request.getDefaultUrl(), request.getData());
    }
}
