// Stand-in for the speech vendor's toolkit (not served): hears the input level of the audio
// pipeline, in dB over one sample step, with whether the chunk clipped.
package app.speech.engine.core.audio;

public interface AudioLevelListener {
    float getAudioLevel();

    void setAudioLevel(float level, boolean clipping);
}
