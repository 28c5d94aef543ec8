package com.briridor.virtuososdk.client;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Parsed language preferences, e.g. "en::1::0,fr::0::1" allows English audio and French subtitles,
 * giving audioCount 1 and subtitleCount 1.
 */
public class LanguageSettings {
    /**
     * Language record that tracks its allowed use in audio and subtitle
     */
    public static class LanguageEntry {
        /**
         * Language string
         */
        public final String language;
        /**
         * True if the audio has been allowed for this language, otherwise false
         */
        public final boolean audio;
        /**
         * True if the subtitles have been allowed for this language, otherwise false
         */
        public final boolean subtitle;

        public LanguageEntry(String lang, boolean audio, boolean sub) {
            this.language = lang;
            this.audio = audio;
            this.subtitle = sub;
        }
    }

    public HashMap<String, LanguageEntry> languages;
    public int audioCount = 0;
    public int subtitleCount = 0;

    public LanguageSettings() {
        this(null);
    }

    public LanguageSettings(String raw) {
        languages = new HashMap<>();

        //Comma separated entries of the form language::audioAllowed::subtitleAllowed
        if (!TextUtils.isEmpty(raw)) {
            LanguageEntry entry;
            String[] parts = raw.split(",");
            if (parts != null && parts.length > 0) {
                for (String part : parts) {
                    // Only the exact value "1" sets a flag. Any other value, or a missing part,
                    // leaves the flag false.
                    String[] lang = part.split("::");
                    //We are checking for language, followed by optional audioAllowed and subtitleAllowed
                    if (lang != null && lang.length > 0) {
                        boolean useAudio = false;
                        boolean useSubs = false;
                        if (lang.length >= 2) {
                            useAudio = lang[1].equals("1");
                            // The subtitle flag is read only when the entry has exactly three
                            // parts.
                            if (lang.length == 3) {
                                useSubs = lang[2].equals("1");
                            }

                        }

                        entry = new LanguageEntry(lang[0], useAudio, useSubs);
                        if (entry.audio) {
                            audioCount++;
                        }
                        if (entry.subtitle) {
                            subtitleCount++;
                        }
                        // The map key is lower case, so lookups ignore case, while entry.language
                        // keeps the case as written.
                        languages.put(normalizeKey(lang[0]), entry);
                    }

                }
            }
        }
    }


    /**
     * Normalize a language to the key used in the language map
     *
     * @param language - the string representing the language
     * @return the lower case key
     */
    public final String normalizeKey(String language) {
        // Throws NullPointerException for null; callers check for empty input first.
        return language.toLowerCase(Locale.US);
    }

    /**
     * Determine if a subtitle is allowed per application settings
     *
     * @param language - the language of the subtitle
     * @return true if allowed
     */
    public boolean isSubtitleAllowed(String language) {
        if (TextUtils.isEmpty(language)) {
            return true;
        }
        // With nothing configured, or no language marked for subtitles, every subtitle language is
        // allowed. Otherwise the language must be listed with its subtitle flag set.
        if (languages.size() == 0) {
            return true;
        }

        if (subtitleCount == 0) {
            return true;
        }
        LanguageEntry entry = languages.get(normalizeKey(language));
        return entry != null && entry.subtitle;
    }

    /**
     * Determine if an audio is allowed per application settings
     *
     * @param language - the language of the audio
     * @return true if allowed
     */
    public boolean isAudioAllowed(String language) {
        if (TextUtils.isEmpty(language)) {
            return true;
        }

        // The same rules apply as for subtitles, using the audio flag and audioCount.
        if (languages.size() == 0) {
            return true;
        }

        if (audioCount == 0) {
            return true;
        }
        LanguageEntry entry = languages.get(normalizeKey(language));
        return entry != null && entry.audio;
    }

    /**
     * @return a string list of the configured subtitle languages, or null if none exist
     */
    public List<String> getSubtitleLanguages() {
        // Returns null rather than an empty list when no subtitle language is set. The order
        // follows HashMap iteration and is not fixed.
        List<String> result = null;
        if (hasSubtitles()) {
            result = new ArrayList<>();
            for (LanguageEntry entry : languages.values()) {
                if (entry.subtitle) {
                    result.add(entry.language);
                }
            }
        }
        return result;
    }

    /**
     * @return a string list of the configured audio languages, or null if none exist
     */
    public List<String> getAudioLanguages() {
        // Returns null rather than an empty list when no audio language is set. The order is not
        // fixed.
        List<String> result = null;
        if (hasAudio()) {
            result = new ArrayList<>();
            for (LanguageEntry entry : languages.values()) {
                if (entry.audio) {
                    result.add(entry.language);
                }
            }
        }
        return result;
    }

    public boolean hasSubtitles() {
        return subtitleCount > 0;
    }

    public boolean hasAudio() {
        return audioCount > 0;
    }
}
