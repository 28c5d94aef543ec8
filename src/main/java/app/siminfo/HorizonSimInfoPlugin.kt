/*
 * Answers a Flutter method channel with SIM and cellular network details read from Android
 * telephony and connectivity services. onAttachedToEngine stores the application context and
 * registers this handler. Each call then runs on Dispatchers.Default in a scope backed by a
 * SupervisorJob, computes its value and replies through sendResult on the main thread. Each read
 * is wrapped in runCatching, so a thrown exception becomes an empty string or false instead of an
 * error reply.
 */
package app.siminfo

import android.content.Context
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.os.Build
import androidx.annotation.RequiresApi
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class HorizonSimInfoPlugin : FlutterPlugin, MethodCallHandler, CoroutineScope {
    /**
     * With a SupervisorJob, one call's failed coroutine does not cancel the scope, so later calls
     * still launch.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    private var context: Context? = null
    /**
     * This is resolved once, on first use, from the context present at that moment, and then
     * reused by every later call.
     */
    private val telephonyManager by lazy { context?.let { NetworkInfoKt.getTelephonyManager(it) } }
    private lateinit var channel: MethodChannel

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    @JvmName("telephonyManagerOrNull")
    private fun getTelephonyManager() = telephonyManager

    private suspend fun getAndSendCarrierName(result: Result) {
        // A null manager and a thrown exception both give "".
        val carrierName = runCatching { getTelephonyManager()?.simOperatorName ?: "" }.getOrElse { "" }
        sendResult(result, carrierName)
    }

    private suspend fun getAndSendHasSimCard(result: Result) {
        // A SIM counts as present when its country ISO is non-null and non-empty, so null or ""
        // gives false.
        val hasSimCard = runCatching { getTelephonyManager()?.simCountryIso.isNullOrEmpty().not() }.getOrElse { false }
        sendResult(result, hasSimCard)
    }

    private suspend fun getAndSendSimCountryCode(result: Result) {
        // The reply is the network country code from getCarrierName, so it is "" unless the active
        // network is cellular.
        val simCardCountryCode = runCatching { getCarrierName() }.getOrElse { "" }
        sendResult(result, simCardCountryCode)
    }

    /**
     * Returns the network country code while a cellular connection is active,
     * otherwise an empty string.
     */
    fun getCarrierName(): String {
        val context = context ?: return ""
        return if (isConnected(context)) {
            NetworkInfoKt.getNetworkCountryIso(context) ?: ""
        } else {
            ""
        }
    }

    /**
     * On API 23 and above the active network's capabilities are checked. Older versions compare
     * the active network type with TYPE_MOBILE.
     */
    fun isConnected(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        isConnectedModern(context)
    } else {
        isConnectedLegacy(context)
    }

    @Suppress("DEPRECATION")
    private fun isConnectedLegacy(context: Context): Boolean = NetworkInfoKt.getActiveNetworkType(context) == TYPE_MOBILE

    @RequiresApi(Build.VERSION_CODES.M)
    private fun isConnectedModern(context: Context): Boolean {
        val manager = NetworkInfoKt.getConnectivityManager(context)
                ?: return false
        val network = manager.activeNetwork
                ?: return false

        // The active network is the default one, so an active Wi-Fi network gives false even when
        // mobile data is also up.
        return manager.getNetworkCapabilities(network)?.hasTransport(TRANSPORT_CELLULAR)
                ?: false
    }

    private suspend fun sendResult(result: Result, value: Any?) {
        // Calls are computed on Dispatchers.Default, so the reply is moved back to the main thread
        // here.
        withContext(Dispatchers.Main) {
            result.success(value)
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext

        // The Dart side must use this exact channel name.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.melvato.plugins/horizon_sim_info")
        channel.setMethodCallHandler(this@HorizonSimInfoPlugin)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Unknown methods also switch back to Main before calling notImplemented, so every branch
        // replies on the main thread.
        scope.launch(Dispatchers.Default) {
            when (call.method) {
                "getSimCountryCode" -> getAndSendSimCountryCode(result)
                "hasSimCard" -> getAndSendHasSimCard(result)
                "carrierName" -> getAndSendCarrierName(result)
                else -> launch(Dispatchers.Main) { result.notImplemented() }
            }
        }
    }
}
