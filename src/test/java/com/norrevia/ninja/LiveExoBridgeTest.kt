/*
 * Drives the Exo live bridge through Host as Dart would. A view made before initialize gets the
 * shared player, and playUrl produces loading, buffering and playing in that order with the
 * channel stamped on. Stop and release then end with idle and no player on the view.
 */
package com.norrevia.ninja

import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.norrevia.ninja.Host.Companion.LIVE
import com.norrevia.ninja.Host.Companion.runUntil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveExoBridgeTest {
  @get:Rule val folder = TemporaryFolder()
  private val host = Host()

  @After fun tearDown() = host.destroy()

  @Test
  fun playUrlPlaysIntoLiveViewUntilStopAndRelease() {
    // The view is created before initialize, so it gets the player only when the bridge builds one
    // and rebinds the registered views.
    val view = (host.registry.createView(MainActivity.LIVE_VIEW, 1, null).getView() as ViewGroup).getChildAt(0) as PlayerView
    val events = host.listen(LIVE)
    host.call(LIVE, "initialize")
    val url = Host.writeWav(File(folder.root, "live.wav")).path
    host.call(LIVE, "playUrl", mapOf("url" to url, "channelId" to "7", "channelName" to "Seven"))
    val player = view.player!!
    // runUntil steps the looper, because statuses reach the list only through posts to the main
    // thread.
    assertTrue(runUntil { "playing" in host.statuses(LIVE) })
    val statuses = host.statuses(LIVE)
    assertTrue(statuses.indexOf("loading") < statuses.indexOf("buffering"))
    assertTrue(statuses.indexOf("buffering") < statuses.indexOf("playing"))
    val playing = events.first { it["status"] == "playing" }
    assertEquals(listOf(url, "7", "Seven"), listOf(playing["url"], playing["channelId"], playing["channelName"]))
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
    // Without url the call fails with invalid_args. The error status it also emits comes before
    // the last four checked below.
    assertEquals("invalid_args", host.call(LIVE, "playUrl", mapOf("channelId" to "7")).errorCode)
    host.call(LIVE, "stop")
    assertEquals(Player.STATE_IDLE, player.playbackState)
    host.call(LIVE, "release")
    assertNull(view.player)
    // Flushes the posted stop and release statuses before they are read.
    runUntil(10)
    assertEquals(listOf("stopped", "idle", "released", "idle"), host.statuses(LIVE).takeLast(4))
  }
}
