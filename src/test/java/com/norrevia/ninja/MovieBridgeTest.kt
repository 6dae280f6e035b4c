/*
 * Tests the movie bridge through Host: snapshots after initialize, and setSource with a start
 * position and autoPlay. It also covers transport and volume calls, audio and text track listing
 * and selection, subtitle styling modes, and how release and platform views bind and unbind the
 * player. Helpers create a movie view, wait for the ready snapshot and read private SubtitleView
 * fields by reflection to see what the overlay shows.
 */
package com.norrevia.ninja

import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.norrevia.ninja.Host.Companion.MOVIE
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

@RunWith(RobolectricTestRunner::class)
class MovieBridgeTest {
  @get:Rule val folder = TemporaryFolder()
  private val host = Host()

  @After fun tearDown() = host.destroy()

  private fun wav() = Host.writeWav(File(folder.root, "clip.wav")).path

  private fun movieView(id: Int = 1): PlayerView =
    (host.registry.createView(MainActivity.MOVIE_VIEW, id, null).getView() as ViewGroup).getChildAt(0) as PlayerView

  /**
   * The overlay SubtitleView is expected as the first child of the PlayerView's overlay frame.
   */
  private fun overlay(view: PlayerView) = view.overlayFrameLayout!!.getChildAt(0) as SubtitleView

  /**
   * The field is always looked up on SubtitleView, so target must be one; a name SubtitleView does
   * not declare throws NoSuchFieldException.
   */
  private fun <T> field(target: Any, name: String): T =
    @Suppress("UNCHECKED_CAST")
    (SubtitleView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(target) as T)

  /**
   * Joins the overlay's cue texts with ", "; no cues gives the empty string checked after release.
   */
  private fun overlayText(view: PlayerView) = field<List<Cue>>(overlay(view), "cues").joinToString { it.text.toString() }

  /** The clip's player through setSource, once its snapshots report it ready. */
  private fun load(autoPlay: Boolean = false, positionMs: Any? = null): Player {
    // The view is made before setSource, so the player is bound to it and can be returned from it.
    val view = movieView()
    host.listen(MOVIE)
    host.call(MOVIE, "setSource", mapOf("url" to wav(), "autoPlay" to autoPlay, "positionMs" to positionMs))
    assertTrue(runUntil { "ready" in host.statuses(MOVIE) })
    return view.player!!
  }

  /** The first snapshot taken while playing: the clip is short enough to end between two looper steps. */
  private fun playingSnapshot() = host.events[MOVIE]!!.firstOrNull { it["isPlaying"] == true }

  @Test
  fun initializeStreamsSnapshotsAndGreetsLateListeners() {
    val events = host.listen(MOVIE)
    assertTrue(host.call(MOVIE, "initialize").answered)
    // One second of looper clock must yield the initialized snapshot first, with isInitialized
    // true, and at least two progress snapshots.
    runUntil(1_000)
    assertEquals("initialized", events.first()["status"])
    assertEquals(true, events.first()["isInitialized"])
    assertTrue(host.statuses(MOVIE).count { it == "progress" } >= 2)
    val before = events.size
    // A second listener makes the bridge send listener_attached. It lands next in the same list,
    // because Host keeps one list per bridge.
    host.listen(MOVIE)
    runUntil(10)
    assertEquals("listener_attached", events[before]["status"])
  }

  @Test
  fun setSourcePlaysFromPositionClampsNegativeAndNeedsUrl() {
    // With autoPlay and positionMs 200, the first playing snapshot must be at 200 ms or later.
    val player = load(autoPlay = true, positionMs = 200)
    assertTrue(runUntil { playingSnapshot() != null })
    assertTrue(playingSnapshot()!!["currentPosition"] as Long >= 200)
    // A start of -300 is clamped to 0, and leaving autoPlay out must leave playWhenReady false.
    host.call(MOVIE, "setSource", mapOf("url" to wav(), "positionMs" to -300))
    assertEquals(0L, player.currentPosition)
    assertFalse(player.playWhenReady)
    // A url of one space counts as missing.
    assertEquals("invalid_args", host.call(MOVIE, "setSource", mapOf("url" to " ")).errorCode)
  }

  @Test
  fun transportFollowsCalls() {
    val player = load()
    host.call(MOVIE, "play")
    assertTrue(runUntil { playingSnapshot() != null })
    host.call(MOVIE, "pause")
    assertFalse(player.playWhenReady)
    host.call(MOVIE, "seekTo", mapOf("positionMs" to 300))
    // While paused, the position reads back exactly as sought: 300 ms.
    assertEquals(300L, host.call(MOVIE, "getPosition").value)
    // Volume is clamped to 0..1, so 2.5 gives 1 and -1 gives 0.
    host.call(MOVIE, "setVolume", mapOf("volume" to 2.5))
    assertEquals(1f, player.volume)
    host.call(MOVIE, "setVolume", mapOf("volume" to -1))
    assertEquals(0f, player.volume)
    host.call(MOVIE, "stop")
    assertEquals(Player.STATE_IDLE, player.playbackState)
  }

  @Test
  fun audioTracksAreListedSelectedAndOverridden() {
    val player = load()
    // The clip's only audio track is expected under the audio track type times 1,000,000, labelled
    // Audio 1 and selected.
    val id = C.TRACK_TYPE_AUDIO * 1_000_000
    assertEquals(listOf(mapOf("id" to id, "label" to "Audio 1", "selected" to true)), host.call(MOVIE, "getAudioTracks").value)
    assertEquals(id, host.call(MOVIE, "getAudioTrack").value)
    // Choosing a track adds one selection override, and -1 removes all of them.
    host.call(MOVIE, "setAudioTrack", mapOf("trackId" to id))
    assertEquals(1, player.trackSelectionParameters.overrides.size)
    host.call(MOVIE, "setAudioTrack", mapOf("trackId" to -1))
    assertTrue(player.trackSelectionParameters.overrides.isEmpty())
  }

  /** The clip with an .srt added and its text track selected, playing until its cue shows. */
  private fun playWithSubtitles(view: PlayerView) {
    // The one cue runs from 0 to 10 s and outlasts the 0.5 s clip, so it shows as soon as playback
    // starts.
    val srt = File(folder.root, "clip.srt").apply { writeText("1\n00:00:00,000 --> 00:00:10,000\nHello overlay\n") }
    host.call(MOVIE, "setSource", mapOf("url" to wav()))
    assertTrue(host.call(MOVIE, "addSubtitleSource", mapOf("source" to srt.path)).answered)
    // The text track is listed only after loading, hence the wait before the single track is read.
    assertTrue(runUntil { (host.call(MOVIE, "getSpuTracks").value as List<*>).isNotEmpty() })
    val track = (host.call(MOVIE, "getSpuTracks").value as List<*>).single() as Map<*, *>
    host.call(MOVIE, "setSpuTrack", mapOf("trackId" to track["id"]))
    assertTrue(runUntil { host.call(MOVIE, "getSpuTrack").value == track["id"] })
    host.call(MOVIE, "play")
    assertTrue(runUntil { overlayText(view) == "Hello overlay" })
  }

  @Test
  fun subtitleFileBecomesTextTrackShownOnOverlay() {
    val view = movieView()
    playWithSubtitles(view)
    // -1 turns text off by disabling the text track type, and an empty source is rejected.
    host.call(MOVIE, "setSpuTrack", mapOf("trackId" to -1))
    assertTrue(C.TRACK_TYPE_TEXT in view.player!!.trackSelectionParameters.disabledTrackTypes)
    assertEquals("invalid_args", host.call(MOVIE, "addSubtitleSource", mapOf("source" to "")).errorCode)
  }

  @Test
  fun subtitleRenderModeRestylesEmbeddedView() {
    val embedded = movieView().subtitleView!!
    // The mode is answered in lowercase, so PLAIN gives plain. Plain turns off embedded styles and
    // puts an outline edge on the embedded subtitle view.
    assertEquals("plain", host.call(MOVIE, "setSubtitleRenderMode", mapOf("mode" to "PLAIN")).value)
    assertEquals("plain", host.call(MOVIE, "getSubtitleRenderMode").value)
    assertFalse(field<Boolean>(embedded, "applyEmbeddedStyles"))
    assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, field<CaptionStyleCompat>(embedded, "style").edgeType)
    // An unknown mode falls back to dual, which turns embedded styles back on.
    assertEquals("dual", host.call(MOVIE, "setSubtitleRenderMode", mapOf("mode" to "foo")).value)
    assertTrue(field<Boolean>(embedded, "applyEmbeddedStyles"))
  }

  @Test
  fun releaseUnbindsViewsAndClearsOverlayCues() {
    val view = movieView()
    playWithSubtitles(view)
    // release must unbind the view and clear the cues the overlay showed.
    host.call(MOVIE, "release")
    assertNull(view.player)
    assertEquals("", overlayText(view))
  }

  @Test
  fun movieViewGetsThePlayerStretchedAndDisposeUnregisters() {
    // Views made before initialize have no player yet but already fill and carry the overlay. A
    // view disposed before initialize stays unbound, and one made after gets the same player.
    val view = movieView(1)
    val disposed = movieView(2)
    assertNull(view.player)
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
    assertNotNull(overlay(view))
    host.registry.disposeView(2)
    host.call(MOVIE, "initialize")
    assertNotNull(view.player)
    assertNull(disposed.player)
    assertSame(view.player, movieView(3).player)
  }
}
