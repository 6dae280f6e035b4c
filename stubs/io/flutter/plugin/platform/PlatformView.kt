// Stand-in for the Flutter engine's PlatformView.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
  fun getView(): View

  fun dispose()
}
