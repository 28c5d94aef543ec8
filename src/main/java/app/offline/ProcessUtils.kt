/*
 * Gives the current process name and a short thread summary for log messages. On Android P and
 * later the name comes from the platform API; on older versions it comes by reflection, and any
 * failure there yields null.
 */
package app.offline

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.Looper

internal object ProcessUtils {

    fun getProcessName(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Use reflection to access the ActivityThread class
            runCatching {
                @SuppressLint("PrivateApi")
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val method = activityThreadClass.getDeclaredMethod("currentProcessName")

                // Invoke the static method
                method.invoke(null) as String
            }.getOrNull()
        }
    }

    /** <Is UI thread [threadName processName]> */
    @JvmStatic
    fun getThreadInfo() = buildString {
        // True only on the thread that owns the main looper; a thread without a looper gets null
        // here, so it reads false.
        val isUIThread = Looper.myLooper() == Looper.getMainLooper()
        val currentThread = Thread.currentThread()
        // A null process name prints as the text null.
        append("<$isUIThread [${currentThread.name} ${getProcessName()}]>")
    }
}
