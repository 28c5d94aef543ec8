package start

import android.app.Application
import android.content.Context
import app.database.DatabaseManager
import app.di2.AppKoinKt
import com.briridor.virtuososdk.utility.CommonUtil
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.bind
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric builds the manifest's receivers before Application.onCreate, where a device builds
 * them only for a broadcast, and the widget provider asks Koin for its scope when it is built. So
 * before each test's application, Koin is started with HorizonApplication's own module list and
 * the application as the Android context (looked up when first asked); HorizonApplication's
 * initKoin then finds it started, as it does when called twice. The Koin of the test before is
 * stopped first, since the sandbox keeps it; so are the SDK database handle, context and services
 * of the test before, so that each application opens its own database and settings.
 */
class KoinBeforeReceivers : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (GlobalContext.getOrNull() != null) {
            stopKoin()
        }
        DatabaseManager.database = null
        DatabaseManager.instance = null
        CommonUtil.appContext = null
        CommonUtil.diComponent = null
        CommonUtil.diModule = null
        startKoin {
            modules(listOf(module { single<Context> { RuntimeEnvironment.getApplication() } bind Application::class }) + AppKoinKt.getModules())
        }
    }
}
