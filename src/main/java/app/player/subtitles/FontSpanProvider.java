/*
 * Contract for turning a subtitle font name into a text span, or null.
 */
package app.player.subtitles;

import android.text.style.MetricAffectingSpan;

import androidx.annotation.Nullable;

public interface FontSpanProvider {
    @Nullable
    MetricAffectingSpan createFontSpan(@Nullable String font);
}
