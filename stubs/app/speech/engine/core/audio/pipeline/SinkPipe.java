// Stand-in for the speech vendor's toolkit (not served): the tail of the audio pipeline, which the
// transaction client reads. When the end-pointed audio ends it tells its listener (onStarted).
package app.speech.engine.core.audio.pipeline;

import app.speech.engine.core.audio.PipelineListener;

public class SinkPipe extends SourcePipe {
    public final PipelineListener listener;

    public SinkPipe(PipelineListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    public void finish() {
        boolean first = !ended;
        super.finish();
        if (first && listener != null) {
            listener.onStarted();
        }
    }
}
