// Stand-in for the Flutter engine's FlutterActivity: it makes an engine in onCreate, hands it to
// configureFlutterEngine, and to cleanupFlutterEngine when destroyed. It shows no Flutter UI.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
  }

  override fun onDestroy() {
    flutterEngine?.let(::cleanupFlutterEngine)
    flutterEngine = null
    super.onDestroy()
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

  open fun cleanupFlutterEngine(flutterEngine: FlutterEngine) {}
}
