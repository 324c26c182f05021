/*
 * Wires PlayerPlugin to a BinaryMessenger and FlutterRenderer and plays the app's side. call and
 * create send method calls synchronously and return the reply. listen registers an app listener
 * before sending "listen", and loop advances Robolectric's main looper in 10 ms steps. serve
 * starts a local HTTP server that answers from media and statuses and records each path and the
 * last request's headers. addAvcDecoder registers decoders with Robolectric's codec shadows. The
 * constructor attaches the plug-in; close detaches it and stops the server.
 */
package app.player;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Does the host's and the app's part under Robolectric: a stand-in engine with PlayerPlugin
 * attached and, for the tests, an HTTP server on 127.0.0.1.
 */
final class Host {
    final BinaryMessenger messenger = new BinaryMessenger();
    final FlutterRenderer renderer = new FlutterRenderer();
    final PlayerPlugin plugin = new PlayerPlugin();
    /** Served bytes by path; a path that is missing answers 404, one in statuses that status. */
    final Map<String, byte[]> media = new HashMap<>();
    final Map<String, Integer> statuses = new HashMap<>();
    /**
     * Concurrent collections because the server's handler thread writes them while the test thread
     * reads them.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Keys are lowercased because header name case varies; only each header's first value is kept,
     * and every request overwrites earlier entries.
     */
    final Map<String, String> lastHeaders = new ConcurrentHashMap<>();
    HttpServer server;

    Host() {
        plugin.onAttachedToEngine(RuntimeEnvironment.getApplication(), messenger, renderer);
    }

    void serve() throws IOException {
        // Port 0 picks a free port, which url reads back; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            exchange.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), v.get(0)));
            byte[] body = media.get(path);
            // An entry in statuses wins even over served bytes; for example "/denied" mapped to
            // 403 answers 403, and a path in neither map answers 404.
            int status = statuses.getOrDefault(path, body == null ? 404 : 200);
            // For HttpServer a length of -1 means no response body; only a 200 answer sends the
            // bytes.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends a message to a channel; answers the reply's result, or "error: message". */
    Object send(String channel, MethodCall message) {
        // A one-element array so that the anonymous Reply can set it. This works only because
        // BinaryMessenger.send answers before it returns.
        Object[] answer = new Object[1];
        messenger.send(channel, message, new BinaryMessenger.Reply() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String code, String message) {
                answer[0] = "error: " + message;
            }
        });
        // Null when no handler is set on the channel, since send then replies null.
        return answer[0];
    }

    /** Calls a plug-in method with key, value pairs. */
    Object call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come in key, value order; for example call("getStatus", "textureId", 7L) sends
        // {textureId=7}, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        return send("wotv/player", new MethodCall(method, arguments));
    }

    long create(Object... keyValues) {
        // Expects createPlayer to answer a map with a Long textureId; an error answer is a String,
        // and the cast then throws.
        return (Long) ((Map<?, ?>) call("createPlayer", keyValues)).get("textureId");
    }

    /** Listens on a player's event stream: its events go into the list, its end as "end". */
    List<Object> listen(long textureId, List<Object> events) {
        String channel = "wotv/player/events/" + textureId;
        // The listener must be in place before "listen" is sent, because the player's sink replays
        // held events during that very send. A null from endOfStream becomes "end".
        messenger.setAppListener(channel, event -> events.add(event == null ? "end" : event));
        send(channel, new MethodCall("listen", null));
        return events;
    }

    /** Runs the host's main loop until done holds or limitMs pass on the host's clock. */
    static void loop(BooleanSupplier done, long limitMs) throws InterruptedException {
        // Each turn advances the looper clock 10 ms and sleeps 2 ms of real time so work from
        // other threads can be posted. For example, limitMs 3000 gives at most 300 turns, about
        // 600 ms of sleep.
        for (long ms = 0; ms < limitMs && !done.getAsBoolean(); ms += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        // A final idle runs whatever is already due, so tasks posted during the last turn run even
        // when done was already true.
        ShadowLooper.idleMainLooper();
    }

    /** Whether an event of that kind has arrived. */
    static boolean has(List<Object> events, String kind) {
        // Only map events carry a kind, so the "end" string never matches.
        return events.stream().anyMatch(e -> e instanceof Map && kind.equals(((Map<?, ?>) e).get("event")));
    }

    /** Whether playback has completed or failed. */
    static boolean finished(List<Object> events) {
        return has(events, "completed") || has(events, "error");
    }

    /** Registers a stand-in H.264 decoder that consumes its input and emits blank frames. */
    static void addAvcDecoder(String name, boolean hardware) {
        // Baseline, Main and High, all at level 5.1, so the decoder claims the profiles common
        // H.264 streams use.
        CodecProfileLevel[] levels = new CodecProfileLevel[3];
        int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain,
                CodecProfileLevel.AVCProfileHigh};
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel51;
        }
        // MediaCodecUtil queries this list, so the decoder becomes visible to PlayerCodecSelector
        // and to media3.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(levels)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The input buffer holds 65536 bytes and the output buffer 4608 (64 × 48 × 1.5 for one YUV
        // 4:2:0 frame at the test video's size). The lambda marks all input as read and writes
        // nothing.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(
                65536, 64 * 48 * 3 / 2, (in, out) -> in.position(in.limit())));
        // media3 caches decoder lists per query; clearing the cache lets later queries see the new
        // decoder.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    void close() {
        plugin.onDetachedFromEngine();
        // server is null when serve was never called, as in PlayerExample.
        if (server != null) server.stop(0);
    }
}
