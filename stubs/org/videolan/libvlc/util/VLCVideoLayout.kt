// Stand-in for libVLC's VLCVideoLayout (see LibVLC): a plain FrameLayout that draws no video.
// player is the MediaPlayer attached to it, for the example and the tests to read back.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout
import org.videolan.libvlc.MediaPlayer

class VLCVideoLayout(context: Context) : FrameLayout(context) {
  var player: MediaPlayer? = null
    internal set
}
