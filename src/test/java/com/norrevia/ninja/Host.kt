package com.norrevia.ninja

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Does what Dart does for the tests and the example: launches MainActivity, calls its channels, collects events. */
class Host {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val engine = controller.get().flutterEngine!!
  val messenger = engine.dartExecutor.binaryMessenger
  val registry = engine.platformViewsController.registry
  val events = HashMap<String, MutableList<Map<*, *>>>()

  class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
      answered = true
      value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      answered = true
      this.errorCode = errorCode
    }

    override fun notImplemented() {
      answered = true
      notImplemented = true
    }
  }

  /** Calls method on "com.norrevia.ninja/<bridge>/methods"; answered stays false when no handler is set. */
  fun call(bridge: String, method: String, arguments: Map<String, Any?>? = null): Reply =
    Reply().also { messenger.invokeMethod("com.norrevia.ninja/$bridge/methods", method, arguments, it) }

  /** Listens to "com.norrevia.ninja/<bridge>/events"; the events land in the returned list. */
  fun listen(bridge: String): MutableList<Map<*, *>> {
    val list = events.getOrPut(bridge) { ArrayList() }
    val sink = object : EventChannel.EventSink {
      override fun success(event: Any?) {
        list.add(event as Map<*, *>)
      }
    }
    messenger.listen("com.norrevia.ninja/$bridge/events", null, sink)
    return list
  }

  fun statuses(bridge: String): List<Any?> = events[bridge].orEmpty().map { it["status"] }

  fun destroy() {
    controller.pause().stop().destroy()
  }

  companion object {
    const val MOVIE = "movie_native_player"
    const val LIVE_VLC = "live_v3_vlc_native_player"
    const val LIVE = "live_v3_native_player"

    /**
     * Runs the main looper in 10 ms steps of its clock until done() or maxMs of that clock pass,
     * with a few ms of real pause a step for the players' own threads.
     */
    fun runUntil(maxMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
      val looper = shadowOf(Looper.getMainLooper())
      var ms = 0L
      while (!done() && ms < maxMs) {
        looper.idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
        ms += 10
      }
      return done()
    }

    /** A 0.5 s, 8 kHz mono 16-bit PCM WAV of a 440 Hz tone. */
    fun writeWav(file: File): File {
      val samples = 4000
      val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
      data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
      data.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
      data.put("data".toByteArray()).putInt(samples * 2)
      for (i in 0 until samples) data.putShort((8000 * Math.sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort())
      file.writeBytes(data.array())
      return file
    }
  }
}
