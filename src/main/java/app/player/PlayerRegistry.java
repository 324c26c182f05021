/*
 * Keeps open video players keyed by Flutter texture id, with a cap of one. createPlayer makes room
 * by releasing the oldest player and registers a new SurfaceTexture with the renderer. It then
 * opens an event channel named after the id, builds a VideoPlayer from the call's arguments,
 * stores it under that id and returns the id. releasePlayer removes the map entry and clears the
 * channel handler.
 */
package app.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.SurfaceTextureRegistryEntry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.view.TextureRegistry.OnTrimMemoryListener;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class PlayerRegistry {
    public final Context context;
    public final BinaryMessenger messenger;
    public final FlutterRenderer textureRegistry;
    public final LinkedHashMap<Long, VideoPlayer> players;
    public final int maxPlayers = 1;

    public PlayerRegistry(
            Context context,
            BinaryMessenger messenger,
            FlutterRenderer textureRegistry) {
        this.context = context;
        this.messenger = messenger;
        this.textureRegistry = textureRegistry;
        this.players = new LinkedHashMap<>();
    }

    public final Map<String, Object> createPlayer(MethodCall call) {
        // Insertion order makes the first key the oldest player, and releasePlayer removes that
        // key, so each pass shrinks the map; with a limit of one, any open player is released
        // before the new one is made.
        while (players.size() >= maxPlayers) {
            long oldest = CollectionsKt.first(players.keySet());
            Log.i("WoPlayer",
                    "Opening a player: releasing " + oldest + " first");
            releasePlayer(oldest);
        }

        // Create a SurfaceTexture and register it as a Flutter texture.
        SurfaceTexture texture = new SurfaceTexture(0);
        long textureId = textureRegistry.nextTextureId.getAndIncrement();
        texture.detachFromGLContext();
        SurfaceTextureRegistryEntry entry =
                new SurfaceTextureRegistryEntry(textureRegistry, textureId, texture);
        textureRegistry.engine.registerTexture(entry.id, entry.textureWrapper);
        // Drop references whose target was collected, then track the new entry.
        Iterator<WeakReference<OnTrimMemoryListener>> iterator =
                textureRegistry.onTrimMemoryListeners.iterator();
        // Prunes entries whose listener was garbage-collected before adding the new one, so the
        // list does not gain a dead reference for every player opened.
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
        textureRegistry.onTrimMemoryListeners.add(new WeakReference<>(entry));
        // The same id is the map key, the event channel suffix and the returned textureId; for id
        // 7 the channel is "wotv/player/events/7".
        long id = entry.id;

        PlayerEventSink eventSink = new PlayerEventSink();
        EventChannel eventChannel = new EventChannel(messenger, "wotv/player/events/" + id);
        PlayerStreamHandler streamHandler = new PlayerStreamHandler(eventSink);
        // Installs the stream handler directly on the messenger under the channel name;
        // releasePlayer clears it by building that same name.
        eventChannel.messenger.setMessageHandler(eventChannel.name,
                new EventChannel.IncomingStreamRequestHandler(eventChannel, streamHandler));

        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) call.argument("headers");
        // Missing arguments fall back to defaults: no extra headers, user agent "okhttp/4.12.0",
        // decoder "auto" and a 31457280-byte buffer target (30 × 1024 × 1024, or 30 MiB); url has
        // no default.
        VideoPlayer player = new VideoPlayer(
                context,
                entry,
                (String) call.argument("url"),
                headers != null ? headers : MapsKt.emptyMap(),
                call.argument("userAgent") != null ? (String) call.argument("userAgent") : "okhttp/4.12.0",
                call.argument("decoder") != null ? (String) call.argument("decoder") : "auto",
                call.argument("bufferBytes") != null ? (Integer) call.argument("bufferBytes") : 31457280,
                eventSink);
        players.put(id, player);
        return Collections.singletonMap("textureId", id);
    }

    /** Releases the player, if it is open, and removes its event channel's handler. */
    public final void releasePlayer(long textureId) {
        VideoPlayer player = players.remove(textureId);
        if (player != null) player.releasePlayer();
        // Runs even when no player was stored under the id, so the channel handler is cleared
        // either way.
        messenger.setMessageHandler("wotv/player/events/" + textureId, null);
    }

    /**
     * Accepts any Number the codec delivers, so an Integer 5 gives 5L, and returns -1 when the
     * argument is absent.
     */
    public static long getTextureId(MethodCall call) {
        Number id = (Number) call.argument("textureId");
        return (id == null ? -1 : id).longValue();
    }
}
