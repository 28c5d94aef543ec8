// Stand-in for the speech vendor's toolkit (not served): one word of a binary result.
package app.speech.engine.core.result.binary;

public final class DecodedWord {
    public final String text;
    public final int type;
    public final String phones;
    public final int score;
    public final int startTime;
    public final int duration;

    public DecodedWord(String text, int type, String phones, int score, int startTime, int duration) {
        this.text = text;
        this.type = type;
        this.phones = phones;
        this.score = score;
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getPhones() {
        return phones;
    }

    public int getScore() {
        return score;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }
}
