// Stand-in for the Flutter engine's StandardMessageCodec: the in-process messenger passes values
// as they are, so the codec only names the encoding a view factory asks for.
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
  companion object {
    @JvmField val INSTANCE = StandardMessageCodec()
  }
}
