/*
 * Registers the three platform-view factories under the view-type strings below. It then builds
 * the movie, VLC live and Exo live bridges on the engine's messenger, and each bridge binds its
 * own channels as it is built. cleanupFlutterEngine disposes all three before the engine goes
 * away.
 */
package com.norrevia.ninja

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The start: registers the three platform-view factories and creates the three bridges. */
class MainActivity : FlutterActivity() {
  /**
   * Null until configureFlutterEngine runs, hence the safe calls in cleanup.
   */
  private var movieBridge: MovieNativePlayerBridge? = null
  private var liveVlcBridge: LiveV3VlcNativePlayerBridge? = null
  private var liveBridge: LiveV3NativePlayerBridge? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    val registry = flutterEngine.platformViewsController.registry
    registry.registerViewFactory(MOVIE_VIEW, MoviePlayerPlatformViewFactory())
    registry.registerViewFactory(LIVE_VLC_VIEW, LiveV3VlcPlayerPlatformViewFactory())
    registry.registerViewFactory(LIVE_VIEW, LiveV3PlayerPlatformViewFactory())
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    movieBridge = MovieNativePlayerBridge(applicationContext, messenger)
    liveVlcBridge = LiveV3VlcNativePlayerBridge(applicationContext, messenger)
    liveBridge = LiveV3NativePlayerBridge(applicationContext, messenger)
  }

  override fun cleanupFlutterEngine(flutterEngine: FlutterEngine) {
    movieBridge?.dispose()
    liveVlcBridge?.dispose()
    liveBridge?.dispose()
    super.cleanupFlutterEngine(flutterEngine)
  }

  /**
   * Whoever creates views through the registry passes these strings, as the tests do.
   */
  companion object {
    const val MOVIE_VIEW = "com.norrevia.ninja/movie_native_player/view"
    const val LIVE_VLC_VIEW = "com.norrevia.ninja/live_v3_vlc_native_player/view"
    const val LIVE_VIEW = "com.norrevia.ninja/live_v3_native_player/view"
  }
}
