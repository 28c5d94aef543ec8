package androidx.work

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.runBlocking

/**
 * Stand-in for androidx.work's CoroutineWorker (work-runtime-ktx): a worker whose suspending
 * doWork runs to its end on WorkManager's background executor.
 */
abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {

    abstract suspend fun doWork(): ListenableWorker.Result

    final override fun startWork(): ListenableFuture<ListenableWorker.Result> =
        Futures.immediateFuture(runBlocking { doWork() })
}
