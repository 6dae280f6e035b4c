/*
 * Plays a stream URL with one ExoPlayer held in the companion and shared by every instance of the
 * bridge. Dart drives it over a method channel, and the bridge reports back as status maps on an
 * event channel. The first call that needs the player builds it and pushes it to every PlayerView
 * registered through the companion; release sets those views back to null. Player.Listener
 * callbacks and the method handlers both go through emit, which stamps the current url and channel
 * onto each status and posts it to the main looper. Statuses emitted while no listener is attached
 * are dropped, not queued.
 */
package com.norrevia.ninja

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import java.util.WeakHashMap

/** The ExoPlayer counterpart of [LiveV3VlcNativePlayerBridge], rendering into [LiveV3PlayerPlatformView]. */
class LiveV3NativePlayerBridge(
    private val appContext: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private val methodChannel = MethodChannel(
        messenger,
        "com.norrevia.ninja/live_v3_native_player/methods",
    )
    private val eventChannel = EventChannel(
        messenger,
        "com.norrevia.ninja/live_v3_native_player/events",
    )
    /**
     * Statuses reach the sink on the main thread through this handler; dispose empties its queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by onListen and cleared by onCancel and dispose; while it is null, emit does nothing.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * These three are stamped onto every status. A valid playUrl sets them, releasePlayer clears
     * them and stop leaves them as they are.
     */
    private var currentUrl: String? = null
    private var currentChannelId: String? = null
    private var currentChannelName: String? = null

    /**
     * Only some transitions are reported: entering buffering, starting to play, the first rendered
     * frame and errors. Ready, ended and pause send nothing. An error with no message is reported
     * by its code name.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) emit("buffering", "Buffering")
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) emit("playing", "Playback started")
        }

        override fun onRenderedFirstFrame() {
            emit("first_frame", "First frame rendered")
        }

        override fun onPlayerError(error: PlaybackException) {
            emit("error", error.message ?: error.errorCodeName)
        }
    }

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    /**
     * Each branch answers result exactly once, and a method name not listed gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // Emits initialized and then idle even when the player already existed.
                initializePlayerIfNeeded()
                emit("initialized", "Exo player initialized")
                emit("idle", "Idle")
                result.success(null)
            }
            "playUrl" -> {
                // Arguments are trimmed, so a url of only spaces counts as missing. An absent
                // channelId or channelName becomes an empty string here and null below.
                val url = call.argument<String>("url")?.trim().orEmpty()
                val channelId = call.argument<String>("channelId")?.trim().orEmpty()
                val channelName = call.argument<String>("channelName")?.trim().orEmpty()
                // A call without url emits an error status and fails with invalid_args, leaving
                // the player and the stamped fields untouched.
                if (url.isEmpty()) {
                    emit("error", "Missing url in playUrl")
                    result.error("invalid_args", "Missing url in playUrl", null)
                    return
                }
                val player = initializePlayerIfNeeded()
                // The fields are set before the loading status, so it and every later status carry
                // the new channel. For channelId "7" and channelName "Seven" the maps hold "7" and
                // "Seven"; for an absent one they hold null.
                currentUrl = url
                currentChannelId = channelId.ifEmpty { null }
                currentChannelName = channelName.ifEmpty { null }
                emit("loading", "Preparing media item")
                // setMediaItem replaces what was playing and prepare starts loading. playWhenReady
                // then starts playback once enough is buffered, which the listener reports as
                // buffering and then playing.
                player.setMediaItem(MediaItem.fromUri(url))
                player.prepare()
                player.playWhenReady = true
                result.success(null)
            }
            "stop" -> {
                // Without a player the call still succeeds and emits stopped and idle. A stopped
                // player is kept for the next playUrl.
                sharedPlayer?.stop()
                emit("stopped", "Playback stopped")
                emit("idle", "Idle")
                result.success(null)
            }
            "release" -> {
                // releasePlayer clears url and channel first, so the released and idle statuses
                // carry null for them.
                releasePlayer()
                emit("released", "Exo player released")
                emit("idle", "Idle")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * A new listener gets one status at once saying whether the shared player exists, which
     * another bridge instance may have built.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        if (sharedPlayer != null) {
            emit("initialized", "Listener attached")
        } else {
            emit("idle", "Waiting initialize")
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Builds a player only when the companion holds none and binds it to the registered views;
     * otherwise returns the existing one.
     */
    private fun initializePlayerIfNeeded(): ExoPlayer {
        val player = sharedPlayer ?: ExoPlayer.Builder(appContext).build().also {
            Log.i(TAG, "[ExoNative] initialize player")
            sharedPlayer = it
            bindSharedPlayerToAttachedViews()
        }
        // A player that another bridge instance made reports to this one too; ExoPlayer adds a
        // listener once however often it is given.
        player.addListener(playerListener)
        return player
    }

    /**
     * The map is built at call time with the state of that moment and the sink read at that
     * moment. It is sent later on the main looper, and the timestamp is in milliseconds.
     */
    private fun emit(status: String, message: String) {
        val sink = eventSink ?: return
        val map = hashMapOf<String, Any?>(
            "status" to status,
            "message" to message,
            "url" to currentUrl,
            "channelId" to currentChannelId,
            "channelName" to currentChannelName,
            "timestamp" to System.currentTimeMillis(),
        )
        mainHandler.post { sink.success(map) }
    }

    /**
     * Releasing the shared player affects every bridge and view using it. Registered views are
     * then set to null and the stamped channel is cleared.
     */
    private fun releasePlayer() {
        sharedPlayer?.removeListener(playerListener)
        sharedPlayer?.release()
        sharedPlayer = null
        bindSharedPlayerToAttachedViews()
        currentUrl = null
        currentChannelId = null
        currentChannelName = null
    }

    /**
     * After dispose the channels have no handlers, so later calls get no answer, and statuses
     * posted but not yet delivered are dropped.
     */
    fun dispose() {
        releasePlayer()
        mainHandler.removeCallbacksAndMessages(null)
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
    }

    companion object {
        private const val TAG = "LiveV3NativeBridge"
        /**
         * Volatile, so a player set or cleared on one thread is seen by reads on others.
         */
        @Volatile
        private var sharedPlayer: ExoPlayer? = null
        /**
         * Weak keys let a PlayerView that nothing else references drop out without
         * unregisterPlayerView. Access is synchronized on the set because WeakHashMap is not
         * thread-safe.
         */
        private val attachedPlayerViews = Collections.newSetFromMap(WeakHashMap<PlayerView, Boolean>())

        /**
         * A view registered before the player exists gets null now and receives the player later
         * through bindSharedPlayerToAttachedViews.
         */
        @JvmStatic
        fun registerPlayerView(playerView: PlayerView) {
            synchronized(attachedPlayerViews) { attachedPlayerViews.add(playerView) }
            playerView.player = sharedPlayer
            applyStretchToPlayerView(playerView)
        }

        /**
         * Only unbinds the view; the shared player keeps running.
         */
        @JvmStatic
        fun unregisterPlayerView(playerView: PlayerView) {
            synchronized(attachedPlayerViews) { attachedPlayerViews.remove(playerView) }
            playerView.player = null
        }

        /**
         * Makes the view fill its parent and stretches the video to the view's full size, ignoring
         * the video's aspect ratio.
         */
        @JvmStatic
        fun applyStretchToPlayerView(playerView: PlayerView) {
            playerView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            playerView.requestLayout()
        }

        /**
         * Runs when the player is created or released, so each registered view shows the current
         * player or none.
         */
        private fun bindSharedPlayerToAttachedViews() {
            synchronized(attachedPlayerViews) { attachedPlayerViews.forEach { it.player = sharedPlayer } }
        }
    }
}
