package com.example.forgetmenot.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.example.forgetmenot.model.Todo

object ReminderScheduler {

    fun schedule(context: Context, todo: Todo) {

        val reminderDate = todo.reminderDate ?: return

        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra(ReminderReceiver.EXTRA_TODO, todo)
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            todo.notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Exact alarms need permission; if it is missing, an inexact alarm is set instead.
        if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                reminderDate,
                pendingIntent
            )
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderDate, pendingIntent)
        }
    }

    // Cancels the scheduled reminder of a todo
    fun cancel(context: Context, todo: Todo) {

        // No extras are needed here because extras take no part in PendingIntent matching, so this
        // finds the one schedule() created for the same notificationId.
        val intent = Intent(context, ReminderReceiver::class.java)

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            todo.notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        alarmManager.cancel(pendingIntent)
    }
}
