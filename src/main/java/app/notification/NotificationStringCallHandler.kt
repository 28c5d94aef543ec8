/*
 * Saves string maps through NotificationStrings off the caller's thread: invoke launches in the
 * given scope, switches to defaultDispatcher and returns at once, and arguments that are not a
 * MutableMap are dropped silently.
 */
package app.notification

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationStringCallHandler(
    applicationContext: Context,
    private val coroutineScope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    private val appContext = applicationContext

    /**
     * Erasure means only the MutableMap type is checked, not its key and value types.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(args: Any) {
        coroutineScope.launch {
            withContext(defaultDispatcher) {
                (args as? MutableMap<String, String>)?.let { NotificationStrings(appContext).saveStrings(it) }
            }
        }
    }
}
