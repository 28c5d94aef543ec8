package androidx.core.view

import android.view.View

/**
 * Stand-in for androidx.core's View.isVisible extension (core-ktx): VISIBLE when true, GONE when
 * false.
 */
inline var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
