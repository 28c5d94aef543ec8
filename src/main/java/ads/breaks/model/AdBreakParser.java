/*
 * Contract for turning a DASH manifest and its raw bytes into named lists of timed ad breaks.
 */
package ads.breaks.model;

import java.util.List;
import java.util.Map;

public interface AdBreakParser {
    Object parse(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest, byte[] manifestBytes, kotlin.coroutines.Continuation<? super Map<String, ? extends List<? extends AdBreakTiming>>> continuation);
}
