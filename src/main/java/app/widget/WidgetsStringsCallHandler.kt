/*
 * Writes a map of strings, passed as an untyped argument, into WidgetCache on defaultDispatcher
 * rather than on the caller's thread.
 */
package app.widget

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.SupervisorJob

class WidgetsStringsCallHandler(private val context: Context, private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default) {

    /**
     * SupervisorJob keeps one failed write from cancelling the other launched writes.
     */
    private val scope = CoroutineScope(SupervisorJob())

    fun onWidgetsStrings(args: Any) {
        scope.launch {
            // Arguments that are not a MutableMap are silently ignored.
            withContext(defaultDispatcher) {
                (args as? MutableMap<String, String>)?.let { WidgetCache(context).putAllStrings(it) }
            }
        }
    }
}
