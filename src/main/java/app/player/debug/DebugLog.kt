package app.player.debug

import android.util.Log

fun log(tag: String, message: String) {
    Log.d(tag, message)
}
