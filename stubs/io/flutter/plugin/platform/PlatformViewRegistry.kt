// Stand-in for the Flutter engine's platform view registry. The host's side (Dart embedding a
// view) creates and disposes views of a registered type by view id.
package io.flutter.plugin.platform

import android.content.Context

class PlatformViewRegistry(private val context: Context) {
  private val factories = HashMap<String, PlatformViewFactory>()
  private val views = HashMap<Int, PlatformView>()

  /** False when the view type is already registered, as in Flutter. */
  fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
    factories.putIfAbsent(viewTypeId, factory) == null

  fun createView(viewTypeId: String, viewId: Int, args: Any?): PlatformView {
    val factory = factories[viewTypeId] ?: throw IllegalStateException("Unregistered view type $viewTypeId")
    return factory.create(context, viewId, args).also { views[viewId] = it }
  }

  fun disposeView(viewId: Int) {
    views.remove(viewId)?.dispose()
  }
}
