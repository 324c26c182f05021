package androidx.media3.common;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import app.player.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Kind 10, made from a VideoPlayer: the call factory that sends each request on that player's
 * own client. Kind 11, made from a decoder setting: the decoder selector, "hardware" or
 * "software" keeping only those decoders, anything else ("auto") media3's default list.
 */
public final class u_2 implements Call.Factory, MediaCodecSelector {
    public final Object target;

    /** kind is the shrunk build's class number (10 or 11); the interface called tells them apart. */
    public u_2(int kind, Object target) {
        this.target = target;
    }

    @Override
    public Call newCall(Request request) {
        return ((VideoPlayer) target).sourceContext.newCall(request);
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> infos = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        boolean hardware = "hardware".equals(target);
        if (!hardware && !"software".equals(target)) return infos;
        List<MediaCodecInfo> kept = new ArrayList<>();
        for (MediaCodecInfo info : infos) {
            if (hardware ? info.hardwareAccelerated : info.softwareOnly) kept.add(info);
        }
        return kept;
    }
}
