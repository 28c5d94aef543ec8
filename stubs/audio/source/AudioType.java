// Stand-in for the speech vendor's audio toolkit (not served): an encoding and a sample rate.
package audio.source;

public final class AudioType {

    public enum Encoding {
        PCM_16, ULAW, GSM_FR, AMR0, AMR1, AMR2, AMR3, AMR4, AMR5, AMR6, AMR7, MP3_128KBPS, SPEEX, OPUS
    }

    /** 16-bit mono PCM at 16 kHz, the recorder's, the cloud's and the prompt player's type. */
    public static final AudioType PCM_16 = new AudioType(Encoding.PCM_16, 16000);

    public final Encoding encoding;
    public final int sampleRate;

    public AudioType(Encoding encoding, int sampleRate) {
        this.encoding = encoding;
        this.sampleRate = sampleRate;
    }

    /** Milliseconds that this many samples last. */
    public int getDuration(int samples) {
        return (int) (samples * 1000L / sampleRate);
    }
}
