package app.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;

import io.flutter.embedding.engine.renderer.SurfaceTextureWrapper;
import io.flutter.view.o_2;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import s1.m_2;

/**
 * Holds at most maxPlayers live players, keyed by texture id in insertion order.
 */
public final class PlayerRegistry {
    public final Context context;
    public final s1.f_2 messenger;
    public final io.flutter.embedding.engine.renderer.j_2 textureRegistry;
    public final LinkedHashMap<Long, VideoPlayer> players;
    public final int maxPlayers = 1;

    public PlayerRegistry(
            Context context,
            s1.f_2 messenger,
            io.flutter.embedding.engine.renderer.j_2 textureRegistry) {
        this.context = context;
        this.messenger = messenger;
        this.textureRegistry = textureRegistry;
        this.players = new LinkedHashMap<>();
    }

    public final Map<String, Object> createPlayer(m_2 call) {
        // Insertion order puts the earliest-opened player first. With maxPlayers at 1, opening a
        // player always releases the current one.
        while (players.size() >= maxPlayers) {
            long oldest = CollectionsKt.first(players.keySet());
            Log.i("WoPlayer",
                    "Opening a player: releasing " + oldest + " first");
            VideoPlayer evicted = players.remove(oldest);
            if (evicted != null) evicted.releasePlayer();
            messenger.b("wotv/player/events/" + oldest, null);
        }

        // Create a SurfaceTexture and register it as a Flutter texture.
        SurfaceTexture texture = new SurfaceTexture(0);
        long textureId = textureRegistry.b.getAndIncrement();
        // The texture starts detached, so the renderer's GL context can attach it later.
        texture.detachFromGLContext();
        io.flutter.embedding.engine.renderer.g_2 entry =
                new io.flutter.embedding.engine.renderer.g_2(textureRegistry, textureId, texture);
        SurfaceTextureWrapper wrapper = entry.b;
        textureRegistry.a.registerTexture(entry.a, wrapper);
        // Drop references whose target was collected, then track the new entry.
        HashSet listeners = textureRegistry.f;
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if ((o_2) ((WeakReference) iterator.next()).get() == null) {
                iterator.remove();
            }
        }
        listeners.add(new WeakReference<>(entry));
        long id = entry.a;

        PlayerEventSink eventSink = new PlayerEventSink();
        // The channel name carries the texture id, so each player has its own event stream.
        b0.i_2 eventChannel = new b0.i_2(messenger, "wotv/player/events/" + id);
        PlayerStreamHandler streamHandler = new PlayerStreamHandler(eventSink);
        ((s1.f_2) eventChannel.e).b((String) eventChannel.f, new b0.i_2(eventChannel, streamHandler));

        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) call.a("headers");
        // The defaults are empty headers, decoder "auto" and 31457280 bytes, which is 30 × 1024 ×
        // 1024.
        VideoPlayer player = new VideoPlayer(
                context,
                entry,
                (String) call.a("url"),
                headers != null ? headers : MapsKt.emptyMap(),
                call.a("userAgent") != null ? (String) call.a("userAgent") : "okhttp/4.12.0",
                call.a("decoder") != null ? (String) call.a("decoder") : "auto",
                call.a("bufferBytes") != null ? (Integer) call.a("bufferBytes") : 31457280,
                eventSink);
        // A player is registered only after its constructor returns.
        players.put(id, player);
        return Collections.singletonMap("textureId", id);
    }

    public static long getTextureId(m_2 call) {
        Number id = (Number) call.a("textureId");
        // A missing textureId yields -1.
        return (id == null ? -1 : id).longValue();
    }
}
