/*
 * Hosts a Media3 PlayerView for movies as a Flutter platform view, with two subtitle renderers.
 * The first is the PlayerView's own subtitle view, which keeps embedded styles. The second is a
 * plain SubtitleView in the overlay, with a fixed style. Both use the same text size and bottom
 * padding. Each one is registered with MovieNativePlayerBridge, and dispose unregisters them in
 * reverse order. Size changes trigger stretching through the bridge, the same as in the live
 * player views.
 */
package com.norrevia.ninja

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.platform.PlatformView

class MoviePlayerPlatformView(
  context: Context,
  private val viewId: Int,
) : PlatformView {
  companion object {
    private const val TAG = "MoviePlatformView"
  }

  private val container = FrameLayout(context)
  private val playerView = PlayerView(context)
  /**
   * A second subtitle renderer, registered separately with the bridge.
   */
  private val plainSubtitleView = SubtitleView(context)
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
    playerView.useController = false
    playerView.setKeepContentOnPlayerReset(true)
    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
    playerView.setShutterBackgroundColor(Color.BLACK)
    // This block is skipped if the PlayerView exposes no subtitle view. Embedded styles apply, but
    // embedded font sizes are dropped, so the fractional size below always sets the text height.
    playerView.subtitleView?.apply {
      setApplyEmbeddedStyles(true)
      setApplyEmbeddedFontSizes(false)
      // The text size is a fraction of the view height. For example, a view 1080 px tall gives
      // about 66 px text, with about 130 px of bottom padding.
      setFractionalTextSize(0.061295f)
      setBottomPaddingFraction(0.12f)
      visibility = View.VISIBLE
    }
    plainSubtitleView.layoutParams =
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    // Embedded styles are ignored, so only the CaptionStyleCompat set below takes effect.
    plainSubtitleView.setApplyEmbeddedStyles(false)
    plainSubtitleView.setApplyEmbeddedFontSizes(false)
    plainSubtitleView.setFractionalTextSize(0.061295f)
    plainSubtitleView.setBottomPaddingFraction(0.12f)
    // White text with a black outline, transparent background and window, and the default
    // typeface.
    plainSubtitleView.setStyle(
      CaptionStyleCompat(
        Color.WHITE,
        Color.TRANSPARENT,
        Color.TRANSPARENT,
        CaptionStyleCompat.EDGE_TYPE_OUTLINE,
        Color.BLACK,
        null,
      ),
    )
    plainSubtitleView.visibility = View.VISIBLE
    container.addView(playerView)
    // The plain view sits in the overlay frame above the video. The ?. skips attaching it when no
    // overlay frame exists.
    playerView.overlayFrameLayout?.addView(plainSubtitleView)
    Log.d(
      TAG,
      "subtitle views ready id=$viewId embeddedVisible=${playerView.subtitleView?.visibility} plainVisible=${plainSubtitleView.visibility}",
    )
    container.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
      val w = right - left
      val h = bottom - top
      // Skips layout passes whose size matches the previous one. Both fields start at -1 so the
      // first pass always continues.
      if (w == lastWidth && h == lastHeight) return@addOnLayoutChangeListener
      lastWidth = w
      lastHeight = h
      Log.d(TAG, "layout changed id=$viewId size=${w}x$h")
      MovieNativePlayerBridge.applyStretchToPlayerView(playerView)
    }
    MovieNativePlayerBridge.registerPlayerView(playerView)
    MovieNativePlayerBridge.registerOverlaySubtitleView(plainSubtitleView)
  }

  override fun getView(): View = container

  override fun dispose() {
    Log.i(TAG, "dispose platform view id=$viewId")
    MovieNativePlayerBridge.unregisterOverlaySubtitleView(plainSubtitleView)
    MovieNativePlayerBridge.unregisterPlayerView(playerView)
    container.removeAllViews()
  }
}
