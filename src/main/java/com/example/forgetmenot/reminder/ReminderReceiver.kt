package com.example.forgetmenot.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.example.forgetmenot.R
import com.example.forgetmenot.model.Todo

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Retrieve the Todo object
        val todo = intent.getParcelableExtra<Todo>(EXTRA_TODO) ?: return

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create the Notification Channel
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Todo Reminders",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Channel for to-do reminders"
        }
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every reminder.
        notificationManager.createNotificationChannel(channel)

        // Create Snooze Intent
        val snoozeIntent = Intent(context, SnoozeReceiver::class.java).apply {
            putExtra(EXTRA_TODO, todo)
        }

        val snoozePendingIntent = PendingIntent.getBroadcast(
            context,
            todo.notificationId,
            snoozeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build the Notification
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(todo.title)
            .setContentText(todo.categoryName ?: "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .addAction(R.drawable.ic_snooze, "Snooze", snoozePendingIntent)
            .build()

        // Show the notification
        notificationManager.notify(todo.notificationId, notification)
    }

    companion object {
        private const val CHANNEL_ID = "todo_channel"
        const val EXTRA_TODO = "todo"
    }
}
