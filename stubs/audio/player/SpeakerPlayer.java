// Stand-in for the speech vendor's audio toolkit's speaker player (not served). There is no
// speaker here: it takes the chunks of the connected source as they come, counts the milliseconds
// played, and tells its listener when it starts and when the source has ended.
package audio.player;

import audio.source.AudioChunk;
import audio.source.AudioSource;
import audio.source.AudioType;
import audio.source.ChunkSink;

public class SpeakerPlayer {

    public interface Listener {
        void onStartedPlaying(SpeakerPlayer player);

        void onStoppedPlaying(SpeakerPlayer player);
    }

    public final AudioType audioType;
    public AudioSource<AudioChunk> source;
    public Listener listener;
    public long playedMs;

    public SpeakerPlayer(AudioType audioType) {
        this.audioType = audioType;
    }

    public void connect(AudioSource<AudioChunk> source) {
        this.source = source;
    }

    public void start(Listener listener) {
        this.listener = listener;
        source.attachSink(new ChunkSink<AudioChunk>(source.taskRunner) {
            @Override
            public void onStarted(AudioSource<AudioChunk> source) {
            }

            @Override
            public void onChunkAvailable(AudioSource<AudioChunk> source) {
                while (source.availableChunksFor(this) > 0) {
                    playedMs += source.nextChunkFor(this).getDuration();
                }
            }

            @Override
            public void onEnded(AudioSource<AudioChunk> source) {
                listener.onStoppedPlaying(SpeakerPlayer.this);
            }
        });
        listener.onStartedPlaying(this);
    }

    /** Nothing pauses this player, so there is nothing to resume. */
    public void resume() {
    }
}
