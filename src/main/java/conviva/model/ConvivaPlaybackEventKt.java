package conviva.model;

import java.util.Map;

import m.i_2;
import m.m_2;
import m.p.y;
import m.u.d.j_2;

public final class ConvivaPlaybackEventKt {
    // Optional entries (errorCode, result, cause) are left out when null or empty
    public static final Map<String, String> toMap(ConvivaPlaybackEvent convivaPlaybackEvent, String applicationName) {
        // category and contentId are always put into the map, even when they are null or empty;
        // only the last three slots of the six-slot array can end up null.
        j_2.f(convivaPlaybackEvent, "$this$toMap");
        j_2.f(applicationName, "applicationName");
        i_2<String, String>[] pairArr = new i_2[6];
        pairArr[0] = m_2.a("category", convivaPlaybackEvent.getCategory());
        pairArr[1] = m_2.a("contentId", convivaPlaybackEvent.getContentId());
        // The name and version are joined with one space, so "App" and "1.2" give "App 1.2", and a
        // null version gives "App null" through string concatenation.
        pairArr[2] = m_2.a("appName", applicationName + ' ' + convivaPlaybackEvent.getAppVersion());
        CharSequence errorCode = convivaPlaybackEvent.getErrorCode();
        // z starts as true and becomes false only when cause is non-null and non-empty, which is
        // the same test used for errorCode and result above.
        boolean z = true;
        boolean errorCodeEmpty;
        if (errorCode == null || errorCode.length() == 0) {
            errorCodeEmpty = true;
        } else {
            errorCodeEmpty = false;
        }
        pairArr[3] = !errorCodeEmpty ? m_2.a("errorCode", convivaPlaybackEvent.getErrorCode()) : null;
        CharSequence result = convivaPlaybackEvent.getResult();
        boolean resultEmpty;
        if (result == null || result.length() == 0) {
            resultEmpty = true;
        } else {
            resultEmpty = false;
        }
        pairArr[4] = !resultEmpty ? m_2.a("result", convivaPlaybackEvent.getResult()) : null;
        CharSequence cause = convivaPlaybackEvent.getCause();
        if (cause != null && cause.length() != 0) {
            z = false;
        }
        pairArr[5] = !z ? m_2.a("cause", convivaPlaybackEvent.getCause()) : null;
        return y.k(m.p.i_2.h(pairArr));
    }
}
