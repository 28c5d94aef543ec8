// TEMPORARY: stands for the speech plug-in until branch h11 merges; the lead deletes this file at merge.
package speech.recognition;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class SpeechRecognitionPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
