/*
 * Subtitle decoder factory that builds TTML decoders itself and leaves format checks and all other
 * formats to ExoPlayer's default factory. For TTML it picks a base decoder, style-overriding or
 * plain, and a wrapper, live-position or font-span. Both choices come from the current
 * PlayerConfiguration, read again on each createDecoder call. The wrapper also receives a new
 * FontSpanProvider from the factory function.
 */
package app.player.subtitles;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.ttml.FontSpanTtmlDecoder;
import com.google.android.exoplayer2.text.ttml.LivePositionTtmlDecoder;
import com.google.android.exoplayer2.text.ttml.StyleOverridingTtmlDecoder;
import com.google.android.exoplayer2.text.ttml.TtmlDecoder;

import org.jetbrains.annotations.NotNull;

import player.config.PlayerConfiguration;
import kotlin.jvm.functions.Function0;

public final class TtmlAwareDecoderFactory implements SubtitleDecoderFactory {
    @NotNull
    public final Function0<FontSpanProvider> fontProviderFactory;
    @NotNull
    public final Function0<PlayerConfiguration> playerConfigProvider;

    /**
     * The unchecked cast holds because the function only returns values, and any subtype of
     * FontSpanProvider is a FontSpanProvider.
     */
    public TtmlAwareDecoderFactory(@NotNull Function0<? extends FontSpanProvider> fontTypefaceProviderFactory, @NotNull Function0<PlayerConfiguration> playerConfiguration) {
        super();
        this.fontProviderFactory = (Function0<FontSpanProvider>) fontTypefaceProviderFactory;
        this.playerConfigProvider = playerConfiguration;
    }

    @Override
    public boolean supportsFormat(@NotNull Format format) {
        // Accepts exactly what the default factory accepts.
        return SubtitleDecoderFactory.DEFAULT.supportsFormat(format);
    }

    @NotNull
    @Override
    public SubtitleDecoder createDecoder(@NotNull Format format) {
        String sampleMimeType = format.sampleMimeType;
        final SubtitleDecoder subtitleDecoder;
        // A null MIME type, like any type other than TTML, goes to the default factory.
        if (sampleMimeType != null) {
            switch (sampleMimeType) {
                case "application/ttml+xml":
                    final TtmlDecoder ttmlDecoder;
                    // Each of the two checks calls the configuration provider separately. For
                    // example, with style override on and live position off, the result is a
                    // FontSpanTtmlDecoder wrapping a StyleOverridingTtmlDecoder.
                    if (this.overrideSubtitleStyle()) {
                        ttmlDecoder = new StyleOverridingTtmlDecoder();
                    }
                    else {
                        ttmlDecoder = new TtmlDecoder();
                    }
                    // A fresh provider is requested for each decoder, so decoders do not share
                    // one.
                    FontSpanProvider typefaceProvider = this.fontProviderFactory.invoke();
                    if (!this.overrideSubtitlePositionForLive()) {
                        subtitleDecoder = new FontSpanTtmlDecoder(typefaceProvider, ttmlDecoder);
                        break;
                    }
                    subtitleDecoder = new LivePositionTtmlDecoder(typefaceProvider, ttmlDecoder);
                    break;
                default:
                    subtitleDecoder = SubtitleDecoderFactory.DEFAULT.createDecoder(format);
                    break;
            }
        }
        else {
            subtitleDecoder = SubtitleDecoderFactory.DEFAULT.createDecoder(format);
        }
        return subtitleDecoder;
    }

    public final boolean overrideSubtitlePositionForLive() {
        return this.playerConfigProvider.invoke().isOverrideSubtitlePositionForLive();
    }

    public final boolean overrideSubtitleStyle() {
        return this.playerConfigProvider.invoke().isOverrideSubtitleStyle();
    }
}
