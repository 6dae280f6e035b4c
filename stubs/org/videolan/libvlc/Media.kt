// Stand-in for libVLC's Media (see LibVLC): it holds the uri that MediaPlayer.play() opens.
// Decoder and caching options have no meaning to the stand-in and are ignored.
package org.videolan.libvlc

import android.net.Uri

class Media(libVlc: LibVLC, val uri: Uri) {
  fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

  fun addOption(option: String) {}

  fun release() {}
}
