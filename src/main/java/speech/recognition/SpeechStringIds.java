/*
 * Holds three int constants, each set once in a static initializer and exposed as a public static
 * final.
 */
package speech.recognition;

/// Android resource ids.
public final class SpeechStringIds {
    public static final int firstStringId;
    public static final int secondStringId;
    public static final int thirdStringId;

    static {
        firstStringId = 2131820545;
        secondStringId = 2131820546;
        thirdStringId = 2131820547;
    }
}
