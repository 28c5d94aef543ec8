package audio.source;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import audio.data.array.ArrayUtils;
import audio.util.common.Logger;
import audio.util.common.TaskRunner;
import audio.util.common.check.Checker;

import junit.framework.Assert;

/**
 * Captures audio with Android AudioRecord and emits one chunk per periodMs. Marker notifications
 * drive the reads, with a Handler-based poll as fallback.
 */
public abstract class RecorderSource<AudioChunkType extends Chunk> extends AbstractSource<AudioChunkType> {
	public AudioRecord recorder2;
	public AudioType audioType3;
	public int chunkSize;
	public boolean stopped;
	public Handler handler;
	public Runnable pollTask;
	public int samplesRead;
	public long startTimeMs;

	public int audioSource;
	public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	public int channelCount = 1;
	public final int bufferLengthMs;
	public final int periodMs;

	/**
	 * Instantiate a new RecorderSource which is compatible with the supplied
	 * AudioType, and records using the supplied Executor.
	 * 
	 * @param audioSource
	 *            Source of the sound
	 * @param audioType
	 *            The Source's AudioType. The Source is readable only if the
	 *            AudioType is supported.
	 * @param bufferLengthInMs
	 *            Android's AudioRecord buffer size will at least be as large as
	 *            this.
	 * @param requestedPeriodInMs
	 *            Length of audio read per chunk
	 * @param executor
	 *            The Executor where all interactions with the Android
	 *            AudioRecord happen, or null to use a new worker thread.
	 */
	public RecorderSource(int audioSource, AudioType audioType, int bufferLengthInMs, int requestedPeriodInMs,
			TaskRunner executor) {
		super(audioType, executor);
		Checker.checkArg("bufferLengthInMs", "stricly greater than 0", bufferLengthInMs>0);
		this.audioSource = audioSource;
		this.bufferLengthMs = bufferLengthInMs;
		this.periodMs = requestedPeriodInMs;
	}

	/**
	 * Instantiates a new RecorderSource which is compatible with the supplied
	 * AudioType, and records using the supplied Executor.
	 * 
	 * @param audioSource
	 *            Source of the sound
	 * @param audioType
	 *            The Source's AudioType The Source is readable only if the
	 *            AudioType is supported.
	 * @param bufferLengthInMs
	 *            Android's AudioRecord buffer size will at least be as large as
	 *            this.
	 * @param executor
	 *            The Executor where all interactions with the Android
	 *            AudioRecord happen, or null to use a new worker thread.
	 */
	public RecorderSource(int audioSource, AudioType audioType, int bufferLengthInMs,
			TaskRunner executor) {
		// The default period is 20 ms per chunk.
		this(audioSource, audioType, bufferLengthInMs, 20, executor);
	}

	/**
	 * Instantiates a new RecorderSource which is compatible with the supplied
	 * AudioType, using the default buffer length of 400 ms.
	 * 
	 * @param audioType
	 *            The Source's AudioType. The Source is readable only if the
	 *            AudioType is supported.
	 */
	public RecorderSource(AudioType audioType) {
		this(audioType, 400, null);
	}

	/**
	 * Instantiates a new RecorderSource which is compatible with the supplied
	 * AudioType, and records using the supplied Executor.
	 * 
	 * @param audioType
	 *            The Source's AudioType. The Source is readable only if the
	 *            AudioType is supported.
	 * @param bufferLengthInMs
	 *            Android's AudioRecord buffer size will at least be as large as
	 *            this.
	 * @param executor
	 *            The Executor where all interactions with the Android
	 *            AudioRecord happen, or null to use a new worker thread.
	 */
	public RecorderSource(AudioType audioType, int bufferLengthInMs, TaskRunner executor) {
		this(MediaRecorder.AudioSource.VOICE_RECOGNITION, audioType, bufferLengthInMs, executor);
	}

	@Override
	public boolean isSupportedType(AudioType audioType) {
		return audioType.encoding == AudioType.Encoding.PCM_16
				&& (audioType.sampleRate == 8000 || audioType.sampleRate == 11025 || audioType.sampleRate == 16000
						|| audioType.sampleRate == 22050 || audioType.sampleRate == 44100 || audioType.sampleRate == 48000);
	}

	@Override
	public void stopInternal() {
		// After a failed start, cleanup2 has already set stopped, so handler, which was never
		// created in that case, is not touched.
		if (stopped)
			return;

		handler.removeCallbacks(pollTask);

		// Send any remaining audio
		AudioChunkType finalChunk = readAudioChunk();
		if (finalChunk != null) {
			addChunk(finalChunk);
		}
		
		cleanup2();
		close();
	}

	@Override
	public boolean startInternal(AudioType audioType) {
		boolean started = false;

		Assert.assertTrue(audioType.encoding == AudioType.Encoding.PCM_16);
		
		stopped = false;
		this.audioType3 = audioType;
		samplesRead = 0;

		int hardwareSampleRate;
		// Rates not listed fall back to 16000 Hz.
		switch (audioType.sampleRate) {
		case 8000:
			hardwareSampleRate = 8000;
			break;
		case 11025:
			hardwareSampleRate = 11025;
			break;
		case 22050:
			hardwareSampleRate = 22050;
			break;
		case 44100:
			hardwareSampleRate = 44100;
			break;
		case 48000:
			hardwareSampleRate = 48000;
			break;
		case 16000:
		default:
			hardwareSampleRate = 16000;
			break;
		}

		// Example: 2 bytes * 16000 Hz * 400 ms / 1000 = 12800 bytes.
		int bufferSizeInBytes = bytesForDuration(2, hardwareSampleRate, bufferLengthMs);
		// Counted in shorts, not bytes: 20 ms at 16000 Hz mono is 320 samples.
		chunkSize = periodMs * hardwareSampleRate * channelCount / 1000;

		recorder2 = new AudioRecord(audioSource, hardwareSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
					getBufferSize(bufferSizeInBytes, hardwareSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT));

		if (started = recorder2.getState() == AudioRecord.STATE_INITIALIZED) {
			// The marker sits at half a chunk and the poll at half a period, e.g. 160 frames and
			// 10 ms with the defaults.
			final int markerPosition = chunkSize / 2;
			final int halfPeriodMs = periodMs / 2;

			// new Handler() binds to the calling thread's Looper, so startInternal must run on a
			// thread that has one. pollTask and removeCallbacks then act on that thread.
			handler = new Handler();
			// Fallback for when marker callbacks stop arriving: it reads one chunk, re-arms the
			// marker and reschedules itself.
			pollTask = new Runnable() {
				@Override
				public void run() {
					if (stopped)
						return;

					Logger.debug(this, "Android audio system notifications stopped, execute periodic read.");
					recorder2.setNotificationMarkerPosition(markerPosition);

					AudioChunkType chunk = readAudioChunk();
					if (chunk != null) {
						addChunk(chunk);
					}

					 handler.postDelayed(this, halfPeriodMs);
				}
			};

			AudioRecord.OnRecordPositionUpdateListener recordPositionUpdateListener = new AudioRecord.OnRecordPositionUpdateListener() {
				public boolean notified = false;

				@Override
				public void onMarkerReached(AudioRecord recorder) {
					if (stopped)
						return;

					Logger.debug(this, "Android audio system onMarkerReached invoked");
					// Cancels the pending poll so the marker path and the poll never both read in
					// the same period.
					handler.removeCallbacks(pollTask);

					// Ask the system to keep notifying us
					recorder.setNotificationMarkerPosition(markerPosition);

					AudioChunkType chunk = readAudioChunk();
					if (chunk != null) {
						// notifyReady fires once, on the first non-empty chunk.
						if (!notified) {
							notified = true;
							RecorderSource.this.notifyReady();
						}

						// Queue the chunk we read
						RecorderSource.this.addChunk(chunk);
					}

					handler.postDelayed(pollTask, halfPeriodMs);
				}

				@Override
				public void onPeriodicNotification(AudioRecord recorder) {
				}
			};

			recorder2.setRecordPositionUpdateListener(recordPositionUpdateListener);
			// Recording starts before the direct onMarkerReached call below. That call blocks for
			// the first period's read and arms the marker.
			recorder2.startRecording();

			// Do an initial read.
			recordPositionUpdateListener.onMarkerReached(recorder2);
		} else {
			Logger.error(this, "startRecordingInternal() instantiate AudioRecord failed!!!");
			cleanup2();
		}

		return started;
	}

	public final int bytesForDuration(int bytesPerSample, int samplesPerSecond, int durationInMilliseconds) {
		// The product is formed before the division and must fit in an int. With 2 bytes at 48000
		// Hz mono, that holds up to 22369 ms.
		return (bytesPerSample * samplesPerSecond * channelCount * durationInMilliseconds / 1000);
	}

	/**
	 * Gets a buffer size which is guaranteed to be valid for the supplied
	 * parameters, and which is at least as large as the parameter desiredSize.
	 * 
	 * @param desiredSize
	 *            The desired buffer size (in bytes).
	 * @param recorderSampleRate
	 *            The sample rate to be used in the call to
	 *            AudioRecord.getMinBufferSize()
	 * @param audioFormatChannel
	 *            The channels to be used in the call to
	 *            AudioRecord.getMinBufferSize()
	 * @param audioFormat
	 *            The sample format to be used in the call to
	 *            AudioRecord.getMinBufferSize()
	 * @return An acceptable size for the "sizeInBytes" argument to
	 *         AudioRecord's constructor.
	 */
	public final int getBufferSize(int desiredSize, int recorderSampleRate, int audioFormatChannel, int audioFormat) {
		int minBufSize = AudioRecord.getMinBufferSize(recorderSampleRate, audioFormatChannel, audioFormat);
		// Negative error codes from getMinBufferSize are ignored, and the desired size is kept.
		if (minBufSize != AudioRecord.ERROR_BAD_VALUE && minBufSize != AudioRecord.ERROR
				&& minBufSize > desiredSize) {
			return minBufSize;
		}

		return desiredSize;
	}

	public final void cleanup2() {
		stopped = true;

		if (recorder2 != null) {
			// AudioRecord.stop throws IllegalStateException on an uninitialized recorder, so only
			// release is unconditional.
			if (recorder2.getState() == AudioRecord.STATE_INITIALIZED) {
				Logger.info(this, "cleanup() stop _recorder.");
				recorder2.stop();
			}

			Logger.info(this, "cleanup() release _recorder.");
			recorder2.release();
		}
	}

	public abstract AudioChunkType createChunk(AudioType audioType, short[] data, long timeStamp);
	
	public final AudioChunkType readAudioChunk() {
		if (stopped)
			return null;

		short[] shortBuffer = new short[chunkSize];
		int bytesRead = 0;// an accumulated total
		// bytesRead counts shorts. Reading continues into the rest of the buffer until chunkSize
		// samples arrive or read returns a negative code.
		int remainderLen = chunkSize; // the size needed for the next loop to read
		int readResult; // the return value of this loop
		do {
			readResult = recorder2.read(shortBuffer, bytesRead, remainderLen);
			
			if (readResult >= 0) {
				bytesRead += readResult;
				remainderLen -= readResult;
			}
		} while (readResult >= 0 && remainderLen > 0);
		
		// Reading nothing means the recorder failed. It is released and the source closes as
		// failed.
		if (bytesRead <= 0) {
			Logger.error(this, "readBuffer() _recorder.read() didn't read any audio!!!");
			cleanup2();
			notifySourceClosed(false);
			return null;
		}

		if (bytesRead < chunkSize) {
			Logger.warn(this, "readBuffer() _recorder.read() didn't read expected len!!! " + bytesRead);
			// A short read is trimmed so the chunk holds only captured samples.
			shortBuffer = ArrayUtils.subArray(shortBuffer, 0, bytesRead);
		}

		// The first chunk backdates startTimeMs by its own duration, so timestamps approximate
		// when capture began. Later chunks add the duration of all earlier samples, following the
		// sample count rather than wall time.
		if (samplesRead == 0) {
			// approximate timestamp
			startTimeMs = SystemClock.uptimeMillis() - audioType3.getDuration(bytesRead);
		}
		
		long chunkTimeStamp = startTimeMs + audioType3.getDuration(samplesRead);
		samplesRead += bytesRead;
		return createChunk(audioType3, shortBuffer, chunkTimeStamp);
	}
}
