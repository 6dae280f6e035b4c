/*
 * Shows a VLCVideoLayout as a Flutter platform view, inside a black full-size FrameLayout. The
 * constructor registers the layout with LiveV3VlcNativePlayerBridge. Each distinct container size
 * asks the bridge to refresh stretching, and dispose unregisters the layout before removing it
 * from the container.
 */
package com.norrevia.ninja

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView
import org.videolan.libvlc.util.VLCVideoLayout

class LiveV3VlcPlayerPlatformView(
  context: Context,
  private val viewId: Int,
) : PlatformView {
  companion object {
    private const val TAG = "LiveV3VlcPlatformView"
  }

  private val container = FrameLayout(context)
  private val videoLayout = VLCVideoLayout(context)
  /**
   * A starting value of -1 guarantees that the first measured size counts as a change.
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
    videoLayout.layoutParams =
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    // Keeps the video layout out of focus, both for key navigation and in touch mode.
    videoLayout.isFocusable = false
    videoLayout.isFocusableInTouchMode = false
    container.addView(videoLayout)
    container.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
      val w = right - left
      val h = bottom - top
      // A repeated identical size returns early, so the bridge refreshes only on real changes.
      if (w == lastWidth && h == lastHeight) return@addOnLayoutChangeListener
      lastWidth = w
      lastHeight = h
      Log.d(TAG, "layout changed id=$viewId size=${w}x$h")
      LiveV3VlcNativePlayerBridge.refreshVideoLayoutStretch(videoLayout)
    }
    LiveV3VlcNativePlayerBridge.registerVideoLayout(videoLayout)
  }

  override fun getView(): View = container

  override fun dispose() {
    Log.i(TAG, "dispose platform view id=$viewId")
    LiveV3VlcNativePlayerBridge.unregisterVideoLayout(videoLayout)
    container.removeAllViews()
  }
}
