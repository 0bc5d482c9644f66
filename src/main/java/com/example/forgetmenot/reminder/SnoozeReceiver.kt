package com.example.forgetmenot.reminder

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.example.forgetmenot.model.Todo

class SnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Retrieve the Todo object from the intent extras
        val todo = intent.getParcelableExtra<Todo>(ReminderReceiver.EXTRA_TODO) ?: return
        // Auto-cancel does not apply to action taps, so the shown reminder is removed here.
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(todo.notificationId)
        // Create a new Todo with the updated reminder time
        val snoozedTodo = todo.copy(reminderDate = System.currentTimeMillis() + 10 * 60 * 1000)
        // Schedule the snoozed reminder
        ReminderScheduler.schedule(context, snoozedTodo)
    }
}
