/*
 * Shows a Media3 PlayerView as a Flutter platform view, inside a black full-size FrameLayout that
 * Flutter receives from getView. The constructor configures the PlayerView and registers it with
 * LiveV3NativePlayerBridge. Each change in the container's size asks the bridge to reapply
 * stretching. dispose unregisters the PlayerView before detaching it.
 */
package com.norrevia.ninja

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.flutter.plugin.platform.PlatformView

/** Flutter platform view hosting a single [PlayerView]. */
class LiveV3PlayerPlatformView(
  context: Context,
  private val viewId: Int,
) : PlatformView {
  companion object {
    private const val TAG = "LiveV3PlatformView"
  }

  private val container = FrameLayout(context)
  private val playerView = PlayerView(context)
  /**
   * A starting value of -1 never equals a real width or height, so the first layout always reaches
   * the bridge.
   */
  private var lastWidth = -1
  private var lastHeight = -1

  init {
    Log.i(TAG, "create platform view id=$viewId")
    container.setBackgroundColor(Color.BLACK)
    container.layoutParams =
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    playerView.layoutParams =
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    // With no controller, RESIZE_MODE_FILL fills the view and ignores aspect ratio. The last frame
    // stays visible across player resets, and a black shutter covers the view until video arrives.
    playerView.useController = false
    playerView.setKeepContentOnPlayerReset(true)
    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
    playerView.setShutterBackgroundColor(Color.BLACK)
    container.addView(playerView)
    Log.i(
      TAG,
      "[ExoNative] playerView layout=MATCH_PARENT x MATCH_PARENT",
    )
    container.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
      val w = right - left
      val h = bottom - top
      // Layout passes that repeat the same size do nothing. For example, two passes at 1920x1080
      // give one bridge call.
      if (w == lastWidth && h == lastHeight) return@addOnLayoutChangeListener
      lastWidth = w
      lastHeight = h
      Log.d(TAG, "layout changed id=$viewId size=${w}x$h")
      LiveV3NativePlayerBridge.applyStretchToPlayerView(playerView)
    }
    // Registration comes last, after the PlayerView is configured and attached to the container.
    LiveV3NativePlayerBridge.registerPlayerView(playerView)
  }

  override fun getView(): View = container

  override fun dispose() {
    Log.i(TAG, "dispose platform view id=$viewId")
    LiveV3NativePlayerBridge.unregisterPlayerView(playerView)
    container.removeAllViews()
  }
}
