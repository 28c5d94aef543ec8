package player.streaming.adaptive;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import channel.bridge.ChannelConfig;
import channel.bridge.MethodInvoker;

import f.j.a.b.z2.n_2;
import f.j.a.b.z2.s;

import k.a.e.a.i_2;

import m.k_2;
import m.u.d.j_2;

public final class ManifestHttpDataSourceFactory extends HttpDataSource.a {

    public final i_2 manifestChannel;
    public final MethodInvoker fetcher;

    public ManifestHttpDataSourceFactory(i_2 manifestMethodChannel) {
        j_2.f(manifestMethodChannel, "manifestMethodChannel");
        this.manifestChannel = manifestMethodChannel;
        this.fetcher = new MethodInvoker();
    }

    @Override
    public HttpDataSource b(HttpDataSource.c defaultRequestProperties) {
        j_2.f(defaultRequestProperties, "defaultRequestProperties");
        // Each call creates a new data source whose user agent is the channel prefix.
        return new ManifestHttpDataSource(ChannelConfig.INSTANCE.getChannelPrefix(), defaultRequestProperties);
    }

    public final class ManifestHttpDataSource extends s {

        public ManifestHttpDataSource(String userAgent, HttpDataSource.c defaultRequestProperties) {
            super(userAgent, 30000, 30000, false, defaultRequestProperties);
            j_2.f(userAgent, "userAgent");
        }

        @Override
        public long l(n_2 dataSpec) {
            j_2.f(dataSpec, "dataSpec");
            String segmentUrl = dataSpec.a.toString();
            j_2.b(segmentUrl, "dataSpec.uri.toString()");
            // Each open asks the manifest channel for a replacement for the requested url.
            String replaceUrl = (String) MethodInvoker.invokeMethod$default(fetcher, manifestChannel, "getSegmentUrl", segmentUrl, null, 8, null);
            // Without a replacement nothing is opened and the reported length is 0.
            if (replaceUrl != null) {
                // Open the replaced url, capturing a failure as a result that is rethrown below
                Object result;
                try {
                    m.j_2.a companion = m.j_2.p;
                    n_2.b replaceDataSpec = dataSpec.a();
                    replaceDataSpec.j(replaceUrl);
                    result = super.l(replaceDataSpec.a());
                    m.j_2.b(result);
                } catch (Throwable e) {
                    m.j_2.a companion = m.j_2.p;
                    result = k_2.a(e);
                    m.j_2.b(result);
                }

                if (m.j_2.d(result) != null) {
                    String message = "ExoPlayerDataSource.open url " + replaceUrl + " error:";
                }
                // A failure captured above is thrown again here, so callers see the exception from
                // opening the replaced url.
                k_2.b(result);
                // On success this is the parent's open result as a long.
                return ((Number) result).longValue();
            } else {
                return 0L;
            }
        }
    }
}
