/*
 * ExoPlayer DRM callback for offline license downloads that sends key requests to the Flutter side
 * over a method channel instead of to a license URL. executeKeyRequest Base64-encodes the DRM
 * challenge and calls the channel method executeLicenseRequest with the token and content id,
 * blocking until a reply arrives. If the Dart side reports an error, its message is passed to the
 * supplied callback. Provisioning requests are instead posted to the request's default URL through
 * SignedRequestSender.
 */
package app.offline.drm;

import android.util.Base64;

import app.signing.SignedRequestSender;

import channel.bridge.MethodInvoker;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.UUID;

import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class LicenseRequestCallback implements MediaDrmCallback {
    public final String token;
    public final String drmContentId;
    public final MethodChannel channel;
    /**
     * May be null; ExecuteRequestCallback checks it before calling. OfflineDrmManager passes one
     * that stores the message in its errorMessage field.
     */
    public final Function1<String, Unit> callback;
    public final MethodInvoker helper;

    public LicenseRequestCallback(String token, String drmContentId, MethodChannel channel, Function1<? super String, Unit> callback) {
        this.token = token;
        this.drmContentId = drmContentId;
        this.channel = channel;
        this.callback = (Function1<String, Unit>) callback;
        this.helper = new MethodInvoker();
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) {
        // Flag 2 is Base64.NO_WRAP, so the payload is sent on a single line with no line breaks.
        byte[] response = (byte[]) this.helper.invokeBlocking(this.channel, "executeLicenseRequest",
                MapsKt.mapOf(TuplesKt.to("token", this.token), TuplesKt.to("drmContentId", this.drmContentId),
                TuplesKt.to("payload", Base64.encodeToString(request.getData(), 2))), new ExecuteRequestCallback());
        // A null reply, including one after an error, becomes an empty array, so ExoPlayer never
        // receives null.
        if(response == null) {
            response = new byte[0];
        }

        return response;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
        return new SignedRequestSender().postSignedRequest(request.getDefaultUrl(), request.getData());
    }

    // hands the channel's error message on to the callback
    private final class ExecuteRequestCallback extends Lambda implements Function3 {
        ExecuteRequestCallback() {
            super(3);
        }

        /**
         * Only the message reaches the callback; the code and details are dropped, and a null
         * message is passed on as null.
         */
        public final void onError(String code, String message, Object details) {
            Function1<String, Unit> errorCallback = LicenseRequestCallback.this.callback;
            if (errorCallback != null) {
                errorCallback.invoke(message);
            }
        }

        @Override
        public Object invoke(Object code, Object message, Object details) {
            this.onError((String) code, (String) message, details);
            return Unit.INSTANCE;
        }
    }
}
