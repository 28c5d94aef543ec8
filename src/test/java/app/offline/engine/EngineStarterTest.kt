package app.offline.engine

import app.offline.VirtuosoConfig
import com.briridor.virtuososdk.client.Virtuoso
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineStarterTest {

    @Test
    fun startupWithAnUnreadableBackplaneUrlFailsAndLetsTheNextStartupIn() {
        val virtuoso = Virtuoso(RuntimeEnvironment.getApplication())
        loadKoinModules(module { single { virtuoso } })
        val starter = EngineStarter()
        val results = mutableListOf<Boolean>()

        starter.startEngine(VirtuosoConfig("backplane", "signature", "key-123", "user-7")) { results += it }

        assertEquals(listOf(false), results)
        assertEquals(1, starter.startupSemaphore.availablePermits())
    }
}
