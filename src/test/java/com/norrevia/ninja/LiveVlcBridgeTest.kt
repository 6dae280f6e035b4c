/*
 * Exercises the VLC live bridge over its channels. It covers the status sequence and timing of a
 * play, the no-op for the same channel, and retries for a url that cannot be opened along with
 * their cancellation by stop. It also checks how the single player follows the newest VLC layout
 * and returns to an earlier one on fullscreen.
 */
package com.norrevia.ninja

import android.view.View.MeasureSpec
import android.view.ViewGroup
import com.norrevia.ninja.Host.Companion.LIVE_VLC
import com.norrevia.ninja.Host.Companion.runUntil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.videolan.libvlc.util.VLCVideoLayout

@RunWith(RobolectricTestRunner::class)
class LiveVlcBridgeTest {
  @get:Rule val folder = TemporaryFolder()
  private val host = Host()

  @After fun tearDown() = host.destroy()

  private fun play(url: String) =
    host.call(LIVE_VLC, "playUrl", mapOf("url" to url, "channelId" to "7", "channelName" to "Seven"))

  private fun statuses() = host.statuses(LIVE_VLC)

  /** A VLC view of the given id, laid out at w x h. */
  private fun layout(id: Int, w: Int, h: Int): VLCVideoLayout {
    val container = host.registry.createView(MainActivity.LIVE_VLC_VIEW, id, null).getView() as ViewGroup
    container.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    container.layout(0, 0, w, h)
    return container.getChildAt(0) as VLCVideoLayout
  }

  @Test
  fun playUrlEmitsTimingsSameChannelIsNoopAndUrlIsNeeded() {
    val events = host.listen(LIVE_VLC)
    host.call(LIVE_VLC, "initialize")
    play(Host.writeWav(File(folder.root, "live.wav")).path)
    assertTrue(runUntil { "first_frame" in statuses() })
    // The first index of each status must rise in this order. None may be missing, since indexOf
    // gives -1 for a missing one.
    val order = listOf("play_request_start", "player_prepare_start", "player_ready", "playing", "first_frame").map(statuses()::indexOf)
    assertEquals(order.sorted(), order)
    assertFalse(-1 in order)
    for (event in events.filter { it["status"] in listOf("play_request_start", "first_frame") }) {
      assertEquals(listOf("7", "Seven"), listOf(event["channelId"], event["channelName"]))
    }
    assertTrue(events.first { it["status"] == "first_frame" }["startup_duration_ms"] as Long >= 0)
    // Replaying the url stamped on the last status, with the same channel, must only report
    // play_noop_same_channel.
    play(events.last()["url"] as String)
    assertTrue(runUntil(100) { "play_noop_same_channel" in statuses() })
    assertEquals("invalid_args", host.call(LIVE_VLC, "playUrl", mapOf("channelId" to "7")).errorCode)
    host.call(LIVE_VLC, "stop")
    host.call(LIVE_VLC, "release")
    runUntil(100)
    assertEquals(listOf("stopped", "idle", "released", "idle"), statuses().takeLast(4))
  }

  @Test
  fun unopenableUrlRetriesThreeTimesTwoSecondsApartThenGivesUp() {
    val events = host.listen(LIVE_VLC)
    play(File(folder.root, "missing.ts").path)
    // 20 s of looper clock leaves room for three retries spaced at least 2 s apart.
    assertTrue(runUntil(20_000) { "retry_exhausted" in statuses() })
    val attempts = events.filter { it["status"] == "retry_attempt" }.map { it["play_request_start_ms"] as Long }
    assertEquals(3, attempts.size)
    // Each attempt's start time must be at least 2000 ms after the one before, e.g. 0, 2000, 4000.
    assertTrue(attempts.zipWithNext().all { (a, b) -> b - a >= 2_000 })
    assertEquals(3, statuses().count { it == "retry_scheduled" })
  }

  @Test
  fun manualStopCancelsPendingRetry() {
    host.listen(LIVE_VLC)
    play(File(folder.root, "missing.ts").path)
    // Stop comes after a retry is scheduled. 5 s of looper clock then pass, more than the 2 s gap,
    // and no retry_attempt may appear.
    assertTrue(runUntil { "retry_scheduled" in statuses() })
    host.call(LIVE_VLC, "stop")
    runUntil(5_000)
    assertFalse("retry_attempt" in statuses())
  }

  @Test
  fun playerFollowsNewestLayoutAndFullscreenRebindsStretched() {
    val first = layout(1, 640, 360)
    host.call(LIVE_VLC, "initialize")
    val player = first.player
    assertNotNull(player)
    assertEquals("640:360", player!!.getAspectRatio())
    // The second layout takes the player from the first and sets the ratio from its own 320 x 240
    // size.
    val second = layout(2, 320, 240)
    assertSame(player, second.player)
    assertNull(first.player)
    assertEquals("320:240", player.getAspectRatio())
    // With layout 2 disposed, going fullscreen binds the player back to layout 1 and restores
    // 640:360.
    host.registry.disposeView(2)
    host.call(LIVE_VLC, "setFullscreen", mapOf("fullscreen" to true))
    assertSame(player, first.player)
    assertEquals("640:360", player.getAspectRatio())
  }
}
