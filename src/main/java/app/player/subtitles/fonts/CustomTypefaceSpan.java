/*
 * Span that forces one Typeface onto text. Both drawing and measuring set it, so text is laid out
 * with the same font metrics it is drawn with.
 */
package app.player.subtitles.fonts;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

public final class CustomTypefaceSpan extends MetricAffectingSpan {

    public final Typeface typeface;

    public CustomTypefaceSpan(@NotNull Typeface typeface) {
        super();
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        textPaint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint textPaint) {
        textPaint.setTypeface(typeface);
    }
}
