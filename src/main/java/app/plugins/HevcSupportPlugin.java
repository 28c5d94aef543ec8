package app.plugins;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Map;

import m.m_2;
import m.p.y;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;
import org.jetbrains.annotations.NotNull;

public final class HevcSupportPlugin extends PluginBase {

    @NotNull
    public final String channelName = "com.melvato.plugins/supportHEVC";
    @NotNull
    public final Map<String, l_2<Object, Object>> handlers;
    public final boolean hevcSupported;

    /**
     * The codec list is scanned once here; later calls always return this stored result.
     */
    public HevcSupportPlugin() {
        // 1 is MediaCodecList.ALL_CODECS, as the label below says, so codecs outside the regular
        // playback set are included.
        MediaCodecInfo[] codecInfos = (new MediaCodecList(1)).getCodecInfos();
        j_2.b(codecInfos, "MediaCodecList(MediaCode\u2026st.ALL_CODECS).codecInfos");

        boolean hevcSupported = false;
        for (MediaCodecInfo it : codecInfos) {
            j_2.b(it, "it");
            // Stops at the first codec listing "video/hevc"; isEncoder is not checked, so an
            // encoder alone also sets the flag.
            if (m.p.f_2.f(it.getSupportedTypes(), "video/hevc")) {
                hevcSupported = true;
                break;
            }
        }
        this.hevcSupported = hevcSupported;

        final class FhdHevcCheck extends k_2 implements l_2<Object, Object> {
            FhdHevcCheck() {
                super(1);
            }

            public final boolean check(Object it) {
                return HevcSupportPlugin.this.hevcSupported;
            }

            @Override
            public Object b(Object o) {
                return check(o);
            }
        }
        // The UHD answer is always false, whatever the scan found.
        handlers = y.f(
                m_2.a("isSupportFhdHevc", new FhdHevcCheck()),
                m_2.a("isSupportUhdHevc", UhdHevcDisabled.INSTANCE)
        );
    }

    @Override
    @NotNull
    public String getChannelName() {
        return channelName;
    }

    @Override
    @NotNull
    public Map<String, l_2<Object, Object>> getHandlers() {
        return handlers;
    }
}
