package app.notification

import app.offline.download.DownloadSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationStringCallHandlerTest {

    @Test
    fun stringsFromDartAreStoredAndReadBackByKey() {
        val context = RuntimeEnvironment.getApplication()
        val scope = DownloadSettings()

        NotificationStringCallHandler(context, scope)(mutableMapOf("DICT_OV_PLAY_ACTION" to "Play"))
        runBlocking { scope.coroutineContext[Job]!!.children.toList().joinAll() }

        assertEquals("Play", NotificationStrings(context).getString("DICT_OV_PLAY_ACTION"))
        assertEquals("", NotificationStrings(context).getString("DICT_OV_VIEW_DOWNLOADS_ACTION"))
    }
}
