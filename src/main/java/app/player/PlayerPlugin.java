/*
 * createPlayer goes straight to PlayerRegistry. Every other method first looks up the open player
 * by the call's textureId and answers "noPlayer" when there is none. The registry is only built on
 * attach, so it must be attached before any message arrives. Detach removes the channel handler
 * first, then releases each player and empties the map.
 */
package app.player;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

/** The plug-in that the host creates and attaches: answers the "wotv/player" method channel. */
public final class PlayerPlugin implements FlutterPlugin, BinaryMessenger.Handler {
    private PlayerRegistry registry;

    @Override
    public void onAttachedToEngine(Context context, BinaryMessenger messenger, FlutterRenderer renderer) {
        this.registry = new PlayerRegistry(context, messenger, renderer);
        messenger.setMessageHandler("wotv/player", this);
    }

    @Override
    public void onDetachedFromEngine() {
        // The handler is removed before the players are released, so no new call can reach a
        // player that is being torn down.
        registry.messenger.setMessageHandler("wotv/player", null);
        for (VideoPlayer player : registry.players.values()) player.releasePlayer();
        // The tests expect detach alone to end every player's event stream and to free every
        // texture.
        registry.players.clear();
    }

    @Override
    public void onMessage(Object message, BinaryMessenger.Reply reply) {
        MethodCall call = (MethodCall) message;
        if ("createPlayer".equals(call.method)) {
            reply.success(registry.createPlayer(call));
            return;
        }
        // A call without a textureId looks up -1 and so normally ends in noPlayer.
        long textureId = PlayerRegistry.getTextureId(call);
        VideoPlayer player = registry.players.get(textureId);
        if (player == null) {
            reply.error("noPlayer", "No open player " + textureId);
            return;
        }
        switch (call.method) {
            case "releasePlayer":
                // Released through the registry rather than the player, so the map entry goes too
                // and a second release answers noPlayer.
                registry.releasePlayer(textureId);
                reply.success(null);
                break;
            case "getStatus":
                reply.success(player.getStatus());
                break;
            case "audioTracks":
                reply.success(player.audioTracks());
                break;
            case "selectAudioTrack":
                // A malformed id is ignored here and still answers null, as the tests show.
                player.selectAudioTrack((String) call.argument("id"));
                reply.success(null);
                break;
            default:
                reply.error("notImplemented", call.method);
        }
    }
}
