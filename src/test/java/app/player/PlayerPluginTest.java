package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerPluginTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.media.put("/a.wav", Host.wav(1600));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensAndPlays() throws Exception {
        long id = host.create(host.url("/a.wav"));
        List<Object> events = host.listen(id);
        Host.loop(() -> Host.has(events, "completed"), 5000);
        System.out.println(events);
        System.out.println(host.call("getStatus", "textureId", id));
        assertTrue(Host.has(events, "completed"));
    }
}
