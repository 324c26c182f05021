// Stand-in for the Flutter engine (which can't run here): an event channel and its handler.
package io.flutter.plugin.common;

/** A named channel on which the plug-in sends events once the app listens. */
public class EventChannel {
    /** Receives what an event channel sends once the app listens. */
    public interface EventSink {
        void success(Object event);

        void endOfStream();
    }

    /** Told when the app starts or stops listening. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink sink);

        void onCancel(Object arguments);
    }

    /**
     * A channel's message handler: the app sends "listen" or "cancel"; events and the end (null)
     * go back to the app.
     */
    public static class IncomingStreamRequestHandler implements BinaryMessenger.Handler {
        private final EventChannel channel;
        private final StreamHandler handler;

        public IncomingStreamRequestHandler(EventChannel channel, StreamHandler handler) {
            this.channel = channel;
            this.handler = handler;
        }

        @Override
        public void onMessage(Object message, BinaryMessenger.Reply reply) {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        // Always forwarded, unlike Flutter's sink, which drops events after the
                        // end or a cancel.
                        channel.messenger.sendToApp(channel.name, event);
                    }

                    @Override
                    public void endOfStream() {
                        channel.messenger.sendToApp(channel.name, null);
                    }
                });
            } else {
                // Any method but "listen" cancels here; Flutter acts only on "cancel".
                handler.onCancel(call.arguments);
            }
            reply.success(null);
        }
    }

    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }
}
