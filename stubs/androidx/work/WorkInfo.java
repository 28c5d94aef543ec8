package androidx.work;

/**
 * Stand-in for androidx.work's WorkInfo (work-runtime): the state that WorkManager keeps for one
 * request.
 */
public final class WorkInfo {
    private final State state;

    WorkInfo(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return "WorkInfo{state=" + state + "}";
    }

    public enum State {
        ENQUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        BLOCKED,
        CANCELLED;

        public boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }
}
