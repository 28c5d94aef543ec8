package app.speech.session;

/** A recognized word with its confidence, spacing flags and, from binary results, its timing. */
public class Word {
    public String text;
    public float confidence;
    public boolean noSpaceBefore;
    public boolean noSpaceAfter;
    public int type;
    public String phones;
    public int score;
    public int startTime;
    public int duration;
}
