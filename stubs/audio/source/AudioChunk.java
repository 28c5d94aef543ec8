// Stand-in for the speech vendor's audio toolkit (not served): PCM samples or encoded bytes with
// their type and a timestamp in milliseconds.
package audio.source;

public class AudioChunk implements Chunk {
    public final AudioType audioType;
    public final short[] audioShorts;
    public final byte[] audioBytes;
    public final long timestamp;

    public AudioChunk(AudioType audioType, short[] audioShorts, long timestamp) {
        this.audioType = audioType;
        this.audioShorts = audioShorts;
        this.audioBytes = null;
        this.timestamp = timestamp;
    }

    public AudioChunk(AudioType audioType, byte[] audioBytes, long timestamp) {
        this.audioType = audioType;
        this.audioShorts = null;
        this.audioBytes = audioBytes;
        this.timestamp = timestamp;
    }

    /** Milliseconds of PCM audio held; 0 for encoded bytes. */
    public int getDuration() {
        return audioShorts == null ? 0 : audioType.getDuration(audioShorts.length);
    }
}
