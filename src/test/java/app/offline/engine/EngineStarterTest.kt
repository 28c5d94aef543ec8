package app.offline.engine

import app.offline.VirtuosoConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineStarterTest {

    @Test
    fun startupWithAnUnreadableBackplaneUrlFailsAndLetsTheNextStartupIn() {
        val starter = EngineStarter()
        val results = mutableListOf<Boolean>()

        starter.startEngine(VirtuosoConfig("backplane", "signature", "key-123", "user-7")) { results += it }

        assertEquals(listOf(false), results)
        assertEquals(1, starter.startupSemaphore.availablePermits())
    }
}
