/*
 * Checks PlayerMovieActivity and PlayerBackgroundService under Robolectric. The activity plays the
 * url from its intent and lets go of the player on destroy, while a blank url makes it finish. The
 * service stays in the foreground with an ongoing notification until destroyed.
 */
package com.norrevia.ninja

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidComponentsTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * setup() drives the activity through create, start and resume, so playback has been requested
   * when it returns.
   */
  private fun startMovie(url: String?, title: String?) =
    Robolectric.buildActivity(
      PlayerMovieActivity::class.java,
      Intent(RuntimeEnvironment.getApplication(), PlayerMovieActivity::class.java)
        .putExtra(PlayerMovieActivity.EXTRA_URL, url)
        .putExtra(PlayerMovieActivity.EXTRA_TITLE, title),
    ).setup()

  /**
   * The activity's PlayerView is expected as the first child of its content frame.
   */
  private fun playerView(activity: PlayerMovieActivity) =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as PlayerView

  @Test
  fun movieActivityPlaysTheUrlUnderItsTitle() {
    val url = Host.writeWav(File(folder.root, "clip.wav")).path
    val controller = startMovie(url, "Clip")
    val activity = controller.get()
    val player = playerView(activity).player!!
    assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
    assertTrue(player.playWhenReady)
    assertEquals("Clip", activity.title)
    // Pausing and stopping must turn playWhenReady off, and destroying must unbind the player from
    // the view.
    controller.pause().stop()
    assertTrue(!player.playWhenReady)
    controller.destroy()
    assertNull(playerView(activity).player)
  }

  @Test
  fun movieActivityWithBlankUrlFinishesWithoutPlayer() {
    // A url of two spaces counts as missing: the activity finishes at once and no player is bound.
    val activity = startMovie("  ", null).get()
    assertTrue(activity.isFinishing)
    assertNull(playerView(activity).player)
  }

  @Test
  fun backgroundServiceRunsInForegroundUntilDestroyed() {
    val controller = Robolectric.buildService(PlayerBackgroundService::class.java).create()
    val service = controller.get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("oscar_player_background", notification.channelId)
    assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // Even with a null intent, the service answers START_NOT_STICKY.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    controller.destroy()
    // Destroying must take the service out of the foreground and remove its notification.
    assertTrue(shadowOf(service).isForegroundStopped)
    assertTrue(shadowOf(service).notificationShouldRemoved)
  }
}
