/*
 * Drives PlayerPlugin end to end through Host. setUp serves a WAV and an MKV that holds 64×48
 * video and two audio tracks. Each test creates players by URL, listens, runs the looper, and
 * checks events, status, audio tracks, request headers or the texture registry. JUnit builds a new
 * instance per test, so each test gets its own Host, messenger, renderer and server, and tearDown
 * detaches the plug-in.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each feature, run as the app would through PlayerPlugin and the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPluginTest {
    private final Host host = new Host();
    private byte[] wav;

    @Before
    public void setUp() throws Exception {
        host.serve();
        // The WAV bytes are kept to compare their length with the status's bytesReceived.
        host.media.put("/a.wav", wav = Files.readAllBytes(Paths.get("src/test/resources/a.wav")));
        host.media.put("/av.mkv", Files.readAllBytes(Paths.get("src/test/resources/av.mkv")));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private List<Object> play(long id) throws InterruptedException {
        // Listening only after create is fine because held events are replayed on listen.
        List<Object> events = host.listen(id, new ArrayList<>());
        // Waits at most 30 s of looper time, then returns whatever events have arrived.
        Host.loop(() -> Host.finished(events), 30000);
        return events;
    }

    private static List<Object> kinds(List<Object> events) {
        List<Object> kinds = new ArrayList<>();
        // Non-map entries such as "end" are kept as they are, so they can still be found.
        for (Object e : events) kinds.add(e instanceof Map ? ((Map<?, ?>) e).get("event") : e);
        return kinds;
    }

    @Test
    public void opensPlaysAndReleasesTheFirstOnOpeningAnother() throws Exception {
        long first = host.create("url", host.url("/a.wav"));
        List<Object> events = play(first);
        List<Object> kinds = kinds(events);
        // The kinds list is the failure message, so a failure shows the whole sequence.
        assertTrue(kinds.toString(), kinds.indexOf("buffering") < kinds.indexOf("initialized"));
        assertTrue(kinds.indexOf("initialized") < kinds.indexOf("playing"));
        assertTrue(kinds.indexOf("playing") < kinds.indexOf("completed"));
        // Opening another player releases the first: its stream ends, and getStatus on its id
        // answers an error string.
        long second = host.create("url", host.url("/a.wav"));
        assertEquals("end", events.get(events.size() - 1));
        assertTrue(host.call("getStatus", "textureId", first).toString().startsWith("error"));
        assertTrue(host.call("getStatus", "textureId", second) instanceof Map);
    }

    @Test
    public void eventsSentBeforeListeningArriveInOrderWithWhatTheMediaHolds() throws Exception {
        Host.addAvcDecoder("test.avc", false);
        long id = host.create("url", host.url("/av.mkv"));
        // Runs 3 s before anyone listens, so every event up to completion is held by the player's
        // PlayerEventSink and arrives together below.
        Host.loop(() -> false, 3000);
        List<Object> events = host.listen(id, new ArrayList<>());
        List<Object> kinds = kinds(events);
        assertEquals(List.of("buffering", "tracks", "size", "initialized", "buffering", "playing",
                "completed", "playing"), kinds);
        // 64 × 48 is the video size in av.mkv, decoded by the decoder registered above.
        assertEquals(Map.of("event", "size", "width", 64, "height", 48), events.get(2));
        // The tracks event lists both of the file's audio tracks.
        assertEquals(2, ((List<?>) ((Map<?, ?>) events.get(1)).get("audio")).size());
    }

    @Test
    public void errorsReachTheAppAsEvents() throws Exception {
        host.statuses.put("/denied", 403);
        Map<?, ?> error = (Map<?, ?>) play(host.create("url", host.url("/denied"))).get(1);
        assertEquals(403, error.get("httpStatus"));
        // Exactly one request: PlayerLoadErrorPolicy gives up on 403 without retrying.
        assertEquals(List.of("/denied"), host.requests);
        assertEquals(false, error.get("decoder"));
        // Names under .invalid never resolve, so this fails before any HTTP status exists.
        error = (Map<?, ?>) play(host.create("url", "http://nowhere.invalid/a.wav")).get(1);
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", error.get("code"));
        assertEquals(true, error.get("unresolvedHost"));
        assertEquals(null, error.get("httpStatus"));
    }

    @Test
    public void statusCountsTheBytesReceived() throws Exception {
        long id = host.create("url", host.url("/a.wav"));
        play(id);
        Map<?, ?> status = (Map<?, ?>) host.call("getStatus", "textureId", id);
        // Each byte of the file came over the network exactly once, so the count equals the file's
        // size.
        assertEquals((long) wav.length, status.get("bytesReceived"));
        // After completion the position stays at the end of the file.
        assertEquals(200L, status.get("positionMs"));
        assertEquals(false, status.get("isPlaying"));
    }

    @Test
    public void selectsAnAudioTrackByIdAndIgnoresMalformedIds() throws Exception {
        long id = host.create("url", host.url("/av.mkv"));
        play(id);
        // Ids take the form group:track. These lack a track index, have a non-numeric group, name
        // a group or track index that is out of range, or have no colon; each must change nothing
        // and still answer null.
        for (String bad : new String[] {"1:", "x:0", "9:0", "2:1", "2"}) {
            assertEquals(null, host.call("selectAudioTrack", "textureId", id, "id", bad));
            Host.loop(() -> false, 50);
            // After each bad id the first audio track is still the selected one.
            assertEquals(List.of(true, false), selected(id));
        }
        // Group 2, track 0 is the second audio track in av.mkv.
        host.call("selectAudioTrack", "textureId", id, "id", "2:0");
        Host.loop(() -> false, 50);
        assertEquals(List.of(false, true), selected(id));
    }

    private List<Object> selected(long id) {
        List<Object> selected = new ArrayList<>();
        for (Object track : (List<?>) host.call("audioTracks", "textureId", id)) {
            selected.add(((Map<?, ?>) track).get("selected"));
        }
        return selected;
    }

    @Test
    public void releaseEndsTheStreamAndFreesTheTexture() throws Exception {
        long id = host.create("url", host.url("/a.wav"));
        List<Object> events = play(id);
        // One texture is registered for the one open player.
        assertEquals(1, host.renderer.engine.textures.size());
        assertEquals(null, host.call("releasePlayer", "textureId", id));
        assertEquals("end", events.get(events.size() - 1));
        assertTrue(host.renderer.engine.textures.isEmpty());
        // The player is gone after the first release, so the second answers noPlayer.
        assertEquals("error: No open player " + id, host.call("releasePlayer", "textureId", id));
        // A call without any textureId yields -1.
        assertEquals(-1, PlayerRegistry.getTextureId(new MethodCall("getStatus", null)));
    }

    @Test
    public void sendsTheRequestHeadersAndUserAgent() throws Exception {
        host.create("url", host.url("/a.wav"), "headers", Map.of("X-Token", "t1"), "userAgent", "app/2");
        // Waits until the server has seen a request, so lastHeaders holds this player's headers.
        Host.loop(() -> !host.requests.isEmpty(), 2000);
        assertEquals("t1", host.lastHeaders.get("x-token"));
        assertEquals("app/2", host.lastHeaders.get("user-agent"));
        // This create also releases the first player; with no userAgent given, OkHttp's own
        // default agent is sent.
        host.create("url", host.url("/a.wav"));
        Host.loop(() -> host.requests.size() > 1, 2000);
        // OkHttp's default User-Agent for the library version in use.
        assertEquals("okhttp/4.12.0", host.lastHeaders.get("user-agent"));
    }

    @Test
    public void detachReleasesEveryPlayer() throws Exception {
        List<Object> events = host.listen(host.create("url", host.url("/a.wav")), new ArrayList<>());
        // Detach alone, without any release call, must still end the stream and empty the texture
        // map.
        host.plugin.onDetachedFromEngine();
        assertEquals("end", events.get(events.size() - 1));
        assertTrue(host.renderer.engine.textures.isEmpty());
    }
}
