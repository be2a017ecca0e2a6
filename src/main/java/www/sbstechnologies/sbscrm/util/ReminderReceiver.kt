/*
 * Handles the reminder alarm broadcast. It reads the reminder id and message from the intent
 * extras, makes sure the high-importance reminder channel exists, and posts the message as a
 * notification on that channel. Because the reminder id is also the notification id, a repeat
 * broadcast for the same reminder replaces the shown notification instead of adding one.
 */
package www.sbstechnologies.sbscrm.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import www.sbstechnologies.sbscrm.R

/**
 * Receives the alarm set by [ReminderScheduler] and posts the reminder's message as a
 * notification, one per reminder id.
 */
class ReminderReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_REMINDER_ID = "reminder_id"
        const val EXTRA_MESSAGE = "message"
        private const val CHANNEL_ID = "crm_reminders"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id reads as 0 and a missing message as empty text, and the notification is
        // posted either way.
        val reminderId = intent.getLongExtra(EXTRA_REMINDER_ID, 0L)
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: ""

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Creating an existing channel again is a no-op.
        val channel = NotificationChannel(CHANNEL_ID, "CRM Reminders", NotificationManager.IMPORTANCE_HIGH)
        notificationManager.createNotificationChannel(channel)

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setContentTitle("Reminder")
            .setContentText(message)
            .setSmallIcon(R.drawable.sbs_logo)
            .setAutoCancel(true)
            .build()
        // notify takes an Int, so the Long id is converted with toInt(), which keeps its low 32
        // bits.
        notificationManager.notify(reminderId.toInt(), notification)
    }
}
