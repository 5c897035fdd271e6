/*
 * Turns each incoming FCM message into a high-priority notification and passes refreshed tokens to
 * CustomerPush. The title and body come from the notification payload first, then the data map,
 * then a fallback. The data map's routing keys go onto a MainActivity launch intent, which is
 * wrapped in a PendingIntent that the notification fires on tap. ensureChannel runs on every
 * message so the "bk_app" channel exists before anything is posted to it.
 */
package it.selvitro.customer.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.customer.R
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.MainActivity

/**
 * The FCM pump: registers refreshed tokens and posts each incoming message as a notification
 * whose tap carries the [PushTarget] extras back into [MainActivity].
 */
class CustomerMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The graph is initialised before current is read, because the token callback can arrive
        // in a process where no other component has run yet.
        CustomerAppGraph.init(application)
        val graph = CustomerAppGraph.current
        CustomerPush.onNewToken(graph.pushApi, graph.session.isSignedIn, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val context: Context = this
        ensureChannel(context)

        // The title falls back from the notification payload to the data "title" to the string
        // resource. The body follows the same order but ends at an empty string.
        val title = message.notification?.title
            ?: data["title"]
            ?: getString(R.string.push_fallback_title)
        val body = message.notification?.body
            ?: data["body"]
            ?: ""

        val launch = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only the keys that are present are copied, so PushTarget.of later sees exactly the keys
        // the message carried.
        for (k in PushTarget.KEYS) data[k]?.let { launch.putExtra(k, it) }

        // One notification (and pending intent) per destination, so repeats replace each other.
        val notificationId = (data["screen"] ?: data["refCode"] ?: title).hashCode()
        // notificationId is also the request code. With FLAG_UPDATE_CURRENT, a later message for
        // the same destination overwrites the earlier intent's extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // This channel id must match the one created in ensureChannel.
        val notification = NotificationCompat.Builder(context, "bk_app")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(getColor(R.color.bk_azure))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Any exception thrown by notify is swallowed, so posting a notification never crashes
        // message handling.
        runCatching {
            NotificationManagerCompat.from(this).notify(notificationId, notification)
        }
    }

    companion object {
        /** Creates the notification channel; idempotent, cheap. */
        fun ensureChannel(context: Context) {
            // Returns quietly if the service is unavailable. Creating a channel whose id already
            // exists only updates its name and description.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val channel = NotificationChannel(
                "bk_app",
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = context.getString(R.string.push_channel_description) }
            manager.createNotificationChannel(channel)
        }
    }
}
