package app.player;

import b0.i_2;

/** The stream handler of a player's event channel: hands the channel's sink to the player's. */
public final class PlayerStreamHandler implements i_2.StreamHandler {
    public final PlayerEventSink eventSink;

    public PlayerStreamHandler(PlayerEventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void onListen(Object arguments, i_2.EventSink sink) {
        eventSink.setSink(sink);
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink.setSink(null);
    }
}
