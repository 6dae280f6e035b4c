// Stand-in for the Flutter engine's EventChannel: see BinaryMessenger.
package io.flutter.plugin.common

/**
 * EventSink here lacks Flutter's error and endOfStream.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)

    fun onCancel(arguments: Any?)
  }

  interface EventSink {
    fun success(event: Any?)
  }

  fun setStreamHandler(handler: StreamHandler?) {
    if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
  }
}
