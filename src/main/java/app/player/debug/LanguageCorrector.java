package app.player.debug;

/**
 * Gives the language that a track is published under; a manifest's language passes unchanged.
 */
public final class LanguageCorrector {

    public String correct(String language) {
        return language;
    }
}
