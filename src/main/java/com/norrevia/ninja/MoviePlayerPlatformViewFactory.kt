/*
 * Returns a new MoviePlayerPlatformView for each Flutter create request, given context and view
 * id. Creation arguments are not read.
 */
package com.norrevia.ninja

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MoviePlayerPlatformViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
  override fun create(
    context: Context,
    viewId: Int,
    args: Any?,
  ): PlatformView = MoviePlayerPlatformView(context, viewId)
}
