/*
 * Builds subtitle font spans from a single bundled font resource loaded through the stored
 * Context, and returns null whenever that font cannot be loaded.
 */
package app.player.subtitles.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import org.jetbrains.annotations.NotNull;

import app.di.AppIds;
import app.player.subtitles.FontSpanProvider;

public final class FontResourceSpanProvider implements FontSpanProvider {
    @NotNull
    public final Context context;

    public FontResourceSpanProvider(@NotNull Context context) {
        super();
        this.context = context;
    }

    @Nullable
    @Override
    public MetricAffectingSpan createFontSpan(@Nullable String font) {
        // The requested font name is ignored; the font resource is always used.
        Typeface typeface;
        // Any failure while loading the resource is caught and treated like a null font, so
        // callers get null instead of an exception.
        try {
            // The font is loaded again on every call; nothing is cached here.
            typeface = ResourcesCompat.getFont(this.context, AppIds.interFont);
        } catch (Throwable throwable) {
            typeface = null;
        }

        return typeface != null ? (MetricAffectingSpan)(new CustomTypefaceSpan(typeface)) : null;
    }
}
