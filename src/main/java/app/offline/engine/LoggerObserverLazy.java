/*
 * Builds a new LoggerObserver on each invoke; the shared INSTANCE is handed to LazyKt.lazy, so
 * each plugin creates its own observer once.
 */
package app.offline.engine;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LoggerObserverLazy extends Lambda<LoggerObserver> implements Function0<LoggerObserver> {
    public static final LoggerObserverLazy INSTANCE = new LoggerObserverLazy();

    public LoggerObserverLazy() {
        super(0);
    }

    @Override
    public final LoggerObserver invoke() {
        return new LoggerObserver();
    }
}
