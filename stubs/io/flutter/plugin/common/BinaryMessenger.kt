// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program, not rebuilt
// here). It routes in-process, with no byte codec: each channel's handler is kept under the
// channel's name, and the host's side (what Dart does) calls it by that name.
package io.flutter.plugin.common

class BinaryMessenger {
  internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
  internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

  /** Dart's invokeMethod: result stays unanswered when no handler is set on the channel. */
  fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
  }

  /** Dart's receiveBroadcastStream().listen. */
  fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
    streamHandlers[channel]?.onListen(arguments, sink)
  }

  /** Dart's cancel of that subscription. */
  fun cancel(channel: String, arguments: Any?) {
    streamHandlers[channel]?.onCancel(arguments)
  }
}
