package ads.breaks.model;

import java.util.List;
import java.util.Map;

/**
 * Receives both the parsed manifest and its raw bytes. The result maps a category name to its
 * break timings.
 */
public interface AdBreakParser {
    Object parse(f.j.a.b.v2.v0.k.b manifest, byte[] manifestBytes, kotlin.coroutines.Continuation<? super Map<String, ? extends List<? extends AdBreakTiming>>> continuation);
}
