/*
 * Enumerates the subtitle background styles, each carrying a name string that getTtmlName returns.
 */
package player.config;

public enum SubtitleBackground {
    OUTLINE_TEXT("outlineText"),
    BACKGROUND("background"),
    DEFAULT("");

    private final String ttmlName;

    SubtitleBackground(String ttmlName) {
        this.ttmlName = ttmlName;
    }

    public final String getTtmlName() {
        return this.ttmlName;
    }
}
