/*
 * Checks two rules without playing anything. PlayerLoadErrorPolicy's retry decision is checked per
 * HTTP code, and PlayerCodecSelector's filtering is checked on decoders registered through
 * Host.addAvcDecoder.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void loadErrorPolicyRetriesAllButUnauthorizedForbiddenAndNotAcceptable() {
        PlayerLoadErrorPolicy policy = new PlayerLoadErrorPolicy();
        for (int code : new int[] {401, 403, 406, 500}) {
            // The policy reads only the exception's response code; the other arguments are empty,
            // and the error count is 1.
            LoadErrorInfo info = new LoadErrorInfo(null, null, new HttpDataSource.InvalidResponseCodeException(
                    code, null, null, Map.of(), new DataSpec(Uri.EMPTY), new byte[0]), 1);
            // 500 must keep a real delay from media3's default policy.
            if (code == 500) assertNotEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info));
            else assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info));
        }
    }

    @Test
    public void decoderSettingKeepsTheChosenKindOfDecoder() throws Exception {
        // One decoder of each kind, registered hardware first; the "auto" case expects that order
        // back.
        Host.addAvcDecoder("test.hardware.avc", true);
        Host.addAvcDecoder("test.software.avc", false);
        // "auto" is not one of the two filter values, so the default list comes back whole.
        assertEquals(List.of("test.hardware.avc", "test.software.avc"), names("auto"));
        assertEquals(List.of("test.hardware.avc"), names("hardware"));
        assertEquals(List.of("test.software.avc"), names("software"));
    }

    /**
     * Queries non-secure, non-tunneling AVC decoders and returns their names in list order.
     */
    private static List<String> names(String decoder) throws Exception {
        List<String> names = new ArrayList<>();
        for (MediaCodecInfo info : new PlayerCodecSelector(decoder).getDecoderInfos("video/avc", false, false)) {
            names.add(info.name);
        }
        return names;
    }
}
