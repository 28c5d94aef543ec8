package androidx.work;

/**
 * Stand-in for androidx.work's WorkContinuation (work-runtime): unique work that is enqueued when
 * enqueue() is called.
 */
public final class WorkContinuation {
    private final WorkManager workManager;
    private final String uniqueWorkName;
    private final ExistingWorkPolicy policy;
    private final OneTimeWorkRequest request;

    WorkContinuation(WorkManager workManager, String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        this.workManager = workManager;
        this.uniqueWorkName = uniqueWorkName;
        this.policy = policy;
        this.request = request;
    }

    public void enqueue() {
        workManager.enqueueUniqueWork(uniqueWorkName, policy, request);
    }
}
