/*
 * Lets the Dart side list the display's modes, read the active and preferred mode, pick a mode by
 * id, and switch the current window to a 50 Hz mode or rate and back. On API 23 and up it works
 * with Display.Mode and preferredDisplayModeId. Below that it builds LegacyDisplayMode entries on
 * each activity attach and steers preferredRefreshRate instead. Before switching, it saves the
 * mode or rate in effect (only when it differs) in companion state, and a disable call reapplies
 * it through applySavedMode. Every channel call first needs an attached activity and fails with
 * noActivity otherwise.
 */
package app.display

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.Display
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.core.view.DisplayCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DisplayModePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Companion state is shared by every plugin instance in the process and outlives activity
     * detach and reattach, so a saved mode survives configuration changes.
     */
    companion object {
        /**
         * Set only on the pre-API-23 path by setRefreshRate. While null, applySavedMode leaves
         * preferredRefreshRate as it is.
         */
        private var savedRefreshRate: Float? = null
        private var savedMode: Display.Mode? = null
        /**
         * An all-zero map with the same keys as modeToMap. It is returned by getPreferredMode when
         * nothing matches, and its id is used when setPreferredMode gets no id.
         */
        private val defaultMode = mapOf<String, Any>(
            "id" to 0, "width" to 0, "height" to 0, "refreshRate" to 0.0
        )
    }

    private var activity: Activity? = null
    /**
     * Filled only below API 23 in onAttachedToActivity. On newer APIs it stays null and the
     * display is queried directly.
     */
    private var modes: MutableList<LegacyDisplayMode>? = null
    private var activeMode: LegacyDisplayMode? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "horizon_display_mode")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    /**
     * Also runs on reattach after a configuration change, so the legacy list and active entry are
     * rebuilt each time.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        val currentActivity = this.activity


        // Display id 0 is the default display. Below API 23 the system has no per-mode refresh
        // rates, so each supported rate is paired with each resolution.
        if (currentActivity != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val hwDisplay = DisplayManagerCompat.getInstance(currentActivity).getDisplay(0)

            if (hwDisplay != null) {
                val modeList = mutableListOf<LegacyDisplayMode>()

                val displayModesRefreshRates = hwDisplay.supportedRefreshRates
                var modesGroupId = 0
                // For example, rates [50, 60] with two resolutions give four entries with ids 0,
                // 1, 10 and 11.
                displayModesRefreshRates.forEach { refreshRate ->
                    val availableResolutions = DisplayCompat.getSupportedModes(currentActivity, hwDisplay)

                    var id = 0
                    availableResolutions.forEach {
                        // Mode id is the refresh rate index followed by the resolution index.
                        val modeId = Integer.parseInt("$modesGroupId$id")
                        val resolutionHeight = it.physicalHeight
                        val resolutionWidth = it.physicalWidth
                        modeList.add(
                            LegacyDisplayMode(
                                modeId,
                                resolutionWidth,
                                resolutionHeight,
                                refreshRate
                            )
                        )
                        id++
                    }

                    // Gets the real size in physical pixels, so it can be compared with the
                    // physical sizes of the entries.
                    val size = Point()
                    hwDisplay.getRealSize(size)

                    modes = modeList


                    // Uses exact float equality and searches the list built so far. Because
                    // activeMode is reassigned on every pass, the result of the last pass, which
                    // searches the complete list, is what remains. If nothing matches it stays
                    // null, and getActiveMode then reports noDisplay.
                    val activeModeFound = modeList.find {
                        it.refreshRate == hwDisplay.refreshRate && it.physicalWidth == size.x && it.physicalHeight == size.y
                    }

                    activeMode = activeModeFound
                    modesGroupId++
                }
            }

        }
    }

    /**
     * Configuration changes reuse the plain detach and attach paths, so the activity reference is
     * refreshed.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val currentActivity = activity

        // Without an activity there is no window whose attributes could be read or changed.
        if (currentActivity == null) {
            result.error(
                "noActivity",
                "Activity not attached to plugin. App is probably in background.",
                null
            )

            return
        }

        when (call.method) {
            "onOptionSelected" -> handleOptionSelected(call, result, currentActivity)
            "setPreferredMode" -> handleSetPreferredMode(call, result, currentActivity)
            "getActiveMode" -> getActiveMode(result, currentActivity)
            "getSupportedModes" -> getSupportedModes(result, currentActivity)
            "getPreferredMode" -> getPreferredMode(result, currentActivity)
            else -> result.notImplemented()
        }
    }

    private fun resetWindow(activity: Activity) {
        // If the activity has no window, nothing is restored.
        val window = activity.window ?: return
        applySavedMode(window)
    }

    /**
     * If nothing was saved, the attributes are written back unchanged. Saved values are never
     * cleared, so repeated disable calls reapply the same original.
     */
    private fun applySavedMode(window: Window) {
        val attributes = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            savedMode?.let {
                attributes.preferredDisplayModeId = it.modeId
            }
        } else {
            savedRefreshRate?.let {
                attributes.preferredRefreshRate = it
            }
        }
        window.attributes = attributes
    }

    /**
     * Enable targets 50 Hz through whichever mechanism the API level supports. Disable restores
     * the saved mode or rate.
     */
    private fun setHighRefresh(activity: Activity, enable: Boolean) {
        if (enable) {
            val window = activity.window ?: return
            val windowManager: WindowManager = activity.windowManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setDisplayMode(windowManager, window, 50f)
            } else {
                setRefreshRate(windowManager, window, 50f)
            }
        } else {
            resetWindow(activity)
        }
    }

    private fun setRefreshRate(
        manager: WindowManager,
        window: Window,
        targetRate: Float
    ) {

        val supportedRefreshRates =
            manager.defaultDisplay.supportedRefreshRates ?: return
        // An empty list leaves the window untouched.
        if (supportedRefreshRates.isEmpty()) return
        val attributes = window.attributes
        val currentRate = manager.defaultDisplay.refreshRate

        // Takes the first supported rate within tolerance. For example, [60.0, 50.0] with a target
        // of 50 gives 50.0. With no match the window is untouched.
        val bestRate = supportedRefreshRates.firstOrNull {
            isRefreshRateMatch(it, targetRate)
        }
        bestRate?.let {
            // Saves only when the rate actually changes, so enabling twice does not overwrite the
            // original rate with 50.
            if (currentRate != it) {
                savedRefreshRate = currentRate
            }
            attributes.preferredRefreshRate = it
            window.attributes = attributes
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun setDisplayMode(manager: WindowManager, window: Window, targetRate: Float) {
        // Keeps only modes within tolerance of the target rate. Without any, nothing changes.
        val supportedModes =
            manager.defaultDisplay.supportedModes.filter {
                isRefreshRateMatch(
                    it.refreshRate,
                    targetRate
                )
            }
        if (supportedModes.isEmpty()) return
        val attributes = window.attributes
        val currentMode = manager.defaultDisplay.mode

        /** Prefer the current resolution, then a 1920 wide mode, then the widest mode. */
        val bestMode = supportedModes.firstOrNull {
            // For example, if the current mode is 3840x2160 and the 50 Hz modes are 3840x2160 and
            // 1920x1080, the 3840x2160 one wins.
            it.physicalHeight == currentMode.physicalHeight && it.physicalWidth == currentMode.physicalWidth
        } ?: supportedModes.firstOrNull { it.physicalWidth == 1920 }
        ?: supportedModes.maxByOrNull { it.physicalWidth } ?: return

        // Same rule as setRefreshRate: the original mode is kept across repeated enables.
        if (currentMode.modeId != bestMode.modeId) {
            savedMode = currentMode
        }
        attributes.preferredDisplayModeId = bestMode.modeId
        window.attributes = attributes
    }

    /**
     * Absolute difference below 0.05 Hz. For example, 49.97 against 50 matches (difference 0.03),
     * while 59.94 against 60 does not (difference 0.06).
     */
    private fun isRefreshRateMatch(
        refreshRate1: Float,
        refreshRate2: Float,
    ) = kotlin.math.abs(refreshRate1 - refreshRate2) < 0.05

    /**
     * Uses the same keys as defaultMode and modeInfoToMap, so Dart receives one map shape on every
     * API level.
     */
    private fun modeToMap(mode: Display.Mode): Map<String, Any> {
        return mapOf(
            "id" to mode.modeId,
            "width" to mode.physicalWidth,
            "height" to mode.physicalHeight,
            "refreshRate" to mode.refreshRate
        )
    }

    private fun handleOptionSelected(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity
    ) {
        // A missing flag counts as false, so it triggers a restore.
        val enable = call.argument<Boolean>("enabled") ?: false
        setHighRefresh(activity, enable)
        result.success(null)
    }

    private fun handleSetPreferredMode(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity
    ) {
        // A missing id falls back to defaultMode's id.
        val optionId = call.argument<Int>("id") ?: defaultMode["id"] as Int

        val window = activity.window
        val attributes = window.attributes

        // Below API 23 the attributes are written back unchanged, yet the call still reports
        // success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            attributes.preferredDisplayModeId = optionId
        }
        window.attributes = attributes
        result.success(null)
    }

    private fun getCurrentDisplay(activity: Activity): Display? {
        // API 30 and up reads the activity's own display. Older versions use the window manager's
        // default display.
        val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION")
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
        return display
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getSupportedModeList(activity: Activity): List<Display.Mode> {
        val display: Display? = getCurrentDisplay(activity)
        // A null display gives an empty list, so on API 23 and up getSupportedModes succeeds with
        // an empty list instead of noDisplay.
        return display?.supportedModes?.toList() ?: listOf()
    }

    private fun getActiveMode(result: MethodChannel.Result, activity: Activity) {
        // Below API 23 this reports the entry found at attach time, not a fresh query.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getCurrentDisplay(activity)?.mode?.let { modeToMap(it) }
        } else {
            activeMode?.let { modeInfoToMap(it) }
        }

        mode?.let {
            result.success(it)
        } ?: result.error("noDisplay", "Display not found", null)
    }

    private fun getPreferredMode(result: MethodChannel.Result, activity: Activity) {
        val activeMode: Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeModeId =
                activity.window.attributes?.preferredDisplayModeId
            // The preferred id is looked up among the supported modes. An id with no matching mode
            // falls through to defaultMode.
            getSupportedModeList(activity).find { it.modeId == activeModeId }
                ?.let { modeToMap(it) }
        } else {
            val activeRefreshRate = activity.window.attributes?.preferredRefreshRate

            (modes?.find {
                // Prefers the 1920-wide entry at the preferred rate, then any entry at that rate.
                // Both comparisons use exact float equality.
                it.refreshRate == activeRefreshRate && it.physicalWidth == 1920
            } ?: modes?.find {
                it.refreshRate == activeRefreshRate
            })?.let { modeInfoToMap(it) }
        }

        if (activeMode != null) {
            result.success(activeMode)
        } else {
            // Never reports an error, whatever the API level.
            result.success(defaultMode)
        }
    }

    private fun getSupportedModes(result: MethodChannel.Result, activity: Activity) {
        var mappedModes: List<Any>?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mappedModes = getSupportedModeList(activity).map { modeToMap(it) }
        } else {
            // Null when no display was found at attach, which leads to the noDisplay error.
            mappedModes = modes?.map {
                modeInfoToMap(it)
            }
        }

        mappedModes?.let {
            result.success(it)
        } ?: result.error("noDisplay", "Display not found", null)
    }

    /**
     * The legacy counterpart of modeToMap, giving the same keys for LegacyDisplayMode entries.
     */
    private fun modeInfoToMap(mode: LegacyDisplayMode): Map<String, Any> {
        return mapOf(
            "id" to mode.modeId,
            "width" to mode.physicalWidth,
            "height" to mode.physicalHeight,
            "refreshRate" to mode.refreshRate
        )
    }
}
