/*
 * Creates one player per URL through Host, prints every event it sends, and waits until it
 * completes or fails. It then prints the status and audio tracks, and if asked selects a track and
 * prints the tracks again. A software AVC decoder is registered first so that video can be decoded
 * under Robolectric.
 */
package app.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays each URL of -Durl=url[,url…] in turn as the app would and prints what it
 * gets. Optional: -Dselect=id, -DuserAgent, -Ddecoder, -DbufferBytes, -Dheaders=name:value[,…].
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void run() throws Exception {
        Host.addAvcDecoder("example.avc.decoder", false);
        Host host = new Host();
        Map<String, String> headers = new HashMap<>();
        // Entries without a colon, including the empty string from an unset property, are skipped.
        // The split limit of 2 keeps later colons in the value, so "X-Auth:a:b" gives X-Auth =
        // a:b.
        for (String header : System.getProperty("headers", "").split(",")) {
            String[] nameValue = header.split(":", 2);
            if (nameValue.length == 2) headers.put(nameValue[0], nameValue[1]);
        }
        long id = -1;
        // The url property is required: without it getProperty returns null and split throws.
        for (String url : System.getProperty("url").split(",")) {
            id = host.create("url", url, "headers", headers, "userAgent", System.getProperty("userAgent"),
                    "decoder", System.getProperty("decoder"), "bufferBytes", Integer.getInteger("bufferBytes"));
            // An effectively final copy, because the anonymous list below reads it.
            long player = id;
            System.out.println("player " + id + ": " + url);
            List<Object> events = host.listen(id, new ArrayList<Object>() {
                @Override
                public boolean add(Object event) {
                    System.out.println("player " + player + " event: " + event);
                    return super.add(event);
                }
            });
            // Waits at most 20 s of looper time for "completed" or "error".
            Host.loop(() -> Host.finished(events), 20000);
            System.out.println("status: " + host.call("getStatus", "textureId", id));
            System.out.println("audio tracks: " + host.call("audioTracks", "textureId", id));
            if (System.getProperty("select") != null) {
                host.call("selectAudioTrack", "textureId", id, "id", System.getProperty("select"));
                // Gives the selection 100 ms to take effect before the tracks are read again.
                Host.loop(() -> false, 100);
                System.out.println("audio tracks: " + host.call("audioTracks", "textureId", id));
            }
        }
        // Only the last player is released here; each create releases the one before, as
        // PlayerPluginTest checks.
        host.call("releasePlayer", "textureId", id);
        host.close();
    }
}
