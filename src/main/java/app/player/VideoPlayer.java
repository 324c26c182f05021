/*
 * Plays one URL with ExoPlayer onto a Flutter texture and turns player callbacks into map events
 * on the event sink. The constructor builds a dedicated OkHttp client, an HTTP data source that
 * carries the user agent and headers, a byte-limited load control and a renderers factory with the
 * chosen codec selector. It then attaches a Surface made from the texture and prepares the player
 * with play-when-ready on. As the registered listener, the class reports readiness, buffering,
 * play state, errors, audio tracks and video size. getStatus, audioTracks and selectAudioTrack
 * answer queries between events, and releasePlayer tears down the player, network, surface and
 * texture in a fixed order.
 */
package app.player;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.common.collect.ImmutableList;

import io.flutter.embedding.engine.renderer.SurfaceTextureRegistryEntry;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public final class VideoPlayer implements Player.Listener {
    public final SurfaceTextureRegistryEntry textureEntry;
    public final PlayerEventSink eventSink;
    public final ExoPlayer player;
    public final OkHttpClient httpClient;
    /**
     * This class only creates the counter and reads it in getStatus; the call factory and transfer
     * listener are handed this instance and can reach it.
     */
    public final AtomicLong bytesReceived;

    /** Set by {@link #releasePlayer()}. */
    public volatile boolean released;

    /** Only the first READY transition emits "initialized". */
    public boolean initialized;

    /** Current decode surface; also the target of frame-rate hints. */
    public Surface surface;

    public VideoPlayer(
            Context context,
            SurfaceTextureRegistryEntry textureEntry,
            String url,
            Map<String, String> headers,
            String userAgent,
            String decoder,
            int bufferBytes,
            PlayerEventSink eventSink) {
        this.textureEntry = textureEntry;
        this.eventSink = eventSink;

        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Ten-second connect and read timeouts; redirects are followed, including those between
        // HTTP and HTTPS.
        client.connectTimeout(10, TimeUnit.SECONDS);
        client.readTimeout(10, TimeUnit.SECONDS);
        client.followRedirects(true);
        client.followSslRedirects(true);
        // The pool keeps zero idle connections with a one-second keep-alive, so a connection is
        // not held for reuse once its call finishes.
        client.connectionPool(new ConnectionPool(0, 1L, TimeUnit.SECONDS));
        this.httpClient = client.build();
        this.bytesReceived = new AtomicLong();

        PlayerCallFactory callFactory = new PlayerCallFactory(this);
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(callFactory)
                .setUserAgent(userAgent)
                .setDefaultRequestProperties(headers)
                .setTransferListener(new PlayerTransferListener(this));

        // Playback starts once 1.5 s is buffered, or 3 s after a rebuffer, and loading aims for 15
        // to 60 s ahead; because time is not prioritised over size, loading also stops at the byte
        // target, even below 15 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 60000, 1500, 3000)
                .setTargetBufferBytes(bufferBytes)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // Extension decoders are enabled alongside the platform ones, the codec selector receives
        // the decoder argument, and a decoder that fails falls back to the next candidate.
        DefaultRenderersFactory renderersFactory = new PlayerRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setMediaCodecSelector(new PlayerCodecSelector(decoder))
                .setEnableDecoderFallback(true);

        this.player = new ExoPlayer.Builder(context, renderersFactory)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(new PlayerLoadErrorPolicy()))
                .build();

        // Text tracks are disabled outright and no text language is preferred, so subtitles are
        // never selected.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setPreferredTextLanguage(null)
                .build());

        // Kept in a field so releasePlayer can free it and onVideoSizeChanged can reach it.
        surface = new Surface(textureEntry.textureWrapper.surfaceTexture());
        player.setVideoSurface(surface);
        // The listener is added before prepare(), so the first state changes after preparing reach
        // the event sink.
        player.addListener(this);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    public final void releasePlayer() {
        // Set before anything is torn down, so code holding this instance can see the release
        // while it is in progress.
        released = true;
        // Detach the listener first so release() callbacks no longer reach the event sink.
        player.removeListener(this);
        // Cancelling HTTP calls both before and after release() covers calls already in flight
        // when release starts and any started while it runs.
        httpClient.dispatcher().cancelAll();
        player.release();
        httpClient.dispatcher().cancelAll();
        // Evict every idle pooled connection and close its socket.
        httpClient.connectionPool().evictAll();
        httpClient.dispatcher().executorService().shutdown();
        if (surface != null) surface.release();
        surface = null;
        // The texture entry is released after the Surface built on it, and the sink's end of
        // stream is sent last, after all teardown.
        textureEntry.release();
        eventSink.endOfStream();
    }

    /**
     * Negative positions are reported as 0, so a raw position of -5 ms becomes 0; bytesReceived is
     * read without being reset.
     */
    public final Map<String, Object> getStatus() {
        long posRaw = player.getCurrentPosition();
        long bufRaw = player.getBufferedPosition();
        return MapsKt.mapOf(
                new Pair<>("positionMs", posRaw < 0 ? 0L : posRaw),
                new Pair<>("bufferedMs", bufRaw < 0 ? 0L : bufRaw),
                new Pair<>("isPlaying", player.isPlaying()),
                new Pair<>("isBuffering", player.getPlaybackState() == Player.STATE_BUFFERING),
                new Pair<>("bytesReceived", bytesReceived.get()));
    }

    public final ArrayList<Map<String, Object>> audioTracks() {
        ArrayList<Map<String, Object>> out = new ArrayList<>();
        ListIterator<Tracks.Group> groups = player.getCurrentTracks().getGroups().listIterator();
        int groupIndex = 0;
        while (groups.hasNext()) {
            Tracks.Group group = groups.next();
            // The index counts every group, not just audio ones, so ids match positions in
            // getGroups(): with groups [video, audio of two tracks] the ids are "1:0" and "1:1".
            int g = groupIndex++;
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                String id = g + ":" + i;
                Format fmt = group.getTrackFormat(i);
                out.add(MapsKt.mapOf(
                        new Pair<>("id", id),
                        new Pair<>("language", fmt.language),
                        new Pair<>("label", fmt.label),
                        new Pair<>("codec", fmt.sampleMimeType),
                        new Pair<>("channels", fmt.channelCount),
                        new Pair<>("selected", group.isTrackSelected(i))));
            }
        }
        return out;
    }

    /**
     * Ids that are malformed or non-numeric, or whose group or track index is out of range, leave
     * the selection unchanged. split with -1 keeps empty parts, so "1:" has two parts and then fails
     * to parse.
     */
    public final void selectAudioTrack(String id) {
        String[] parts = id.split(":", -1);
        if (parts.length != 2) return;
        Integer g = StringsKt.toIntOrNull(parts[0]);
        Integer i = StringsKt.toIntOrNull(parts[1]);
        if (g == null || i == null) return;
        ImmutableList<Tracks.Group> groups = player.getCurrentTracks().getGroups();
        // Bounds are checked against the current groups, so an id taken from an earlier track list
        // is either rejected or applied to whatever group now sits at that index.
        if (g < 0 || g >= groups.size()) return;
        if (i < 0 || i >= groups.get(g).length) return;
        // setOverrideForType replaces any earlier override of the same track type, so the
        // parameters keep only the latest selection.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                .setOverrideForType(new TrackSelectionOverride(
                        groups.get(g).getMediaTrackGroup(), CollectionsKt.listOf(i)))
                .build());
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_READY:
                // initialized is never reset, so a later READY after buffering skips this event
                // and only sends buffering false; durationMs is -1 when the player reports no
                // duration.
                if (!initialized) {
                    initialized = true;
                    VideoSize size = player.getVideoSize();
                    eventSink.success(MapsKt.mapOf(
                            new Pair<>("event", "initialized"),
                            new Pair<>("width", size.width),
                            new Pair<>("height", size.height),
                            new Pair<>("durationMs", player.getDuration() == C.TIME_UNSET ? -1 : player.getDuration())));
                }
                // Every READY, the first one included, ends with buffering false, sent after the
                // initialized event.
                eventSink.success(MapsKt.mapOf(
                        new Pair<>("event", "buffering"),
                        new Pair<>("value", false)));
                break;
            case Player.STATE_BUFFERING:
                eventSink.success(MapsKt.mapOf(
                        new Pair<>("event", "buffering"),
                        new Pair<>("value", true)));
                break;
            case Player.STATE_ENDED:
                eventSink.success(Collections.singletonMap("event", "completed"));
                break;
            default:
                break;
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        // Sent on every change, so starting, pausing, stalling to buffer and reaching the end each
        // produce a playing event.
        eventSink.success(MapsKt.mapOf(
                new Pair<>("event", "playing"),
                new Pair<>("value", isPlaying)));
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        int errorCode = error.errorCode;
        // First HTTP response code found in the cause chain, if any.
        Integer errorStatusCode = null;
        // The walk starts at the error itself, so a 403 response two causes deep still gives
        // httpStatus 403; without such a cause httpStatus stays null.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                errorStatusCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                break;
            }
        }
        boolean unresolvedHost = false;
        // A separate walk over the same chain, so an unresolved host is detected whether or not an
        // HTTP status was found.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException) {
                unresolvedHost = true;
                break;
            }
        }
        // decoder is true for the six decoding and frame-processing codes and false for everything
        // else, network errors included.
        eventSink.success(MapsKt.mapOf(
                new Pair<>("event", "error"),
                new Pair<>("code", error.getErrorCodeName()),
                new Pair<>("codeValue", error.errorCode),
                new Pair<>("decoder",
                        errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED
                                || errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                                || errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                                || errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                                || errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                                || errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED),
                new Pair<>("message", error.getMessage() == null ? "playback failed" : error.getMessage()),
                new Pair<>("httpStatus", errorStatusCode),
                // True when any exception in the cause chain is an UnknownHostException.
                new Pair<>("unresolvedHost", unresolvedHost)));
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        // The audio list is rebuilt from the player's current tracks rather than from the tracks
        // argument.
        eventSink.success(MapsKt.mapOf(
                new Pair<>("event", "tracks"),
                new Pair<>("audio", audioTracks())));
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // A zero or negative side, such as an unknown 0x0 size, is ignored and produces no event.
        if (videoSize.width <= 0 || videoSize.height <= 0) return;
        // Sizes the texture's default buffer to the video, so a 1920x1080 stream gets 1920x1080
        // buffers for the frames queued to it.
        textureEntry.textureWrapper.surfaceTexture().setDefaultBufferSize(videoSize.width, videoSize.height);
        // Surface.setFrameRate needs API level 30 (Android 11), so older devices skip the hint but
        // still get the size event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Format format = player.getVideoFormat();
            if (format != null && format.frameRate > 0 && !Float.isNaN(format.frameRate)) {
                try {
                    // The field is read once so the null check and the call use the same Surface.
                    Surface current = surface;
                    if (current != null) {
                        current.setFrameRate(format.frameRate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                    }
                } catch (Exception e) {
                    // The hint is advisory; a rejection is only logged.
                    Log.w("WoPlayer", "Frame-rate hint rejected: " + e);
                }
            }
        }
        eventSink.success(MapsKt.mapOf(
                new Pair<>("event", "size"),
                new Pair<>("width", videoSize.width),
                new Pair<>("height", videoSize.height)));
    }
}
