package androidx.work;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for androidx.work's WorkManager (work-runtime), written from this project's callers. It
 * keeps the work of this process in memory: each request waits out its initial delay on a
 * background HandlerThread (so under Robolectric the delay follows the scheduler's clock), then
 * waits for its constraints, then its worker is built and run on a background executor. Periodic
 * work repeats, a retry backs off, unique names and tags hold, and each request's state is kept.
 * Its threads are daemons, so they do not keep a run on the JVM from ending.
 * WorkManagerInitializer, declared in the manifest, sets it up when the application starts (under
 * Robolectric, which creates providers only when asked, a test sets it up as the device would).
 */
public class WorkManager {
    private static final String TAG = "WorkManager";
    private static final long CONSTRAINT_CHECK_MILLIS = TimeUnit.SECONDS.toMillis(30);
    private static final long MAX_BACKOFF_MILLIS = TimeUnit.HOURS.toMillis(5);
    private static WorkManager instance;

    private final Context context;
    private final Handler handler;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final List<Work> works = new ArrayList<>();

    private WorkManager(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread(TAG);
        thread.setDaemon(true);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    static synchronized void initialize(Context context) {
        instance = new WorkManager(context.getApplicationContext());
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("WorkManager is not initialized");
        }
        return instance;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            initialize(context);
        }
        return instance;
    }

    public synchronized void enqueue(WorkRequest request) {
        add(request, null, null);
    }

    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        List<Work> existing = unfinished(uniqueWorkName, null);
        Work prerequisite = null;
        if (policy == ExistingWorkPolicy.REPLACE) {
            cancel(existing);
        } else if (!existing.isEmpty()) {
            prerequisite = existing.get(existing.size() - 1);
        }
        add(request, uniqueWorkName, prerequisite);
    }

    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        List<Work> existing = unfinished(uniqueWorkName, null);
        if (policy == ExistingPeriodicWorkPolicy.KEEP && !existing.isEmpty()) {
            return;
        }
        cancel(existing);
        add(request, uniqueWorkName, null);
    }

    public WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        return new WorkContinuation(this, uniqueWorkName, policy, request);
    }

    public synchronized void cancelAllWorkByTag(String tag) {
        cancel(unfinished(null, tag));
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        cancel(unfinished(uniqueWorkName, null));
    }

    public synchronized ListenableFuture<List<WorkInfo>> getWorkInfosByTag(String tag) {
        return Futures.immediateFuture(infos(null, tag));
    }

    public synchronized ListenableFuture<List<WorkInfo>> getWorkInfosForUniqueWork(String uniqueWorkName) {
        return Futures.immediateFuture(infos(uniqueWorkName, null));
    }

    private void add(WorkRequest request, String uniqueWorkName, Work prerequisite) {
        Work work = new Work(request, uniqueWorkName);
        works.add(work);
        if (prerequisite != null) {
            work.state = WorkInfo.State.BLOCKED;
            prerequisite.dependents.add(work);
        } else {
            schedule(work, request.initialDelayMillis);
        }
    }

    private void schedule(Work work, long delayMillis) {
        handler.postAtTime(() -> start(work), work, SystemClock.uptimeMillis() + delayMillis);
    }

    private synchronized void start(Work work) {
        if (work.state != WorkInfo.State.ENQUEUED) {
            return;
        }
        if (!constraintsMet(work.request.constraints)) {
            schedule(work, CONSTRAINT_CHECK_MILLIS);
            return;
        }
        work.state = WorkInfo.State.RUNNING;
        executor.execute(() -> finish(work, run(work)));
    }

    private ListenableWorker.Result run(Work work) {
        try {
            ListenableWorker worker = work.request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(work.request.inputData, work.request.tags));
            return worker.startWork().get();
        } catch (Exception e) {
            Log.e(TAG, "Work " + work.request.workerClass.getName() + " failed", e);
            return ListenableWorker.Result.failure();
        }
    }

    private synchronized void finish(Work work, ListenableWorker.Result result) {
        if (work.state != WorkInfo.State.RUNNING) {
            return;
        }
        if (result.state == WorkInfo.State.ENQUEUED) {
            work.runAttemptCount++;
            work.state = WorkInfo.State.ENQUEUED;
            schedule(work, backoff(work));
        } else if (work.request instanceof PeriodicWorkRequest) {
            work.runAttemptCount = 0;
            work.state = WorkInfo.State.ENQUEUED;
            schedule(work, ((PeriodicWorkRequest) work.request).intervalMillis);
        } else {
            end(work, result.state);
        }
    }

    /** Sets a final state; work appended to this one starts after a success and ends with it otherwise. */
    private void end(Work work, WorkInfo.State state) {
        work.state = state;
        handler.removeCallbacksAndMessages(work);
        for (Work dependent : work.dependents) {
            if (dependent.state != WorkInfo.State.BLOCKED) {
                continue;
            }
            if (state == WorkInfo.State.SUCCEEDED) {
                dependent.state = WorkInfo.State.ENQUEUED;
                schedule(dependent, dependent.request.initialDelayMillis);
            } else {
                end(dependent, state);
            }
        }
    }

    private long backoff(Work work) {
        long delay = work.request.backoffPolicy == BackoffPolicy.LINEAR
                ? work.request.backoffDelayMillis * work.runAttemptCount
                : work.request.backoffDelayMillis << Math.min(work.runAttemptCount - 1, 20);
        return Math.min(delay, MAX_BACKOFF_MILLIS);
    }

    private boolean constraintsMet(Constraints constraints) {
        if (constraints.requiresBatteryNotLow()) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null && battery.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false)) {
                return false;
            }
        }
        if (constraints.getRequiredNetworkType() == NetworkType.NOT_REQUIRED) {
            return true;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        return constraints.getRequiredNetworkType() != NetworkType.UNMETERED || !connectivity.isActiveNetworkMetered();
    }

    private void cancel(List<Work> cancelled) {
        for (Work work : cancelled) {
            end(work, WorkInfo.State.CANCELLED);
        }
    }

    /** Unfinished work under a unique name or carrying a tag, oldest first. */
    private List<Work> unfinished(String uniqueWorkName, String tag) {
        List<Work> result = new ArrayList<>();
        for (Work work : matching(uniqueWorkName, tag)) {
            if (!work.state.isFinished()) {
                result.add(work);
            }
        }
        return result;
    }

    private List<WorkInfo> infos(String uniqueWorkName, String tag) {
        List<WorkInfo> result = new ArrayList<>();
        for (Work work : matching(uniqueWorkName, tag)) {
            result.add(new WorkInfo(work.state));
        }
        return result;
    }

    private List<Work> matching(String uniqueWorkName, String tag) {
        List<Work> result = new ArrayList<>();
        for (Work work : works) {
            if (uniqueWorkName != null ? uniqueWorkName.equals(work.uniqueWorkName) : work.request.tags.contains(tag)) {
                result.add(work);
            }
        }
        return result;
    }

    private static final class Work {
        final WorkRequest request;
        final String uniqueWorkName;
        final List<Work> dependents = new ArrayList<>();
        WorkInfo.State state = WorkInfo.State.ENQUEUED;
        int runAttemptCount;

        Work(WorkRequest request, String uniqueWorkName) {
            this.request = request;
            this.uniqueWorkName = uniqueWorkName;
        }
    }
}
