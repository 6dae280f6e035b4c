package com.norrevia.ninja

import com.norrevia.ninja.Host.Companion.LIVE
import com.norrevia.ninja.Host.Companion.LIVE_VLC
import com.norrevia.ninja.Host.Companion.MOVIE
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: does what the Flutter side does with the url given as -Durl (a clip it
 * writes when none is given), prints each call's result and every event. Kept out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val url = System.getProperty("url") ?: Host.writeWav(File.createTempFile("clip", ".wav")).path
    val host = Host()
    listOf(MainActivity.MOVIE_VIEW, MainActivity.LIVE_VLC_VIEW, MainActivity.LIVE_VIEW)
      .forEachIndexed { id, type -> host.registry.createView(type, id, null) }
    val bridges = listOf(MOVIE, LIVE_VLC, LIVE)
    bridges.forEach(host::listen)
    val channel = mapOf("url" to url, "channelId" to "1", "channelName" to "Example")
    val calls =
      listOf(
        Triple(MOVIE, "initialize", null),
        Triple(MOVIE, "setSource", mapOf("url" to url, "autoPlay" to true)),
        Triple(LIVE_VLC, "playUrl", channel),
        Triple(LIVE, "playUrl", channel),
      )
    for ((bridge, method, arguments) in calls) {
      val reply = host.call(bridge, method, arguments)
      val answer = reply.errorCode?.let { "error $it" } ?: if (reply.notImplemented) "notImplemented" else "success ${reply.value}"
      println("$bridge.$method -> $answer")
    }
    Host.runUntil(3_000)
    for (bridge in bridges) host.events[bridge].orEmpty().forEach { println("$bridge event $it") }
    host.destroy()
  }
}
