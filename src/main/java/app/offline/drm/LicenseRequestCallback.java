package app.offline.drm;

import android.util.Base64;

import app.signing.SignedRequestSender;

import channel.bridge.MethodInvoker;

import f.j.a.b.p2.g0;
import f.j.a.b.p2.n0;

import java.util.UUID;

import k.a.e.a.i_2;

import m.m_2;
import m.o_2;
import m.p.y;
import m.u.c.l_2;
import m.u.c.q_2;
import m.u.d.k_2;

/**
 * Sends license requests over the platform channel and passes channel errors to callback, which
 * may be null.
 */
public final class LicenseRequestCallback implements n0 {
    public final String token;
    public final String drmContentId;
    public final i_2 channel;
    public final l_2<String, o_2> callback;
    public final MethodInvoker helper;

    public LicenseRequestCallback(String token, String drmContentId, i_2 channel, l_2<? super String, o_2> callback) {
        this.token = token;
        this.drmContentId = drmContentId;
        this.channel = channel;
        this.callback = (l_2<String, o_2>) callback;
        this.helper = new MethodInvoker();
    }

    @Override
    public byte[] a(UUID uuid, g0.a request) {
        // Blocks until the channel answers. Flag 2 is Base64.NO_WRAP, so the encoded payload
        // carries no line breaks.
        byte[] response = (byte[]) this.helper.invokeBlocking(this.channel, "executeLicenseRequest",
                y.f(m_2.a("token", this.token), m_2.a("drmContentId", this.drmContentId),
                m_2.a("payload", Base64.encodeToString(request.a(), 2))), new ExecuteRequestCallback());
        // A missing response becomes an empty array rather than null.
        if(response == null) {
            response = new byte[0];
        }

        return response;
    }

    @Override
    public byte[] b(UUID uuid, g0.d_2 request) {
        // This request type skips the channel and goes through SignedRequestSender.
        return new SignedRequestSender().send(request.b(), request.a());
    }

    // hands the channel's error message on to the callback
    private final class ExecuteRequestCallback extends k_2 implements q_2 {
        ExecuteRequestCallback() {
            super(3);
        }

        public final void onError(String code, String message, Object details) {
            l_2<String, o_2> errorCallback = LicenseRequestCallback.this.callback;
            if (errorCallback != null) {
                errorCallback.b(message);
            }
        }

        @Override
        public Object g(Object code, Object message, Object details) {
            this.onError((String) code, (String) message, details);
            return o_2.a;
        }
    }
}
