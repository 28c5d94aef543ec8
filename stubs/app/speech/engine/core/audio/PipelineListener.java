// Stand-in for the speech vendor's toolkit (not served): hears the end of the end-pointed audio.
// onStarted: the end of the utterance has started (the detector heard speech and then enough
// silence, or the source ended); onNotice: a note from the pipeline.
package app.speech.engine.core.audio;

public interface PipelineListener {
    void onStarted();

    void onNotice(String notice);
}
