/*
 * Filters media3's default decoder list for one MIME type by the decoder setting and keeps the
 * list's order. "hardware" keeps only decoders flagged hardwareAccelerated, "software" only those
 * flagged softwareOnly, and any other value, null included, returns the default list untouched.
 */
package app.player;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoders for the decoder setting: "hardware" or "software" keeps only those decoders,
 * anything else ("auto") media3's default list.
 */
public final class PlayerCodecSelector implements MediaCodecSelector {
    public final String decoder;

    public PlayerCodecSelector(String decoder) {
        this.decoder = decoder;
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> infos = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        boolean hardware = "hardware".equals(decoder);
        // Both equals calls are made on literals, so a null setting does not throw and simply
        // falls through to the default list.
        if (!hardware && !"software".equals(decoder)) return infos;
        List<MediaCodecInfo> kept = new ArrayList<>();
        for (MediaCodecInfo info : infos) {
            // A decoder flagged neither way is dropped in both modes, so the result can be empty,
            // for example "hardware" on a device whose only AVC decoders are software, which
            // leaves media3 no decoder for that type.
            if (hardware ? info.hardwareAccelerated : info.softwareOnly) kept.add(info);
        }
        return kept;
    }
}
