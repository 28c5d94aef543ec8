package app.engine.state

import android.util.Log

fun String.log() {
    Log.d("AssetState", this)
}
