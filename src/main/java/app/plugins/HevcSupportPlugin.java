/*
 * Tells callers on a named plugin channel whether the device can decode HEVC video. The codec list
 * is scanned once, in the constructor, and the answer is stored in hevcSupported. The handlers
 * read that stored flag and ignore their argument, so codecs added later are not seen. The full-HD
 * query returns the flag, while the UHD query goes through UhdHevcDisabled and always answers
 * false.
 */
package app.plugins;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.annotations.NotNull;

public final class HevcSupportPlugin extends PluginBase {

    @NotNull
    public final String channelName = "com.melvato.plugins/supportHEVC";
    @NotNull
    public final Map<String, Function1<Object, Object>> handlers;
    public final boolean hevcSupported;

    public HevcSupportPlugin() {
        // MediaCodecList(1) is ALL_CODECS, as the check message confirms, so the scan covers every
        // codec and not only the regular set.
        MediaCodecInfo[] codecInfos = (new MediaCodecList(1)).getCodecInfos();
        Intrinsics.checkNotNullExpressionValue(codecInfos, "MediaCodecList(MediaCode\u2026st.ALL_CODECS).codecInfos");

        boolean hevcSupported = false;
        for (MediaCodecInfo it : codecInfos) {
            Intrinsics.checkNotNullExpressionValue(it, "it");
            // Stops at the first decoder listing "video/hevc"; encoders are skipped, so an
            // encoder alone does not set the flag.
            if (!it.isEncoder() && kotlin.collections.ArraysKt.contains(it.getSupportedTypes(), "video/hevc")) {
                hevcSupported = true;
                break;
            }
        }
        this.hevcSupported = hevcSupported;

        // Reads the enclosing plugin's flag each time it runs, and invoke() boxes it as a Boolean.
        final class FhdHevcCheck extends Lambda<Object> implements Function1<Object, Object> {
            FhdHevcCheck() {
                super(1);
            }

            public final boolean check(Object it) {
                return HevcSupportPlugin.this.hevcSupported;
            }

            @Override
            public Object invoke(Object o) {
                return check(o);
            }
        }
        // Keys are the method names callers send. The map is built only after hevcSupported has
        // been assigned.
        handlers = MapsKt.mapOf(
                TuplesKt.to("isSupportFhdHevc", new FhdHevcCheck()),
                TuplesKt.to("isSupportUhdHevc", UhdHevcDisabled.INSTANCE)
        );
    }

    @Override
    @NotNull
    public String getChannelName() {
        return channelName;
    }

    @Override
    @NotNull
    public Map<String, Function1<Object, Object>> getHandlers() {
        return handlers;
    }
}
