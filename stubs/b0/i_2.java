// Stand-in for the Flutter engine (which can't run here): an event channel and its handler.
package b0;

import s1.f_2;
import s1.m_2;

/**
 * Made from (messenger, name) it is an event channel: e is the messenger, f the name. Made from
 * (channel, stream handler) it is that channel's message handler: e is the channel, f the stream
 * handler. The app sends "listen" or "cancel"; events and the end (null) go back to the app.
 */
public class i_2 implements f_2.Handler {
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

    public final Object e;
    public final Object f;

    public i_2(f_2 messenger, String name) {
        this.e = messenger;
        this.f = name;
    }

    public i_2(i_2 channel, StreamHandler streamHandler) {
        this.e = channel;
        this.f = streamHandler;
    }

    @Override
    public void onMessage(Object message, f_2.Reply reply) {
        f_2 messenger = (f_2) ((i_2) e).e;
        String name = (String) ((i_2) e).f;
        StreamHandler handler = (StreamHandler) f;
        m_2 call = (m_2) message;
        if ("listen".equals(call.method)) {
            handler.onListen(call.arguments, new EventSink() {
                @Override
                public void success(Object event) {
                    messenger.sendToApp(name, event);
                }

                @Override
                public void endOfStream() {
                    messenger.sendToApp(name, null);
                }
            });
        } else {
            handler.onCancel(call.arguments);
        }
        reply.success(null);
    }
}
