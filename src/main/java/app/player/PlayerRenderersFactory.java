/*
 * Uses media3's default renderers unchanged and only passes the context through to the parent.
 */
package app.player;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;

/** The player's renderers. */
public final class PlayerRenderersFactory extends DefaultRenderersFactory {
    public PlayerRenderersFactory(Context context) {
        super(context);
    }
}
