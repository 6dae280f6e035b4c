// Stand-in for the Flutter engine: it runs no Dart. It holds the in-process messenger and the
// platform view registry that the host's side (README's example, tests) drives.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(context: Context) {
  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }

  class PlatformViewsController(context: Context) {
    val registry = PlatformViewRegistry(context)
  }

  val dartExecutor = DartExecutor()
  val platformViewsController = PlatformViewsController(context)
}
