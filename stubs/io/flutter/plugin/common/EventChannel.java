/*
 * Stand-in for the Flutter embedding: a named stream of events to the Dart side. The Dart side
 * starts it with a "listen" call and ends it with "cancel"; each event is a success or error
 * envelope, and the end of the stream is an empty message.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.BinaryMessageHandler() {
            @Override
            public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
                MethodCall call = codec.decodeMethodCall(message);
                try {
                    if ("listen".equals(call.method)) {
                        handler.onListen(call.arguments, new EventSink() {
                            @Override
                            public void success(Object event) {
                                messenger.send(name, codec.encodeSuccessEnvelope(event));
                            }

                            @Override
                            public void error(String errorCode, String errorMessage, Object errorDetails) {
                                messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                            }

                            @Override
                            public void endOfStream() {
                                messenger.send(name, null);
                            }
                        });
                    } else if ("cancel".equals(call.method)) {
                        handler.onCancel(call.arguments);
                    } else {
                        reply.reply(null);
                        return;
                    }
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
