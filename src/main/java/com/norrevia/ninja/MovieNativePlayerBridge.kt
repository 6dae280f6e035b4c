/*
 * Exposes one media3 ExoPlayer to Flutter through a method channel for commands and an event
 * channel for state. Commands create the player on demand, load a URL with optional start position
 * and external subtitle file, and switch audio or text tracks through track-selection overrides.
 * Player callbacks, every command and a ticker that runs every 500 ms on the main thread each push
 * a full state snapshot to the event sink. A companion object holds static state shared across
 * instances: the current player, weakly held PlayerViews and overlay SubtitleViews, the latest
 * cues and the subtitle style mode. Views registered from elsewhere pick up that state, so the
 * player stays bound to them as it is created or released.
 */
package com.norrevia.ninja

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.core.view.isVisible
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

/**
 * One instance serves one messenger, and constructing it registers it as the handler on both
 * channels at once. Player state lives in the instance, while the bound views live in the
 * companion object.
 */
@OptIn(UnstableApi::class)
class MovieNativePlayerBridge(
    private val appContext: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Static state, shared by every bridge instance and by view code that registers itself. The
     * view sets are built on WeakHashMap, so a view that is collected without unregistering drops
     * out of them.
     */
    companion object {
        private const val TAG = "MovieNativeBridge"

        /**
         * Holds the player of whichever bridge initialized last. It is set in
         * initializePlayerIfNeeded and cleared in releasePlayer, and views registered later get it
         * from registerPlayerView.
         */
        @Volatile
        private var sharedPlayer: ExoPlayer? = null
        /**
         * Each access that iterates or changes this set synchronizes on the set itself.
         */
        private val attachedPlayerViews =
            Collections.newSetFromMap(
                WeakHashMap<PlayerView, Boolean>(),
            )
        /**
         * Remembers the resize mode last set on each view, so applyStretchToPlayerView writes
         * resizeMode only when it differs.
         */
        private val lastAppliedResizeMode =
            Collections.synchronizedMap(WeakHashMap<PlayerView, Int>())
        /**
         * Stand-alone SubtitleViews that show cues outside the PlayerView. updateSubtitleCues
         * feeds them.
         */
        private val overlaySubtitleViews =
            Collections.newSetFromMap(
                WeakHashMap<SubtitleView, Boolean>(),
            )
        /**
         * Latest cue list, kept so that an overlay registered mid-playback shows the current
         * subtitle at once instead of waiting for the next cue change.
         */
        private var latestSubtitleCues: List<Cue> = emptyList()
        /**
         * One of "plain", "embedded" or "dual". setSubtitleRenderMode never stores any other
         * value.
         */
        private var subtitleRenderMode: String = "dual"

        @JvmStatic
        fun registerPlayerView(playerView: PlayerView) {
            synchronized(attachedPlayerViews) { attachedPlayerViews.add(playerView) }
            // Binds whatever player exists now, which may be null. bindSharedPlayerToAttachedViews
            // rebinds it when a player is later created or released.
            playerView.player = sharedPlayer
            applyStretchToPlayerView(playerView)
            // Re-runs the styling for all views, so the new view gets the current mode's caption
            // style.
            applySubtitleRenderMode()
        }

        @JvmStatic
        fun unregisterPlayerView(playerView: PlayerView) {
            synchronized(attachedPlayerViews) { attachedPlayerViews.remove(playerView) }
            lastAppliedResizeMode.remove(playerView)
            playerView.player = null
        }

        @JvmStatic
        fun registerOverlaySubtitleView(subtitleView: SubtitleView) {
            synchronized(overlaySubtitleViews) {
                overlaySubtitleViews.add(subtitleView)
                // Cues are pushed inside the lock, so an updateSubtitleCues running at the same
                // time cannot slip between adding the view and seeding it.
                subtitleView.setCues(latestSubtitleCues)
            }
            // Runs after the lock is released, because applySubtitleRenderMode takes both view
            // locks itself.
            applySubtitleRenderMode()
        }

        @JvmStatic
        fun unregisterOverlaySubtitleView(subtitleView: SubtitleView) {
            synchronized(overlaySubtitleViews) { overlaySubtitleViews.remove(subtitleView) }
        }

        /**
         * Makes the view fill its parent and stretches the video to the view's bounds with
         * RESIZE_MODE_FILL, which ignores the video's aspect ratio. Layout params and
         * requestLayout are applied on every call, and only the resize mode is skipped when
         * cached.
         */
        @JvmStatic
        fun applyStretchToPlayerView(playerView: PlayerView) {
            playerView.layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
            if (lastAppliedResizeMode[playerView] != AspectRatioFrameLayout.RESIZE_MODE_FILL) {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                lastAppliedResizeMode[playerView] = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            playerView.requestLayout()
        }

        @JvmStatic
        fun updateCurrentVideoSize(videoSize: VideoSize) {
            // The size is only logged. Each attached view is re-stretched, so a change in
            // resolution never brings back letterboxing.
            Log.d(TAG, "video size=${videoSize.width}x${videoSize.height}")
            synchronized(attachedPlayerViews) {
                attachedPlayerViews.forEach(::applyStretchToPlayerView)
            }
        }

        @JvmStatic
        fun updateSubtitleCues(cues: List<Cue>) {
            // Kept before fan-out so later overlay registrations can replay it. An empty list, as
            // sent by releasePlayer, clears every overlay.
            latestSubtitleCues = cues
            val first = cues.firstOrNull()?.text?.toString()?.replace('\n', ' ')?.take(80).orEmpty()
            Log.d(TAG, "subtitle cues updated count=${cues.size} mode=$subtitleRenderMode sample=$first")
            synchronized(overlaySubtitleViews) {
                overlaySubtitleViews.forEach { it.setCues(cues) }
            }
        }

        @JvmStatic
        fun setSubtitleRenderMode(mode: String) {
            val previous = subtitleRenderMode
            // Case-insensitive match with unknown input falling back to dual. For example, "PLAIN"
            // becomes "plain" and "" or "karaoke" becomes "dual".
            subtitleRenderMode = when (mode.lowercase()) {
                "plain", "embedded", "dual" -> mode.lowercase()
                else -> "dual"
            }
            Log.i(TAG, "subtitle mode changed old=$previous requested=$mode applied=$subtitleRenderMode")
            applySubtitleRenderMode()
        }

        @JvmStatic
        fun getSubtitleRenderMode(): String = subtitleRenderMode

        /**
         * The mode changes only how the PlayerView's built-in subtitle view is styled. Both the
         * built-in and the overlay subtitle views are made visible in every mode.
         */
        @JvmStatic
        fun applySubtitleRenderMode() {
            val showEmbedded = true
            val showPlain = true
            Log.d(
                TAG,
                "applySubtitleRenderMode mode=$subtitleRenderMode showEmbedded=$showEmbedded showPlainOverlay=$showPlain playerViews=${attachedPlayerViews.size} overlayViews=${overlaySubtitleViews.size} cues=${latestSubtitleCues.size}",
            )
            synchronized(attachedPlayerViews) {
                attachedPlayerViews.forEach { playerView ->
                    playerView.subtitleView?.let {
                        // "embedded" and "dual" set the same flags, and embedded font sizes are
                        // ignored in all three modes. Only "plain" replaces styling with a fixed
                        // caption style.
                        when (subtitleRenderMode) {
                            "plain" -> {
                                it.setApplyEmbeddedStyles(false)
                                it.setApplyEmbeddedFontSizes(false)
                                // White text with transparent background and window, a black
                                // outline edge and the default typeface, since the typeface
                                // argument is null.
                                it.setStyle(
                                    CaptionStyleCompat(
                                        Color.WHITE,
                                        Color.TRANSPARENT,
                                        Color.TRANSPARENT,
                                        CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                                        Color.BLACK,
                                        null,
                                    ),
                                )
                            }
                            "embedded" -> {
                                it.setApplyEmbeddedStyles(true)
                                it.setApplyEmbeddedFontSizes(false)
                            }
                            "dual" -> {
                                it.setApplyEmbeddedStyles(true)
                                it.setApplyEmbeddedFontSizes(false)
                            }
                        }
                        it.isVisible = showEmbedded
                        Log.d(
                            TAG,
                            "embedded subtitleView visibility=${it.visibility} applyEmbeddedStyles=${subtitleRenderMode != "plain"}",
                        )
                    }
                }
            }
            synchronized(overlaySubtitleViews) {
                overlaySubtitleViews.forEach {
                    // Overlay views are made visible in every mode. Their cues come separately
                    // from updateSubtitleCues.
                    it.isVisible = showPlain
                    Log.d(TAG, "overlay subtitleView visibility=${it.visibility}")
                }
            }
        }
    }

    private val methodChannel = MethodChannel(messenger, "com.norrevia.ninja/movie_native_player/methods")
    private val eventChannel = EventChannel(messenger, "com.norrevia.ninja/movie_native_player/events")
    /**
     * Used to post channel events and the progress ticker onto the main thread, whichever thread
     * emit is called from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var player: ExoPlayer? = null
    private var playerListener: Player.Listener? = null
    private var eventSink: EventChannel.EventSink? = null
    private var progressTicker: Runnable? = null
    /**
     * True from the end of initializePlayerIfNeeded until releasePlayer. onListen uses it to
     * decide whether a newly attached listener gets a snapshot.
     */
    private var initialized = false
    private var currentUrl: String? = null
    private var externalSubtitleSource: String? = null
    private var currentVideoWidth = 0
    private var currentVideoHeight = 0
    /**
     * Kept after the player is built so applyRequestHeadersFor can change the HTTP headers for
     * each new URL.
     */
    private var httpDataSourceFactory: DefaultHttpDataSource.Factory? = null

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    /**
     * Each branch answers the result exactly once. Any Throwable thrown inside becomes a
     * "movie_native_failed" error rather than crashing the channel.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "initialize" -> {
                    initializePlayerIfNeeded()
                    emitSnapshot("initialized")
                    result.success(null)
                }
                "setSource" -> {
                    val url = call.argument<String>("url")?.trim().orEmpty()
                    // Only a Boolean true counts. A missing value, null or any other type means no
                    // autoplay.
                    val autoPlay = call.argument<Any>("autoPlay") == true
                    val positionMs = call.argument<Number>("positionMs")?.toLong() ?: 0L
                    // The check runs before any player work, so a blank URL never creates a player
                    // or changes the current source.
                    if (url.isEmpty()) {
                        result.error("invalid_args", "Missing url", null)
                        return
                    }
                    initializePlayerIfNeeded()
                    currentUrl = url
                    // Negative positions are clamped to 0, which means "start at the beginning".
                    // Any external subtitle from the previous URL is dropped.
                    prepareCurrentSource(positionMs.coerceAtLeast(0L), autoPlay, resetExternalSubtitle = true)
                    emitSnapshot("loading")
                    result.success(null)
                }
                "addSubtitleSource" -> {
                    val source = call.argument<String>("source")?.trim().orEmpty()
                    if (source.isEmpty()) {
                        result.error("invalid_args", "Missing source", null)
                        return
                    }
                    initializePlayerIfNeeded()
                    // If no URL has been set yet, rebuildCurrentSource does nothing. The next
                    // setSource then clears this stored source again.
                    externalSubtitleSource = source
                    rebuildCurrentSource()
                    emitSnapshot("tracks_changed")
                    result.success(null)
                }
                "play" -> {
                    initializePlayerIfNeeded()
                    player?.playWhenReady = true
                    player?.play()
                    emitSnapshot("playing")
                    result.success(null)
                }
                "pause" -> {
                    // "pause", "stop", "seekTo" and "setVolume" do not create a player. Without
                    // one they do nothing except emit or reply.
                    player?.pause()
                    emitSnapshot("paused")
                    result.success(null)
                }
                "stop" -> {
                    player?.stop()
                    emitSnapshot("stopped")
                    result.success(null)
                }
                "getPosition" -> {
                    // Reports 0 when no player exists.
                    result.success(player?.currentPosition ?: 0L)
                }
                "seekTo" -> {
                    val positionMs = call.argument<Number>("positionMs")?.toLong() ?: 0L
                    player?.seekTo(positionMs.coerceAtLeast(0L))
                    emitSnapshot("seek")
                    result.success(null)
                }
                "setVolume" -> {
                    val volume = call.argument<Number>("volume")?.toFloat() ?: 1.0f
                    // A missing volume means full volume, and values are clamped to [0, 1]. For
                    // example, 1.5 becomes 1.0 and -2 becomes 0.
                    player?.volume = volume.coerceIn(0.0f, 1.0f)
                    result.success(null)
                }
                "getAudioTracks" -> {
                    result.success(buildTrackList(C.TRACK_TYPE_AUDIO))
                }
                "getAudioTrack" -> {
                    result.success(getSelectedTrackId(C.TRACK_TYPE_AUDIO))
                }
                "setAudioTrack" -> {
                    val trackId = call.argument<Number>("trackId")?.toInt() ?: -1
                    // A negative or missing id removes any manual audio choice and returns to
                    // automatic selection. It does not disable audio.
                    if (trackId < 0) clearTrackOverride(C.TRACK_TYPE_AUDIO) else selectTrack(C.TRACK_TYPE_AUDIO, trackId)
                    emitSnapshot("tracks_changed")
                    result.success(null)
                }
                "getSpuTracks" -> {
                    result.success(buildTrackList(C.TRACK_TYPE_TEXT))
                }
                "getSpuTrack" -> {
                    val selectedTextTrack = getSelectedTrackId(C.TRACK_TYPE_TEXT)
                    Log.d(TAG, "getSpuTrack selected=$selectedTextTrack mode=$subtitleRenderMode")
                    result.success(selectedTextTrack)
                }
                "setSpuTrack" -> {
                    val trackId = call.argument<Number>("trackId")?.toInt() ?: -1
                    Log.i(TAG, "setSpuTrack requestedId=$trackId")
                    // Unlike audio, a negative id here switches subtitles off entirely. A later
                    // selectTrack on the text type turns them back on.
                    if (trackId < 0) disableTextTracks() else selectTrack(C.TRACK_TYPE_TEXT, trackId)
                    Log.i(TAG, "setSpuTrack applied selectedNow=${getSelectedTrackId(C.TRACK_TYPE_TEXT)}")
                    emitSnapshot("tracks_changed")
                    result.success(null)
                }
                "getSubtitleRenderMode" -> result.success(getSubtitleRenderMode())
                "setSubtitleRenderMode" -> {
                    val mode = call.argument<String>("mode")?.trim().orEmpty()
                    // Replies with the mode actually applied, which may be "dual" when the request
                    // was not recognized.
                    setSubtitleRenderMode(mode)
                    emitSnapshot("subtitle_mode_changed")
                    result.success(getSubtitleRenderMode())
                }
                "release" -> {
                    releasePlayer()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: Throwable) {
            // The exception message is passed through as the error message and may be null.
            Log.e(TAG, "method ${call.method} failed", error)
            result.error("movie_native_failed", error.message, null)
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        // A listener that attaches before initialize receives nothing until the next command or
        // player event.
        if (initialized) emitSnapshot("listener_attached")
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private fun initializePlayerIfNeeded() {
        // Makes repeated initialize, setSource, addSubtitleSource and play calls reuse the
        // existing player.
        if (player != null) return

        // Redirects between http and https are allowed. Connecting times out after 15 s and
        // reading after 30 s.
        val httpFactory =
            DefaultHttpDataSource.Factory()
                .setUserAgent("Ninja/3.0.20")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000)

        // DefaultDataSource serves file and other local URIs itself and hands network URIs to the
        // HTTP factory above.
        val dataSourceFactory =
            DefaultDataSource.Factory(appContext, httpFactory)

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        // Extension decoders are preferred over platform ones when present. Decoder fallback lets
        // playback try another decoder when the first fails to initialize.
        val renderersFactory =
            DefaultRenderersFactory(appContext)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        val instance =
            ExoPlayer.Builder(appContext, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()

        // Playback starts only through setSource's autoPlay flag or the play command.
        instance.playWhenReady = false
        instance.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        val listener = createPlayerListener()
        instance.addListener(listener)
        player = instance
        httpDataSourceFactory = httpFactory
        playerListener = listener
        // sharedPlayer must be set before the views are rebound, so they receive this instance and
        // not the previous one.
        sharedPlayer = instance
        bindSharedPlayerToAttachedViews()
        initialized = true
        // The ticker starts last so its first snapshot already reports isInitialized true.
        startProgressTicker()
    }

    private fun createPlayerListener(): Player.Listener {
        return object : Player.Listener {
            /**
             * Each callback turns a player change into an event. Playback state is sent as its
             * name from playbackStateName, for example STATE_BUFFERING as "buffering".
             */
            override fun onPlaybackStateChanged(playbackState: Int) {
                emitSnapshot(playbackStateName(playbackState))
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                emitSnapshot(if (isPlaying) "playing" else "paused")
            }

            override fun onTracksChanged(tracks: Tracks) {
                Log.d(TAG, "onTracksChanged textCount=${buildTrackList(C.TRACK_TYPE_TEXT).size} selectedText=${getSelectedTrackId(C.TRACK_TYPE_TEXT)}")
                emitSnapshot("tracks_changed")
            }

            /**
             * Both cue overloads forward to the same static update, which feeds the overlay views.
             */
            override fun onCues(cueGroup: CueGroup) {
                val first = cueGroup.cues.firstOrNull()?.text?.toString()?.replace('\n', ' ')?.take(80).orEmpty()
                Log.d(TAG, "onCues(cueGroup) count=${cueGroup.cues.size} sample=$first")
                updateSubtitleCues(cueGroup.cues)
            }

            @Deprecated("Deprecated in Java")
            override fun onCues(cues: List<Cue>) {
                val first = cues.firstOrNull()?.text?.toString()?.replace('\n', ' ')?.take(80).orEmpty()
                Log.d(TAG, "onCues(list) count=${cues.size} sample=$first")
                updateSubtitleCues(cues)
            }

            /**
             * Width and height are stored for later snapshots, which report 0 until the first size
             * is known.
             */
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                currentVideoWidth = videoSize.width
                currentVideoHeight = videoSize.height
                updateCurrentVideoSize(videoSize)
                emitSnapshot("video_size_changed")
            }

            /**
             * Sends only the message, not a full snapshot. When the exception has no message, the
             * error code name is used.
             */
            override fun onPlayerError(error: PlaybackException) {
                emit("error", mapOf("message" to (error.message ?: error.errorCodeName)))
            }
        }
    }

    /**
     * Shared by setSource. Headers are applied before setMediaItem so the new load uses the new
     * Referer.
     */
    private fun prepareCurrentSource(startPositionMs: Long, autoPlay: Boolean, resetExternalSubtitle: Boolean) {
        val activePlayer = player ?: return
        val url = currentUrl ?: return
        applyRequestHeadersFor(url)
        // Must run before buildMediaItem, otherwise the old subtitle would be attached to the new
        // URL.
        if (resetExternalSubtitle) externalSubtitleSource = null
        activePlayer.setMediaItem(buildMediaItem(url, externalSubtitleSource))
        activePlayer.prepare()
        // The seek runs after prepare and only for positions above 0, so the default start is used
        // otherwise.
        if (startPositionMs > 0L) activePlayer.seekTo(startPositionMs)
        activePlayer.playWhenReady = autoPlay
    }

    /**
     * Reloads the same URL with the current subtitle source while keeping position and play/pause
     * state. Subtitle configuration is part of the MediaItem, so the item has to be replaced for
     * the subtitle to change.
     */
    private fun rebuildCurrentSource() {
        val activePlayer = player ?: return
        val url = currentUrl ?: return
        applyRequestHeadersFor(url)
        // Read before setMediaItem, which resets the player's position and state.
        val resumePositionMs = activePlayer.currentPosition.coerceAtLeast(0L)
        val playWhenReady = activePlayer.playWhenReady
        activePlayer.setMediaItem(buildMediaItem(url, externalSubtitleSource), resumePositionMs)
        activePlayer.prepare()
        activePlayer.playWhenReady = playWhenReady
    }

    private fun buildMediaItem(url: String, subtitleSource: String?): MediaItem {
        val builder = MediaItem.Builder().setUri(Uri.parse(url))
        val cleanSubtitle = subtitleSource?.trim().orEmpty()
        if (cleanSubtitle.isNotEmpty()) {
            val subtitleUri =
                if (cleanSubtitle.startsWith("http://") ||
                    cleanSubtitle.startsWith("https://") ||
                    cleanSubtitle.startsWith("file://")
                ) {
                    Uri.parse(cleanSubtitle)
                } else {
                    Uri.fromFile(File(cleanSubtitle))
                }
            val subtitleConfiguration =
                MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setMimeType(detectSubtitleMimeType(cleanSubtitle))
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            builder.setSubtitleConfigurations(listOf(subtitleConfiguration))
        }
        return builder.build()
    }

    /**
     * Chosen only by file extension after lowercasing, so "Movie.VTT" maps to WebVTT. Unknown
     * extensions default to SubRip.
     */
    private fun detectSubtitleMimeType(source: String): String {
        val lower = source.lowercase()
        return when {
            lower.endsWith(".vtt") -> MimeTypes.TEXT_VTT
            lower.endsWith(".srt") -> MimeTypes.APPLICATION_SUBRIP
            lower.endsWith(".ass") || lower.endsWith(".ssa") -> MimeTypes.TEXT_SSA
            lower.endsWith(".ttml") || lower.endsWith(".xml") -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.APPLICATION_SUBRIP
        }
    }

    private fun applyRequestHeadersFor(url: String) {
        val headers = linkedMapOf<String, String>()
        headers["User-Agent"] = "NinjaIptvApp"
        headers["Accept-Encoding"] = "identity"
        headers["Connection"] = "keep-alive"
        val uri = Uri.parse(url)
        if (!uri.scheme.isNullOrEmpty() && !uri.host.isNullOrEmpty()) {
            // Uri.port is -1 when the URL has no explicit port, and then the port is left out of
            // the Referer.
            val port = if (uri.port == -1) "" else ":${uri.port}"
            headers["Referer"] = "${uri.scheme}://${uri.host}$port/"
        }
        httpDataSourceFactory?.setDefaultRequestProperties(headers)
        Log.i(TAG, "request headers applied for url=$url headers=$headers")
    }

    /**
     * Lists every track of one type across all groups in group order. Each entry has an id from
     * trackId, a display label and whether the track is selected now.
     */
    private fun buildTrackList(trackType: Int): List<Map<String, Any?>> {
        val activePlayer = player ?: return emptyList()
        val result = mutableListOf<Map<String, Any?>>()
        activePlayer.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != trackType) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                // For type 1, group 2 and track 0, the id is 1_002_000. Ids depend on group
                // positions in currentTracks, so an id is only meaningful until the tracks change.
                val id = trackId(trackType, groupIndex, trackIndex)
                result.add(
                    mapOf(
                        "id" to id,
                        "label" to buildTrackLabel(
                            trackType = trackType,
                            label = format.label,
                            language = format.language,
                            index = result.size,
                        ),
                        "selected" to group.isTrackSelected(trackIndex),
                    ),
                )
            }
        }
        if (trackType == C.TRACK_TYPE_TEXT) {
            Log.d(TAG, "buildTrackList TEXT count=${result.size} ids=${result.mapNotNull { it["id"] as? Int }.joinToString(",")}")
        }
        return result
    }

    /**
     * Returns the id of the first selected track of the type, in group order. It returns -1 when
     * nothing is selected or there is no player.
     */
    private fun getSelectedTrackId(trackType: Int): Int {
        val activePlayer = player ?: return -1
        activePlayer.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != trackType) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                if (group.isTrackSelected(trackIndex)) return trackId(trackType, groupIndex, trackIndex)
            }
        }
        return -1
    }

    /**
     * Finds the group and track whose computed id matches, and pins that track with an override.
     * Earlier overrides of the type are cleared and the type is re-enabled, which undoes
     * disableTextTracks.
     */
    private fun selectTrack(trackType: Int, requestedId: Int) {
        val activePlayer = player ?: return
        activePlayer.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != trackType) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                if (trackId(trackType, groupIndex, trackIndex) != requestedId) continue
                // The override selects only trackIndex within that group, so the selector cannot
                // switch to another track of the type while it stays in place.
                val parameters =
                    activePlayer.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(trackType, false)
                        .clearOverridesOfType(trackType)
                        .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex)))
                activePlayer.trackSelectionParameters = parameters.build()
                Log.i(TAG, "selectTrack applied type=$trackType requestedId=$requestedId groupIndex=$groupIndex trackIndex=$trackIndex")
                return
            }
        }
        // When nothing matches, for example an id from a stale list, the parameters stay unchanged
        // and the call still succeeds.
        Log.w(TAG, "selectTrack no match type=$trackType requestedId=$requestedId")
    }

    /**
     * Removes any pinned subtitle and disables the text track type, so no subtitle renders until
     * selectTrack runs.
     */
    private fun disableTextTracks() {
        val activePlayer = player ?: return
        Log.i(TAG, "disableTextTracks called")
        activePlayer.trackSelectionParameters =
            activePlayer.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
    }

    /**
     * Returns the type to automatic selection. It clears manual picks and re-enables the type in
     * case it was disabled.
     */
    private fun clearTrackOverride(trackType: Int) {
        val activePlayer = player ?: return
        activePlayer.trackSelectionParameters =
            activePlayer.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(trackType)
                .setTrackTypeDisabled(trackType, false)
                .build()
    }

    /**
     * Falls back from label to language to a numbered name. A language of "und" counts as missing.
     * The index is the track's position in the whole list, so the third unlabelled subtitle
     * becomes "Subtitle 3".
     */
    private fun buildTrackLabel(trackType: Int, label: String?, language: String?, index: Int): String {
        val cleanLabel = label?.trim().orEmpty()
        if (cleanLabel.isNotEmpty()) return cleanLabel
        val cleanLanguage = language?.trim().orEmpty()
        if (cleanLanguage.isNotEmpty() && cleanLanguage.lowercase() != "und") return cleanLanguage
        return if (trackType == C.TRACK_TYPE_AUDIO) "Audio ${index + 1}" else "Subtitle ${index + 1}"
    }

    /**
     * Any earlier ticker is removed first, so calling this again never runs two loops at once.
     */
    private fun startProgressTicker() {
        progressTicker?.let(mainHandler::removeCallbacks)
        progressTicker = Runnable {
            emitSnapshot("progress")
            // Re-posts itself every 500 ms until stopProgressTicker clears it or dispose drops all
            // pending callbacks.
            mainHandler.postDelayed(progressTicker!!, 500)
        }
        mainHandler.post(progressTicker!!)
    }

    /**
     * Setting the field to null matters as well as removing the callback: the next
     * startProgressTicker then has no stale runnable to remove.
     */
    private fun stopProgressTicker() {
        progressTicker?.let(mainHandler::removeCallbacks)
        progressTicker = null
    }

    /**
     * Reads everything from the player at call time. Without a player it reports defaults such as
     * STATE_IDLE and zero positions. Duration is clamped because the player reports an unknown
     * duration as a negative value.
     */
    private fun emitSnapshot(status: String) {
        emit(
            status,
            mapOf(
                "url" to currentUrl,
                "isInitialized" to (player != null),
                "isPlaying" to (player?.isPlaying ?: false),
                "isLoading" to (player?.isLoading ?: false),
                "playbackState" to (player?.playbackState ?: Player.STATE_IDLE),
                "currentPosition" to (player?.currentPosition ?: 0L),
                "bufferedPosition" to (player?.bufferedPosition ?: 0L),
                "duration" to (player?.duration ?: 0L).coerceAtLeast(0L),
                "videoWidth" to currentVideoWidth,
                "videoHeight" to currentVideoHeight,
                "audioTracks" to buildTrackList(C.TRACK_TYPE_AUDIO),
                "subtitleTracks" to buildTrackList(C.TRACK_TYPE_TEXT),
                "selectedAudioTrackId" to getSelectedTrackId(C.TRACK_TYPE_AUDIO),
                "selectedSubtitleTrackId" to getSelectedTrackId(C.TRACK_TYPE_TEXT),
                "externalSubtitleSource" to externalSubtitleSource,
                "subtitleRenderMode" to getSubtitleRenderMode(),
            ),
        )
    }

    /**
     * Returns early when no listener is attached, so events produced with no listener are lost
     * rather than queued.
     */
    private fun emit(status: String, extra: Map<String, Any?> = emptyMap()) {
        val sink = eventSink ?: return
        val payload = hashMapOf<String, Any?>(
            "status" to status,
            "timestamp" to System.currentTimeMillis(),
        )
        payload.putAll(extra)
        // The sink is captured when emit runs, so a post already queued still delivers after
        // onCancel. dispose drops such posts with removeCallbacksAndMessages.
        mainHandler.post { sink.success(payload) }
    }

    /**
     * Binds sharedPlayer to each view, or detaches each view when sharedPlayer is null, and
     * re-stretches them.
     */
    private fun bindSharedPlayerToAttachedViews() {
        synchronized(attachedPlayerViews) {
            attachedPlayerViews.forEach { view ->
                view.player = sharedPlayer
                applyStretchToPlayerView(view)
            }
        }
    }

    private fun releasePlayer() {
        // The ticker stops first so no later snapshot reads from a released player.
        stopProgressTicker()
        // The listener is removed before release so release itself triggers no further snapshots.
        playerListener?.let { listener -> player?.removeListener(listener) }
        player?.release()
        player = null
        playerListener = null
        sharedPlayer = null
        // Clears the stored cues and empties every overlay view, so no stale subtitle stays on
        // screen.
        updateSubtitleCues(emptyList())
        currentUrl = null
        externalSubtitleSource = null
        currentVideoWidth = 0
        currentVideoHeight = 0
        httpDataSourceFactory = null
        initialized = false
        // Runs after sharedPlayer is cleared, so every attached view detaches from the released
        // player.
        bindSharedPlayerToAttachedViews()
    }

    /**
     * Final teardown: after release, pending main-thread posts are dropped and both channels stop
     * routing to this instance. A new bridge is needed to handle calls again.
     */
    fun dispose() {
        releasePlayer()
        mainHandler.removeCallbacksAndMessages(null)
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
    }

    /**
     * Any state value outside the four known constants is reported as "unknown".
     */
    private fun playbackStateName(state: Int): String {
        return when (state) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "unknown"
        }
    }

    // Packs track type, group index and track index into a single id.
    private fun trackId(trackType: Int, groupIndex: Int, trackIndex: Int): Int =
        trackType * 1_000_000 + groupIndex * 1_000 + trackIndex
}
