/*
 * Converts a playback event into a string map with fixed key names, combining the application name
 * with the event's app version and dropping optional entries that carry no text.
 */
package conviva.model;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConvivaPlaybackEventKt {
    // Optional entries (errorCode, result, cause) are left out when null or empty
    public static final Map<String, String> toMap(ConvivaPlaybackEvent convivaPlaybackEvent, String applicationName) {
        Intrinsics.checkNotNullParameter(convivaPlaybackEvent, "$this$toMap");
        Intrinsics.checkNotNullParameter(applicationName, "applicationName");
        // Six fixed slots, one per possible key. A skipped entry stays null here and is removed at
        // the end.
        Pair<String, String>[] pairArr = new Pair[6];
        // category and contentId are always included, even when null, so the map can hold null
        // values under these two keys.
        pairArr[0] = TuplesKt.to("category", convivaPlaybackEvent.getCategory());
        pairArr[1] = TuplesKt.to("contentId", convivaPlaybackEvent.getContentId());
        // String concatenation turns a null version into the text null. Example: applicationName
        // Player and version 1.2 give Player 1.2.
        pairArr[2] = TuplesKt.to("appName", applicationName + ' ' + convivaPlaybackEvent.getAppVersion());
        CharSequence errorCode = convivaPlaybackEvent.getErrorCode();
        // z starts true and is cleared only at the cause check, where false means cause has text.
        boolean z = true;
        boolean errorCodeEmpty;
        if (errorCode == null || errorCode.length() == 0) {
            errorCodeEmpty = true;
        } else {
            errorCodeEmpty = false;
        }
        pairArr[3] = !errorCodeEmpty ? TuplesKt.to("errorCode", convivaPlaybackEvent.getErrorCode()) : null;
        CharSequence result = convivaPlaybackEvent.getResult();
        boolean resultEmpty;
        if (result == null || result.length() == 0) {
            resultEmpty = true;
        } else {
            resultEmpty = false;
        }
        pairArr[4] = !resultEmpty ? TuplesKt.to("result", convivaPlaybackEvent.getResult()) : null;
        CharSequence cause = convivaPlaybackEvent.getCause();
        if (cause != null && cause.length() != 0) {
            z = false;
        }
        pairArr[5] = !z ? TuplesKt.to("cause", convivaPlaybackEvent.getCause()) : null;
        // listOfNotNull drops the empty slots. The keys are all distinct, so no pair overwrites
        // another. Example: an empty errorCode and a null result leave four entries.
        return MapsKt.toMap(kotlin.collections.CollectionsKt.listOfNotNull(pairArr));
    }
}
