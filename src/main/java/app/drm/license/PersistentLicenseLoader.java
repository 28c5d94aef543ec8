/*
 * Obtains an offline Widevine license for a DASH stream and reuses a stored key set ID while
 * enough time remains on it. loadLicense fetches the manifest, reads the first period's format
 * with its DRM init data, and turns the Widevine scheme payload into a Base64 ID. resolveLicense
 * looks that ID up in the LicenseStore. An expired or missing entry is removed, and a fresh
 * license is downloaded through a lazily built OfflineLicenseHelper, whose key set ID is then
 * saved under the same ID. Failures caught here end as a LicenseInfo with no key set and zero
 * duration rather than an exception.
 */
package app.drm.license;

import android.content.Context;
import android.net.Uri;
import android.os.HandlerThread;
import android.util.Base64;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import kotlin.text.StringsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import app.drm.license2.LicenseUtil;
import app.player.debug.DebugLogKt;
import player.drm.DrmInfoHolder;

public final class PersistentLicenseLoader {
    public final HandlerThread licenseThread;

    public final Context context;
    /**
     * Performs the license key requests for the DRM session manager built inside the lazy helper.
     */
    public final MediaDrmCallback callback;
    /**
     * Read only by loadLicense, to decide whether a device downgraded from L1 gets no license at
     * all.
     */
    public final DrmInfoHolder drmInfoHolder;

    /**
     * Maps the Base64 init-data ID to a saved key set ID. Entries are written after a successful
     * download and removed once too little time remains on them.
     */
    public final LicenseStore persistentLicenseStorage;
    /**
     * Sent with the manifest download in loadFormat.
     */
    public final String userAgent;

    /**
     * Built on the first getValue, so the DRM session manager is created only when a license is
     * checked or downloaded. If the builder threw UnsupportedDrmException, the lazy keeps null and
     * later calls also get null.
     */
    public final Lazy exoOfflineLicenseHelper;

    /**
     * Builds the helper on its first call and caches it. Callers must handle a null result.
     */
    public final OfflineLicenseHelper getExoOfflineLicenseHelper() {
        return (OfflineLicenseHelper) exoOfflineLicenseHelper.getValue();
    }

    public PersistentLicenseLoader(Context context, MediaDrmCallback callback, DrmInfoHolder drmInfoHolder, LicenseStore persistentLicenseStorage, String userAgent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        Intrinsics.checkNotNullParameter(drmInfoHolder, "drmInfoHolder");
        Intrinsics.checkNotNullParameter(persistentLicenseStorage, "persistentLicenseStorage");
        Intrinsics.checkNotNullParameter(userAgent, "userAgent");

        this.context = context;
        this.callback = callback;
        this.drmInfoHolder = drmInfoHolder;
        this.persistentLicenseStorage = persistentLicenseStorage;
        this.userAgent = userAgent;

        licenseThread = new HandlerThread("PersistentLicenseLoader");
        licenseThread.start();

        exoOfflineLicenseHelper = LazyKt.lazy(new kotlin.jvm.functions.Function0<OfflineLicenseHelper>() {
            @Override
            public final OfflineLicenseHelper invoke() {
                OfflineLicenseHelper exoOfflineLicenseHelper = null;
                try {
                    // No call below declares UnsupportedDrmException; this keeps the catch legal
                    if (false) {
                        throw (UnsupportedDrmException) null;
                    }
                    DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
                    // Selects Widevine through the platform MediaDrm. The callback passed to build
                    // carries out the license requests.
                    builder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER);
                    DefaultDrmSessionManager manager = builder.build(callback);

                    Intrinsics.checkNotNullExpressionValue(manager, "DefaultDrmSessionManager\u2026         .build(callback)");
                    // The event dispatcher is created without listeners, so DRM session events
                    // from this helper are not forwarded anywhere.
                    exoOfflineLicenseHelper = new OfflineLicenseHelper(manager, new DrmSessionEventListener.EventDispatcher());
                } catch (UnsupportedDrmException ignored) {

                }
                return exoOfflineLicenseHelper;
            }
        });
    }

    /**
     * Produces a real license only when the format carries Widevine scheme data with a payload,
     * and the Base64 of that payload is the storage key. For example, a null format from a failed
     * manifest load skips straight to the empty LicenseInfo.
     */
    public final LicenseResult getLicenseInfo(Format format, long countryConfig) {
        LicenseResult licenseInfo = null;
        if (format != null && format.drmInitData != null) {
            DrmInitData.SchemeData widevineSchemeData = LicenseUtil.findWideVineScheme(format.drmInitData);

            if (widevineSchemeData != null &&
                    widevineSchemeData.data != null) {
                // NO_WRAP keeps the encoded ID on one line, so the same init data always yields
                // the same storage key.
                String persistentLicenseId = Base64.encodeToString(widevineSchemeData.data, Base64.NO_WRAP);

                String keyMessage = "getLicenseInfo. encoded key for widevine: " + persistentLicenseId;
                Intrinsics.checkNotNullExpressionValue(persistentLicenseId, "persistentLicenseId");
                licenseInfo = resolveLicense(persistentLicenseId, format, countryConfig);
            }
        }

        // licenseInfo is still null only when no Widevine payload was found. Callers then get the
        // empty result instead of null.
        if (licenseInfo == null) {
            licenseInfo = new LicenseInfo(null, 0L, "");
        }

        return licenseInfo;
    }

    /**
     * Returns a stored license only if its remaining duration is strictly above countryConfig,
     * which acts as a minimum in the same unit as getLicenseDurationRemaining. Example: 3600
     * remaining with countryConfig 3600 fails the check. The entry is removed and null is
     * returned, so resolveLicense downloads a new license.
     */
    public final LicenseResult getSavedLicenseInfo(String persistentLicenseId, long countryConfig) {
        byte[] persistedLicenseKeySetId = persistentLicenseStorage.getKeySetId(persistentLicenseId);
        long licenseDurationRemaining = LicenseUtil.getLicenseDurationRemaining(getExoOfflineLicenseHelper(), persistedLicenseKeySetId);
        DebugLogKt.log("LicensePersistence", StringsKt.trimIndent("\n                    getSavedLicenseInfo: for: " + persistentLicenseId
                + " \n                    licenseDurationRemaining = " + licenseDurationRemaining + ", \n                    countryConfig: "
                + countryConfig + "\n                    "));

        LicenseInfo result;

        if (persistedLicenseKeySetId == null || licenseDurationRemaining <= countryConfig) {
            // Removing the entry on a miss means a later lookup for this ID starts clean instead
            // of finding the same short or missing key set.
            persistentLicenseStorage.removeKeySetId(persistentLicenseId);
            result = null;
        } else {
            result = new LicenseInfo(persistedLicenseKeySetId,
                    licenseDurationRemaining, persistentLicenseId);
        }
        return result;
    }

    /**
     * Tries the saved license first. Only a null result, meaning missing or too little time left,
     * triggers a network download.
     */
    public final LicenseResult resolveLicense(String persistentLicenseId, Format format, long countryConfig) {
        LicenseResult savedLicense = getSavedLicenseInfo(persistentLicenseId, countryConfig);
        return savedLicense == null ? loadLicenseFromOesp(persistentLicenseId, format) : savedLicense;
    }

    /**
     * Downloads and parses the DASH manifest, then loads the format with DRM init data from period
     * 0 only. Any exception, such as a network or parse error, yields null, which getLicenseInfo
     * turns into the empty LicenseInfo.
     */
    public final Format loadFormat(Uri manifestUrl) {
        Format format = null;
        try {
            DefaultDataSource dataSource = new DefaultDataSourceFactory(context, userAgent).createDataSource();

            Intrinsics.checkNotNullExpressionValue(dataSource, "DefaultDataSourceFactory\u2026Agent).createDataSource()");
            com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest = com.google.android.exoplayer2.source.dash.DashUtil.loadManifest(dataSource, manifestUrl);

            Intrinsics.checkNotNullExpressionValue(manifest, "DashUtil.loadManifest(dataSource, manifestUrl)");
            format = com.google.android.exoplayer2.source.dash.DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0));
        } catch (Exception e) {

        }
        return format;
    }

    /**
     * Does its network work on the calling thread. With checkDowngrade set and the device reported
     * as downgraded from L1, it returns the empty LicenseInfo without fetching the manifest or
     * touching the store.
     */
    public final LicenseResult loadLicense(Uri manifestUrl, boolean checkDowngrade, long countryConfig) {
        Intrinsics.checkNotNullParameter(manifestUrl, "manifestUrl");

        String manifestMessage = "loadLicense manifestUrl: " + manifestUrl;

        return checkDowngrade && drmInfoHolder.isDowngradedFromL1() ?
                new LicenseInfo(null, 0L, "") :
                getLicenseInfo(loadFormat(manifestUrl), countryConfig);
    }

    /**
     * Downloads a new offline license for format and saves its key set ID under
     * persistentLicenseId; the returned duration is read back from the new key set. A null helper
     * or a null key set becomes an IllegalStateException, so the same catch returns the empty
     * LicenseInfo and nothing is saved.
     */
    public final LicenseResult loadLicenseFromOesp(String persistentLicenseId, Format format) {
        String message = "loadLicense persistentLicenseId: " + persistentLicenseId;
        // format must be non-null here, because logDrmInitData reads its drmInitData directly.
        // getLicenseInfo checks this before calling resolveLicense.
        logDrmInitData(format);
        byte[] licenseKeySetId;
        try {
            OfflineLicenseHelper exoOfflineLicenseHelperValue = getExoOfflineLicenseHelper();
            licenseKeySetId = exoOfflineLicenseHelperValue == null ? null : exoOfflineLicenseHelperValue.downloadLicense(format);
            if (licenseKeySetId == null) {
                throw new IllegalStateException("Empty response or empty exoOfflineLicenseHelper: " + (getExoOfflineLicenseHelper() == null));
            }
        } catch (Exception e) {
            return new LicenseInfo(null, 0, "");
        }
        Intrinsics.checkNotNullExpressionValue(licenseKeySetId, "try {\n            exoOff\u2026null, 0, EMPTY)\n        }");
        String keySetIdMessage = "loadLicenseFromOesp licenseKeySetId: " + new String(licenseKeySetId, kotlin.text.Charsets.UTF_8) + " saving to storage";
        // The save happens before the duration is queried, so the store already holds the key set
        // if that query throws.
        persistentLicenseStorage.saveKeySetId(persistentLicenseId, licenseKeySetId);
        return new LicenseInfo(licenseKeySetId, LicenseUtil.getLicenseDurationRemaining(getExoOfflineLicenseHelper(), licenseKeySetId), persistentLicenseId);
    }


    /**
     * Describes the Widevine scheme's MIME type, license URL and payload. The payload is read as
     * UTF-8 text, and a null payload becomes an empty string.
     */
    public final void logDrmInitData(Format format) {
        // Only show for Widevine
        DrmInitData drmInitData = format.drmInitData;
        if (drmInitData != null) {
            DrmInitData.SchemeData widevineSchemeData = LicenseUtil.findWideVineScheme(drmInitData);

            if (widevineSchemeData != null) {
                StringBuilder toLog = new StringBuilder()
                        .append("logDrmInitData for widevine: ");
                toLog.append("mimeType: ").append(widevineSchemeData.mimeType).append(' ');
                toLog.append("url: ").append(widevineSchemeData.licenseServerUrl).append(' ');
                toLog.append("data ").append(new String(widevineSchemeData.data == null ? new byte[0] : widevineSchemeData.data, kotlin.text.Charsets.UTF_8));

                toLog.toString();
            }
        }
    }
}
