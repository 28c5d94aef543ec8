/*
 * Creates HTTP data sources whose open first asks the Flutter side, through manifestChannel's
 * "getSegmentUrl" method, for a replacement for each request url, then opens that url through
 * DefaultHttpDataSource. All sources from one factory share its channel and fetcher, since
 * ManifestHttpDataSource is an inner class using the outer instance's fields.
 */
package player.streaming.adaptive;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import channel.bridge.ChannelConfig;
import channel.bridge.MethodInvoker;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class ManifestHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    public final MethodChannel manifestChannel;
    public final MethodInvoker fetcher;

    public ManifestHttpDataSourceFactory(MethodChannel manifestMethodChannel) {
        Intrinsics.checkNotNullParameter(manifestMethodChannel, "manifestMethodChannel");
        this.manifestChannel = manifestMethodChannel;
        this.fetcher = new MethodInvoker();
    }

    @Override
    public HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        Intrinsics.checkNotNullParameter(defaultRequestProperties, "defaultRequestProperties");
        // The user agent is the ChannelConfig channel prefix, and the base factory's default
        // request properties are carried into each source.
        return new ManifestHttpDataSource(ChannelConfig.INSTANCE.getChannelPrefix(), defaultRequestProperties);
    }

    public final class ManifestHttpDataSource extends DefaultHttpDataSource {

        public ManifestHttpDataSource(String userAgent, HttpDataSource.RequestProperties defaultRequestProperties) {
            // Sets 30000 ms connect and read timeouts; false disallows redirects that switch
            // between http and https.
            super(userAgent, 30000, 30000, false, defaultRequestProperties);
            Intrinsics.checkNotNullParameter(userAgent, "userAgent");
        }

        @Override
        public long open(DataSpec dataSpec) {
            Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
            String segmentUrl = dataSpec.uri.toString();
            Intrinsics.checkNotNullExpressionValue(segmentUrl, "dataSpec.uri.toString()");
            // Called on every open with the full request url. The reply is cast to String, so a
            // non-string reply fails with ClassCastException.
            String replaceUrl = (String) MethodInvoker.invokeBlocking$default(fetcher, manifestChannel, "getSegmentUrl", segmentUrl, null, 8, null);
            // Without a replacement the original url is opened.
            if (replaceUrl == null) {
                replaceUrl = segmentUrl;
            }
            if (replaceUrl != null) {
                // Open the replaced url, capturing a failure as a result that is rethrown below
                Object result;
                try {
                    // buildUpon keeps the position, length, headers and other fields of the
                    // request; only the uri changes.
                    DataSpec.Builder replaceDataSpec = dataSpec.buildUpon();
                    replaceDataSpec.setUri(replaceUrl);
                    result = super.open(replaceDataSpec.build());
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }

                // Rethrows the captured failure unchanged. On success, result holds the Long
                // length that super.open returned.
                ResultKt.throwOnFailure(result);
                return ((Number) result).longValue();
            } else {
                return 0L;
            }
        }
    }
}
