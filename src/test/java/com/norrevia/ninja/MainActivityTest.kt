package com.norrevia.ninja

import com.norrevia.ninja.Host.Companion.LIVE
import com.norrevia.ninja.Host.Companion.LIVE_VLC
import com.norrevia.ninja.Host.Companion.MOVIE
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startRegistersViewTypesAndBridgesAndDestroyDisposesThem() {
    val host = Host()
    for (type in listOf(MainActivity.MOVIE_VIEW, MainActivity.LIVE_VLC_VIEW, MainActivity.LIVE_VIEW)) {
      assertNotNull(host.registry.createView(type, 1, null).getView())
      host.registry.disposeView(1)
    }
    for (bridge in listOf(MOVIE, LIVE_VLC, LIVE)) assertTrue(host.call(bridge, "nope").notImplemented)
    host.destroy()
    for (bridge in listOf(MOVIE, LIVE_VLC, LIVE)) assertFalse(host.call(bridge, "nope").answered)
  }
}
