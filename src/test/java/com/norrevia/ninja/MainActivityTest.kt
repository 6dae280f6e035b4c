/*
 * Checks that MainActivity registers its view types and bridges, and that destroying it leaves the
 * channels without handlers. It also checks that a second activity can play on live players that a
 * first one initialized.
 */
package com.norrevia.ninja

import com.norrevia.ninja.Host.Companion.LIVE
import com.norrevia.ninja.Host.Companion.LIVE_VLC
import com.norrevia.ninja.Host.Companion.MOVIE
import com.norrevia.ninja.Host.Companion.runUntil
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @get:Rule val folder = TemporaryFolder()

  @Test
  fun startRegistersViewTypesAndBridgesAndDestroyDisposesThem() {
    val host = Host()
    for (type in listOf(MainActivity.MOVIE_VIEW, MainActivity.LIVE_VLC_VIEW, MainActivity.LIVE_VIEW)) {
      assertNotNull(host.registry.createView(type, 1, null).getView())
      host.registry.disposeView(1)
    }
    // "nope" is no method of any bridge, so each answers notImplemented. After destroy the same
    // calls get no answer at all.
    for (bridge in listOf(MOVIE, LIVE_VLC, LIVE)) assertTrue(host.call(bridge, "nope").notImplemented)
    host.destroy()
    for (bridge in listOf(MOVIE, LIVE_VLC, LIVE)) assertFalse(host.call(bridge, "nope").answered)
  }

  @Test
  fun secondActivityGetsTheEventsOfTheLivePlayersThatItReuses() {
    val first = Host()
    first.call(LIVE_VLC, "initialize")
    first.call(LIVE, "initialize")
    val second = Host()
    val url = Host.writeWav(File(folder.root, "live.wav")).path
    for (bridge in listOf(LIVE_VLC, LIVE)) {
      second.listen(bridge)
      second.call(bridge, "playUrl", mapOf("url" to url))
    }
    assertTrue(runUntil { "first_frame" in second.statuses(LIVE_VLC) && "playing" in second.statuses(LIVE) })
    second.destroy()
    first.destroy()
  }
}
