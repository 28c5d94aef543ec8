/*
 * Stand-in for the Flutter embedding: the engine's messenger. Android code registers channel handlers
 * and sends messages here; the Dart side (played by the start runner or a test) is attached with
 * setDartSide and sends its messages in with dispatchFromDart. Messages to Android handlers and replies
 * to the Dart side are delivered on the main looper, as the engine delivers them on the platform thread.
 */
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile DartSide dartSide;
    private volatile DartCallback executedCallback;
    private static volatile Function<DartExecutor, DartSide> callbackDartSides;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartCallback(DartCallback dartCallback) {
        executedCallback = dartCallback;
        Function<DartExecutor, DartSide> sides = callbackDartSides;
        if (dartSide == null && sides != null) {
            dartSide = sides.apply(this);
        }
        DartSide dart = dartSide;
        if (dart != null) {
            dart.onDartCallback(dartCallback);
        }
    }

    public DartCallback getExecutedCallback() {
        return executedCallback;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, final BinaryReply callback) {
        DartSide dart = dartSide;
        if (message != null) {
            message.rewind();
        }
        BinaryReply onMain = callback == null ? null : new BinaryReply() {
            @Override
            public void reply(final ByteBuffer reply) {
                if (reply != null) {
                    reply.rewind();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.reply(reply);
                    }
                });
            }
        };
        if (dart == null) {
            if (onMain != null) {
                onMain.reply(null);
            }
            return;
        }
        dart.onMessage(channel, message, onMain);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Gives an engine that starts by running a Dart callback (a background engine) with no Dart side its own; null for none. */
    public static void setCallbackDartSides(Function<DartExecutor, DartSide> sides) {
        callbackDartSides = sides;
    }

    /** A message from the Dart side; with no handler on the channel the reply is empty (not implemented). */
    public void dispatchFromDart(final String channel, final ByteBuffer message, final BinaryReply reply) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BinaryMessageHandler handler = handlers.get(channel);
                if (handler == null) {
                    reply.reply(null);
                    return;
                }
                if (message != null) {
                    message.rewind();
                }
                handler.onMessage(message, new BinaryReply() {
                    @Override
                    public void reply(ByteBuffer result) {
                        if (result != null) {
                            result.rewind();
                        }
                        reply.reply(result);
                    }
                });
            }
        });
    }

    /** The Dart side of the engine: it receives what Android sends, and the callbacks it is asked to run. */
    public interface DartSide {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);

        void onDartCallback(DartCallback callback);
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle, FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }
    }
}
