package channel.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class MethodInvokerTest {

    @Test
    public void aBackgroundThreadWaitsForDartsAnswerAndAnUnansweredMethodGivesNull() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        List<Object> invoked = new ArrayList<>();
        Dart dart = new Dart(engine, line -> invoked.add(line.get("method")));
        MethodChannel channel = new MethodChannel(engine.getDartExecutor(), "widgetsBackground");
        dart.answer("widgetsBackground", "getPopularNowChannels", "[{\"title\":\"News\"}]");
        AtomicReference<Object> answer = new AtomicReference<>("none");

        Thread caller = new Thread(() -> answer.set(new MethodInvoker().invokeBlocking(channel, "getPopularNowChannels", null, null)));
        caller.start();
        while (caller.isAlive()) {
            Dart.pass(10);
        }

        assertEquals("[{\"title\":\"News\"}]", answer.get());
        assertEquals("getPopularNowChannels", invoked.get(0));

        engine.getDartExecutor().setDartSide(null);
        List<String> errors = new ArrayList<>();
        Thread unanswered = new Thread(() -> answer.set(new MethodInvoker().invokeBlocking(channel, "missing", null,
                (code, message, details) -> {
                    errors.add(code);
                    return Unit.INSTANCE;
                })));
        unanswered.start();
        while (unanswered.isAlive()) {
            Dart.pass(10);
        }
        assertNull(answer.get());
        assertEquals(0, errors.size());
    }
}
