/*
 * Holds an immutable set of playback settings: display limits, buffer durations, subtitle styling,
 * language lists, ad and licensing options and several feature flags. The full constructor
 * null-checks its six reference arguments and stores all 26 values. The mask constructor first
 * replaces chosen arguments with defaults and then delegates to it, and the no-argument
 * constructor asks for every default. equals and hashCode cover the same 26 fields in the same
 * order, so instances behave as value objects in hash-based collections, and toString prints every
 * field as a name=value pair.
 */
package player.config;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerConfiguration {
    /**
     * Ad break mode string; the mask constructor defaults it to "none".
     */
    public final String adBreakType;
    public final List<String> audioDescriptionLanguages;
    /**
     * Both buffer-for-playback values default to 2000 in the mask constructor.
     */
    public final int bufferForPlaybackAfterRebufferMillis;
    public final int bufferForPlaybackMillis;
    /**
     * Display width and height, like maxFrameRate, default to Integer.MAX_VALUE, so an unset limit
     * is never smaller than any other int value.
     */
    public final int displayHeight;
    public final int displayWidth;
    /**
     * Hard-of-hearing and audio-description language lists both default to empty lists, so an
     * empty list, not null, is their unset state.
     */
    public final List<String> hardOfHearingSubtitleLanguages;
    public final boolean isDolbyAudioPreferred;
    public final boolean isDynamicParserShouldBeUsed;
    public final boolean isFfwdAdPlayerAvailable;
    public final boolean isLicensePersistencyEnabled;
    public final boolean isLocalRecordingManifestTransformationNeeded;
    public final boolean isLocalRecordingPlayback;
    public final boolean isOverrideSubtitlePositionForLive;
    public final boolean isOverrideSubtitleStyle;
    public final boolean isPlayerInfoShouldBeProvided;
    public final boolean isVod;
    public final boolean isWidevineFallbackEnabled;
    /**
     * Defaults to 50000, while minBufferTimeMillis defaults to 15000.
     */
    public final int maxBufferTimeMillis;
    public final int maxFrameRate;
    public final int minBufferTimeMillis;
    /**
     * Defaults to 300 in the mask constructor.
     */
    public final int renewLicenseBeforeExpirationSec;
    public final boolean shouldParsePreRoll;
    /**
     * Also decides the default of isOverrideSubtitleStyle: when that flag is left to default, it
     * becomes true exactly when this background is not DEFAULT.
     */
    public final SubtitleBackground subtitleBackgroundVOD;
    /**
     * Defaults to an empty string; this class has no getter for it, so callers read the public
     * field, as they do for isFfwdAdPlayerAvailable.
     */
    public final String subtitleFontVOD;
    /**
     * Defaults to an empty list and is stored as the caller's reference, so later changes to that
     * list show through this field and change hashCode.
     */
    public final List<String> unsupportedCodecList;

    /**
     * Passes mask 67108863, which is 2^26 - 1 and so has all 26 low bits set. Every argument is
     * therefore replaced by its default, which is why the nulls passed for the lists and strings
     * never reach the null checks. The resulting isOverrideSubtitleStyle is false, because the
     * default background is DEFAULT.
     */
    public PlayerConfiguration() {
        this(0, 0, 0, 0, 0, 0, 0, false, false, false, false, null, null, null, false, null, null, null, false, false, false, false, 0, false, false, false, 67108863, null);
    }

    /**
     * Rejects null for the three lists, the background, the font and adBreakType through
     * checkNotNullParameter, which throws before any field is set, so a constructed instance never
     * holds null in those fields. Numbers are stored without range checks, so zero or negative
     * durations pass through unchanged.
     */
    public PlayerConfiguration(int displayWidth, int displayHeight, int maxFrameRate, int minBufferTimeMillis, int maxBufferTimeMillis, int bufferForPlaybackMillis, int bufferForPlaybackAfterRebufferMillis, boolean isOverrideSubtitlePositionForLive, boolean isDynamicParserShouldBeUsed, boolean isPlayerInfoShouldBeProvided, boolean isDolbyAudioPreferred, List<String> unsupportedCodecList, SubtitleBackground subtitleBackgroundVOD, String subtitleFontVOD, boolean isOverrideSubtitleStyle, List<String> audioDescriptionLanguages, List<String> hardOfHearingSubtitleLanguages, String adBreakType, boolean isVod, boolean isLocalRecordingManifestTransformationNeeded, boolean isLicensePersistencyEnabled, boolean isWidevineFallbackEnabled, int renewLicenseBeforeExpirationSec, boolean shouldParsePreRoll, boolean isFfwdAdPlayerAvailable, boolean isLocalRecordingPlayback) {
        // The checks run in parameter order, so when several arguments are null only the first
        // one's name, starting with unsupportedCodecList, appears in the exception.
        Intrinsics.checkNotNullParameter(unsupportedCodecList, "unsupportedCodecList");
        Intrinsics.checkNotNullParameter(subtitleBackgroundVOD, "subtitleBackgroundVOD");
        Intrinsics.checkNotNullParameter(subtitleFontVOD, "subtitleFontVOD");
        Intrinsics.checkNotNullParameter(audioDescriptionLanguages, "audioDescriptionLanguages");
        Intrinsics.checkNotNullParameter(hardOfHearingSubtitleLanguages, "hardOfHearingSubtitleLanguages");
        Intrinsics.checkNotNullParameter(adBreakType, "adBreakType");
        // Fields are assigned in parameter order, the same order that hashCode, equals and
        // toString use; a new field has to be added to all four in step.
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.maxFrameRate = maxFrameRate;
        this.minBufferTimeMillis = minBufferTimeMillis;
        this.maxBufferTimeMillis = maxBufferTimeMillis;
        this.bufferForPlaybackMillis = bufferForPlaybackMillis;
        this.bufferForPlaybackAfterRebufferMillis = bufferForPlaybackAfterRebufferMillis;
        this.isOverrideSubtitlePositionForLive = isOverrideSubtitlePositionForLive;
        this.isDynamicParserShouldBeUsed = isDynamicParserShouldBeUsed;
        this.isPlayerInfoShouldBeProvided = isPlayerInfoShouldBeProvided;
        this.isDolbyAudioPreferred = isDolbyAudioPreferred;
        this.unsupportedCodecList = unsupportedCodecList;
        this.subtitleBackgroundVOD = subtitleBackgroundVOD;
        this.subtitleFontVOD = subtitleFontVOD;
        this.isOverrideSubtitleStyle = isOverrideSubtitleStyle;
        this.audioDescriptionLanguages = audioDescriptionLanguages;
        this.hardOfHearingSubtitleLanguages = hardOfHearingSubtitleLanguages;
        this.adBreakType = adBreakType;
        this.isVod = isVod;
        this.isLocalRecordingManifestTransformationNeeded = isLocalRecordingManifestTransformationNeeded;
        this.isLicensePersistencyEnabled = isLicensePersistencyEnabled;
        this.isWidevineFallbackEnabled = isWidevineFallbackEnabled;
        this.renewLicenseBeforeExpirationSec = renewLicenseBeforeExpirationSec;
        this.shouldParsePreRoll = shouldParsePreRoll;
        this.isFfwdAdPlayerAvailable = isFfwdAdPlayerAvailable;
        this.isLocalRecordingPlayback = isLocalRecordingPlayback;
    }

    // Every argument whose bit is set in defaultsMask is replaced by its default value.
    public PlayerConfiguration(int displayWidth, int displayHeight, int maxFrameRate, int minBufferTimeMillis, int maxBufferTimeMillis, int bufferForPlaybackMillis, int bufferForPlaybackAfterRebufferMillis, boolean isOverrideSubtitlePositionForLive, boolean isDynamicParserShouldBeUsed, boolean isPlayerInfoShouldBeProvided, boolean isDolbyAudioPreferred, List unsupportedCodecList, SubtitleBackground subtitleBackgroundVOD, String subtitleFontVOD, boolean isOverrideSubtitleStyle, List audioDescriptionLanguages, List hardOfHearingSubtitleLanguages, String adBreakType, boolean isVod, boolean isLocalRecordingManifestTransformationNeeded, boolean isLicensePersistencyEnabled, boolean isWidevineFallbackEnabled, int renewLicenseBeforeExpirationSec, boolean shouldParsePreRoll, boolean isFfwdAdPlayerAvailable, boolean isLocalRecordingPlayback, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 2^k belongs to the k-th parameter counted from zero in declaration order, running
        // from 1 for displayWidth to 33554432 for isLocalRecordingPlayback. Example: mask 24 (8 +
        // 16) keeps every passed value except minBufferTimeMillis, which becomes 15000, and
        // maxBufferTimeMillis, which becomes 50000. The default for isOverrideSubtitleStyle (bit
        // 16384) is computed from the resolved background: mask 16384 with BACKGROUND passed
        // yields true, while also setting bit 4096 resolves the background to DEFAULT and yields
        // false. The marker argument is never read.
        this((defaultsMask & 1) != 0 ? Integer.MAX_VALUE : displayWidth, (defaultsMask & 2) != 0 ? Integer.MAX_VALUE : displayHeight, (defaultsMask & 4) != 0 ? Integer.MAX_VALUE : maxFrameRate, (defaultsMask & 8) != 0 ? 15000 : minBufferTimeMillis, (defaultsMask & 16) != 0 ? 50000 : maxBufferTimeMillis, (defaultsMask & 32) != 0 ? 2000 : bufferForPlaybackMillis, (defaultsMask & 64) != 0 ? 2000 : bufferForPlaybackAfterRebufferMillis, (defaultsMask & 128) != 0 ? false : isOverrideSubtitlePositionForLive, (defaultsMask & 256) != 0 ? false : isDynamicParserShouldBeUsed, (defaultsMask & 512) != 0 ? false : isPlayerInfoShouldBeProvided, (defaultsMask & 1024) != 0 ? false : isDolbyAudioPreferred, (defaultsMask & 2048) != 0 ? CollectionsKt.emptyList() : unsupportedCodecList, (defaultsMask & 4096) != 0 ? SubtitleBackground.DEFAULT : subtitleBackgroundVOD, (defaultsMask & 8192) != 0 ? "" : subtitleFontVOD, (defaultsMask & 16384) != 0 ? ((defaultsMask & 4096) != 0 ? SubtitleBackground.DEFAULT : subtitleBackgroundVOD) != SubtitleBackground.DEFAULT : isOverrideSubtitleStyle, (32768 & defaultsMask) != 0 ? CollectionsKt.emptyList() : audioDescriptionLanguages, (65536 & defaultsMask) != 0 ? CollectionsKt.emptyList() : hardOfHearingSubtitleLanguages, (defaultsMask & 131072) != 0 ? "none" : adBreakType, (defaultsMask & 262144) != 0 ? false : isVod, (defaultsMask & 524288) != 0 ? false : isLocalRecordingManifestTransformationNeeded, (defaultsMask & 1048576) != 0 ? false : isLicensePersistencyEnabled, (defaultsMask & 2097152) != 0 ? false : isWidevineFallbackEnabled, (defaultsMask & 4194304) != 0 ? 300 : renewLicenseBeforeExpirationSec, (defaultsMask & 8388608) != 0 ? false : shouldParsePreRoll, (defaultsMask & 16777216) != 0 ? false : isFfwdAdPlayerAvailable, (defaultsMask & 33554432) != 0 ? false : isLocalRecordingPlayback);
    }

    @Override
    public int hashCode() {
        int displayWidth = this.displayWidth;
        // Folds the fields into the usual 31-multiplier polynomial in constructor order: each step
        // multiplies the running value by 31 and adds the next field's hash. Example with
        // displayWidth 2 and displayHeight 3: 2*31 + 3 = 65, which is multiplied by 31 before
        // maxFrameRate is added. int overflow wraps around, which only changes the hash value.
        int result = ((((((((((((displayWidth * 31) + this.displayHeight) * 31) + this.maxFrameRate) * 31) + this.minBufferTimeMillis) * 31) + this.maxBufferTimeMillis) * 31) + this.bufferForPlaybackMillis) * 31) + this.bufferForPlaybackAfterRebufferMillis) * 31;
        // Booleans add 1 for true and 0 for false; the following if leaves that value unchanged.
        int overridePositionHash = this.isOverrideSubtitlePositionForLive ? 1 : 0;
        if (overridePositionHash != 0) {
            overridePositionHash = 1;
        }
        int withOverridePosition = (result + overridePositionHash) * 31;
        int dynamicParserHash = this.isDynamicParserShouldBeUsed ? 1 : 0;
        if (dynamicParserHash != 0) {
            dynamicParserHash = 1;
        }
        int withDynamicParser = (withOverridePosition + dynamicParserHash) * 31;
        int playerInfoHash = this.isPlayerInfoShouldBeProvided ? 1 : 0;
        if (playerInfoHash != 0) {
            playerInfoHash = 1;
        }
        int withPlayerInfo = (withDynamicParser + playerInfoHash) * 31;
        int dolbyHash = this.isDolbyAudioPreferred ? 1 : 0;
        if (dolbyHash != 0) {
            dolbyHash = 1;
        }
        int withDolby = (withPlayerInfo + dolbyHash) * 31;
        List<String> unsupportedCodecList = this.unsupportedCodecList;
        // Reference fields add their own hashCode, or 0 when null.
        int withCodecs = (withDolby + (unsupportedCodecList != null ? unsupportedCodecList.hashCode() : 0)) * 31;
        SubtitleBackground subtitleBackground = this.subtitleBackgroundVOD;
        int withBackground = (withCodecs + (subtitleBackground != null ? subtitleBackground.hashCode() : 0)) * 31;
        String subtitleFont = this.subtitleFontVOD;
        int withFont = (withBackground + (subtitleFont != null ? subtitleFont.hashCode() : 0)) * 31;
        int overrideStyleHash = this.isOverrideSubtitleStyle ? 1 : 0;
        if (overrideStyleHash != 0) {
            overrideStyleHash = 1;
        }
        int withOverrideStyle = (withFont + overrideStyleHash) * 31;
        List<String> audioDescription = this.audioDescriptionLanguages;
        // List hashes and equality depend on element order, so the same languages listed in a
        // different order give a different hash and unequal configurations.
        int withAudioDescription = (withOverrideStyle + (audioDescription != null ? audioDescription.hashCode() : 0)) * 31;
        List<String> hardOfHearing = this.hardOfHearingSubtitleLanguages;
        int withHardOfHearing = (withAudioDescription + (hardOfHearing != null ? hardOfHearing.hashCode() : 0)) * 31;
        String adBreak = this.adBreakType;
        int withAdBreak = (withHardOfHearing + (adBreak != null ? adBreak.hashCode() : 0)) * 31;
        int vodHash = this.isVod ? 1 : 0;
        if (vodHash != 0) {
            vodHash = 1;
        }
        int withVod = (withAdBreak + vodHash) * 31;
        int manifestTransformationHash = this.isLocalRecordingManifestTransformationNeeded ? 1 : 0;
        if (manifestTransformationHash != 0) {
            manifestTransformationHash = 1;
        }
        int withManifestTransformation = (withVod + manifestTransformationHash) * 31;
        int licensePersistencyHash = this.isLicensePersistencyEnabled ? 1 : 0;
        if (licensePersistencyHash != 0) {
            licensePersistencyHash = 1;
        }
        int withLicensePersistency = (withManifestTransformation + licensePersistencyHash) * 31;
        int widevineFallbackHash = this.isWidevineFallbackEnabled ? 1 : 0;
        if (widevineFallbackHash != 0) {
            widevineFallbackHash = 1;
        }
        // Folds three fields in one expression: the Widevine fallback flag,
        // renewLicenseBeforeExpirationSec added as a plain int, and shouldParsePreRoll as 1 or 0.
        int withPreRoll = (((((withLicensePersistency + widevineFallbackHash) * 31) + this.renewLicenseBeforeExpirationSec) * 31) + (this.shouldParsePreRoll ? 1 : 0)) * 31;
        int ffwdHash = this.isFfwdAdPlayerAvailable ? 1 : 0;
        if (ffwdHash != 0) {
            ffwdHash = 1;
        }
        int withFfwd = (withPreRoll + ffwdHash) * 31;
        int localRecordingPlaybackHash = this.isLocalRecordingPlayback ? 1 : 0;
        if (localRecordingPlaybackHash != 0) {
            localRecordingPlaybackHash = 1;
        }
        // The last field is added without a further multiply by 31, which ends the polynomial.
        return withFfwd + localRecordingPlaybackHash;
    }

    @Override
    public String toString() {
        // Lists every field in constructor order; lists print through their own toString and the
        // background through its enum constant name.
        return "PlayerConfiguration(displayWidth=" + this.displayWidth + ", displayHeight=" + this.displayHeight + ", maxFrameRate=" + this.maxFrameRate + ", minBufferTimeMillis=" + this.minBufferTimeMillis + ", maxBufferTimeMillis=" + this.maxBufferTimeMillis + ", bufferForPlaybackMillis=" + this.bufferForPlaybackMillis + ", bufferForPlaybackAfterRebufferMillis=" + this.bufferForPlaybackAfterRebufferMillis + ", isOverrideSubtitlePositionForLive=" + this.isOverrideSubtitlePositionForLive + ", isDynamicParserShouldBeUsed=" + this.isDynamicParserShouldBeUsed + ", isPlayerInfoShouldBeProvided=" + this.isPlayerInfoShouldBeProvided + ", isDolbyAudioPreferred=" + this.isDolbyAudioPreferred + ", unsupportedCodecList=" + this.unsupportedCodecList + ", subtitleBackgroundVOD=" + this.subtitleBackgroundVOD + ", subtitleFontVOD=" + this.subtitleFontVOD + ", isOverrideSubtitleStyle=" + this.isOverrideSubtitleStyle + ", audioDescriptionLanguages=" + this.audioDescriptionLanguages + ", hardOfHearingSubtitleLanguages=" + this.hardOfHearingSubtitleLanguages + ", adBreakType=" + this.adBreakType + ", isVod=" + this.isVod + ", isLocalRecordingManifestTransformationNeeded=" + this.isLocalRecordingManifestTransformationNeeded + ", isLicensePersistencyEnabled=" + this.isLicensePersistencyEnabled + ", isWidevineFallbackEnabled=" + this.isWidevineFallbackEnabled + ", renewLicenseBeforeExpirationSec=" + this.renewLicenseBeforeExpirationSec + ", shouldParsePreRoll=" + this.shouldParsePreRoll + ", isFfwdAdPlayerAvailable=" + this.isFfwdAdPlayerAvailable + ", isLocalRecordingPlayback=" + this.isLocalRecordingPlayback + ")";
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once, without comparing any fields.
        if (this != obj) {
            // Any other type, or null, fails the instanceof test and gives false; the class is
            // final, so no subclass can make equality asymmetric.
            if (obj instanceof PlayerConfiguration) {
                PlayerConfiguration playerConfiguration = (PlayerConfiguration) obj;
                // Must compare exactly the fields hashed in hashCode, or equal objects could get
                // different hashes. Reference fields go through Intrinsics.areEqual and primitives through ==.
                if (this.displayWidth == playerConfiguration.displayWidth && this.displayHeight == playerConfiguration.displayHeight && this.maxFrameRate == playerConfiguration.maxFrameRate && this.minBufferTimeMillis == playerConfiguration.minBufferTimeMillis && this.maxBufferTimeMillis == playerConfiguration.maxBufferTimeMillis && this.bufferForPlaybackMillis == playerConfiguration.bufferForPlaybackMillis && this.bufferForPlaybackAfterRebufferMillis == playerConfiguration.bufferForPlaybackAfterRebufferMillis && this.isOverrideSubtitlePositionForLive == playerConfiguration.isOverrideSubtitlePositionForLive && this.isDynamicParserShouldBeUsed == playerConfiguration.isDynamicParserShouldBeUsed && this.isPlayerInfoShouldBeProvided == playerConfiguration.isPlayerInfoShouldBeProvided && this.isDolbyAudioPreferred == playerConfiguration.isDolbyAudioPreferred && Intrinsics.areEqual(this.unsupportedCodecList, playerConfiguration.unsupportedCodecList) && Intrinsics.areEqual(this.subtitleBackgroundVOD, playerConfiguration.subtitleBackgroundVOD) && Intrinsics.areEqual(this.subtitleFontVOD, playerConfiguration.subtitleFontVOD) && this.isOverrideSubtitleStyle == playerConfiguration.isOverrideSubtitleStyle && Intrinsics.areEqual(this.audioDescriptionLanguages, playerConfiguration.audioDescriptionLanguages) && Intrinsics.areEqual(this.hardOfHearingSubtitleLanguages, playerConfiguration.hardOfHearingSubtitleLanguages) && Intrinsics.areEqual(this.adBreakType, playerConfiguration.adBreakType) && this.isVod == playerConfiguration.isVod && this.isLocalRecordingManifestTransformationNeeded == playerConfiguration.isLocalRecordingManifestTransformationNeeded && this.isLicensePersistencyEnabled == playerConfiguration.isLicensePersistencyEnabled && this.isWidevineFallbackEnabled == playerConfiguration.isWidevineFallbackEnabled && this.renewLicenseBeforeExpirationSec == playerConfiguration.renewLicenseBeforeExpirationSec && this.shouldParsePreRoll == playerConfiguration.shouldParsePreRoll && this.isFfwdAdPlayerAvailable == playerConfiguration.isFfwdAdPlayerAvailable && this.isLocalRecordingPlayback == playerConfiguration.isLocalRecordingPlayback) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * The getters return the stored references directly, so callers receive the same list objects
     * that this instance holds.
     */
    public final String getAdBreakType() {
        return this.adBreakType;
    }

    public final List<String> getAudioDescriptionLanguages() {
        return this.audioDescriptionLanguages;
    }

    public final List<String> getHardOfHearingSubtitleLanguages() {
        return this.hardOfHearingSubtitleLanguages;
    }

    public final int getDisplayWidth() {
        return this.displayWidth;
    }

    public final int getDisplayHeight() {
        return this.displayHeight;
    }

    public final int getMaxFrameRate() {
        return this.maxFrameRate;
    }

    public final int getMinBufferTimeMillis() {
        return this.minBufferTimeMillis;
    }

    public final int getMaxBufferTimeMillis() {
        return this.maxBufferTimeMillis;
    }

    public final int getBufferForPlaybackMillis() {
        return this.bufferForPlaybackMillis;
    }

    public final int getBufferForPlaybackAfterRebufferMillis() {
        return this.bufferForPlaybackAfterRebufferMillis;
    }

    public final boolean isOverrideSubtitlePositionForLive() {
        return this.isOverrideSubtitlePositionForLive;
    }

    public final boolean isDynamicParserShouldBeUsed() {
        return this.isDynamicParserShouldBeUsed;
    }

    public final boolean isPlayerInfoShouldBeProvided() {
        return this.isPlayerInfoShouldBeProvided;
    }

    public final boolean isDolbyAudioPreferred() {
        return this.isDolbyAudioPreferred;
    }

    public final List<String> getUnsupportedCodecList() {
        return this.unsupportedCodecList;
    }

    public final SubtitleBackground getSubtitleBackgroundVOD() {
        return this.subtitleBackgroundVOD;
    }

    public final boolean isOverrideSubtitleStyle() {
        return this.isOverrideSubtitleStyle;
    }

    public final boolean isVod() {
        return this.isVod;
    }

    public final boolean isLocalRecordingManifestTransformationNeeded() {
        return this.isLocalRecordingManifestTransformationNeeded;
    }

    public final boolean isLicensePersistencyEnabled() {
        return this.isLicensePersistencyEnabled;
    }

    public final boolean isWidevineFallbackEnabled() {
        return this.isWidevineFallbackEnabled;
    }

    public final int getRenewLicenseBeforeExpirationSec() {
        return this.renewLicenseBeforeExpirationSec;
    }

    /**
     * Named with get rather than is, unlike the other boolean accessors here.
     */
    public final boolean getShouldParsePreRoll() {
        return this.shouldParsePreRoll;
    }

    public final boolean isLocalRecordingPlayback() {
        return this.isLocalRecordingPlayback;
    }
}
