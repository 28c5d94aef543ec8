/*
 * Reads loosely typed option values, as decoded from a Flutter method call, into player settings.
 * Each parse method accepts any object and treats it as a map only if it is one. A missing key or
 * a value of the wrong type falls back to a default, so malformed input gives defaults instead of
 * a cast exception. parseConfiguration builds a full PlayerConfiguration; the other methods pull
 * single values such as the URL, license data, a position or a track key.
 */
package app.player.debug;

import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Map;

import player.config.PlayerConfiguration;
import player.config.SubtitleBackground;
import player.track.filter.TrackKey;
import player.utils.PlaybackUtilsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerOptionsParser {
    /**
     * Fixed at construction; when false, "ac-3" is reported to the configuration as an unsupported
     * audio format.
     */
    public final boolean dolbyAudioSupported;

    public PlayerOptionsParser(boolean dolbyAudioSupported) {
        this.dolbyAudioSupported = dolbyAudioSupported;
    }

    public final PlayerConfiguration parseConfiguration(@Nullable Object options) {
        // A non-map argument, including null, leaves player null, and then every setting below
        // takes its default.
        Map<?, ?> player = options instanceof Map ? (Map<?, ?>) options : null;

        Object playerInfoValue = player != null ? player.get("playerInfo") : null;
        Boolean playerInfoBoolean = playerInfoValue instanceof Boolean ? (Boolean) playerInfoValue : null;
        // Only a real Boolean counts: a missing key or a string such as "true" yields false. The
        // later boolean flags follow the same rule.
        boolean playerInfoFlag = playerInfoBoolean != null ? playerInfoBoolean.booleanValue() : false;

        Object dolbyPreferredValue = player != null ? player.get("isDolbyPreferred") : null;
        Boolean dolbyPreferredBoolean = dolbyPreferredValue instanceof Boolean ? (Boolean) dolbyPreferredValue : null;
        boolean dolbyPreferred = dolbyPreferredBoolean != null ? dolbyPreferredBoolean.booleanValue() : false;

        Object backgroundValue = player != null ? player.get("subtitlesBackgroundVod") : null;
        String backgroundName = backgroundValue instanceof String ? (String) backgroundValue : null;
        // Tried against the TTML names of BACKGROUND, then OUTLINE_TEXT; any other value,
        // including null, ends as DEFAULT.
        SubtitleBackground subtitleBackground = SubtitleBackground.BACKGROUND;
        if (!Intrinsics.areEqual(backgroundName, subtitleBackground.getTtmlName())) {
            subtitleBackground = SubtitleBackground.OUTLINE_TEXT;
            if (!Intrinsics.areEqual(backgroundName, subtitleBackground.getTtmlName())) {
                subtitleBackground = SubtitleBackground.DEFAULT;
            }
        }

        Object fontValue = player != null ? player.get("subtitlesFontVod") : null;
        String fontName = fontValue instanceof String ? (String) fontValue : null;
        String subtitlesFont = fontName != null ? fontName : "";

        Object audioDescriptionValue = player != null ? player.get("audioDescriptionLanguages") : null;
        List audioDescriptionList = audioDescriptionValue instanceof List ? (List) audioDescriptionValue : null;
        // A missing or non-list value becomes an empty list. List elements are passed on without
        // checking their types.
        List audioDescriptionLanguages = audioDescriptionList != null ? audioDescriptionList : CollectionsKt.emptyList();

        Object hardOfHearingValue = player != null ? player.get("hardOfHearingSubtitleLanguages") : null;
        List hardOfHearingList = hardOfHearingValue instanceof List ? (List) hardOfHearingValue : null;
        List hardOfHearingLanguages = hardOfHearingList != null ? hardOfHearingList : CollectionsKt.emptyList();

        Object adBreaksValue = player != null ? player.get("expectedAdBreaksType") : null;
        String adBreaksName = adBreaksValue instanceof String ? (String) adBreaksValue : null;
        // Falls back to "none" when the key is absent or not a string.
        String expectedAdBreaksType = adBreaksName != null ? adBreaksName : "none";

        Object vodValue = player != null ? player.get("isVod") : null;
        Boolean vodBoolean = vodValue instanceof Boolean ? (Boolean) vodValue : null;
        boolean isVod = vodBoolean != null ? vodBoolean.booleanValue() : false;

        // The key text is matched exactly as written here.
        Object localRecordingValue = player != null ? player.get("isLocalRecordongManifestTransformaionNeeded") : null;
        Boolean localRecordingBoolean = localRecordingValue instanceof Boolean ? (Boolean) localRecordingValue : null;
        boolean localRecordingTransformationNeeded = localRecordingBoolean != null ? localRecordingBoolean.booleanValue() : false;

        Object persistencyValue = player != null ? player.get("licensePersistencyEnabled") : null;
        Boolean persistencyBoolean = persistencyValue instanceof Boolean ? (Boolean) persistencyValue : null;
        boolean licensePersistencyEnabled = persistencyBoolean != null ? persistencyBoolean.booleanValue() : false;

        Object widevineValue = player != null ? player.get("widevineFallback") : null;
        Boolean widevineBoolean = widevineValue instanceof Boolean ? (Boolean) widevineValue : null;
        boolean widevineFallback = widevineBoolean != null ? widevineBoolean.booleanValue() : false;

        Object renewValue = player != null ? player.get("renewLicenseBeforeExpiration") : null;
        Double renewDouble = renewValue instanceof Double ? (Double) renewValue : null;
        // Only a Double is accepted, and its fraction is cut off: 299.9 becomes 299. An Integer
        // value is not a Double, so it yields the default 300.
        int renewLicenseBeforeExpiration = renewDouble != null ? (int) renewDouble.doubleValue() : 300;

        Object contentTypeValue = player != null ? player.get("contentType") : null;
        String contentTypeName = contentTypeValue instanceof String ? (String) contentTypeValue : null;
        // contentType is only compared in the constructor call: "live" together with
        // licensePersistencyEnabled turns on persistency, and "ldvr" sets its own flag. The empty
        // default matches neither.
        String contentType = contentTypeName != null ? contentTypeName : "";

        Object preRollValue = player != null ? player.get("shouldParsePreRoll") : null;
        Boolean preRollBoolean = preRollValue instanceof Boolean ? (Boolean) preRollValue : null;
        boolean shouldParsePreRoll = preRollBoolean != null ? preRollBoolean.booleanValue() : false;

        Object ffwdValue = player != null ? player.get("isFfwdAdPlayerAvailable") : null;
        Boolean ffwdBoolean = ffwdValue instanceof Boolean ? (Boolean) ffwdValue : null;
        boolean ffwdAdPlayerAvailable = ffwdBoolean != null ? ffwdBoolean.booleanValue() : false;

        Object widthValue = player != null ? player.get("maxResolutionWidth") : null;
        Integer widthInteger = widthValue instanceof Integer ? (Integer) widthValue : null;
        // Only an Integer is accepted: a Double such as 1280.0 falls back to 1920, and the height
        // falls back to 1080 in the same way.
        int maxResolutionWidth = widthInteger != null ? widthInteger.intValue() : 1920;

        Object heightValue = player != null ? player.get("maxResolutionHeight") : null;
        Integer heightInteger = heightValue instanceof Integer ? (Integer) heightValue : null;
        int maxResolutionHeight = heightInteger != null ? heightInteger.intValue() : 1080;

        Object frameRateValue = player != null ? player.get("maxFrameRate") : null;
        Integer frameRateInteger = frameRateValue instanceof Integer ? (Integer) frameRateValue : null;
        int maxFrameRate = frameRateInteger != null ? frameRateInteger.intValue() : 0;
        // A zero frame rate, whether sent explicitly or defaulted, means no limit and becomes
        // Integer.MAX_VALUE.
        if (maxFrameRate == 0) {
            maxFrameRate = Integer.MAX_VALUE;
        }

        List<String> unsupportedAudioFormats = this.dolbyAudioSupported
                ? CollectionsKt.<String>emptyList()
                : CollectionsKt.listOf("ac-3");

        // 16888 marks the constructor parameters that keep their default values.
        return new PlayerConfiguration(maxResolutionWidth, maxResolutionHeight, maxFrameRate, 0, 0, 0, 0, false,
                false, playerInfoFlag, dolbyPreferred,
                unsupportedAudioFormats, subtitleBackground,
                subtitlesFont, false, audioDescriptionLanguages, hardOfHearingLanguages, expectedAdBreaksType,
                isVod, localRecordingTransformationNeeded,
                licensePersistencyEnabled && Intrinsics.areEqual("live", contentType), widevineFallback,
                renewLicenseBeforeExpiration, shouldParsePreRoll, ffwdAdPlayerAvailable,
                Intrinsics.areEqual("ldvr", contentType),
                16888, null
        );
    }

    @NotNull
    public final String parseLicenseData(@Nullable Object options) {
        Map<?, ?> map = options instanceof Map ? (Map<?, ?>) options : null;
        Object licenseData = map != null ? map.get("licenseData") : null;
        String licenseDataString = licenseData instanceof String ? (String) licenseData : null;
        return licenseDataString != null ? licenseDataString : "";
    }

    @NotNull
    public final String parseUrl(@Nullable Object options) {
        Map<?, ?> player = options instanceof Map ? (Map<?, ?>) options : null;
        Object url = player != null ? player.get("url") : null;
        String urlString = url instanceof String ? (String) url : null;
        return urlString != null ? urlString : "";
    }

    /**
     * Unlike the other parsers, this expects the option itself to be a Double, not a map. The
     * fraction is dropped before toMillis, so 12.7 and 12.0 give the same result; any other type
     * gives 0.
     */
    public final long parseDuration(@Nullable Object options) {
        Double duration = options instanceof Double ? (Double) options : null;
        return duration != null ? PlaybackUtilsKt.toMillis((long) duration.doubleValue()) : 0L;
    }

    @Nullable
    public final Long parsePosition(@Nullable Object options) {
        Map<?, ?> player = options instanceof Map ? (Map<?, ?>) options : null;
        Object position = player != null ? player.get("position") : null;
        Integer positionInSec = position instanceof Integer ? (Integer) position : null;
        return positionInSec != null ? Long.valueOf(PlaybackUtilsKt.toMillis(positionInSec.intValue())) : null;
    }

    @Nullable
    public final TrackKey parseMediaTrack(@Nullable Object options) {
        Map<?, ?> map = options instanceof Map ? (Map<?, ?>) options : null;
        TrackKey trackKey = null;
        if (map != null) {
            Object idValue = map.get("id");
            String idString = idValue instanceof String ? (String) idValue : null;
            String id = idString != null ? idString : "";

            Object languageValue = map.get("lang");
            String languageString = languageValue instanceof String ? (String) languageValue : null;
            String language = languageString != null ? languageString : "";

            trackKey = new TrackKey(id, language);
        }
        return trackKey;
    }

    @Nullable
    public final Double toDouble(@Nullable Object options) {
        return options instanceof Double ? (Double) options : null;
    }

    /**
     * Defaults to true, unlike the flags in parseConfiguration, which default to false.
     */
    public final boolean parseApplyKey(@Nullable Object options) {
        Map<?, ?> map = options instanceof Map ? (Map<?, ?>) options : null;
        Object applyKey = map != null ? map.get("apply_key") : null;
        Boolean applyKeyBoolean = applyKey instanceof Boolean ? (Boolean) applyKey : null;
        return applyKeyBoolean != null ? applyKeyBoolean.booleanValue() : true;
    }
}
