// Stand-in for the Flutter engine's PlatformViewFactory.
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Drops the codec Flutter's keeps.
 */
abstract class PlatformViewFactory(createArgsCodec: StandardMessageCodec?) {
  abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
