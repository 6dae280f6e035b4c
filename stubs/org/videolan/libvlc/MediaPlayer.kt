// Stand-in for libVLC's MediaPlayer (see LibVLC). play() opens the media's uri (a file path, or a
// url that java.net.URL opens) on a thread of its own and reads it through, posting events on the
// main looper as libVLC does: Opening; Buffering and Playing once bytes come; EndReached when the
// bytes run out; EncounteredError when the uri can't be opened. It decodes and draws nothing.
package org.videolan.libvlc

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread
import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(libVlc: LibVLC) {
  class Event(@JvmField val type: Int) {
    companion object {
      const val Opening = 0x102
      const val Buffering = 0x103
      const val Playing = 0x104
      const val Stopped = 0x106
      const val EndReached = 0x109
      const val EncounteredError = 0x10a
    }
  }

  fun interface EventListener {
    fun onEvent(event: Event)
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  private var listener: EventListener? = null
  private var media: Media? = null
  private var layout: VLCVideoLayout? = null
  private var playing = false
  private var aspectRatio: String? = null
  private var scale = 0f
  /** Each play() and stop() starts a new session; events of an older one are dropped. */
  @Volatile private var session = 0
  @Volatile private var opened = false

  fun setEventListener(listener: EventListener?) {
    this.listener = listener
  }

  fun setMedia(media: Media) {
    this.media = media
  }

  fun hasMedia(): Boolean = media != null

  fun isPlaying(): Boolean = playing

  fun play() {
    val uri = media?.uri ?: return
    if (playing) return
    val id = ++session
    post(id, Event.Opening)
    thread(isDaemon = true, name = "vlc-stand-in") {
      val input =
        try {
          open(uri)
        } catch (e: Exception) {
          post(id, Event.EncounteredError)
          return@thread
        }
      input.use {
        if (session == id) opened = true
        val buffer = ByteArray(8192)
        var first = true
        while (session == id && it.read(buffer) >= 0) {
          if (first) {
            first = false
            post(id, Event.Buffering)
            post(id, Event.Playing)
          }
        }
      }
      post(id, Event.EndReached)
    }
  }

  fun stop() {
    val wasOpen = opened
    opened = false
    playing = false
    session++
    if (wasOpen) post(null, Event.Stopped)
  }

  fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) {
    this.layout = layout
    layout.player = this
  }

  fun detachViews() {
    layout?.player = null
    layout = null
  }

  fun setAspectRatio(aspect: String?) {
    aspectRatio = aspect
  }

  fun getAspectRatio(): String? = aspectRatio

  fun setScale(scale: Float) {
    this.scale = scale
  }

  fun getScale(): Float = scale

  fun release() {
    stop()
    listener = null
    media = null
  }

  private fun open(uri: Uri): InputStream =
    if (uri.scheme == null) FileInputStream(uri.toString()) else URL(uri.toString()).openStream()

  /** Posts the event to the listener; id null: whatever session runs then. */
  private fun post(id: Int?, type: Int) {
    mainHandler.post {
      if (id != null && session != id) return@post
      when (type) {
        Event.Playing -> playing = true
        Event.EndReached, Event.EncounteredError -> playing = false
      }
      listener?.onEvent(Event(type))
    }
  }
}
