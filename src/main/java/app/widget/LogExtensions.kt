package app.widget

import android.util.Log

fun String.logDebug() {
    Log.d("PopularNowWidget", this)
}

fun String.logError(tag: String) {
    Log.e(tag, this)
}
