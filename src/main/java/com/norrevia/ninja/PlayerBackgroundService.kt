/*
 * A foreground service with no binding that shows an ongoing low-importance notification for as
 * long as it runs. onCreate creates the notification channel first, then enters the foreground.
 */
package com.norrevia.ninja

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class PlayerBackgroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    // The channel must exist before startForeground posts a notification on it.
    startForeground(NOTIFICATION_ID, buildNotification())
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // START_NOT_STICKY means the system does not recreate this service after killing it.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  private fun createNotificationChannel() {
    // Notification channels exist only on Android O and later, so earlier versions skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Returns without a channel if the service cannot get a NotificationManager.
    val manager = getSystemService(NotificationManager::class.java) ?: return
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        getString(R.string.app_name),
        NotificationManager.IMPORTANCE_LOW,
      )
    manager.createNotificationChannel(channel)
  }

  private fun buildNotification(): Notification {
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.app_name))
      .setContentText("Playback service")
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setOngoing(true)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "oscar_player_background"
    private const val NOTIFICATION_ID = 2001
  }
}
