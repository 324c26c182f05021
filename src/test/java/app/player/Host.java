package app.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.renderer.j_2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import s1.f_2;
import s1.m_2;

/**
 * Does the host's and the app's part under Robolectric: a stand-in engine with PlayerPlugin
 * attached, and an HTTP server on 127.0.0.1 that serves media.
 */
final class Host {
    final f_2 messenger = new f_2();
    final j_2 renderer = new j_2();
    final PlayerPlugin plugin = new PlayerPlugin();
    /** Served bytes by path; a path that is missing answers 404, one in statuses that status. */
    final Map<String, byte[]> media = new HashMap<>();
    final Map<String, Integer> statuses = new HashMap<>();
    final List<String> requests = new ArrayList<>();
    final Map<String, String> lastHeaders = new HashMap<>();
    final HttpServer server;

    Host() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                requests.add(path);
                exchange.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), v.get(0)));
            }
            byte[] body = media.get(path);
            int status = statuses.getOrDefault(path, body == null ? 404 : 200);
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        plugin.onAttachedToEngine(RuntimeEnvironment.getApplication(), messenger, renderer);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Calls a plug-in method with key, value pairs; answers its result, or "error: message". */
    Object call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        Object[] answer = new Object[1];
        messenger.send("wotv/player", new m_2(method, arguments), new f_2.Reply() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String code, String message) {
                answer[0] = "error: " + message;
            }
        });
        return answer[0];
    }

    long create(String url, Object... keyValues) {
        Object[] arguments = new Object[keyValues.length + 2];
        arguments[0] = "url";
        arguments[1] = url;
        System.arraycopy(keyValues, 0, arguments, 2, keyValues.length);
        return (Long) ((Map<?, ?>) call("createPlayer", arguments)).get("textureId");
    }

    /** Listens on a player's event stream: its events go into the list, its end as "end". */
    List<Object> listen(long textureId) {
        List<Object> events = new ArrayList<>();
        String channel = "wotv/player/events/" + textureId;
        messenger.setAppListener(channel, event -> events.add(event == null ? "end" : event));
        messenger.send(channel, new m_2("listen", null), new f_2.Reply() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String code, String message) {
            }
        });
        return events;
    }

    /** Runs the host's main loop until done holds or limitMs pass on the host's clock. */
    static void loop(BooleanSupplier done, long limitMs) throws InterruptedException {
        for (long ms = 0; ms < limitMs && !done.getAsBoolean(); ms += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether an event of that kind has arrived. */
    static boolean has(List<Object> events, String kind) {
        return events.stream().anyMatch(e -> e instanceof Map && kind.equals(((Map<?, ?>) e).get("event")));
    }

    /** A mono 16-bit PCM WAV of the given samples at 8 kHz. */
    static byte[] wav(int samples) {
        int data = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        for (int i = 0; i < samples; i++) b.putShort((short) (i * 300));
        return b.array();
    }

    void close() {
        plugin.onDetachedFromEngine();
        server.stop(0);
    }
}
