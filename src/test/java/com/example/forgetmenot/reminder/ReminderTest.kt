package com.example.forgetmenot.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.forgetmenot.MainActivity
import com.example.forgetmenot.R
import com.example.forgetmenot.addTask
import com.example.forgetmenot.context
import com.example.forgetmenot.data.CategoryEntity
import com.example.forgetmenot.data.TodoDatabase
import com.example.forgetmenot.model.Todo
import com.example.forgetmenot.resetDatabase
import com.example.forgetmenot.rowTitles
import com.example.forgetmenot.startMain
import com.example.forgetmenot.storedTodos
import com.example.forgetmenot.tick
import com.example.forgetmenot.waitUntil
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReminderTest {

    /**
     * Getters, so every read reflects the alarms and notifications present at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = resetDatabase()

    /** Starts the main screen with notifications granted and exact alarms [allowed] or not. */
    private fun startWithAlarms(allowed: Boolean = true): MainActivity {
        // Granting notifications up front skips the permission request, leaving only the
        // exact-alarm setting to vary.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(allowed)
        return startMain().get()
    }

    /** Taps the reminder button, the [day]th day of the shown month and OK on both pickers; returns the time set. */
    private fun pickReminder(activity: AppCompatActivity, day: Int): Long {
        activity.findViewById<TextView>(R.id.datePickerButton).performClick()
        return pickReminderOnOpenPicker(activity, day)
    }

    private fun pickReminderOnOpenPicker(activity: AppCompatActivity, day: Int): Long {
        // The picker is shown asynchronously, so its fragment is used only once its view exists.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("datePicker")?.view != null }
        val datePicker = activity.supportFragmentManager.findFragmentByTag("datePicker") as MaterialDatePicker<*>
        val grid = datePicker.requireDialog().findViewById<GridView>(com.google.android.material.R.id.month_grid)
        // Blank cells before the month's first day hold null items, so after filtering, day 0 is
        // the first of the month; for example, if two blanks lead, day 0 is position 2.
        val position = (0 until grid.adapter.count).filter { grid.adapter.getItem(it) != null }[day]
        // getChildAt takes an index among visible children, hence the offset by
        // firstVisiblePosition.
        grid.performItemClick(grid.getChildAt(position - grid.firstVisiblePosition), position, 0)
        datePicker.requireDialog().findViewById<TextView>(com.google.android.material.R.id.confirm_button).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("timePicker")?.view != null }
        val timePicker = activity.supportFragmentManager.findFragmentByTag("timePicker") as MaterialTimePicker
        // OK is pressed without changing the time, so the picker's initial time is used.
        timePicker.requireView().findViewById<TextView>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()

        // The date picker's selection is midnight UTC of the chosen day, so its year, month and
        // day are rebuilt in local time at 12:00, the time this helper expects the time picker to
        // start on. The result is then rounded down to the minute to match alarms compared the
        // same way.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = datePicker.selection as Long }
        return Calendar.getInstance().apply {
            set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DATE), 12, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis / 60000 * 60000
    }

    private fun addTaskWithReminder(activity: MainActivity, title: String, day: Int): Long {
        val time = pickReminder(activity, day)
        activity.addTask(title)
        waitUntil { title in activity.rowTitles() }
        return time
    }

    /**
     * Idling first lets a pending dialog show; the last AlertDialog still showing gives the title.
     */
    private fun shownAlertTitle(): String? {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().lastOrNull { it.isShowing }
            ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    }

    @Test
    fun reminderAsksForNotificationsAndShowsOnTheRow() {
        val activity = startMain().get()
        // Without the notification grant, tapping the reminder button asks for it; a denial shows
        // the Permission Denied dialog, and the date picker still opens.
        activity.findViewById<TextView>(R.id.datePickerButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission Denied", shownAlertTitle())

        val time = pickReminderOnOpenPicker(activity, 0)
        activity.addTask("Dentist")
        val list = activity.findViewById<ListView>(R.id.listView)
        waitUntil { list.childCount == 1 }
        // The row shows the reminder in the default locale as day/month/year and 24-hour time.
        val shown = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(time))
        assertEquals("Reminder: $shown", list.getChildAt(0).findViewById<TextView>(R.id.reminderDateText).text.toString())
    }

    private fun alarmTodo(alarm: ShadowAlarmManager.ScheduledAlarm) =
        shadowOf(alarm.operation).savedIntent.getParcelableExtra<Todo>(ReminderReceiver.EXTRA_TODO)!!

    @Test
    fun eachTaskWithAReminderGetsItsOwnExactAlarm() {
        val activity = startWithAlarms()
        val dentist = addTaskWithReminder(activity, "Dentist", 0)
        val taxes = addTaskWithReminder(activity, "Taxes", 1)
        activity.addTask("No reminder")
        waitUntil { "No reminder" in activity.rowTitles() && alarms.size == 2 }

        val ids = storedTodos().associate { it.title to it.id }
        val scheduled = alarms.associate { alarmTodo(it).let { todo -> todo.title to Triple(todo.id.toInt(), todo.notificationId, it.triggerAtMs / 60000 * 60000) } }
        // Both id and notificationId equal the stored row id, and the task without a reminder has
        // no alarm.
        assertEquals(mapOf("Dentist" to Triple(ids["Dentist"], ids["Dentist"], dentist), "Taxes" to Triple(ids["Taxes"], ids["Taxes"], taxes)), scheduled)
        // Every alarm is an RTC_WAKEUP one allowed to fire while idle.
        assertTrue(alarms.all { it.isAllowWhileIdle && it.getType() == AlarmManager.RTC_WAKEUP })
    }

    @Test
    fun withoutExactAlarmPermissionTheDialogShowsAndNoAlarmIsSet() {
        val activity = startWithAlarms(allowed = false)
        addTaskWithReminder(activity, "Dentist", 0)
        // When exact alarms are refused, the Permission Required dialog appears and nothing is
        // scheduled.
        waitUntil { shownAlertTitle() == "Permission Required" }
        assertTrue(alarms.isEmpty())
    }

    /** Adds a task in category Health with a reminder, and fires its alarm as the system would. */
    private fun fireReminder(): Notification {
        val activity = startWithAlarms()
        // Once the spinner shows the only category, Health, a new task takes it, and the
        // notification text is expected to name it.
        runBlocking { TodoDatabase.getDatabase(context).categoryDao().insert(CategoryEntity(name = "Health")) }
        waitUntil { activity.findViewById<View>(R.id.categorySpinner).visibility == View.VISIBLE }
        addTaskWithReminder(activity, "Dentist", 0)
        waitUntil { alarms.size == 1 }
        shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(alarms.single())
        waitUntil { notifications.allNotifications.size == 1 }
        // The notification is posted under the task's row id.
        return notifications.getNotification(storedTodos().single().id)
    }

    @Test
    fun firedReminderNotifiesWithTitleCategoryAndSnooze() {
        val notification = fireReminder()
        assertEquals("Dentist", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Health", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Snooze", notification.actions.single().title.toString())
    }

    @Test
    fun snoozeSchedulesTheSameTaskTenMinutesFromNow() {
        val snooze = fireReminder().actions.single().actionIntent
        val alarmsBefore = alarms.size
        val now = System.currentTimeMillis()
        snooze.send()
        waitUntil { alarms.size == alarmsBefore + 1 }
        val alarm = alarms.last()
        // The trigger must fall between ten minutes and ten minutes plus five seconds after the
        // send, leaving slack for test run time.
        assertTrue(alarm.triggerAtMs - now in 10 * 60 * 1000L..10 * 60 * 1000L + 5000)
        // The snoozed alarm carries the same task under the same notification id.
        assertEquals(storedTodos().single().id, alarmTodo(alarm).notificationId)
        assertEquals("Dentist", alarmTodo(alarm).title)
    }

    @Test
    fun snoozeWithoutExactAlarmPermissionStillSetsAnAlarm() {
        val snooze = fireReminder().actions.single().actionIntent
        // Exact alarms are refused only now, after the first alarm has fired.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        snooze.send()
        waitUntil { alarms.isNotEmpty() }
        assertEquals("Dentist", alarmTodo(alarms.single()).title)
    }

    @Test
    fun completingATaskCancelsOnlyItsAlarm() {
        val activity = startWithAlarms()
        addTaskWithReminder(activity, "Dentist", 0)
        addTaskWithReminder(activity, "Taxes", 1)
        waitUntil { alarms.size == 2 }
        // Ticking Dentist must cancel its alarm while Taxes keeps one.
        activity.tick("Dentist", 2)
        waitUntil { alarms.size == 1 }
        assertEquals("Taxes", alarmTodo(alarms.single()).title)
    }
}
