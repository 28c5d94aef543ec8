// Stand-in for the speech vendor's toolkit (not served): the head of the audio pipeline. It takes
// the chunks of a source, reports each PCM chunk's level and hands the chunks on to the next
// stage, holding them until that stage attaches.
package app.speech.engine.core.audio.pipeline;

import java.util.LinkedList;

import app.speech.engine.core.audio.AudioLevelListener;
import audio.source.AudioChunk;
import audio.source.AudioSource;
import audio.source.AudioType;
import audio.source.ChunkSink;
import audio.source.SourceBase;

public class SourcePipe extends SourceBase<AudioChunk> {
    public final AudioLevelListener levelListener;
    public final LinkedList<AudioChunk> queue = new LinkedList<>();
    public final ChunkSink<AudioChunk> input;
    public AudioSource<AudioChunk> upstream;
    public boolean ended;

    public SourcePipe(AudioLevelListener levelListener) {
        super(null);
        this.levelListener = levelListener;
        input = new ChunkSink<AudioChunk>(taskRunner) {
            @Override
            public void onStarted(AudioSource<AudioChunk> source) {
                notifyStarted();
            }

            @Override
            public void onChunkAvailable(AudioSource<AudioChunk> source) {
                while (source.availableChunksFor(this) > 0) {
                    AudioChunk chunk = source.nextChunkFor(this);
                    if (chunk != null && !ended) {
                        take(chunk);
                    }
                }
            }

            @Override
            public void onEnded(AudioSource<AudioChunk> source) {
                finish();
            }
        };
    }

    public void connect(AudioSource<AudioChunk> source) {
        upstream = source;
        source.attachSink(input);
    }

    /** Takes one chunk from upstream; this stage reports its level and passes it on. */
    public void take(AudioChunk chunk) {
        if (levelListener != null && chunk.audioShorts != null && chunk.audioShorts.length > 0) {
            boolean clipping = false;
            for (short s : chunk.audioShorts) {
                clipping |= s == Short.MAX_VALUE || s == Short.MIN_VALUE;
            }
            levelListener.setAudioLevel(level(chunk.audioShorts), clipping);
        }
        pass(chunk);
    }

    public void pass(AudioChunk chunk) {
        queue.add(chunk);
        notifyChunkAvailable();
    }

    /** Ends this stage's output once; later upstream chunks are dropped. */
    public void finish() {
        if (!ended) {
            ended = true;
            upstream.detachSink(input);
            notifyEnded();
        }
    }

    /** RMS level in dB over one sample step: 0 for silence, about 90 at full scale. */
    public static float level(short[] samples) {
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        return (float) (10 * Math.log10(Math.max(sum / samples.length, 1)));
    }

    @Override
    public AudioChunk nextChunk() {
        return queue.poll();
    }

    @Override
    public int availableChunks() {
        return queue.size();
    }

    @Override
    public boolean hasMoreChunks() {
        return !ended;
    }

    @Override
    public AudioType getAudioType() {
        return upstream.getAudioType();
    }
}
