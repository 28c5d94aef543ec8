/*
 * First half of a PushSource start: rejects a start while sourceActive is set, sets it, and hands
 * the rest of the work to StartCompletion on the source's task runner.
 */
package audio.source;

import audio.util.common.check.Checker;

public class StartTask implements Runnable
{
    public final PushSource pushSource;
    public final PushSource.ChunkListener listener;

    public StartTask(PushSource pushSource, final PushSource.ChunkListener listener) {
        this.pushSource = pushSource;
        this.listener = listener;
    }

    @Override
    public void run() {
        Checker.checkState(this, !pushSource.sourceActive, "Audio Source cannot be started; already active.");
        
        pushSource.sourceActive = true;
        
        pushSource.taskRunner.execute(new StartCompletion(this));
    }
}
