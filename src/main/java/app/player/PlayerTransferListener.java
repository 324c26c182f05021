/*
 * Adds the size of every network chunk to the player's atomic bytesReceived counter. The
 * initializing, start and end callbacks do nothing.
 */
package app.player;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

/** Counts the bytes that a player receives over the network. */
public final class PlayerTransferListener implements TransferListener {
    public final VideoPlayer player;

    public PlayerTransferListener(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public void onBytesTransferred(
            DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        // The counter is atomic because media3 reports transfers from its loader threads, not the
        // thread that reads the status. Reads that are not over the network are not counted.
        if (isNetwork) player.bytesReceived.addAndGet(bytesTransferred);
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }
}
