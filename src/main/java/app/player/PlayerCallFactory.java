/*
 * Routes every media request through the VideoPlayer's httpClient, read afresh on each call, so
 * that client's headers, agent and settings apply to all of that player's loads.
 */
package app.player;

import okhttp3.Call;
import okhttp3.Request;

/** Sends each request of a player's media on that player's own client. */
public final class PlayerCallFactory implements Call.Factory {
    public final VideoPlayer player;

    public PlayerCallFactory(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public Call newCall(Request request) {
        return player.httpClient.newCall(request);
    }
}
