/*
 * Builds the player's renderers like DefaultRenderersFactory, but replaces its text renderer setup
 * with one TextRenderer that decodes subtitles through the SubtitleDecoderFactory passed in.
 */
package player.subtitles;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.DefaultRenderersFactory;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class SubtitleRenderersFactory extends DefaultRenderersFactory {

    public final SubtitleDecoderFactory subtitlesFactory;

    public SubtitleRenderersFactory(Context context, SubtitleDecoderFactory subtitlesFactory) {
        // Java requires super first, so the null checks run after the base constructor.
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(subtitlesFactory, "subtitlesFactory");
        this.subtitlesFactory = subtitlesFactory;
    }

    @Override
    public void buildTextRenderers(Context context, TextOutput output, Looper outputLooper,
                     int extensionRendererMode, ArrayList<Renderer> out) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(output, "output");
        Intrinsics.checkNotNullParameter(outputLooper, "outputLooper");
        Intrinsics.checkNotNullParameter(out, "out");
        // Exactly one text renderer is added. extensionRendererMode and context are not used, so
        // no extension text renderers come from here.
        out.add(new TextRenderer(output, outputLooper, this.subtitlesFactory));
    }
}
