package player.subtitles;

import android.content.Context;
import android.os.Looper;

import f.j.a.b.a2;
import f.j.a.b.w2.g_2;
import f.j.a.b.w2.k_2;
import f.j.a.b.z0;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class SubtitleRenderersFactory extends z0 {

    public final g_2 subtitlesFactory;

    public SubtitleRenderersFactory(Context context, g_2 subtitlesFactory) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(subtitlesFactory, "subtitlesFactory");
        this.subtitlesFactory = subtitlesFactory;
    }

    @Override
    public void g(Context context, f.j.a.b.w2.j_2 output, Looper outputLooper,
                     int extensionRendererMode, ArrayList<a2> out) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(output, "output");
        Intrinsics.checkNotNullParameter(outputLooper, "outputLooper");
        Intrinsics.checkNotNullParameter(out, "out");
        out.add(new k_2(output, outputLooper, this.subtitlesFactory));
    }
}
