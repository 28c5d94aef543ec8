package app.di2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.drm.RootDetector;
import app.plugins.DeeplinkPlugin;
import app.plugins.MultiWindowModePlugin;
import app.plugins.PluginBase;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Reflection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.core.scope.Scope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class PluginsModuleTest {

    @Test
    public void theKoinPluginListAnswersOnItsChannelsAndSharesTheDeeplinkAndWindowModeSingles() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        List<Map<String, Object>> lines = new ArrayList<>();
        Dart dart = new Dart(engine, lines::add);
        Scope scope = GlobalContext.INSTANCE.get().getScopeRegistry().getRootScope();
        List<PluginBase> plugins = (List<PluginBase>) scope.get(Reflection.getOrCreateKotlinClass(List.class), null, null);
        for (PluginBase plugin : plugins) {
            plugin.register(engine.getDartExecutor().getBinaryMessenger());
        }
        dart.listen("horizon_deeplink_support/deeplink", null);
        dart.listen("com.melvato.plugins/multiWindowMode/stream", null);

        Map<String, Object> fireTv = dart.call("com.melvato.plugins/platformProvider", "isFireTv", null);
        Map<String, Object> route = dart.call("horizon_deeplink_support", "initialRoute", null);
        ((DeeplinkPlugin) scope.get(Reflection.getOrCreateKotlinClass(DeeplinkPlugin.class), null, null)).sendDeeplink("upctvpl://home");
        ((MultiWindowModePlugin) scope.get(Reflection.getOrCreateKotlinClass(MultiWindowModePlugin.class), null, null)).sendState(true);
        Dart.pass(10);

        assertEquals(9, plugins.size());
        assertEquals(false, fireTv.get("reply"));
        assertEquals(true, route.containsKey("reply"));
        assertEquals(null, route.get("reply"));
        assertEquals("upctvpl://home", lines.get(lines.size() - 2).get("value"));
        assertEquals(true, lines.get(lines.size() - 1).get("value"));
    }

    @Test
    public void aWhichThatFindsNothingIsNoRootSignal() {
        // `which` exits 1 when the name is not on the path, as `which su` does on an unrooted device.
        assertEquals(false, new RootDetector().tryExecute("which no-such-binary-here"));
    }

    @Test
    public void aCancelledWindowModeStreamGetsNoMoreStates() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        List<Map<String, Object>> lines = new ArrayList<>();
        Dart dart = new Dart(engine, lines::add);
        Scope scope = GlobalContext.INSTANCE.get().getScopeRegistry().getRootScope();
        MultiWindowModePlugin windowMode = (MultiWindowModePlugin) scope.get(Reflection.getOrCreateKotlinClass(MultiWindowModePlugin.class), null, null);
        windowMode.register(engine.getDartExecutor().getBinaryMessenger());
        dart.listen("com.melvato.plugins/multiWindowMode/stream", null);

        dart.call("com.melvato.plugins/multiWindowMode/stream", "cancel", null);
        int before = lines.size();
        windowMode.sendState(true);
        Dart.pass(10);

        assertEquals(before, lines.size());
    }
}
