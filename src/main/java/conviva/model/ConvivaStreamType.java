/*
 * Two stream kinds, each carrying a string value equal to its constant name.
 */
package conviva.model;

public enum ConvivaStreamType {
    LIVE("LIVE"),
    VOD("VOD");
    
    private final String value;

    private ConvivaStreamType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
