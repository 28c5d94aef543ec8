package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Stand-in for ExoPlayer 2.14.1's DashUtil: loads a manifest, and a format with the PSSH boxes of its init segment. */
public final class DashUtil {
    private DashUtil() {
    }

    public static DashManifest loadManifest(DataSource dataSource, Uri uri) throws IOException {
        return ParsingLoadable.load(dataSource, new DashManifestParser(), uri);
    }

    /**
     * The format of the period's first video representation (else audio), with the PSSH boxes found
     * in its initialization segment added after the manifest's own scheme data.
     */
    public static Format loadFormatWithDrmInitData(DataSource dataSource, Period period) throws IOException {
        Representation representation = firstRepresentation(period, C.TRACK_TYPE_VIDEO);
        if (representation == null) {
            representation = firstRepresentation(period, C.TRACK_TYPE_AUDIO);
            if (representation == null) {
                return null;
            }
        }
        Format format = representation.format;
        RangedUri initialization = representation.getInitializationUri();
        if (initialization == null) {
            return format;
        }
        byte[] data = load(dataSource, new DataSpec(initialization.resolveUri(representation.baseUrl),
                initialization.start, initialization.length));
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        for (int i = 0; format.drmInitData != null && i < format.drmInitData.schemeDataCount; i++) {
            schemeDatas.add(format.drmInitData.get(i));
        }
        for (DrmInitData.SchemeData pssh : psshBoxes(ByteBuffer.wrap(data))) {
            if (!schemeDatas.contains(pssh)) {
                schemeDatas.add(pssh);
            }
        }
        return schemeDatas.isEmpty() ? format : format.copyWithDrmInitData(new DrmInitData("cenc", schemeDatas));
    }

    private static Representation firstRepresentation(Period period, int type) {
        int index = period.getAdaptationSetIndex(type);
        if (index == C.INDEX_UNSET) {
            return null;
        }
        List<Representation> representations = period.adaptationSets.get(index).representations;
        return representations.isEmpty() ? null : representations.get(0);
    }

    private static byte[] load(DataSource dataSource, DataSpec dataSpec) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dataSource.open(dataSpec);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        return out.toByteArray();
    }

    /** The pssh boxes among the boxes in data, looking into moov and moof. */
    private static List<DrmInitData.SchemeData> psshBoxes(ByteBuffer data) {
        List<DrmInitData.SchemeData> found = new ArrayList<>();
        while (data.remaining() >= 8) {
            int start = data.position();
            long size = data.getInt() & 0xFFFFFFFFL;
            String type = new String(new byte[] {data.get(), data.get(), data.get(), data.get()});
            if (size < 8 || size > data.limit() - start) {
                break;
            }
            ByteBuffer box = (ByteBuffer) data.duplicate().position(start).limit((int) (start + size));
            if (type.equals("moov") || type.equals("moof")) {
                found.addAll(psshBoxes((ByteBuffer) box.slice().position(8)));
            } else if (type.equals("pssh") && size >= 32) {
                box.position(start + 12);
                UUID uuid = new UUID(box.getLong(), box.getLong());
                byte[] atom = Arrays.copyOfRange(data.array(), data.arrayOffset() + start, data.arrayOffset() + start + (int) size);
                found.add(new DrmInitData.SchemeData(uuid, null, "video/mp4", atom));
            }
            data.position((int) (start + size));
        }
        return found;
    }
}
