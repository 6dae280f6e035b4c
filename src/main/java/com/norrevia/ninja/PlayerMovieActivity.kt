/*
 * A full-screen activity that plays one URL from its intent with ExoPlayer and the standard
 * controls. It pauses when stopped and releases the player when destroyed.
 */
package com.norrevia.ninja

import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerMovieActivity : AppCompatActivity() {
  companion object {
    const val EXTRA_URL = "url"
    const val EXTRA_TITLE = "title"
  }

  private var player: ExoPlayer? = null
  private lateinit var playerView: PlayerView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps the screen awake while this window is showing.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    playerView =
      PlayerView(this).apply {
        layoutParams =
          ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
          )
        useController = true
      }
    setContentView(playerView)

    // A missing extra becomes an empty string after trimming, which leads to the finish below.
    val url = intent.getStringExtra(EXTRA_URL)?.trim().orEmpty()
    title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name)
    // The activity finishes before any player is built, so player stays null and onDestroy has
    // nothing to release.
    if (url.isEmpty()) {
      finish()
      return
    }

    val exo = ExoPlayer.Builder(this).build()
    playerView.player = exo
    exo.setMediaItem(MediaItem.fromUri(url))
    exo.prepare()
    exo.playWhenReady = true
    player = exo
  }

  override fun onStop() {
    // Stopping only pauses playback. The player is kept, so it can resume later.
    player?.pause()
    super.onStop()
  }

  override fun onDestroy() {
    // Detaches the view from the player before release. playerView is assigned before the URL
    // check, so it is initialized even after an early finish.
    playerView.player = null
    player?.release()
    player = null
    super.onDestroy()
  }
}
