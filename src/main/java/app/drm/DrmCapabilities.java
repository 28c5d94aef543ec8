/*
 * Reports the device's DRM support as strings: which of four crypto schemes the platform MediaDrm
 * accepts, the security levels held by a DrmInfoHolder, and a fixed scheme label. The holder is
 * fetched lazily from Koin's root scope on the first getInfo() call, so constructing this class
 * does not resolve it, and later accessors reuse the same holder. resetInfo() forwards to the
 * holder's adjustDrmLevel(), so level values read afterwards reflect whatever state that call
 * leaves in the holder.
 */
package app.drm;

import android.media.MediaDrm;

import com.google.android.exoplayer2.C;
import player.drm.DrmInfoHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class DrmCapabilities implements org.koin.core.component.KoinComponent {

    /**
     * Resolved by InfoLazyInitializer on the first getValue() and cached after that; Kotlin's
     * default lazy mode synchronizes that first resolution.
     */
    public final Lazy infoLazy$delegate;

    public DrmCapabilities() {
        org.koin.core.scope.Scope scope = getKoin().getScopeRegistry().getRootScope();
        infoLazy$delegate = LazyKt.lazy(new InfoLazyInitializer(scope, null, null));
    }

    @NotNull
    public final String getDeviceName() {
        // Returns the holder's current security level, not a device model name.
        return getInfo().getCurrentWideVineDeviceSecurityLevel();
    }

    public final DrmInfoHolder getInfo() {
        return (DrmInfoHolder) infoLazy$delegate.getValue();
    }

    @NotNull
    public final String getSupportedSchemes() {
        // Each pair links a scheme UUID to the label written into the result, and list order sets
        // output order.
        Iterable pairs = kotlin.collections.CollectionsKt.listOf(
                TuplesKt.to(C.WIDEVINE_UUID, DrmScheme.Widevine.getValue()),
                TuplesKt.to(C.CLEARKEY_UUID, DrmScheme.ClearKey.getValue()),
                TuplesKt.to(C.COMMON_PSSH_UUID, DrmScheme.W3C.getValue()),
                TuplesKt.to(C.PLAYREADY_UUID, DrmScheme.PlayReady.getValue())
        );
        Collection supported = new ArrayList();

        Iterator iterator = pairs.iterator();

        while (iterator.hasNext()) {
            Pair pair = (Pair) iterator.next();
            UUID id = (UUID) pair.getFirst();
            String name = (String) pair.getSecond();

            if (MediaDrm.isCryptoSchemeSupported(id)) {
                supported.add(name);
            }
        }

        // Comma-joined with no prefix or suffix and no limit (-1). For example, if only the first
        // two schemes are supported this gives "Widevine,ClearKey", and if none are supported it
        // gives an empty string.
        String supportedCrypto = CollectionsKt.joinToString(supported, ",", "", "", -1, "...", null);

        String securityLevel = getInfo().getInitialWideVineDeviceSecurityLevel();
        StringBuilder builder = new StringBuilder();
        // Every part present except the last is followed by "|". For example, a level string L,
        // Widevine supported and the list "Widevine,ClearKey" give
        // "L|widevine_hgo|Widevine,ClearKey". An empty level with nothing supported gives an empty
        // string.
        if (securityLevel.length() > 0) {
            builder.append(securityLevel);
            builder.append("|");
        }

        // Same test as the first pair in the loop, so the widevine_hgo marker appears exactly when
        // Widevine is also in the scheme list.
        if (MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)) {
            builder.append("widevine_hgo");
            builder.append("|");
        }

        if (supportedCrypto.length() > 0) {
            builder.append(supportedCrypto);
        }

        String result = builder.toString();
        Intrinsics.checkNotNullExpressionValue(result, "builder.toString()");
        return result;
    }

    @NotNull
    public final String getWidevineName() {
        return DrmScheme.Widevine.getValue();
    }

    @NotNull
    public final String getSystemId() {
        // Returns the initial security level, which is also the first part of
        // getSupportedSchemes(), unlike getDeviceName(), which reads the current level.
        return getInfo().getInitialWideVineDeviceSecurityLevel();
    }

    public final void resetInfo() {
        getInfo().adjustDrmLevel();
    }

    @Override
    @NotNull
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }
}
