package app.offline.drm;

import android.content.Context;
import android.net.Uri;

import app.drm.license2.LicenseUtil;

import channel.bridge.ChannelConfig;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import f.j.a.b.f1;
import f.j.a.b.p2.g0;
import f.j.a.b.p2.i0;
import f.j.a.b.p2.n0;
import f.j.a.b.p2.o0;
import f.j.a.b.p2.y;
import f.j.a.b.t0;
import f.j.a.b.z2.q_2;
import f.j.a.b.z2.r;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Fetches, stores, checks and releases offline licenses. Every method that opens a session returns
 * a neutral result when none can be built. When a session exists, f() is called on it before
 * returning.
 */
public final class OfflineDrmManager implements org.koin.core.component.KoinComponent {
    public final Context context;
    public final MethodChannel channel;
    public final Lazy licenseStore;
    public String errorMessage;

    public OfflineDrmManager(Context context, MethodChannel channel) {
        this.context = context;
        this.channel = channel;
        this.errorMessage = "";
        org.koin.core.scope.Scope scope = this.getKoin().getScopeRegistry().getRootScope();
        // The license store comes from the scope through DrmManagerFactory.
        this.licenseStore = LazyKt.lazy(new DrmManagerFactory(scope, null, null));
    }

    // mask bits: 1 = default token, 2 = default drmContentId, 4 = default callback
    public static o0 createSession(OfflineDrmManager manager, String token, String drmContentId, n0 callback, int mask, Object unused) {
        // With bit 4 set, the callback argument is ignored and a LicenseRequestCallback is built
        // instead; it writes channel errors into errorMessage, storing null as "". Mask 7 gives an
        // empty token and content id with that callback. Mask 3 gives an empty token and id but
        // keeps the callback passed in.
        if ((mask & 1) != 0) {
            token = "";
        }
        if ((mask & 2) != 0) {
            drmContentId = "";
        }
        final class ErrorMessageCallback extends Lambda implements Function1 {
            ErrorMessageCallback() {
                super(1);
            }

            public final void updateError(String message) {
                manager.errorMessage = message != null ? message : "";
            }

            @Override
            public Object invoke(Object value) {
                this.updateError((String) value);
                return Unit.INSTANCE;
            }
        }
        return manager.buildSessionManager(token, drmContentId,
                (mask & 4) != 0 ? new LicenseRequestCallback(token, drmContentId, manager.channel, new ErrorMessageCallback()) : callback);
    }

    /**
     * Returns null only on UnsupportedDrmException, so every caller must check for null. Other
     * exceptions reach the caller.
     */
    public final o0 buildSessionManager(String token, String drmContentId, n0 callback) {
        o0 helper = null;
        try {
            DefaultDrmSessionManager.b builder = new DefaultDrmSessionManager.b();
            builder.f(t0.d, i0.d);
            DefaultDrmSessionManager sessionManager = builder.a(callback);
            helper = new o0(sessionManager, new y.a());
        }
        catch (Exception e) {
            // only UnsupportedDrmException is swallowed
            if (!(e instanceof UnsupportedDrmException)) {
                throw e;
            }
        }
        return helper;
    }

    /**
     * The manifest is read before any session opens. A failed read or a null format returns an
     * invalid result with a null message.
     */
    public final DownloadLicenseResult requestOfflineLicense(String assetId, String url, String token, String drmContentId) {
        q_2 dataSource = new r(this.context, ChannelConfig.INSTANCE.getUserAgent()).a();
        f1 format;
        try {
            f.j.a.b.v2.v0.k.b manifest = f.j.a.b.v2.v0.f_2.f(dataSource, Uri.parse(url));
            format = f.j.a.b.v2.v0.f_2.c(dataSource, manifest.d(0));
            if (format == null) {
                throw new IllegalStateException("Unable to obtain license");
            }
        }
        catch (Exception exception) {
            return new DownloadLicenseResult(false, null, 2, null);
        }
        // Mask 4 keeps the given token and content id and routes license requests through the
        // channel.
        o0 helper = createSession(this, token, drmContentId, null, 4, null);
        if (helper != null) {
            try {
                byte[] license = helper.c(format);
                boolean valid = LicenseUtil.isLicenseValid(helper, license);
                String resultMessage = "OfflineLicense. downloadLicense result: " + valid + " "
                        + LicenseUtil.getLicenseDurationRemaining(helper, license);
                // The license is saved under assetId whether or not it was judged valid.
                this.getLicenseStore().saveLicense(assetId, license);
                String savedMessage = "OfflineLicense. license saved licenseId: " + new String(license, kotlin.text.Charsets.UTF_8)
                        + " for asset: " + assetId + " ";
                DownloadLicenseResult result = new DownloadLicenseResult(valid, null, 2, null);
                helper.f();
                return result;
            }
            catch (Throwable throwable) {
                // A result is returned here only when the error message is non-empty. Otherwise
                // control falls through to the plain invalid result below.
                try {
                    // the license callback leaves the channel's error message here
                    if (this.errorMessage.length() > 0) {
                        return new DownloadLicenseResult(false, this.errorMessage);
                    }
                }
                finally {
                    helper.f();
                }
            }
        }
        return new DownloadLicenseResult(false, null, 2, null);
    }

    /**
     * Assets without a stored license are left out of the map, and no session gives an empty map.
     * LinkedHashMap keeps input order; a repeated id keeps its first position.
     */
    public final Map<String, Long> getLicenseExpirations(List<String> assetIds) {
        Map<String, Long> expirations = new LinkedHashMap<>();
        o0 helper = createSession(this, null, null, null, 7, null);
        if (helper != null) {
            try {
                for (String assetId : assetIds) {
                    byte[] license = this.getLicenseStore().loadLicense(assetId);
                    if (license != null) {
                        expirations.put(assetId, LicenseUtil.getLicenseDurationRemaining(helper, license));
                    }
                }
            }
            finally {
                helper.f();
            }
        }
        return expirations;
    }

    public final OfflineLicenseStore getLicenseStore() {
        return (OfflineLicenseStore) this.licenseStore.getValue();
    }

    /**
     * Returns false when no session can be built.
     */
    public final boolean hasValidLicense(String assetId) {
        o0 helper = createSession(this, null, null, null, 7, null);
        if(helper != null) {
            try {
                return LicenseUtil.isLicenseValid(helper, this.getLicenseStore().loadLicense(assetId));
            }
            finally {
                helper.f();
            }
        }

        return false;
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    /**
     * Uses NoOpLicenseCallback with mask 3, so releasing never reaches the channel. Each license
     * is released separately and a failure is skipped. The store is cleared afterwards even when
     * the list is null, but only if a session exists.
     */
    public final void removeAllLicenses() {
        o0 helper = createSession(this, null, null, new NoOpLicenseCallback(), 3, null);
        if (helper != null) {
            try {
                List<byte[]> licenses = this.getLicenseStore().listLicenses();
                if (licenses != null) {
                    for (byte[] license : licenses) {
                        if (license != null) {
                            try {
                                String message = "OfflineLicense. removeAllLicenses releaseLicense for: "
                                        + new String(license, kotlin.text.Charsets.UTF_8);
                                helper.g(license);
                            }
                            catch (Throwable throwable) {
                                // a failed release doesn't stop the others
                            }
                        }
                    }
                }
                this.getLicenseStore().removeAll();
            }
            finally {
                helper.f();
            }
        }
    }

    /**
     * Answers both request kinds with an empty array and never calls out.
     */
    public static final class NoOpLicenseCallback implements n0 {
        @Override
        public byte[] a(UUID uuid, g0.a request) {
            return new byte[0];
        }

        @Override
        public byte[] b(UUID uuid, g0.d_2 request) {
            return new byte[0];
        }
    }

}
