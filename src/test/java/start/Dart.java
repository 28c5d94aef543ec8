package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The Dart side of the stand-in engine, for the start runner and the tests: it calls Android's
 * channels, listens to its streams and answers its calls into Dart. Each result is handed to the
 * sink as one line (a map): call replies, events, and Android's calls into Dart.
 */
public final class Dart implements DartExecutor.DartSide {
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    private final DartExecutor executor;
    private final Consumer<Map<String, Object>> sink;
    private final Set<String> listening = new HashSet<>();
    private final Map<String, LinkedList<Object>> answers = new HashMap<>();
    private final Map<String, ArrayDeque<BinaryMessenger.BinaryReply>> pending = new HashMap<>();

    public Dart(FlutterEngine engine, Consumer<Map<String, Object>> sink) {
        this(engine.getDartExecutor(), sink);
    }

    /** The Dart side of an engine's executor, e.g. a background engine's as it runs a Dart callback. */
    public Dart(DartExecutor executor, Consumer<Map<String, Object>> sink) {
        this.executor = executor;
        this.sink = sink;
        executor.setDartSide(this);
    }

    /** Calls a method on an Android channel and waits (up to 5 s of device time) for the reply line. */
    public Map<String, Object> call(String channel, String method, Object args) {
        final Map<String, Object> out = line("call", channel, "method", method);
        final boolean[] done = {false};
        executor.dispatchFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, args)), reply -> {
            envelope(out, reply, "reply");
            done[0] = true;
            sink.accept(out);
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            pass(10);
        }
        return out;
    }

    public void listen(String channel, Object args) {
        listening.add(channel);
        final Map<String, Object> out = line("listen", channel);
        executor.dispatchFromDart(channel, CODEC.encodeMethodCall(new MethodCall("listen", args)), reply -> {
            if (reply == null || envelope(out, reply, "reply") == null) {
                sink.accept(out);
            }
        });
        pass(10);
    }

    /** Answers Android's next call of this method into Dart, now if it is waiting, else when it comes. */
    public synchronized void answer(String channel, String method, Object result) {
        ArrayDeque<BinaryMessenger.BinaryReply> waiting = pending.get(channel + " " + method);
        if (waiting != null && !waiting.isEmpty()) {
            waiting.poll().reply(CODEC.encodeSuccessEnvelope(result));
        } else {
            answers.computeIfAbsent(channel + " " + method, k -> new LinkedList<>()).add(result);
        }
    }

    @Override
    public synchronized void onMessage(String channel, ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        if (listening.contains(channel)) {
            Map<String, Object> out = line("event", channel);
            if (message == null) {
                out.put("end", true);
            } else {
                envelope(out, message, "value");
            }
            sink.accept(out);
            return;
        }
        MethodCall call = CODEC.decodeMethodCall(message);
        sink.accept(line("invoke", channel, "method", call.method, "args", call.arguments));
        if (reply == null) {
            return;
        }
        LinkedList<Object> answer = answers.get(channel + " " + call.method);
        if (answer != null && !answer.isEmpty()) {
            reply.reply(CODEC.encodeSuccessEnvelope(answer.poll()));
        } else {
            pending.computeIfAbsent(channel + " " + call.method, k -> new ArrayDeque<>()).add(reply);
        }
    }

    @Override
    public void onDartCallback(DartExecutor.DartCallback callback) {
        sink.accept(line("dartCallback", callback.callbackHandle == null ? null : callback.callbackHandle.callbackName));
    }

    /** Lets time pass on the device: real time for background work, Robolectric's clock for the main looper. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            DeviceHost.deliverStarts();
        }
    }

    /** Puts the envelope's value under key, its error under "error", or notImplemented; returns the error. */
    private static Object envelope(Map<String, Object> out, ByteBuffer envelope, String key) {
        if (envelope == null) {
            out.put("notImplemented", true);
            return true;
        }
        try {
            out.put(key, CODEC.decodeEnvelope(envelope));
            return null;
        } catch (StandardMethodCodec.FlutterException e) {
            out.put("error", line("code", e.code, "message", e.getMessage(), "details", e.details));
            return e;
        }
    }

    static Map<String, Object> line(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
