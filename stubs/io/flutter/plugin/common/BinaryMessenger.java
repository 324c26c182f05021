// Stand-in for the Flutter engine (which can't run here): the binary messenger.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Carries messages, as plain Java objects, between the app and the plug-in by channel name. */
public class BinaryMessenger {
    /** A plug-in's handler of one channel's incoming messages. */
    public interface Handler {
        void onMessage(Object message, Reply reply);
    }

    /** The answer to one message. */
    public interface Reply {
        void success(Object result);

        void error(String code, String message);
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Consumer<Object>> appListeners = new HashMap<>();

    /** Sets the plug-in's handler of a channel; null removes it. */
    public void setMessageHandler(String channel, Handler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** The app sends a message to the plug-in; a failing handler answers with an error. */
    public void send(String channel, Object message, Reply reply) {
        // Objects go straight to the handler on the caller's thread; Flutter's messenger passes
        // encoded ByteBuffers.
        Handler handler = handlers.get(channel);
        if (handler == null) {
            reply.success(null);
            return;
        }
        try {
            handler.onMessage(message, reply);
        } catch (RuntimeException e) {
            reply.error("error", String.valueOf(e));
        }
    }

    /** The app's side of a channel: what the plug-in sends there. */
    public void setAppListener(String channel, Consumer<Object> listener) {
        appListeners.put(channel, listener);
    }

    /** The plug-in sends a message to the app. */
    public void sendToApp(String channel, Object message) {
        // Flutter's messenger has no such method; here the app's side is a Java listener.
        Consumer<Object> listener = appListeners.get(channel);
        if (listener != null) listener.accept(message);
    }
}
