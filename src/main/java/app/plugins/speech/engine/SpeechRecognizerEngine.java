package app.plugins.speech.engine;

import speech.recognition.model.ParsedFlowParams;

/** A recognizer the plug-in drives: initialize with the flow's parameters, then start and stop. */
public interface SpeechRecognizerEngine {
    void initialize(ParsedFlowParams params);

    void startRecognition();

    void stopRecognition();
}
