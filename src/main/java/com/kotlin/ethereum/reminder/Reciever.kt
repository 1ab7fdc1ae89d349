/*
 * Receives a broadcast and turns its "msg" extra into a high-priority notification that opens
 * MainDashboardActi when tapped. onReceive hands the extra to setNotification. setNotification
 * creates the channel on Android O and above, builds the notification and gets the small icon from
 * getNotificationIcon, which also sets the accent color. It then attaches a PendingIntent built
 * with TaskStackBuilder and posts the notification. Any exception is caught and printed, so a
 * failure drops the notification and the receiver does not crash.
 */
package com.kotlin.ethereum.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.kotlin.ethereum.R
import com.kotlin.ethereum.activity.MainDashboardActi

class Reciever : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the extra is missing, msg is null; the ticker and body text are then empty, but the
        // fixed title still shows.
        setNotification(context, intent.getStringExtra("msg"))
    }

    private fun setNotification(context: Context, msg: String?) {
        try {
            val intent = Intent(context, MainDashboardActi::class.java)
            // If MainDashboardActi is already in the task, the activities above it are finished
            // instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Taking the current millisecond time cut to Int gives each notification its own id,
            // so a new one does not replace an earlier one. The value may be negative, and two
            // calls within the same millisecond would share an id.
            val notificationId = System.currentTimeMillis().toInt()
            val channelId = "com.kotlin.ethereum_reminder"
            // For Android O and above, create a notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = "Reminder"
                val importance = NotificationManager.IMPORTANCE_HIGH
                // Calling this again with an existing id does not change that channel's
                // importance, so changing IMPORTANCE_HIGH later only affects new installs.
                val mChannel = NotificationChannel(channelId, channelName, importance)
                // On a secure lock screen, the notification content is hidden.
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                notificationManager.createNotificationChannel(mChannel)
            }

            // Load the large icon
            val largeIcon = BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.ic_launcher_round
            )
            

            // Build the notification
            val notificationBuilder = NotificationCompat.Builder(context, channelId).apply {
                setTicker(msg)
                setContentTitle("Your Ethereum Mining Session Ended 🤑")
                setContentText(msg)
                setLargeIcon(largeIcon)
                setSound(
                    RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                    )
                )
                // The pattern is 1000 ms of waiting followed by 1000 ms of vibration.
                setVibrate(longArrayOf(1000, 1000))
                // This second setSound replaces the one above. On O and above, the channel's
                // settings govern sound, vibration and priority instead of these builder values.
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                // Tapping the notification also dismisses it.
                setAutoCancel(true)
            }

            // Automatically configure small icon based on SDK version
            notificationBuilder.setSmallIcon(getNotificationIcon(context, notificationBuilder))

            // Create a pending intent and add it to the notification
            val stackBuilder = TaskStackBuilder.create(context).apply {
                addNextIntent(intent)
            }

            // From Android S on, creating a PendingIntent without an explicit mutability flag
            // throws, so that branch passes FLAG_MUTABLE. Request code 0 is shared by every
            // notification from here.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                stackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_MUTABLE
                )
            } else {
                stackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            notificationBuilder.setContentIntent(pendingIntent)

            // Show the notification
            notificationManager.notify(notificationId, notificationBuilder.build())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getNotificationIcon(context: Context, notificationBuilder: NotificationCompat.Builder): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tints the small icon's background with the app color.
            notificationBuilder.setColor(context.resources.getColor(R.color.app_color_blue_light))
        }
        // Returns the same launcher icon on every SDK version.
        return R.mipmap.ic_launcher
    }

}
