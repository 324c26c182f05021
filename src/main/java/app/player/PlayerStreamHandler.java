/*
 * Maps the event channel's listen and cancel onto one PlayerEventSink. Listening attaches the
 * channel's sink and replays any held events; cancelling detaches it, so later events are held
 * again.
 */
package app.player;

import io.flutter.plugin.common.EventChannel;

/** The stream handler of a player's event channel: hands the channel's sink to the player's. */
public final class PlayerStreamHandler implements EventChannel.StreamHandler {
    public final PlayerEventSink eventSink;

    public PlayerStreamHandler(PlayerEventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        eventSink.setSink(sink);
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink.setSink(null);
    }
}
