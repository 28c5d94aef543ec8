// Stand-in for the speech vendor's toolkit (not served): an energy end-pointer. It passes the audio
// on and ends its output when speech is followed by enough silence, when no speech comes in time,
// or when speech goes on too long. Speech is a chunk whose level is thresholdDb over the quietest
// chunk heard so far. Times are in 20 ms frames unless named otherwise. The stand-in's reading of
// the nine parameters: mode, skip, noSpeechTimeout (in 100 ms), thresholdDb, minSpeech, reserved,
// endSilence, hangover, maxSpeech (in seconds); mode, skip, reserved and hangover are not used.
package app.speech.engine.core.audio.pipeline;

import audio.source.AudioChunk;

public class SpeechDetector extends SourcePipe {
    public final int noSpeechTimeoutMs;
    public final int thresholdDb;
    public final int minSpeechMs;
    public final int endSilenceMs;
    public final int maxSpeechMs;

    public float floor = Float.MAX_VALUE;
    public int heardMs;
    public int speechMs;
    public int silenceMs;
    public boolean inSpeech;

    public SpeechDetector(int mode, int skip, int noSpeechTimeout, int thresholdDb, int minSpeech, int reserved,
                          int endSilence, int hangover, int maxSpeechSeconds) {
        super(null);
        this.noSpeechTimeoutMs = noSpeechTimeout * 100;
        this.thresholdDb = thresholdDb;
        this.minSpeechMs = minSpeech * 20;
        this.endSilenceMs = endSilence * 20;
        this.maxSpeechMs = maxSpeechSeconds * 1000;
    }

    @Override
    public void take(AudioChunk chunk) {
        pass(chunk);
        if (chunk.audioShorts == null) {
            return;
        }
        int ms = chunk.getDuration();
        float level = level(chunk.audioShorts);
        floor = Math.min(floor, level);
        boolean loud = level >= floor + thresholdDb;
        heardMs += ms;
        if (!inSpeech) {
            speechMs = loud ? speechMs + ms : 0;
            inSpeech = speechMs >= minSpeechMs && speechMs > 0;
            if (!inSpeech && heardMs >= noSpeechTimeoutMs) {
                finish();
            }
            return;
        }
        speechMs += ms;
        silenceMs = loud ? 0 : silenceMs + ms;
        if (silenceMs >= endSilenceMs || speechMs >= maxSpeechMs) {
            finish();
        }
    }
}
