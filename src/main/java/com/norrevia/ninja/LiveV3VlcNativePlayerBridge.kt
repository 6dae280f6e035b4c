/*
 * Connects a Flutter app to a single libVLC player. Method calls on one channel start, stop and
 * release playback, and status maps go back on an event channel. The LibVLC instance, the
 * MediaPlayer and the video layout it draws into live in the companion object, so every bridge
 * instance and every view that registers a layout share one player. Per-instance fields hold the
 * current source, timing marks and retry state. libVLC events go to onMediaPlayerEvent, which
 * reports status and, on an unexpected stop, end, error or long buffering, hands off to
 * scheduleRetry and retryCurrentSourceIfPossible; their delayed runnables run on the main-looper
 * handler, and a playUrl call makes any still-queued ones void.
 */
package com.norrevia.ninja

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import java.util.WeakHashMap
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Takes over both channel names as soon as it is constructed (see init), and dispose hands them
 * back.
 */
class LiveV3VlcNativePlayerBridge(
    private val appContext: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private val methodChannel = MethodChannel(
        messenger,
        "com.norrevia.ninja/live_v3_vlc_native_player/methods",
    )
    private val eventChannel = EventChannel(
        messenger,
        "com.norrevia.ninja/live_v3_vlc_native_player/events",
    )
    /**
     * All event delivery and delayed retry work is posted here, so sink.success runs on the main
     * thread as the Flutter event channel requires.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null until Dart listens and after onCancel; emit drops events while it is null.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var currentUrl: String? = null
    private var currentChannelId: String? = null
    private var currentChannelName: String? = null
    private var initialized = false
    private var released = false
    /**
     * Set just before each deliberate player.stop(), so the Stopped event that stop raises is not
     * treated as a failure.
     */
    private var suppressNextStoppedRetry = false
    /**
     * Incremented on each real media swap (new playUrl source or retry) and only reported in event
     * extras.
     */
    private var switchGeneration = 0L
    /**
     * Makes first_frame fire at most once per source; cleared by playUrl, by each retry and by
     * release.
     */
    private var firstFrameSentForCurrentSource = false
    /**
     * Timing marks from SystemClock.elapsedRealtime, where 0 means the step has not happened yet
     * for the current source.
     */
    private var playRequestStartMs = 0L
    private var playerPrepareStartMs = 0L
    private var playerReadyMs = 0L
    private var firstFrameMs = 0L
    /**
     * Set by stop and release, cleared by playUrl; while true, scheduleRetry and queued retries do
     * nothing.
     */
    private var manualStopRequested = false
    /**
     * Attempts made since the last success; reset by Playing, first_frame and playUrl, and
     * compared with AUTO_RECOVERY_MAX_RETRY_COUNT.
     */
    private var retryCount = 0
    /**
     * Changed only by playUrl; queued runnables capture it and exit if it changed before they run.
     */
    private var recoveryGeneration = 0L
    private var lastBufferingStartedAt = 0L
    /**
     * At most one retry is queued at a time, because scheduleRetry returns while this is non-null.
     */
    private var pendingRetryRunnable: Runnable? = null
    private var pendingBufferingTimeoutRunnable: Runnable? = null

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                initializePlayerIfNeeded()
                emit("initialized", "VLC player initialized")
                emit("idle", "Idle")
                result.success(null)
            }
            "setFullscreen" -> {
                // Counts as true only for a Boolean true; a missing argument or any other value
                // means false.
                val fullscreen = call.argument<Any?>("fullscreen") == true
                setFullscreenModeEnabled(fullscreen)
                Log.i(TAG, "setFullscreen fullscreen=$fullscreen")
                emit("loading", if (fullscreen) "fullscreen_on" else "fullscreen_off")
                result.success(null)
            }
            "playUrl" -> {
                // Missing arguments become empty strings after trimming; empty channel id and name
                // are later stored as null.
                val url = call.argument<String>("url")?.trim().orEmpty()
                val channelId = call.argument<String>("channelId")?.trim().orEmpty()
                val channelName = call.argument<String>("channelName")?.trim().orEmpty()
                if (url.isEmpty()) {
                    emit("error", "Missing url in playUrl")
                    result.error("invalid_args", "Missing url in playUrl", null)
                    return
                }
                try {
                    initializePlayerIfNeeded()
                    val player = sharedMediaPlayer ?: throw IllegalStateException("MediaPlayer not initialized")
                    // Same URL and the player still holds media: keep the current media and only
                    // resume. For example, selecting the playing channel again emits
                    // play_noop_same_channel without a reconnect.
                    val isSameChannel = currentUrl == url &&
                        (player.isPlaying() || player.hasMedia())
                    // Besides cancelPendingRetry removing queued work, the new generation makes
                    // any retry or buffering check from the previous request return without
                    // acting.
                    recoveryGeneration += 1
                    cancelPendingRetry()
                    // Gives the new request the full retry budget of AUTO_RECOVERY_MAX_RETRY_COUNT
                    // attempts.
                    resetRetryState()
                    manualStopRequested = false
                    playRequestStartMs = SystemClock.elapsedRealtime()
                    playerPrepareStartMs = 0L
                    playerReadyMs = 0L
                    firstFrameMs = 0L
                    currentUrl = url
                    currentChannelId = channelId.ifEmpty { null }
                    currentChannelName = channelName.ifEmpty { null }
                    emit("play_request_start", "play request start", mapOf("play_request_start_ms" to playRequestStartMs))
                    // Cleared on the same-channel path too, so the next Playing event reports
                    // player_ready and first_frame again, timed from this request.
                    firstFrameSentForCurrentSource = false
                    if (isSameChannel) {
                        if (!player.isPlaying()) {
                            player.play()
                        }
                        emit(
                            "play_noop_same_channel",
                            "same channel selected; skip media reset",
                            mapOf("play_request_start_ms" to playRequestStartMs),
                        )
                        result.success(null)
                        return
                    }
                    switchGeneration += 1
                    val generation = switchGeneration
                    emit("loading", "Preparing media item")
                    playerPrepareStartMs = SystemClock.elapsedRealtime()
                    emit(
                        "player_prepare_start",
                        "player prepare start",
                        mapOf(
                            "play_request_start_ms" to playRequestStartMs,
                            "player_prepare_start_ms" to playerPrepareStartMs,
                            "switch_generation" to generation,
                        ),
                    )
                    // Same options as the retry path: 150 ms network caching and hardware decoding
                    // on but not forced; keep both places in step.
                    val media = Media(sharedLibVlc!!, Uri.parse(url)).apply {
                        setHWDecoderEnabled(true, false)
                        addOption(":network-caching=150")
                        addOption(":clock-jitter=0")
                        addOption(":clock-synchro=0")
                    }
                    // The stop below raises a Stopped event unless the player is stopped already;
                    // this flag makes that one event skip its auto-retry, and the Stopped handler,
                    // or else the next Playing, clears it.
                    suppressNextStoppedRetry = true
                    player.stop()
                    player.setMedia(media)
                    // setMedia has the player retain the media, so this reference can be dropped
                    // right away.
                    media.release()
                    player.play()
                    // Explicitly fill the attached layout size.
                    applyStretchToCurrentLayout(player)
                    result.success(null)
                } catch (t: Throwable) {
                    Log.e(TAG, "playUrl failed", t)
                    emit("error", "playUrl failed: ${t.message}")
                    // Retries only if the failure came after currentUrl was set to this URL; if
                    // initialization threw first, currentUrl still holds the old value and no
                    // retry is queued.
                    if (currentUrl == url && !manualStopRequested) {
                        scheduleRetry("play_failed")
                    }
                    result.error("play_failed", "playUrl failed", t.message)
                }
            }
            "stop" -> {
                // The flag is set before stopping, so the Stopped event raised by the stop does
                // not schedule a retry; a stop failure is only logged and the call still succeeds.
                manualStopRequested = true
                cancelPendingRetry()
                try {
                    sharedMediaPlayer?.stop()
                } catch (t: Throwable) {
                    Log.e(TAG, "stop failed", t)
                }
                emit("stopped", "Playback stopped")
                emit("idle", "Idle")
                result.success(null)
            }
            "release" -> {
                // Releases the shared player, so every bridge instance loses it until initialize
                // or playUrl creates a new one.
                manualStopRequested = true
                cancelPendingRetry()
                releasePlayer()
                emit("released", "VLC player released")
                emit("idle", "Idle")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Replays the current state to a listener that attaches late, since events emitted before it
     * attached were dropped.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        if (initialized) {
            emit("initialized", "Listener attached")
        } else {
            emit("idle", "Waiting initialize")
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Clearing released first lets onMediaPlayerEvent handle events again after an earlier
     * release.
     */
    private fun initializePlayerIfNeeded() {
        if (released) {
            released = false
        }
        // A player created by another bridge instance is reused, rebound to the current layout,
        // and its events come to this instance.
        if (sharedMediaPlayer != null && sharedLibVlc != null) {
            sharedMediaPlayer?.setEventListener(::onMediaPlayerEvent)
            initialized = true
            bindToCurrentLayout()
            return
        }
        Log.i(TAG, "[VlcNative] initialize player")
        // Makes libVLC keep late frames and not skip frames.
        val args = arrayListOf(
            "--no-drop-late-frames",
            "--no-skip-frames",
        )
        val vlc = LibVLC(appContext, args)
        val player = MediaPlayer(vlc).apply {
            setEventListener(::onMediaPlayerEvent)
        }
        sharedLibVlc = vlc
        sharedMediaPlayer = player
        bindToCurrentLayout()
        initialized = true
        // Sent only when a new player is created, not when a shared one is reused.
        emit("audio_renderer_ffmpeg", "libVLC audio pipeline active")
    }

    /**
     * Uses the current layout, or else any registered one (the weak set has no defined order).
     * Detaching first keeps the player bound to one view. Failures are only logged, and the player
     * keeps playing without video output.
     */
    private fun bindToCurrentLayout() {
        val player = sharedMediaPlayer ?: return
        val layout = currentVideoLayout
            ?: synchronized(attachedVideoLayouts) { attachedVideoLayouts.firstOrNull() }
            ?: return
        currentVideoLayout = layout
        try {
            player.detachViews()
            player.attachViews(layout, null, false, false)
            applyStretchToLayout(player, layout)
            Log.d(TAG, "bind player to view viewHash=${layout.hashCode()}")
        } catch (t: Throwable) {
            Log.e(TAG, "bindToCurrentLayout failed", t)
        }
    }

    private fun onMediaPlayerEvent(event: MediaPlayer.Event) {
        // Events that arrive after releasePlayer are ignored, so they cannot schedule retries or
        // emit status.
        if (released) return
        when (event.type) {
            MediaPlayer.Event.Opening -> emit("loading", "Opening stream")
            MediaPlayer.Event.Buffering -> {
                emit("buffering", "Buffering")
                // Each Buffering event restarts the 15 s window, so the check measures from the
                // latest Buffering event.
                scheduleBufferingTimeoutCheck()
            }
            MediaPlayer.Event.Playing -> {
                suppressNextStoppedRetry = false
                // A successful start clears the retry count and also cancels any pending retry and
                // buffering check.
                resetRetryState()
                if (playerReadyMs == 0L) {
                    playerReadyMs = SystemClock.elapsedRealtime()
                    // For example, a request at 10,000 ms and Playing at 11,200 ms give 1,200; -1
                    // means no request mark was recorded.
                    val startupMs = if (playRequestStartMs > 0) playerReadyMs - playRequestStartMs else -1L
                    emit(
                        "player_ready",
                        "player ready",
                        mapOf(
                            "play_request_start_ms" to playRequestStartMs,
                            "player_prepare_start_ms" to playerPrepareStartMs,
                            "player_ready_ms" to playerReadyMs,
                            "startup_duration_ms" to startupMs,
                        ),
                    )
                }
                emit("playing", "Playback started")
                // first_frame is taken at the Playing event, not at an actual rendered frame, so
                // on first start it has about the same time as player_ready.
                maybeEmitFirstFrame()
            }
            MediaPlayer.Event.Stopped -> {
                emit("stopped", "Playback stopped")
                emit("idle", "Idle")
                // Uses up the suppression once; only a Stopped event that nothing requested leads
                // to a retry.
                if (suppressNextStoppedRetry) {
                    suppressNextStoppedRetry = false
                } else if (!manualStopRequested && !currentUrl.isNullOrBlank()) {
                    scheduleRetry("unexpected_stopped")
                }
            }
            MediaPlayer.Event.EndReached -> {
                // Keep state visible and retry.
                emit("stopped", "Playback ended")
                if (!manualStopRequested && !currentUrl.isNullOrBlank()) {
                    scheduleRetry("live_stream_ended")
                }
            }
            MediaPlayer.Event.EncounteredError -> {
                emit("error", "libVLC encountered playback error")
                // scheduleRetry makes the manual-stop and missing-URL checks itself.
                scheduleRetry("player_error")
            }
            else -> Unit
        }
    }

    /**
     * Retries only if the same request is still active, the player is not playing, and at least
     * 15,000 ms have passed since the latest Buffering event. A Playing event in between cancels
     * the check through resetRetryState.
     */
    private fun scheduleBufferingTimeoutCheck() {
        val generation = recoveryGeneration
        lastBufferingStartedAt = SystemClock.elapsedRealtime()
        pendingBufferingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingBufferingTimeoutRunnable = Runnable {
            pendingBufferingTimeoutRunnable = null
            val player = sharedMediaPlayer ?: return@Runnable
            val bufferingDurationMs = SystemClock.elapsedRealtime() - lastBufferingStartedAt
            if (generation != recoveryGeneration || player.isPlaying() || bufferingDurationMs < AUTO_RECOVERY_BUFFERING_TIMEOUT_MS) {
                return@Runnable
            }
            scheduleRetry("buffering_timeout")
        }
        mainHandler.postDelayed(pendingBufferingTimeoutRunnable!!, AUTO_RECOVERY_BUFFERING_TIMEOUT_MS)
    }

    /**
     * Checks run in order: manual stop, no source, budget used up, retry already queued. With a
     * maximum of 3, attempts 1 to 3 run, and the next call only emits retry_exhausted until a
     * success or playUrl resets retryCount.
     */
    private fun scheduleRetry(reason: String) {
        if (manualStopRequested) return
        if (currentUrl.isNullOrBlank()) return
        if (retryCount >= AUTO_RECOVERY_MAX_RETRY_COUNT) {
            Log.w(TAG, "auto recovery exhausted reason=$reason channelId=$currentChannelId")
            emit(
                "retry_exhausted",
                "Auto recovery exhausted: $reason",
                mapOf(
                    "retry_count" to retryCount,
                    "max_retry_count" to AUTO_RECOVERY_MAX_RETRY_COUNT,
                    "reason" to reason,
                ),
            )
            return
        }
        // A queued retry absorbs later failures, and it keeps the reason of the first one.
        if (pendingRetryRunnable != null) return
        val generation = recoveryGeneration
        pendingRetryRunnable = Runnable {
            pendingRetryRunnable = null
            // The generation captured at scheduling time drops this retry if playUrl ran in the
            // meantime.
            if (generation != recoveryGeneration || manualStopRequested) return@Runnable
            retryCurrentSourceIfPossible(reason)
        }
        Log.i(TAG, "auto recovery scheduled reason=$reason attempt=${retryCount + 1}/$AUTO_RECOVERY_MAX_RETRY_COUNT")
        emit(
            "retry_scheduled",
            "Auto recovery scheduled: $reason",
            mapOf(
                "retry_count" to retryCount,
                "next_retry_count" to retryCount + 1,
                "max_retry_count" to AUTO_RECOVERY_MAX_RETRY_COUNT,
                "retry_delay_ms" to AUTO_RECOVERY_RETRY_DELAY_MS,
                "reason" to reason,
            ),
        )
        mainHandler.postDelayed(pendingRetryRunnable!!, AUTO_RECOVERY_RETRY_DELAY_MS)
    }

    /**
     * Also cancels the buffering check, since both kinds of work are tied to the current attempt.
     */
    private fun cancelPendingRetry() {
        pendingRetryRunnable?.let { mainHandler.removeCallbacks(it) }
        if (pendingRetryRunnable != null) {
            Log.i(TAG, "auto recovery canceled")
        }
        pendingRetryRunnable = null
        pendingBufferingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingBufferingTimeoutRunnable = null
        lastBufferingStartedAt = 0L
    }

    private fun resetRetryState() {
        if (retryCount > 0) {
            Log.i(TAG, "auto recovery success reset retryCount=$retryCount")
        }
        retryCount = 0
        cancelPendingRetry()
    }

    /**
     * Swaps in fresh media for the current URL. retryCount goes up before the swap, so an attempt
     * that throws still uses one unit of the budget.
     */
    private fun retryCurrentSourceIfPossible(reason: String) {
        val url = currentUrl?.trim().orEmpty()
        if (url.isEmpty() || manualStopRequested) return
        // Here scheduleRetry only emits retry_exhausted and stops the chain.
        if (retryCount >= AUTO_RECOVERY_MAX_RETRY_COUNT) {
            scheduleRetry(reason)
            return
        }
        try {
            initializePlayerIfNeeded()
            val player = sharedMediaPlayer ?: throw IllegalStateException("MediaPlayer not initialized")
            retryCount += 1
            playerPrepareStartMs = SystemClock.elapsedRealtime()
            // The start mark moves to the retry, so startup durations for this attempt are
            // measured from the retry and not from the first request.
            playRequestStartMs = playerPrepareStartMs
            playerReadyMs = 0L
            firstFrameMs = 0L
            firstFrameSentForCurrentSource = false
            switchGeneration += 1
            val generation = switchGeneration
            Log.i(TAG, "auto recovery attempt=$retryCount reason=$reason channelId=$currentChannelId")
            emit(
                "retry_attempt",
                "Auto recovery attempt: $reason",
                    mapOf(
                        "retry_count" to retryCount,
                        "max_retry_count" to AUTO_RECOVERY_MAX_RETRY_COUNT,
                        "reason" to reason,
                        "play_request_start_ms" to playRequestStartMs,
                        "player_prepare_start_ms" to playerPrepareStartMs,
                        "switch_generation" to generation,
                    ),
            )
            val media = Media(sharedLibVlc!!, Uri.parse(url)).apply {
                setHWDecoderEnabled(true, false)
                addOption(":network-caching=150")
                addOption(":clock-jitter=0")
                addOption(":clock-synchro=0")
            }
            // Same stop-then-set-media order and Stopped suppression as playUrl.
            suppressNextStoppedRetry = true
            player.stop()
            player.setMedia(media)
            media.release()
            player.play()
            applyStretchToCurrentLayout(player)
        } catch (t: Throwable) {
            Log.e(TAG, "auto recovery retry failed", t)
            emit("error", "Auto recovery failed: ${t.message}")
            // After a failure the budget check in scheduleRetry ends the chain once retryCount
            // reaches the maximum.
            scheduleRetry("retry_failed")
        }
    }

    /**
     * Reaching a frame counts as recovery, so the retry state is reset as well. switch_duration_ms
     * equals startup_duration_ms.
     */
    private fun maybeEmitFirstFrame() {
        if (firstFrameSentForCurrentSource) return
        firstFrameSentForCurrentSource = true
        resetRetryState()
        firstFrameMs = SystemClock.elapsedRealtime()
        val startupMs = if (playRequestStartMs > 0) firstFrameMs - playRequestStartMs else -1L
        emit(
            "first_frame",
            "First frame rendered",
            mapOf(
                "play_request_start_ms" to playRequestStartMs,
                "player_prepare_start_ms" to playerPrepareStartMs,
                "player_ready_ms" to playerReadyMs,
                "first_frame_ms" to firstFrameMs,
                "startup_duration_ms" to startupMs,
                "switch_duration_ms" to startupMs,
                "switch_generation" to switchGeneration,
            ),
        )
        Log.i(TAG, "[VlcNative] first_frame startup=${startupMs}ms channelId=$currentChannelId")
    }

    /**
     * The map is built when emit is called, with the source fields at that moment, and the sink is
     * captured then; only delivery is posted to the main thread. extra entries override base keys
     * of the same name.
     */
    private fun emit(status: String, message: String? = null, extra: Map<String, Any?> = emptyMap()) {
        val sink = eventSink ?: return
        val map = hashMapOf<String, Any?>(
            "status" to status,
            "message" to message,
            "url" to currentUrl,
            "channelId" to currentChannelId,
            "channelName" to currentChannelName,
            "timestamp" to System.currentTimeMillis(),
        )
        map.putAll(extra)
        mainHandler.post {
            sink.success(map)
        }
    }

    /**
     * The listener is removed first, so the stop below cannot reach the retry logic. Views are
     * detached before release. Each step catches its own errors so the later steps still run. The
     * layout registry is kept, so a later initialize can bind again.
     */
    private fun releasePlayer() {
        cancelPendingRetry()
        released = true
        try {
            sharedMediaPlayer?.setEventListener(null)
        } catch (_: Throwable) {
        }
        try {
            sharedMediaPlayer?.stop()
        } catch (_: Throwable) {
        }
        try {
            sharedMediaPlayer?.detachViews()
        } catch (_: Throwable) {
        }
        try {
            sharedMediaPlayer?.release()
        } catch (_: Throwable) {
        }
        try {
            sharedLibVlc?.release()
        } catch (_: Throwable) {
        }
        sharedMediaPlayer = null
        sharedLibVlc = null
        initialized = false
        firstFrameSentForCurrentSource = false
        currentUrl = null
        currentChannelId = null
        currentChannelName = null
        playRequestStartMs = 0L
        playerPrepareStartMs = 0L
        playerReadyMs = 0L
        firstFrameMs = 0L
    }

    /**
     * removeCallbacksAndMessages(null) also drops emit posts still queued, so no event reaches
     * Dart after dispose.
     */
    fun dispose() {
        Log.i(TAG, "dispose")
        releasePlayer()
        mainHandler.removeCallbacksAndMessages(null)
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
    }

    companion object {
        private const val TAG = "LiveV3VlcNativeBridge"
        /**
         * At most 3 attempts per failure run, each 2,000 ms after the failure that triggered it.
         * Buffering counts as stalled after 15,000 ms.
         */
        private const val AUTO_RECOVERY_RETRY_DELAY_MS = 2_000L
        private const val AUTO_RECOVERY_MAX_RETRY_COUNT = 3
        private const val AUTO_RECOVERY_BUFFERING_TIMEOUT_MS = 15_000L
        @Volatile
        private var sharedLibVlc: LibVLC? = null
        @Volatile
        private var sharedMediaPlayer: MediaPlayer? = null
        @Volatile
        private var currentVideoLayout: VLCVideoLayout? = null
        @Volatile
        private var fullscreenModeEnabled: Boolean = false
        /**
         * Weak keys let a collected layout drop out even without unregister; add, remove and
         * firstOrNull lock on the set.
         */
        private val attachedVideoLayouts = Collections.newSetFromMap(WeakHashMap<VLCVideoLayout, Boolean>())

        /**
         * The newest registered layout becomes current. If a player exists it is moved there at
         * once; otherwise the binding happens when the player is initialized.
         */
        @JvmStatic
        fun registerVideoLayout(videoLayout: VLCVideoLayout) {
            synchronized(attachedVideoLayouts) {
                attachedVideoLayouts.add(videoLayout)
            }
            currentVideoLayout = videoLayout
            val player = sharedMediaPlayer
            if (player != null) {
                try {
                    player.detachViews()
                    player.attachViews(videoLayout, null, false, false)
                    applyStretchToLayout(player, videoLayout)
                    Log.d(TAG, "attach player to view viewHash=${videoLayout.hashCode()}")
                } catch (t: Throwable) {
                    Log.e(TAG, "attachViews failed", t)
                }
            }
            Log.i(TAG, "register video layout viewHash=${videoLayout.hashCode()} total=${attachedVideoLayouts.size}")
        }

        @JvmStatic
        fun unregisterVideoLayout(videoLayout: VLCVideoLayout) {
            synchronized(attachedVideoLayouts) {
                attachedVideoLayouts.remove(videoLayout)
            }
            val player = sharedMediaPlayer
            if (currentVideoLayout === videoLayout) {
                try {
                    player?.detachViews()
                    Log.d(TAG, "detach player from view viewHash=${videoLayout.hashCode()}")
                } catch (t: Throwable) {
                    Log.e(TAG, "detachViews failed", t)
                }
                currentVideoLayout = null
            }
            Log.i(TAG, "unregister video layout viewHash=${videoLayout.hashCode()} total=${attachedVideoLayouts.size}")
        }

        @JvmStatic
        fun refreshVideoLayoutStretch(videoLayout: VLCVideoLayout) {
            currentVideoLayout = videoLayout
            val player = sharedMediaPlayer ?: return
            applyStretchToLayout(player, videoLayout)
        }

        /**
         * Sets MATCH_PARENT layout params, replacing any the view had. An unmeasured view (width
         * or height 0) gets the default aspect ratio with scale 0 (fit). Otherwise the aspect
         * ratio is forced to the view's size, so a 1920x1080 view gets "1920:1080" and a 4:3
         * source is stretched to fill it.
         */
        private fun applyStretchToLayout(player: MediaPlayer, videoLayout: VLCVideoLayout) {
            videoLayout.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            val width = videoLayout.width
            val height = videoLayout.height
            if (width <= 0 || height <= 0) {
                player.setAspectRatio(null)
                player.setScale(0f)
                return
            }
            player.setScale(0f)
            player.setAspectRatio("$width:$height")
        }

        /**
         * Same layout choice as bindToCurrentLayout, but it only updates the stretch and does not
         * reattach.
         */
        private fun applyStretchToCurrentLayout(player: MediaPlayer) {
            val videoLayout = currentVideoLayout
                ?: synchronized(attachedVideoLayouts) { attachedVideoLayouts.firstOrNull() }
                ?: return
            currentVideoLayout = videoLayout
            applyStretchToLayout(player, videoLayout)
        }

        @JvmStatic
        fun setFullscreenModeEnabled(enabled: Boolean) {
            fullscreenModeEnabled = enabled
            val player = sharedMediaPlayer ?: return
            val videoLayout = currentVideoLayout
                ?: synchronized(attachedVideoLayouts) { attachedVideoLayouts.firstOrNull() }
                ?: return
            currentVideoLayout = videoLayout
            try {
                player.detachViews()
                player.attachViews(videoLayout, null, false, false)
                applyStretchToLayout(player, videoLayout)
            } catch (t: Throwable) {
                Log.e(TAG, "setFullscreenModeEnabled failed", t)
            }
            Log.i(
                TAG,
                "setFullscreenModeEnabled enabled=$enabled mode=STRETCH_FILL",
            )
        }
    }
}
