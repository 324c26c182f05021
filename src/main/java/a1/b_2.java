package a1;

import app.player.PlayerEventSink;

import b0.i_2;

/** The stream handler of a player's event channel: hands the channel's sink to the player's. */
public final class b_2 implements i_2.StreamHandler {
    public final PlayerEventSink eventSink;

    /** kind is the shrunk build's handler number (7). */
    public b_2(int kind, PlayerEventSink eventSink) {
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
