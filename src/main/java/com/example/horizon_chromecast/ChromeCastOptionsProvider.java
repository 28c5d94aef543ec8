/*
 * Supplies the Cast framework with its options, taking the receiver app id and the notification's
 * target activity and small icon from an ActionSpec resolved through Koin. The ActionSpec is
 * looked up from the Koin root scope on first use and then reused, so Koin must already be started
 * when getCastOptions runs. Media notifications get play/pause and disconnect buttons, and a
 * nested image picker chooses artwork from the media metadata.
 */
package com.example.horizon_chromecast;

import android.content.Context;
import android.net.Uri;

import channel.bridge.ActionSpec;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.koin.core.component.KoinComponent;

public final class ChromeCastOptionsProvider implements OptionsProvider, KoinComponent {

    /**
     * Holds the Koin-backed initializer; the first getValue runs the lookup and later calls return
     * the cached result.
     */
    public final Lazy actionSpec;

    public ChromeCastOptionsProvider() {
        // A null qualifier and null parameters request the default ActionSpec binding from the
        // root scope.
        this.actionSpec = LazyKt.lazy(new CastInstanceResolver(getKoin().getScopeRegistry().getRootScope(), null, null));
    }

    public final ActionSpec getActionSpec() {
        return (ActionSpec) this.actionSpec.getValue();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here means no additional session providers are offered.
        return null;
    }

    @Override
    public com.google.android.gms.cast.framework.CastOptions getCastOptions(Context context) {
        com.google.android.gms.cast.framework.media.NotificationOptions.Builder controlsBuilder = new com.google.android.gms.cast.framework.media.NotificationOptions.Builder();
        controlsBuilder.setTargetActivityClassName(getActionSpec().getLaunchActivityClassName());
        controlsBuilder.setSmallIconDrawableResId(getActionSpec().getSmallIconRes());
        // The int array lists indices into the action list to show in the compact notification
        // view, so both actions appear there.
        controlsBuilder.setActions(CollectionsKt.listOf(new String[]{
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.DISCONNECT"
        }), new int[]{0, 1});
        com.google.android.gms.cast.framework.media.NotificationOptions controls = controlsBuilder.build();

        com.google.android.gms.cast.framework.media.CastMediaOptions.Builder mediaBuilder = new com.google.android.gms.cast.framework.media.CastMediaOptions.Builder();
        mediaBuilder.setImagePicker(new CastImagePicker());
        mediaBuilder.setNotificationOptions(controls);
        com.google.android.gms.cast.framework.media.CastMediaOptions mediaOptions = mediaBuilder.build();

        com.google.android.gms.cast.framework.CastOptions.Builder castOptionsBuilder = new com.google.android.gms.cast.framework.CastOptions.Builder();
        castOptionsBuilder.setReceiverApplicationId(getActionSpec().getCastReceiverAppId());
        LaunchOptions.Builder subOptionsBuilder = new LaunchOptions.Builder();
        // Relaunching the receiver even when it is already running, together with stopping it when
        // the session ends, ties the receiver's lifetime to each session.
        subOptionsBuilder.setRelaunchIfRunning(true);
        LaunchOptions launchOptions = subOptionsBuilder.build();
        castOptionsBuilder.setLaunchOptions(launchOptions);
        castOptionsBuilder.setStopReceiverApplicationWhenEndingSession(true);
        castOptionsBuilder.setCastMediaOptions(mediaOptions);
        com.google.android.gms.cast.framework.CastOptions options = castOptionsBuilder.build();

        return options;
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    public static final class CastImagePicker extends com.google.android.gms.cast.framework.media.ImagePicker {
        @Override // com.google.android.gms.cast.framework.media.ImagePicker
        public com.google.android.gms.common.images.WebImage onPickImage(MediaMetadata mediaMetadata, com.google.android.gms.cast.framework.media.ImageHints imageHints) {
            Intrinsics.checkNotNullParameter(imageHints, "imageHints");
            // A null metadata object, or one with no images, falls back to a WebImage with an
            // empty Uri instead of null.
            if (mediaMetadata != null && mediaMetadata.hasImages()) {
                // With exactly one image, index 0 is returned whatever the hint; three images with
                // hint type 0 also give index 0.
                List images = mediaMetadata.getImages();
                // With several images, a non-zero hint type selects the second one
                return images.size() != 1 ? (com.google.android.gms.common.images.WebImage) (imageHints.getType() != 0 ? images.get(1) : images.get(0)) : (com.google.android.gms.common.images.WebImage) images.get(0);
            } else {
                return new com.google.android.gms.common.images.WebImage(Uri.EMPTY);
            }
        }
    }
}
