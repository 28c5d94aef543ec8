@file:OptIn(KoinInternal::class)

package app.offline.callhandlers

import android.content.Context

import app.offline.AssetMetadata
import app.offline.ProcessUtils
import app.offline.drm.DownloadLicenseResult
import app.offline.drm.OfflineDrmManager
import app.offline.engine.AssetIdHolder
import app.offline.engine.AssetStatusResolver
import app.offline.engine.AssetUtils
import app.offline.engine.EngineStartup
import app.offline.engine.UnregisterObserver
import app.engine.state.AssetExpirationUpdater
import app.engine.state.AssetStateStreamHandler
import app.engine.state.DownloadState
import app.engine.state.FailureType
import app.engine.state.MetadataAssetWrapper
import app.settings.SettingsStore

import com.google.gson.Gson
import com.briridor.virtuososdk.client.AncillaryFile
import com.briridor.virtuososdk.client.EngineObserver
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.client.IAssetManager
import com.briridor.virtuososdk.client.IAssetPermission
import com.briridor.virtuososdk.client.IBackplane
import com.briridor.virtuososdk.client.IBackplaneDevice
import com.briridor.virtuososdk.client.IQueue
import com.briridor.virtuososdk.client.ISegmentedAsset
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver
import com.briridor.virtuososdk.client.Virtuoso
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder

import java.net.URL

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher

import org.koin.core.annotation.KoinInternal
import org.koin.core.component.KoinComponent

/**
 * Handles download start calls from Flutter and orchestrates the download process
 * Single Responsibility: Coordinate download initiation and manage related state
 */

class DownloadStartCallHandler(
    private val context: Context,
    private val offlineChannel: MethodChannel,
    private val virtuoso: Virtuoso,
    private val offlinePreferences: SettingsStore,
    private val assetStateStreamHandler: AssetStateStreamHandler,
    private val errorStreamHandler: ErrorStreamHandler,
    private val assetIdHolder: AssetIdHolder,
    private val listOfAssetsStreamHandler: AssetListStreamHandler,
    private val coroutineScope: CoroutineScope,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KoinComponent {

    // Resolved lazily from the Koin root scope captured at construction time.
    private val engine: EngineStartup by getKoin().scopeRegistry.rootScope.let { scope ->
        lazy { scope.get<EngineStartup>(EngineStartup::class, null, null) }
    }

    /**
     * Handles the initiation of a download request from Flutter.
     * Parses asset details, validates the call, and delegates to the download pipeline.
     *
     * @param call The raw method call coming from Flutter, expected to contain asset details.
     */
    fun handleStartCall(call: Any?) {
        // A null call is ignored, and nothing is reported to Flutter.
        call?.let { rawCall ->
            // Dispatch work onto a background coroutine to keep the platform thread unblocked
            coroutineScope.launch(processingDispatcher) {
                // Parse the incoming call into a strongly typed AssetDetails model
                val detailsResult = runCatching { AssetDetails(rawCall) }

                // Both failure outcomes send GeneralFailure. The per-asset error state is sent
                // only if the id can still be read from the raw call.
                if (detailsResult.isFailure) {
                    // If parsing fails, attempt to at least extract the ID to report back to Flutter
                    runCatching { AssetRecord(rawCall) }.getOrNull()?.let { assetRecord ->
                        assetStateStreamHandler.sendErrorState(
                            FailureType.OTHER,
                            assetRecord.assetId
                        )
                    }
                    errorStreamHandler.onError(DownloadError.GeneralFailure.INSTANCE)
                }

                // Continue only if the details were successfully parsed
                if (detailsResult.isSuccess) {
                    val assetDetails = detailsResult.getOrThrow()
                    val message = "DownloadStartCallHandler. onStartCalled for ${assetDetails.assetId}"
                    // Notify Flutter that the download is now waiting to start
                    assetStateStreamHandler.sendWaitingState(assetDetails.assetId)
                    // Kick off the actual download flow
                    startDownloadOnState(assetDetails)
                }
            }
        }
    }

    /**
     * Launches a drm licence request on the processing dispatcher.
     */
    private fun buildDownloadLicenseAsync(assetDetails: AssetDetails): Deferred<DownloadLicenseResult> =
        coroutineScope.async {
            withContext(processingDispatcher) {
                // A new OfflineDrmManager is created for each request.
                OfflineDrmManager(context, offlineChannel).requestOfflineLicense(
                    assetDetails.assetId,
                    assetDetails.manifestUrl,
                    assetDetails.token,
                    assetDetails.drmContentId,
                )
            }
        }

    /**
     * Decides whether to start the download using an existing Virtuoso session
     * or to initialise a fresh engine instance first.
     */
    private fun startDownloadOnState(assetDtls: AssetDetails) {
        // An authenticated session skips engine startup entirely, so the lazy engine is never
        // resolved on this path.
        if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
            startDownloadInternal(assetDtls)
        } else {
            startEngineAndDownload(assetDtls)
        }
    }

    /**
     * Return `true` when Virtuoso reported either “App Unregistered” (-2)
     * or “Permission Error” (16) for the given permission object.
     */
    private fun IAssetPermission?.isPermissionErrorCode(): Boolean {
        // A missing permission object never counts as a permission error.
        if (this == null) return false
        val code = this.permissionCode
        val message = "DownloadStartCallHandler. hasPermissionError: $code"
        // treat either code as a permission failure
        val hasError = code == 16 || code == -2
        return hasError
    }

    /**
     * Parses the asset's manifest via MPDAssetBuilder, then enqueues the
     * asset into Virtuoso while attaching completion observers.
     */
    private fun addAssetToVirtuoso(assetDetails: AssetDetails, lastAssetManager: IAssetManager) {
        val message = "DownloadStartCallHandler. addAssetToVirtuoso with id: ${assetDetails.assetId}"
        // Attempt to add the asset; if an exception is thrown, the pending state is rolled back.
        val addResult = runCatching {
            // Mark asset as pending to avoid duplicate processing.
            assetIdHolder.markPending(assetDetails.assetId)
            // Notify Flutter about a newly added asset.
            listOfAssetsStreamHandler.onAssetBeingAdded(assetDetails)

            /* Start the DRM license request before the asset is queued. */
            val downloadLicenseResultDefered = buildDownloadLicenseAsync(assetDetails)
            /* collect all our ancillary files */
            val ancillaryFiles = buildAncillaryFiles(assetDetails)
            // Wrap metadata for inclusion in the builder.
            val metadata = MetadataAssetWrapper(assetDetails.metadata)
            // The wrapper is serialized, not the raw metadata, so the stored JSON has the
            // wrapper's shape.
            val assetJson = Gson().toJson(metadata)
            // Create a builder for MPD assets.
            val builder = MPDAssetBuilder()
            // Set the unique identifier for the asset.
            builder.setAssetId(assetDetails.assetId)
            // Set the parser URL for MPD processing.
            builder.setUrl(assetDetails.manifestUrlObject)
            // Register a callback observer for parser results.
            builder.setParserObserver(ParserObserver(assetDetails))
            builder.setCacheable(true)
            // Set desired video quality.
            builder.setPriority(assetDetails.videoQuality)
            // Set desired audio quality.
            builder.setBitrate(assetDetails.audioQuality)
            // Attach metadata (JSON string).
            builder.setName(assetJson)
            // Add any ancillary files (e.g., poster images, high-res backgrounds).
            builder.setAncillaryFiles(ancillaryFiles)
            // Attach a permission observer to handle permission callbacks.
            builder.setPermissionObserver(
                PermissionObserver(
                    downloadLicenseResultDefered, lastAssetManager, assetDetails
                )
            )
            // Build the asset object using the provided builder.
            val assetBuilderResult = builder.build()
            // Enqueue the asset into Virtuoso for downloading.
            lastAssetManager.addMpdAsset(assetBuilderResult)
        }

        addResult.onFailure {
            // If an error occurred during asset addition, release the pending mark and notify listeners.
            assetIdHolder.unmarkPending(assetDetails.assetId)
            // onAssetAdded closes the onAssetBeingAdded notification sent above, even though the
            // add failed.
            listOfAssetsStreamHandler.onAssetAdded(assetDetails)
        }
    }

    /**
     * Wraps all ancillary image URIs (poster, background, logos…)
     * into a list attached to the asset builder.
     */
    private fun buildAncillaryFiles(assetDetails: AssetDetails): List<AncillaryFile> {
        val posterUrl = assetDetails.posterUrl
        val highResBackground = assetDetails.highResBackground
        val providerLogo = assetDetails.providerLogo
        val channelLogo = assetDetails.channelLogo

        // Build the list of ancillary files to include with the asset.
        val ancillaryFiles = mutableListOf<AncillaryFile>()
        // Each name serves as both the file name and its single tag. The list order follows the
        // call order, and missing or malformed URLs are skipped without an error.
        addAncillaryFile(posterUrl, "posterUrl", ancillaryFiles)
        addAncillaryFile(highResBackground, "highresbackground", ancillaryFiles)
        addAncillaryFile(providerLogo, "providerLogo", ancillaryFiles)
        addAncillaryFile(channelLogo, "channelLogo", ancillaryFiles)
        return ancillaryFiles
    }

    /**
     * Validates [url], parses it as a URL, wraps it in an [AncillaryFile],
     * and appends it to [ancillaryFiles] when valid.
     */
    private fun addAncillaryFile(
        url: String?,
        name: String,
        ancillaryFiles: MutableList<AncillaryFile>
    ) {
        // Check if the URL is valid and non-empty before processing.
        if (!url.isNullOrEmpty()) {
            // Safely attempt to convert the string URL to a URL object.
            val parsedUrl = runCatching { URL(url) }.getOrNull()
            // If URL conversion succeeds, add the ancillary file.
            if (parsedUrl != null) {
                // Create an AncillaryFile instance and add it to the list.
                ancillaryFiles.add(AncillaryFile(parsedUrl, name, arrayOf(name)))
            }
        }
    }

    /**
     * Returns the lazily obtained Koin-managed [EngineStartup].
     */
    @JvmName("engineStartup")
    private fun getEngine(): EngineStartup {
        // The first call resolves EngineStartup from the captured scope, and later calls reuse
        // that instance.
        return engine
    }

    /**
     * Starts the Virtuoso engine and then triggers the download once running.
     * Reports an error if startup fails.
     */
    private fun startEngineAndDownload(assetDtls: AssetDetails) {
        val config = offlinePreferences.getConfig()
        // Launch engine startup sequence.
        config?.run {
            // With no stored config nothing starts and no error or state is sent.
            engine.startEngine(virtuosoConfig) { started ->
                // Callback executed upon engine start completion.
                coroutineScope.launch(processingDispatcher) {
                    if (started) {
                        // Engine started successfully, so initiate internal asset processing.
                        startDownloadInternal(assetDtls)
                    } else {
                        assetStateStreamHandler.sendErrorState(
                            FailureType.ENGINE_START_FAILURE,
                            assetDtls.assetId
                        )
                        errorStreamHandler.onError(DownloadError.EngineStartFailure.INSTANCE)
                        // The recovery flag is cleared on engine failure so a later attempt may
                        // try recovery again.
                        offlinePreferences.clearRecoveryFlag()
                    }
                }
            }
        }
    }

    /**
     * Internal function that performs the "zombie state" sweep:
     * removes assets in unusable states and adds the new asset once none remain.
     */
    private fun startDownloadInternal(assetDetails: AssetDetails) {

        val message =
            "DownloadStartCallHandler. startDownloadInternal() called with: args = $assetDetails ${ProcessUtils.getThreadInfo()}"

            val assetManager = virtuoso.assetManager
            // Retrieve assets belonging to the given asset ID.
            val assetsFromVirtuoso = assetManager.findAssetsByGroup(assetDetails.assetId)
            var shouldAddObserver = true
            val assetStatusResolver = AssetStatusResolver()
            // Filter out assets that are in an unusable state (DEFAULT, ERROR_FULLY_FAILED, EXPIRED, NOT_AVAILABLE).
            val iterator = assetsFromVirtuoso.iterator()
            while (iterator.hasNext()) {
                val asset = iterator.next() as IAsset
                val status = assetStatusResolver.resolveStatus(asset)
                // Assets in these four states are deleted and replaced. Any other state is kept
                // and prevents a new add.
                val shouldRemoveAsset = status == DownloadState.DEFAULT ||
                        status == DownloadState.ERROR_FULLY_FAILED ||
                        status == DownloadState.EXPIRED ||
                        status == DownloadState.NOT_AVAILABLE
                if (shouldRemoveAsset) {
                    val removeMessage =
                        "DownloadStartCallHandler. startDownloadInternal() remove asset with state = $status"
                    // Only one deletion observer is registered per sweep, and it is tied to the
                    // first asset removed. Deletions of later removed assets do not trigger the
                    // add.
                    if (shouldAddObserver) {
                        shouldAddObserver = false
                        val assetDeletedObserver = object : EngineObserver() {
                            override fun assetDeleted(info: String?, deletedAssetId: String?) {
                                val deletedMessage =
                                    "DownloadStartCallHandler. startDownloadInternal() on assetDeleted called with = $deletedAssetId $info"
                                // Only a deletion whose id matches that first removed asset leads
                                // to the add; unrelated deletion callbacks are ignored.
                                val assetDeleted = asset.assetId == deletedAssetId
                                if (assetDeleted) {
                                    virtuoso.removeObserver(this)
                                    addAssetToVirtuoso(assetDetails, assetManager)
                                }
                            }
                        }
                        virtuoso.addObserver(assetDeletedObserver)
                    }
                    assetManager.deleteAssetByUser(asset) // Remove unusable asset.
                    // Dropping the entry from the local list keeps the emptiness check below in
                    // step with what was removed.
                    iterator.remove()
                }
            }

            // Proceed with adding the new asset, ensuring there is no pending operation.
            val hasPendingAdd = assetIdHolder.isPending(assetDetails.assetId)
            // A removal clears shouldAddObserver, and the local list can be empty because removed
            // entries were dropped, so the add is left to the deletion observer and not done
            // twice. Any remaining asset in a usable state blocks a new add.
            val shouldAddAsset = !hasPendingAdd && assetsFromVirtuoso.isEmpty() && shouldAddObserver
            if (shouldAddAsset) {
                addAssetToVirtuoso(assetDetails, assetManager)
            }
    }

    /**
     * Observer attached during asset parsing/addition.
     * On a parsing failure releases the pending asset, reports the error
     * to Flutter and removes the parsed asset.
     */
    private inner class ParserObserver(
        private val args: AssetDetails
    ) : ISegmentedAssetFromParserObserver {
        /**
         * Called when a downloadable asset is parsed from mpd
         *
         * @param newAsset the newly parsed a Asset
         * @param errorCode the error code if asset adding had an error
         * @param isSuccess true if the parser reported success
         */
        override fun complete(newAsset: ISegmentedAsset?, errorCode: Int, isSuccess: Boolean) {
            val message =
                "DownloadStartCallHandler. ParserObserver.complete: ${newAsset == null} error: $errorCode $isSuccess lastPermRespIsNull: ${newAsset?.permission == null} ${newAsset?.permission?.responseCode}"
            coroutineScope.launch(processingDispatcher) {
                // Any of the three signals counts as failure. A non-null asset with a non-zero
                // code is still treated as failed and removed.
                if (newAsset == null || errorCode != 0 || !isSuccess) {
                    assetIdHolder.unmarkPending(args.assetId)
                    listOfAssetsStreamHandler.onAssetAdded(args)
                    // A parser failure with permission code 16 or -2 reports no ParsingFailure.
                    // Pending state, recovery flag and the parsed asset are still cleaned up.
                    if (newAsset?.permission.isPermissionErrorCode()) {
                        // do nothing
                    } else {
                        errorStreamHandler.onError(
                            DownloadError.ParsingFailure(
                                errorCode,
                                args.metadata
                            )
                        )
                    }
                    offlinePreferences.clearRecoveryFlag()
                    if (newAsset != null) {
                        // The parsed asset is removed so a failed parse leaves no entry for the
                        // next sweep.
                        virtuoso.assetManager.deleteAssetByUser(newAsset)
                    }
                }
            }
        }
    }

    /**
    * Observer that receives Virtuoso permission callbacks for an asset.
    * On success the asset is either queued or removed depending on the queue state;
    * on failure emits the appropriate [DownloadError] and rolls back state.
    */
    private inner class PermissionObserver(
        private val licenseDeferred: Deferred<DownloadLicenseResult>,
        private val assetManager: IAssetManager,
        private val args: AssetDetails
    ) : IQueue.IQueuedAssetPermissionObserver {
        /**
         * Called when permissions are checked.
         * @param inPermissionsQueue True if the asset was placed in the queue.
         * @param wasDownloadPermitted True if downloading is permitted.
         * @param asset The asset for which permission was checked.
         * @param errorCode error code if asset adding had an error
         */
        override fun onPermissionChecked(
            inPermissionsQueue: Boolean,
            wasDownloadPermitted: Boolean,
            asset: IAsset?,
            errorCode: Int
        ) {
            StringBuilder()
                .append("DownloadStartCallHandler. withPermissionObserver(): ")
                .append("queued: ")
                .append(inPermissionsQueue)
                .append(' ')
                .append("downloadPermitted: ")
                .append(wasDownloadPermitted)
                .append(' ')
                .append("error: ")
                .append(errorCode)
                .append(' ')
                .append("assetId: ")
                .append(asset?.assetId)
                .append(' ')
                .toString()

            coroutineScope.launch(processingDispatcher) {
                // The pending mark is released on every permission callback, whatever the outcome.
                // A later start call for the same id is then not blocked.
                assetIdHolder.unmarkPending(args.assetId)
                listOfAssetsStreamHandler.onAssetAdded(args)
                if (asset == null) {
                    errorStreamHandler.onError(
                        DownloadError.ParsingFailure(
                            errorCode,
                            args.metadata
                        )
                    )
                    offlinePreferences.clearRecoveryFlag()
                } else {
                    // The license request was started in addAssetToVirtuoso before the builder
                    // ran, so it overlaps parsing and the permission check. Its result is
                    // consulted only when an asset came back.
                    val downloadLicenseResult = licenseDeferred.await()
                    if (downloadLicenseResult.isLicenseValid) {
                        val message = "DownloadStartCallHandler license valid for  ${asset.assetId}"
                        handleAssetPermission(asset, inPermissionsQueue)
                    } else {
                        val message = "DownloadStartCallHandler license IS NOT VALID for ${asset.assetId}"
                        assetStateStreamHandler.sendErrorState(FailureType.LICENSE, args.assetId)
                        val meta = AssetMetadata(asset)
                        errorStreamHandler.onError(
                            DownloadError.LicenseAcquisitionFailure(
                                1,
                                downloadLicenseResult.additionalParam,
                                meta.title,
                            )
                        )
                        // An asset with an invalid license is removed even though permission was
                        // granted.
                        assetManager.deleteAssetByUser(asset)
                        offlinePreferences.clearRecoveryFlag()
                    }


                }
            }
        }

        private fun handleAssetPermission(
            asset: IAsset,
            inPermissionsQueue: Boolean
        ) {
            val permission = asset.permission
            if (permission.isPermissionErrorCode()) {
                if (permission != null && permission.permissionCode == -2 && !offlinePreferences.hasRecoveryFlag()) {
                    findCurrentDeviceAndRestartDownloadIfUnregistered(permission, asset)
                } else {
                    handlePermissionFailure(permission, asset)
                }
            } else {
                // A permitted asset that did not enter the permissions queue is removed instead of
                // being left behind. The recovery flag is cleared either way.
                if (inPermissionsQueue) {
                    enqueueAsset(asset)
                } else {
                    assetManager.deleteAssetByUser(asset)
                }
                offlinePreferences.clearRecoveryFlag()
            }
        }

        private fun handlePermissionFailure(
            permission: IAssetPermission?,
            asset: IAsset
        ) {
            // Only code 16 carries the permission detail to Flutter. A -2 that reaches here
            // (recovery already tried, or the current device was found) is reported as
            // GeneralFailure.
            if (permission != null && permission.permissionCode == 16) {
                errorStreamHandler.onError(
                    DownloadError.AssetPermissionFailure(
                        permission.responseCode,
                        args.metadata
                    )
                )
            } else {
                errorStreamHandler.onError(DownloadError.GeneralFailure.INSTANCE)
            }
            assetManager.deleteAssetByUser(asset)
            offlinePreferences.clearRecoveryFlag()
        }

        private fun enqueueAsset(asset: IAsset) {
            // Expiration is applied before the asset is handed to the manager.
            AssetExpirationUpdater(asset).updateExpiration(
                args.expireAfterDownload,
                args.expireAfterPlay,
                args.endWindowInSeconds
            )

            val maxDownloads = args.maxDownloadsPerAsset
            // If a positive maxDownloads is provided, apply it to the asset.
                if (maxDownloads > 0) {
                    asset.setStatus(maxDownloads)
                }
            // Store the expiration and download limit on the asset's row.
            assetManager.updateAssetInfo(asset)
        }

        /**
         * Fetches the backplane devices; if none of them is the current device,
         * resets the pending state, unregisters and restarts the download once
         * unregistration completes. Otherwise reports the permission failure.
         */
        private fun findCurrentDeviceAndRestartDownloadIfUnregistered(
            permission: IAssetPermission,
            asset: IAsset
        ) {

            val identifyDeviceObserver = object : IBackplane.IBackplaneDevicesObserver {
                override fun onDevicesFound(devices: Array<IBackplaneDevice>?) {
                    coroutineScope.launch(processingDispatcher) {
                        // A null devices array is treated the same as no matching device.
                        val currentDevice = devices?.firstOrNull { device -> device.isCurrentDevice() }
                        if (currentDevice == null) {
                            // Pending marks are cleared for every id so the restarted start call
                            // is not blocked by isPending.
                            assetManager.reload()
                            assetIdHolder.clearAll()
                            // The completion observer is registered before the request at 530, so
                            // the restart is not missed if the request completes quickly.
                            virtuoso.addObserver(
                                UnregisterObserver(virtuoso) { unregistered ->
                                    coroutineScope.launch(processingDispatcher) {
                                        // The flag must be set before the restart so the restarted
                                        // attempt sees it at the check above. Every terminal
                                        // outcome clears it again.
                                        offlinePreferences.setRecoveryFlag()
                                        // The restart always goes through engine startup, whatever
                                        // the current authentication state.
                                        startEngineAndDownload(args)
                                    }
                                }
                            )

                            virtuoso.backplane.unregister()
                        } else {
                            handlePermissionFailure(permission, asset)
                        }
                    }
                }
            }
            virtuoso.backplane.fetchDevices(identifyDeviceObserver)
        }
    }
}
