/*
 * Builds a list of readable status lines about the download engine and sends it back over a
 * Flutter method channel. handleCall runs buildStatusLines on the default dispatcher, then
 * switches to the callback dispatcher to reply with success. The engine status comes from a
 * Koin-injected DownloadEngine. Every other value is read from the Virtuoso instance, its
 * backplane settings and its provider settings, and describeAuthState and okOrNotOk turn single
 * values into text.
 */
package app.offline.debug.handlers

import download.control.DownloadEngine
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Date

class BriridorStatesHandler(
    private val virtuoso: Virtuoso,
    private val resultCallback: MethodChannel.Result,
    private val coroutineScope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) : KoinComponent {

    /**
     * Resolved lazily on first use inside buildStatusLines, so a missing definition is caught by
     * runCatching there.
     */
    private val backplaneStatus: DownloadEngine by inject()

    fun handleCall() {
        coroutineScope.launch(defaultDispatcher) {
            // Unlike the license handler, one throw anywhere discards every line and replies with
            // an empty list.
            val data = runCatching { buildStatusLines() }.getOrDefault(emptyList())
            withContext(callbackDispatcher) { resultCallback.success(data) }
        }
    }

    /**
     * Lines come out in a fixed order. Each value is read once and turned into a string with no
     * caching, so every call takes a fresh snapshot.
     */
    private fun buildStatusLines(): List<String> {
        val list = mutableListOf<String>()
        val backplane = virtuoso.backplane
        val backplaneSettings = backplane.settings
        val providerSettings = virtuoso.settings

        // This first read of backplaneStatus triggers the Koin lookup. If the lookup fails,
        // handleCall replies with an empty list.
        list.add("Engine State: ${backplaneStatus.getStatus()}")
        // The code passed here is backplane.deviceCount. A value of 1 prints "Authentication
        // State:AUTHENTICATED", with no space after the colon.
        list.add("Authentication State:${describeAuthState(virtuoso.backplane.deviceCount)}")
        list.add("Backplane User: ${backplaneSettings.apiKey}")
        list.add("Backplane Url: ${backplaneSettings.serverUrl}")
        list.add("Device Name: ${backplaneSettings.accountId}")
        // Timestamps are in seconds.
        list.add("Last Auth: ${
            if (virtuoso.backplane.lastUpdate > 0L) Date(virtuoso.backplane.lastUpdate * 1_000).toString() else "-1"
        }")
        // These four checks each print "OK" when true and "NOT OK" when false.
        list.add("Power Status: ${okOrNotOk(virtuoso.isPowerOk())}")
        list.add("Network Status: ${okOrNotOk(virtuoso.isConnected())}")
        list.add("Disk Status: ${okOrNotOk(virtuoso.isStorageReady())}")
        list.add("Cell quota Status: ${okOrNotOk(virtuoso.hasCellQuota())}")
        list.add("Download Enabled: ${backplaneSettings.isEnabled}")
        // No guard here, unlike Last Auth, so zero prints the epoch itself.
        list.add("cell data quota start date: ${Date(providerSettings.cellQuotaStart * 1_000)}")
        list.add("cell quota: ${providerSettings.bandwidthLimit}")
        list.add("used cell data quota: ${virtuoso.getCellQuotaUsed()}")
        list.add("used storage: ${virtuoso.getStorageUsed()}")
        list.add("Available Storage: ${virtuoso.getAvailableStorage()}")
        list.add("Max Storage (Mb): ${providerSettings.maxStorage}")
        list.add("Headroom (Mb): ${providerSettings.minFreeSpace}")
        list.add("Battery Threshold: ${providerSettings.batteryThreshold}")
        return list
    }

    /**
     * Only AUTHENTICATED omits the numeric code. Unrecognised values still produce a line.
     */
    fun describeAuthState(state: Int): String = when (state) {
        // For example, 2 gives "AUTHENTICATION_EXPIRED (2)" and 7 gives "UNKNOWN (7)".
        0 -> "NOT_AUTHENTICATED ($state)"
        1 -> "AUTHENTICATED"
        2 -> "AUTHENTICATION_EXPIRED ($state)"
        3 -> "INVALID_LICENSE ($state)"
        4 -> "SHUTDOWN ($state)"
        else -> "UNKNOWN ($state)"
    }

    fun okOrNotOk(ok: Boolean): String = if (ok) "OK" else "NOT OK"
}
