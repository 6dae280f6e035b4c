// Stand-in for the Flutter engine's MethodChannel: see BinaryMessenger.
package io.flutter.plugin.common

/**
 * Unlike Flutter's, it has no invokeMethod and no codec.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
  }
}
