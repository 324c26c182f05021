/*
 * Events and the end share one pending list: a private END sentinel takes the end's place, so a
 * replay keeps it in order among the events. setSink(null) detaches the sink, and later calls are
 * buffered again until the next sink arrives.
 */
package app.player;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

/**
 * A player's events on their way to the app. Until the app listens they are held, the end too,
 * and then passed on in order.
 */
public final class PlayerEventSink {
    /**
     * Compared by identity, so no event the player sends, null included, can be mistaken for the
     * end.
     */
    private static final Object END = new Object();

    private final ArrayList<Object> pending = new ArrayList<>();
    private EventChannel.EventSink sink;

    /** The channel's sink while the app listens, else null. */
    public void setSink(EventChannel.EventSink sink) {
        this.sink = sink;
        if (sink == null) return;
        for (Object event : pending) {
            if (event == END) sink.endOfStream();
            else sink.success(event);
        }
        // Cleared after the replay so that a later re-attach does not deliver the same events
        // twice.
        pending.clear();
    }

    public void success(Object event) {
        if (sink == null) pending.add(event);
        else sink.success(event);
    }

    public void endOfStream() {
        if (sink == null) pending.add(END);
        else sink.endOfStream();
    }
}
