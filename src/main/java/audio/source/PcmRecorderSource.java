/*
 * Recorder source whose chunks are plain AudioChunk objects built from each read's 16-bit samples,
 * timestamp and type.
 */
package audio.source;

public class PcmRecorderSource extends RecorderSource<AudioChunk> {
	public PcmRecorderSource(AudioType audioType) {
		super(audioType);
	}

	@Override
	public AudioChunk createChunk(AudioType audioType, short[] data, long timeStamp) {
		return buildChunk(audioType, data, timeStamp);
	}
	
	public AudioChunk buildChunk(AudioType audioType, short[] data, long timeStamp) {
		return new AudioChunk(audioType, data, timeStamp);
	}
}
