package com.norrevia.ninja

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * args is ignored. Each view is built from the context and viewId alone.
 */
class LiveV3PlayerPlatformViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
  override fun create(
    context: Context,
    viewId: Int,
    args: Any?,
  ): PlatformView = LiveV3PlayerPlatformView(context, viewId)
}
