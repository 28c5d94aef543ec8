/*
 * Turns a loosely typed call argument into a ZalneRenConfig by reading fixed string keys from a
 * Map, and reads a single deep-link key the same way. Each string field falls back to "" and each
 * color to 0L when the key is absent, the input is not a Map, or the stored value has another
 * type, so parsing never throws on malformed input. Eight values form the nested ZalneRenParams
 * and the rest go straight into ZalneRenConfig.
 */
package app.auth.params;

import app.zalneren.config.ZalneRenConfig;
import app.zalneren.config.ZalneRenParams;

import java.util.Map;

public final class ParamsParser {
    /**
     * Stateless singleton: both methods depend only on their argument.
     */
    public static final ParamsParser INSTANCE = new ParamsParser();

    public final ZalneRenConfig parseAuthParams(Object rawCall) {
        // The raw Map leaves keys and values unchecked; anything other than a Map, including null,
        // leaves args null, so every field below takes its default.
        Map args = rawCall instanceof Map ? (Map)rawCall : null;
        // Read here but turned into a long only at the interaction color step further down.
        Object rawInteractionColor = args != null ? args.get("paramInteractionColor") : null;
        // "paramRedirectUri" fills the first ZalneRenParams argument, while the separate key
        // "redirectUri" below fills callbackUri.
        Object rawRedirectUri = args != null ? args.get("paramRedirectUri") : null;
        // Each string field follows this pattern: a missing key or a non-String value such as a
        // number becomes null and then "".
        String redirectUri = rawRedirectUri instanceof String ? (String)rawRedirectUri : null;
        if (redirectUri == null) {
            redirectUri = "";
        }

        Object rawTargetView = args != null ? args.get("paramTargetView") : null;
        String targetView = rawTargetView instanceof String ? (String)rawTargetView : null;
        if (targetView == null) {
            targetView = "";
        }

        Object rawUsername = args != null ? args.get("paramUsername") : null;
        String username = rawUsername instanceof String ? (String)rawUsername : null;
        if (username == null) {
            username = "";
        }

        Object rawPassword = args != null ? args.get("paramPassword") : null;
        String password = rawPassword instanceof String ? (String)rawPassword : null;
        if (password == null) {
            password = "";
        }

        Object rawError = args != null ? args.get("paramError") : null;
        String error = rawError instanceof String ? (String)rawError : null;
        if (error == null) {
            error = "";
        }

        Object rawColor = args != null ? args.get("paramWebViewColor") : null;
        // Only a boxed Long is accepted, so a number stored as Integer or Double yields 0; for
        // example 255 as Integer gives 0, while 255L gives 255.
        Long webViewColorLong = rawColor instanceof Long ? (Long)rawColor : null;
        long webViewColor = webViewColorLong != null ? webViewColorLong : 0L;

        Object rawCallback = args != null ? args.get("redirectUri") : null;
        String callbackUri = rawCallback instanceof String ? (String)rawCallback : null;
        if (callbackUri == null) {
            callbackUri = "";
        }

        Object rawHost = args != null ? args.get("zalneRenHost") : null;
        String host = rawHost instanceof String ? (String)rawHost : null;
        if (host == null) {
            host = "";
        }
        // The arguments are positional, so their order here must match the ZalneRenParams
        // constructor.
        ZalneRenParams params = new ZalneRenParams(redirectUri, targetView, username, password, error, webViewColor, callbackUri, host);

        // These five link and URI values go straight into ZalneRenConfig rather than into
        // ZalneRenParams.
        Object rawRegistration = args != null ? args.get("registrationLink") : null;
        String registrationLink = rawRegistration instanceof String ? (String)rawRegistration : null;
        if (registrationLink == null) {
            registrationLink = "";
        }

        Object rawRestorePassword = args != null ? args.get("restorePasswordLink") : null;
        String restorePasswordLink = rawRestorePassword instanceof String ? (String)rawRestorePassword : null;
        if (restorePasswordLink == null) {
            restorePasswordLink = "";
        }
        Object rawRestoreUsername = args != null ? args.get("restoreUsernameLink") : null;
        String restoreUsernameLink = rawRestoreUsername instanceof String ? (String)rawRestoreUsername : null;
        if (restoreUsernameLink == null) {
            restoreUsernameLink = "";
        }
        Object rawVerificationReceived = args != null ? args.get("verificationReceivedUri") : null;
        String verificationReceivedUri = rawVerificationReceived instanceof String ? (String)rawVerificationReceived : null;
        if (verificationReceivedUri == null) {
            verificationReceivedUri = "";
        }
        Object rawVerificationFinal = args != null ? args.get("verificationFinalUri") : null;
        String verificationFinalUri = rawVerificationFinal instanceof String ? (String)rawVerificationFinal : null;
        if (verificationFinalUri == null) {
            verificationFinalUri = "";
        }

        // Applies the same Long-only rule as the other colors to the value read at the top of the
        // method.
        Long interactionLong = rawInteractionColor instanceof Long ? (Long)rawInteractionColor : null;
        long interactionColor = interactionLong != null ? interactionLong : 0L;

        Object rawHoverColor = args != null ? args.get("paramHoverColor") : null;
        Long hoverLong = rawHoverColor instanceof Long ? (Long)rawHoverColor : null;
        long hoverColor = hoverLong != null ? hoverLong : 0L;

        Object rawHeaderTextColor = args != null ? args.get("paramHeaderTextColor") : null;
        Long headerTextColorLong = rawHeaderTextColor instanceof Long ? (Long)rawHeaderTextColor : null;
        long headerTextColor = headerTextColorLong != null ? headerTextColorLong : 0L;

        Object rawHeaderButtonValue = args != null ? args.get("paramHeaderButtonValue") : null;
        String headerButtonValue = rawHeaderButtonValue instanceof String ? (String)rawHeaderButtonValue : null;
        if (headerButtonValue == null) {
            headerButtonValue = "";
        }
        Object rawHeaderTextValue = args != null ? args.get("paramHeaderTextValue") : null;
        String headerTextValue = rawHeaderTextValue instanceof String ? (String)rawHeaderTextValue : null;
        if (headerTextValue == null) {
            headerTextValue = "";
        }
        // The arguments are positional and must match the ZalneRenConfig constructor; header text
        // comes before header button here, although they were read in the opposite order.
        return new ZalneRenConfig(
                params,
                registrationLink,
                restorePasswordLink,
                restoreUsernameLink,
                verificationReceivedUri,
                verificationFinalUri,
                interactionColor,
                hoverColor,
                headerTextColor,
                headerTextValue,
                headerButtonValue
        );
    }

    /**
     * Returns the String under "deepLinkKey"; for example {deepLinkKey=abc} gives "abc", while a
     * non-Map input, a missing key or a non-String value gives "".
     */
    public final String parseDeepLinkKey(Object rawKey) {
        Map keyMap = rawKey instanceof Map ? (Map)rawKey : null;
        Object value = keyMap != null ? keyMap.get("deepLinkKey") : null;
        String key = value instanceof String ? (String)value : null;
        return key != null ? key : "";
    }
}
