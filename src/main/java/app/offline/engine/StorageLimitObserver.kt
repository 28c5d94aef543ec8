/*
 * Turns engine status changes into storage errors on the error stream. When the status is 4 and
 * storage is not ready, it posts a headroom failure if maxStorage is -1 or leaves at least 10
 * units unused. Otherwise it posts a storage-full failure. Evaluation runs on the processing
 * dispatcher, and each error kind has its own 30-second cooldown kept in a timestamp field.
 */
package app.offline.engine

import app.offline.callhandlers.DownloadError
import app.offline.callhandlers.ErrorStreamHandler
import com.briridor.virtuososdk.client.EngineObserver
import com.briridor.virtuososdk.client.Virtuoso
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Observes Briridor engine storage status events.
 * This implementation enforces a 30-second cooldown to prevent duplicate events.
 */
internal class StorageLimitObserver(
    private val virtuoso: Virtuoso,
    private val errorStreamHandler: ErrorStreamHandler,
    private val coroutineScope: CoroutineScope,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : EngineObserver() {    private var lastHardLimitTime: Long = 0
    /**
     * Both timestamps start at 0, so the first event of each kind always passes the cooldown.
     */
    private var lastSoftLimitTime: Long = 0


    override fun engineStatusChanged(engineStatus: Int) {
        coroutineScope.launch {
            withContext(processingDispatcher) {
                evaluateStorageStatus(engineStatus)
            }
        }
    }

    private fun evaluateStorageStatus(engineStatus: Int) {
        if (engineStatus == 4 && !virtuoso.isStorageReady()) {
            // Example: maxStorage 1000 and 995 used leaves 5, which is less than 10, so the
            // hard-limit event fires.
            if (virtuoso.settings.maxStorage == -1L || virtuoso.settings.maxStorage - virtuoso.getStorageUsed() >= 10) {
                postSoftLimitEvent()
            } else {
                postHardLimitEvent()
            }
        }
    }

    /**
     * Both posting methods lock the same instance, so concurrent IO coroutines cannot both pass
     * the cooldown check before the timestamp is set.
     */
    @Synchronized
    private fun postHardLimitEvent() {
        // fire only once in 30s
        if(isCooldownExpired(lastHardLimitTime)) {
            lastHardLimitTime = System.currentTimeMillis()
            // Scales the setting by 1048576, which is 2^20; for example, 2 becomes 2097152.
            val error = virtuoso.settings.maxStorage * 1048576
            errorStreamHandler.onError(DownloadError.StorageFullFailure(error))
        }
    }

    @Synchronized
    private fun postSoftLimitEvent() {
        // fire only once in 30s
        if(isCooldownExpired(lastSoftLimitTime)) {
            lastSoftLimitTime = System.currentTimeMillis()
            val error = virtuoso.settings.minFreeSpace * 1048576
            errorStreamHandler.onError(DownloadError.HeadroomFailure(error))
        }
    }

    /**
     * The test is strictly greater than, so a call exactly 30000 ms after the last event is still
     * suppressed.
     */
    private fun isCooldownExpired(time: Long): Boolean = System.currentTimeMillis() - time > 30000

}
