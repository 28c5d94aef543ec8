/*
 * Handles offline Widevine licenses for downloaded DASH assets, using OfflineLicenseStore for
 * persistence. createSession builds an ExoPlayer OfflineLicenseHelper around a chosen
 * MediaDrmCallback. requestOfflineLicense loads the manifest, downloads a license through the
 * Flutter channel and saves it under the asset id. getLicenseExpirations, hasValidLicense and
 * removeAllLicenses read or release licenses already stored. errorMessage is shared state: the
 * default license callback writes the channel's error text into it, and requestOfflineLicense
 * reads it after a failed download.
 */
package app.offline.drm;

import android.content.Context;
import android.net.Uri;

import app.drm.license2.LicenseUtil;

import app.deviceinfo.UserAgentProvider;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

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
 * a neutral result when none can be built. When a session exists, release() is called on it before
 * returning.
 */
public final class OfflineDrmManager implements org.koin.core.component.KoinComponent {
    public final Context context;
    public final MethodChannel channel;
    /**
     * Resolved from Koin on the first getLicenseStore call, not in the constructor.
     */
    public final Lazy licenseStore;
    /**
     * Written only by ErrorMessageCallback and never cleared after construction, so it holds the
     * most recent message the callback reported.
     */
    public String errorMessage;

    public OfflineDrmManager(Context context, MethodChannel channel) {
        this.context = context;
        this.channel = channel;
        this.errorMessage = "";
        org.koin.core.scope.Scope scope = this.getKoin().getScopeRegistry().getRootScope();
        this.licenseStore = LazyKt.lazy(new DrmManagerFactory(scope, null, null));
    }

    // mask bits: 1 = default token, 2 = default drmContentId, 4 = default callback
    public static OfflineLicenseHelper createSession(OfflineDrmManager manager, String token, String drmContentId, MediaDrmCallback callback, int mask, Object unused) {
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
                // A null channel message is stored as an empty string, which requestOfflineLicense
                // treats as no message.
                manager.errorMessage = message != null ? message : "";
            }

            @Override
            public Object invoke(Object value) {
                this.updateError((String) value);
                return Unit.INSTANCE;
            }
        }
        // With mask bit 4, the passed callback is ignored and a channel-backed
        // LicenseRequestCallback is built from the token and content id, which may have been
        // defaulted. For example, mask 7 gives an empty token, an empty content id and a channel
        // callback, while mask 3 keeps the caller's callback, as removeAllLicenses does.
        return manager.buildSessionManager(token, drmContentId,
                (mask & 4) != 0 ? new LicenseRequestCallback(token, drmContentId, manager.channel, new ErrorMessageCallback()) : callback);
    }

    /**
     * Selects Widevine with the framework MediaDrm provider. The returned helper holds a DRM
     * session that callers release in a finally block.
     */
    public final OfflineLicenseHelper buildSessionManager(String token, String drmContentId, MediaDrmCallback callback) {
        OfflineLicenseHelper helper = null;
        try {
            DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
            builder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER);
            DefaultDrmSessionManager sessionManager = builder.build(callback);
            helper = new OfflineLicenseHelper(sessionManager, new DrmSessionEventListener.EventDispatcher());
        }
        catch (Exception e) {
            // only UnsupportedDrmException is swallowed
            if (!(e instanceof UnsupportedDrmException)) {
                throw e;
            }
        }
        return helper;
    }

    public final DownloadLicenseResult requestOfflineLicense(String assetId, String url, String token, String drmContentId) {
        // This data source only loads the manifest and the DRM init data; the license bytes
        // themselves travel through the callback.
        DefaultDataSource dataSource = new DefaultDataSourceFactory(this.context, new UserAgentProvider().getUserAgent(this.context)).createDataSource();
        Format format;
        try {
            // Only the first period's DRM init data is used. A manifest with no DRM format, or any
            // load error, ends as an invalid result with no message.
            com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest = com.google.android.exoplayer2.source.dash.DashUtil.loadManifest(dataSource, Uri.parse(url));
            format = com.google.android.exoplayer2.source.dash.DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0));
            if (format == null) {
                throw new IllegalStateException("Unable to obtain license");
            }
        }
        catch (Exception exception) {
            return new DownloadLicenseResult(false, null, 2, null);
        }
        // Mask 4 selects the channel-backed callback, so a failure inside downloadLicense can
        // leave the channel's error text in errorMessage.
        OfflineLicenseHelper helper = createSession(this, token, drmContentId, null, 4, null);
        if (helper != null) {
            try {
                // Blocks for the channel round trip made inside LicenseRequestCallback.
                byte[] license = helper.downloadLicense(format);
                boolean valid = LicenseUtil.isLicenseValid(helper, license);
                String resultMessage = "OfflineLicense. downloadLicense result: " + valid + " "
                        + LicenseUtil.getLicenseDurationRemaining(helper, license);
                // The license is saved whether or not valid is true; the caller learns validity
                // only from the returned result.
                this.getLicenseStore().saveLicense(assetId, license);
                String savedMessage = "OfflineLicense. license saved licenseId: " + new String(license, kotlin.text.Charsets.UTF_8)
                        + " for asset: " + assetId + " ";
                DownloadLicenseResult result = new DownloadLicenseResult(valid, null, 2, null);
                helper.release();
                return result;
            }
            catch (Throwable throwable) {
                try {
                    // the license callback leaves the channel's error message here
                    if (this.errorMessage.length() > 0) {
                        return new DownloadLicenseResult(false, this.errorMessage);
                    }
                }
                finally {
                    helper.release();
                }
            }
        }
        return new DownloadLicenseResult(false, null, 2, null);
    }

    /**
     * Only assets with a stored license appear in the map, in the order given. If no session can
     * be built, the map is empty.
     */
    public final Map<String, Long> getLicenseExpirations(List<String> assetIds) {
        Map<String, Long> expirations = new LinkedHashMap<>();
        // Mask 7 uses the defaults for token, content id and callback.
        OfflineLicenseHelper helper = createSession(this, null, null, null, 7, null);
        if (helper != null) {
            try {
                for (String assetId : assetIds) {
                    byte[] license = this.getLicenseStore().loadLicense(assetId);
                    // An asset with no stored license is left out of the map rather than given a
                    // placeholder value.
                    if (license != null) {
                        expirations.put(assetId, LicenseUtil.getLicenseDurationRemaining(helper, license));
                    }
                }
            }
            finally {
                helper.release();
            }
        }
        return expirations;
    }

    public final OfflineLicenseStore getLicenseStore() {
        return (OfflineLicenseStore) this.licenseStore.getValue();
    }

    public final boolean hasValidLicense(String assetId) {
        OfflineLicenseHelper helper = createSession(this, null, null, null, 7, null);
        if(helper != null) {
            try {
                return LicenseUtil.isLicenseValid(helper, this.getLicenseStore().loadLicense(assetId));
            }
            finally {
                // The finally block releases the session after the return value has been computed.
                helper.release();
            }
        }

        return false;
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    public final void removeAllLicenses() {
        // Mask 3 keeps NoOpLicenseCallback, so releasing needs no channel round trip, and any
        // request it triggers gets an empty response.
        OfflineLicenseHelper helper = createSession(this, null, null, new NoOpLicenseCallback(), 3, null);
        if (helper != null) {
            try {
                // Each stored license is released one by one, and the store is wiped afterwards,
                // even when the list is null or every release fails.
                List<byte[]> licenses = this.getLicenseStore().listLicenses();
                if (licenses != null) {
                    for (byte[] license : licenses) {
                        if (license != null) {
                            try {
                                String message = "OfflineLicense. removeAllLicenses releaseLicense for: "
                                        + new String(license, kotlin.text.Charsets.UTF_8);
                                helper.releaseLicense(license);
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
                helper.release();
            }
        }
    }

    /**
     * Answers every request with an empty byte array; removeAllLicenses uses it where a session
     * must exist but no server round trip is wanted.
     */
    public static final class NoOpLicenseCallback implements MediaDrmCallback {
        @Override
        public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) {
            return new byte[0];
        }

        @Override
        public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
            return new byte[0];
        }
    }

}
