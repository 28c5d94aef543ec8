/*
 * Context and list extension helpers for widget code. They find a provider class's widget ids,
 * convert dimensions to dp, build RemoteViews, read screen state, and turn raw maps into
 * PopularNowWidgetItem objects.
 */
@file:JvmName("WidgetContextKt")

package app.widget.context

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.annotation.DimenRes
import androidx.annotation.LayoutRes
import app.widget.PopularNowWidgetItem
import kotlin.reflect.KClass

fun Context.getAppWidgetIds(clazz: KClass<out AppWidgetProvider>) =
        AppWidgetManager.getInstance(this).getAppWidgetIds(
                ComponentName(packageName, clazz.java.name)
        )

/**
 * getDimension returns pixels, and dividing by density gives dp without rounding. For example, 48
 * px at density 3.0 gives 16.0 dp.
 */
fun Context.getExactDp(@DimenRes resId: Int): Float =
        resources.getDimension(resId) / resources.displayMetrics.density

val Context.powerManager: PowerManager?
    get() = getSystemService(Context.POWER_SERVICE) as? PowerManager

fun Context.getRemoteViews(@LayoutRes layoutResId: Int) = RemoteViews(packageName, layoutResId)

/**
 * Returns null when no PowerManager is available, and otherwise the value of isInteractive.
 */
fun Context.isScreenAwake() = powerManager?.isInteractive

/**
 * Each map needs all six keys with String values, or the cast throws. Values are passed in the
 * order of PopularNowWidgetItem's constructor.
 */
fun List<Map<String, Any>>.toPopularNowWidgetItems(): List<PopularNowWidgetItem> {
    val list = mutableListOf<PopularNowWidgetItem>()

    forEach {
        list.add(PopularNowWidgetItem(
                it["title"] as String,
                it["imageUrl"] as String,
                it["channelId"] as String,
                it["logo"] as String,
                it["broadcastTime"] as String,
                it["scheduleId"] as String
        ))
    }

    return list
}
