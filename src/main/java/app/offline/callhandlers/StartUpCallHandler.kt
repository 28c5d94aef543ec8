/*
 * Handles a start-up call from a Flutter method channel by parsing the arguments into a config,
 * saving it to the settings store and starting the download engine on the processing dispatcher.
 * When the engine reports back, downloads are configured and the full config is applied. Only then
 * is the boolean outcome posted to the channel result on the callback dispatcher. A failed parse
 * or a failed start also pushes an engine-start error to the error stream.
 */
package app.offline.callhandlers

import app.offline.OfflineConfig
import app.offline.ProcessUtils
import app.offline.VirtuosoConfig
import app.offline.engine.EngineStartup
import app.offline.engine.VirtuosoConfigurator
import app.offline.engine.VirtuosoConfigurer
import app.settings.SettingsStore
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class StartUpCallHandler(
    private val virtuoso: Virtuoso,
    private val offlinePreferences: SettingsStore,
    private val errorStreamHandler: ErrorStreamHandler,
    private val resultCallback: MethodChannel.Result,
    private val coroutineScope: CoroutineScope,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KoinComponent {

    /**
     * Resolved through Koin on first access, so a missing binding only surfaces when the engine is
     * first started.
     */
    private val processor: EngineStartup by inject()

    // region Config Model
    inner class Config(values: Any?) : PropertyMap(values) {
        val backplaneUrl: String = getString("backplaneUrl")
        val appSignature: String = getString("appSignature")
        val appKey: String = getString("appKey")
        val userId: String = getString("userId")

        // The second arguments are the fallback values given to getIntOrDefault, and they reach
        // OfflineConfig unchanged.
        val maximumStorage: Int = getIntOrDefault("maximumStorage", -1)
        val minimalHeadroom: Int = getIntOrDefault("minimalHeadroom", 512)

        val useDps: Boolean = getBoolean("useDps", true)

        fun buildResult(): OfflineConfig {
            return OfflineConfig(
                buildSettings(),
                maximumStorage,
                minimalHeadroom,
                useDps,
            )
        }

        fun buildSettings(): VirtuosoConfig {
            return VirtuosoConfig(
                backplaneUrl,
                appSignature,
                appKey,
                userId,
            )
        }
    }
    // endregion

    suspend fun notifyResult(result: MethodChannel.Result, success: Boolean) {
        // Switches to the callback dispatcher, Main by default, before touching the channel
        // result. The error is reported only when success is false.
        withContext(callbackDispatcher) {
            result.success(success)

            if (!success) {
                errorStreamHandler.onError(DownloadError.EngineStartFailure.INSTANCE)
            }
        }
    }

    fun onStartUpCalled(args: Any?) {
        coroutineScope.launch(processingDispatcher) {
            // Any throw while building Config becomes null, so bad arguments end in a false result
            // rather than a failed coroutine.
            val config = try {
                Config(args)
            } catch (ex: Throwable) {
                null
            }

            if (config == null) {
                notifyResult(resultCallback, false)
                return@launch
            }

            Timber.d("onStartUpCalled: " + ProcessUtils.getThreadInfo())

            val request = config.buildResult()
            // The config is persisted before the engine starts, so it stays stored even if the
            // start later fails.
            offlinePreferences.saveConfig(request)

            // The lambda passes the engine's boolean on together with the request.
            // processStartUpResult relaunches in coroutineScope, so the follow-up work runs on the
            // processing dispatcher whichever thread invokes the lambda.
            processor.startEngine(request.virtuosoConfig) { reponse ->
                processStartUpResult(request, resultCallback, reponse)
            }
        }
    }

    private fun processStartUpResult(
        config: OfflineConfig,
        result: MethodChannel.Result,
        success: Boolean,
    ) {
        coroutineScope.launch(processingDispatcher) {
            // Download setup and applyConfig run whether or not the start succeeded, and the
            // outcome is sent back only after both.
            VirtuosoConfigurator(virtuoso).configureDownloads()
            VirtuosoConfigurer(virtuoso).applyConfig(config)
            notifyResult(result, success)
        }
    }
}
