/*
 * Live or buffered stream kind, each carrying a fixed integer code, 1 or 2, read through getRaw.
 */
package cast.media;

public enum StreamType{

    LIVE(1),
    BUFFERED(2);

    private final int raw;

    StreamType(int raw) {
        this.raw = raw;
    }

    public final int getRaw() {
        return raw;
    }
}
