package app.drm.license2;

import android.util.Base64;

import channel.bridge.MethodInvoker;

import app.signing.SignedRequestSender;

import f.j.a.b.p2.g0;
import f.j.a.b.p2.n0;

import java.util.UUID;

import k.a.e.a.i_2;

import m.o_2;
import m.u.c.l_2;
import m.u.c.q_2;
import m.u.d.j_2;
import m.u.d.k_2;

public final class LicenseCallback implements n0 {

    public final MethodInvoker bridge;
    public final i_2 channel;
    public final l_2<String, o_2> onResult;


    public LicenseCallback(i_2 channel, final l_2<? super String, o_2> onResult) {

        j_2.f(channel, "channel");
        this.channel = channel;
        this.onResult = (l_2<String, o_2>) onResult;
        this.bridge = new MethodInvoker();
    }

    @Override
    public byte[] a(UUID uuid, g0.a request) {
        j_2.f(uuid, "uuid");
        j_2.f(request, "request");

        // Passes the message of a failed channel call on to onResult
        final class ResultCallback extends k_2 implements q_2 {
            public ResultCallback() {
                super(3);
            }

            public final void invoke(String code, String message, Object details) {
                l_2 callback = LicenseCallback.this.onResult;
                if (callback != null) {
                    callback.b(message);
                }
            }

            @Override
            public Object g(Object first, Object second, Object third) {
                invoke((String) first, (String) second, third);
                return o_2.a;
            }
        }

        byte[] response = (byte[]) this.bridge.invokeBlocking(this.channel,
                "executeLicenseRequest", Base64.encodeToString(request.a(), 2),
                new ResultCallback());
        return response != null ? response : new byte[0];
    }

    @Override
    public byte[] b(UUID uuid, g0.d_2 request) {
        j_2.f(uuid, "uuid");
        j_2.f(request, "request");
        return (new SignedRequestSender()).send(request.b(), request.a());
    }
}
