package app.player;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.renderer.j_2;

import s1.f_2;
import s1.m_2;

/** The plug-in that the host creates and attaches: answers the "wotv/player" method channel. */
public final class PlayerPlugin implements FlutterPlugin, f_2.Handler {
    private f_2 messenger;
    private PlayerRegistry registry;

    @Override
    public void onAttachedToEngine(Context context, f_2 messenger, j_2 renderer) {
        this.messenger = messenger;
        this.registry = new PlayerRegistry(context, messenger, renderer);
        messenger.b("wotv/player", this);
    }

    @Override
    public void onDetachedFromEngine() {
        messenger.b("wotv/player", null);
        for (VideoPlayer player : registry.players.values()) player.releasePlayer();
        registry.players.clear();
    }

    @Override
    public void onMessage(Object message, f_2.Reply reply) {
        m_2 call = (m_2) message;
        if ("createPlayer".equals(call.method)) {
            reply.success(registry.createPlayer(call));
            return;
        }
        long textureId = PlayerRegistry.getTextureId(call);
        VideoPlayer player = registry.players.get(textureId);
        if (player == null) {
            reply.error("noPlayer", "No open player " + textureId);
            return;
        }
        switch (call.method) {
            case "releasePlayer":
                registry.players.remove(textureId);
                player.releasePlayer();
                messenger.b("wotv/player/events/" + textureId, null);
                reply.success(null);
                break;
            case "getStatus":
                reply.success(player.getStatus());
                break;
            case "audioTracks":
                reply.success(player.audioTracks());
                break;
            case "selectAudioTrack":
                player.selectAudioTrack((String) call.a("id"));
                reply.success(null);
                break;
            default:
                reply.error("notImplemented", call.method);
        }
    }
}
