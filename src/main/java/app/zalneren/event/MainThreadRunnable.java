/*
 * Adapts a Kotlin Function0 to Runnable so it can be posted to an Android Handler.
 */
package app.zalneren.event;

import kotlin.jvm.functions.Function0;

public final class MainThreadRunnable implements Runnable {

    public final Function0 runnable;

    public MainThreadRunnable(Function0 runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        runnable.invoke();
    }
}
