/*
 * Keeps the key set id of each persisted license in private SharedPreferences, keyed by the
 * caller's license id and stored as Base64 text, and returns it as raw bytes again on lookup.
 */
package app.drm.license

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit

/**
 * Store and retrieve persisted licenses
 *
 * Key set ids of persisted licenses are kept Base64-encoded in SharedPreferences.
 */
class LicenseStore(
    private val context: Context,
) {

    /**
     * Opened on first use from the application context, so the store does not keep a shorter-lived
     * context's file handle.
     */
    private val preferences: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences(
            "SETTINGS_PREFERENCES_PERSISTANT_LICENSE",
            Context.MODE_PRIVATE
        )
    }

    fun saveKeySetId(persistentLicenseId: String, keySetId: ByteArray) {
        preferences.edit {
            // NO_WRAP keeps the whole id on one line; the DEFAULT decode in getKeySetId reads it
            // back.
            val value = Base64.encodeToString(keySetId, Base64.NO_WRAP)
            putString(persistentLicenseId, value)
        }
    }

    fun removeKeySetId(persistentLicenseId: String) {
        preferences.edit {
            remove(persistentLicenseId)
        }
    }

    fun getKeySetId(persistentLicenseId: String): ByteArray? {
        val value = preferences.getString(persistentLicenseId, "")
            .orEmpty()

        // A license id that was never saved or was removed yields null rather than an empty array.
        return if (value.isEmpty()) {
            null
        } else {
            Base64.decode(value.encodeToByteArray(), Base64.DEFAULT)
        }
    }

    fun clear() {
        preferences.edit {
            clear()
        }
    }
}
