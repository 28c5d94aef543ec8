/*
 * Maps a font family name to a TypefaceSpan; a null name yields no span.
 */
package app.player.subtitles;

import android.text.style.MetricAffectingSpan;
import android.text.style.TypefaceSpan;

import androidx.annotation.Nullable;

public class TypefaceSpanProvider implements FontSpanProvider {

    @Override
    public MetricAffectingSpan createFontSpan(@Nullable String font) {
        return font != null ? new TypefaceSpan(font) : null;
    }
}
