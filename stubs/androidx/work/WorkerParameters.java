package androidx.work;

import java.util.Set;

/**
 * Stand-in for androidx.work's WorkerParameters (work-runtime): what WorkManager hands a worker
 * that it builds for a request.
 */
public final class WorkerParameters {
    private final Data inputData;
    private final Set<String> tags;

    WorkerParameters(Data inputData, Set<String> tags) {
        this.inputData = inputData;
        this.tags = tags;
    }

    public Data getInputData() {
        return inputData;
    }

    public Set<String> getTags() {
        return tags;
    }
}
