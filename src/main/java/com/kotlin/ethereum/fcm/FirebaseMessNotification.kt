/*
 * Receives Firebase Cloud Messaging pushes and turns their notification payload into a system
 * notification that opens MainDashboardActi when tapped. onMessageReceived first decodes the large
 * icon into the shared icon field, then hands the title and body to showNotification, which reads
 * that field. So the icon must be set before the notification is built. showNotification asks
 * createNotificationChannel for a channel id on Android 8.0+ and falls back to the same string
 * resource otherwise. Token refreshes are only logged.
 */
package com.kotlin.ethereum.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.kotlin.ethereum.R
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.session.AppUtils

import java.util.Objects

class FirebaseMessNotification : FirebaseMessagingService() {
    /**
     * Set on every received message. It stays null if the drawable cannot be decoded, in which
     * case the notification is shown without a large icon.
     */
    private var icon: Bitmap? = null
    /**
     * The refreshed token is only logged here; it is not stored or sent.
     */
    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.i(TAG, "onNewToken: refreshedToken:  $refreshedToken")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i(TAG, "onMessageReceived: ")
        icon = BitmapFactory.decodeResource(this@FirebaseMessNotification.resources, R.drawable.logo_splash_screenhfg)
        Log.d(TAG, "MessageData -> " + remoteMessage.data) // get message data
        // Data-only messages are logged but never displayed. A notification payload is shown only
        // when its body is non-null; the title may still be null.
        if (remoteMessage.notification != null) {
            if (remoteMessage.notification!!.body != null) {
                val messageTitle = remoteMessage.notification!!.title
                val messageBody = remoteMessage.notification!!.body
                Log.d(TAG, "Notification Message Title $messageTitle")
                Log.d(TAG, "Notification Message Body: $messageBody")
                showNotification(messageTitle, messageBody)
            }
        }
    }

    private fun showNotification(title: String?, messageBody: String?) {
        Log.e(TAG, "sendNotification()")
        try {
            val intent = Intent(this, MainDashboardActi::class.java)
            // If MainDashboardActi is already in the task, the activities above it are cleared
            // instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent: PendingIntent
            // Android 12 and later require an explicit mutability flag, so that branch passes
            // FLAG_MUTABLE. Older versions use FLAG_UPDATE_CURRENT on request code 0, so the
            // existing pending intent is reused with the new intent's data.
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            val soundUri = Settings.System.DEFAULT_NOTIFICATION_URI
            // PRIORITY_HIGH and the vibration pattern take effect only below Android 8. From 8.0
            // on, the channel's settings govern instead.
            val notificationBuilder = NotificationCompat.Builder(
                this,
                // Below Android 8 there is no channel, and the id is ignored.
                createNotificationChannel(this) ?: getString(R.string.default_notification_channel_id)
            )
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                .setSmallIcon(R.drawable.logo_splash_screenhfg)
                .setColor(ContextCompat.getColor(this, R.color.app_color_blue_light))
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000))
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
            // The notification is posted with the fixed id 0, so each new message replaces the one
            // shown before it rather than adding another.
            if (icon != null) notificationBuilder.setLargeIcon(icon)
            (this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(0, notificationBuilder.build())
        } catch (e: Exception) {
            // Any failure while building or posting is printed and swallowed, so that message is
            // simply not shown.
            e.printStackTrace()
        }
    }

    /**
     * Returns the channel id on Android 8.0+ when AppUtils.isValidContext accepts the context, and
     * null otherwise. Because it is called for every message, the channel is re-registered each
     * time.
     */
    fun createNotificationChannel(context: Context): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppUtils.isValidContext(context)) {
            val channelId = context.getString(R.string.default_notification_channel_id)
            val channelName: CharSequence = "Application_name"
            val notifChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notifChannel.description = "Application_name Alert"
            notifChannel.enableVibration(true)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering a channel whose id already exists does not create a duplicate; the
            // existing channel keeps the user's choices.
            Objects.requireNonNull(manager).createNotificationChannel(notifChannel)
            Log.i(TAG, "createNotificationChannel: $channelId")
            channelId
        } else {
            null
        }
    }

    companion object {
        private val TAG = FirebaseMessNotification::class.java.simpleName
    }
}
