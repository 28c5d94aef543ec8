package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.ArrayList;

/** Stand-in for ExoPlayer 2.14.1's DefaultRenderersFactory: builds the text renderers, the only ones the project changes. */
public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, TextOutput textRendererOutput) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        buildTextRenderers(context, textRendererOutput, eventHandler.getLooper(), EXTENSION_RENDERER_MODE_OFF, renderers);
        return renderers.toArray(new Renderer[0]);
    }

    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode,
            ArrayList<Renderer> out) {
        out.add(new TextRenderer(output, outputLooper, SubtitleDecoderFactory.DEFAULT));
    }
}
