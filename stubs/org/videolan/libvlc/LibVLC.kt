// Stand-in for libVLC's LibVLC: libVLC's engine is native code for Android devices that can't load
// on this JVM. Options are taken and not read: the stand-in MediaPlayer does its own opening.
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, options: List<String>?) {
  fun release() {}
}
