/*
 * Checks a device for root signs: a test-keys build tag, a Superuser.apk in /system/app, an su
 * binary in a PATH directory, and whether `which su` exits with status 0. The file and process
 * checks turn exceptions into false; describeRootSignals names every sign found, while
 * isDeviceRooted only reports whether any matched.
 */
package app.drm

import android.os.Build
import java.io.File

class RootDetector {

  /**
   * True when the process exits with status 0 (for `which su`, su was found); output is not read.
   */
  fun tryExecute(command: String): Boolean {
    return try {
      Runtime.getRuntime().exec(command).waitFor() == 0
    } catch (e: Exception) {
      false
    }
  }

  fun isTestKeysBuild() = Build.TAGS != null && Build.TAGS.contains("test-keys")

  fun hasSuperuserApk() = try {
    File("/system/app/Superuser.apk").exists()
  } catch (e: Exception) {
    false
  }


  fun hasBinaryInPath(binary: String): Boolean {
    // An unset PATH becomes "", which splits to a single empty entry that is then dropped, so no
    // directory is searched and the result is false.
    val pathEnv = System.getenv("PATH") ?: ""
    // trailing empty entries are dropped
    val dirs = pathEnv.split(Regex(":")).dropLastWhile { it.isEmpty() }
    return try {
      for (dir in dirs) {
        val fullPath = dir.ensureTrailingSlash() + binary
        if (File(fullPath).exists()) return true
      }
      return false
    } catch (e: Exception) {
      false
    }
  }

  fun String.ensureTrailingSlash() = if (endsWith("/")) this else "$this/"

  fun describeRootSignals() = mutableListOf<String>().also {
    if (tryExecute("/system/xbin/which su") ||
      tryExecute("/system/bin/which su") ||
      tryExecute("which su")) it.add("su")
    if (hasSuperuserApk()) it.add("superuser.apk")
    if (isTestKeysBuild()) it.add("testkeys")
  }.joinToString("|")

  /**
   * The || chain stops at the first true check, so the su lookup process runs only when the
   * cheaper checks all fail.
   */
  fun isDeviceRooted() = isTestKeysBuild() || hasSuperuserApk() ||
    hasBinaryInPath("su") || tryExecute("/system/xbin/which su")
}
