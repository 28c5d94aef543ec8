/*
 * Wraps a Kotlin no-argument function as a Runnable so it can be posted to an Android Handler; run
 * simply invokes it.
 */
package app.horizon.player.state;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionRunnable implements Runnable {

    @NotNull
    public final Function0<Unit> action;

    public ActionRunnable(@NotNull Function0<Unit> action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.invoke();
    }
}
