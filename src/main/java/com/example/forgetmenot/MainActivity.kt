/*
 * Runs the main to-do screen: it shows the database's to-dos and categories, adds a new to-do from
 * a bottom sheet with an optional category and reminder, and deletes a to-do through the adapter's
 * callback. Adding inserts through the view model, waits for the new id, mirrors the title to
 * ObsidianManager on the IO dispatcher, and then schedules a reminder keyed by that id.
 * reminderDate is shared state: the date/time picker sets it, and a successful add reads it and
 * then resets it. On every resume, syncFromObsidian imports and removes to-dos by title, then
 * writes the local list back.
 */
package com.example.forgetmenot

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.forgetmenot.adapter.TodoAdapter
import com.example.forgetmenot.data.ObsidianManager
import com.example.forgetmenot.data.TodoDatabase
import com.example.forgetmenot.data.TodoEntity
import com.example.forgetmenot.databinding.ActivityMainBinding
import com.example.forgetmenot.model.Todo
import com.example.forgetmenot.reminder.ReminderScheduler
import com.example.forgetmenot.settings.SettingsActivity
import com.example.forgetmenot.viewmodel.TodoViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class MainActivity : AppCompatActivity() {

    private val viewModel: TodoViewModel by viewModels { TodoViewModel.factory(this) }

    private lateinit var binding: ActivityMainBinding
    private lateinit var adapter: TodoAdapter
    private lateinit var obsidianManager: ObsidianManager
    /**
     * Epoch milliseconds of the chosen reminder in local time, or null for no reminder; a blank
     * add leaves it untouched.
     */
    private var reminderDate: Long? = null
    /**
     * Kept so that a new sync can cancel one still running, and two syncs never interleave their
     * reads and writes.
     */
    private var syncJob: Job? = null

    /**
     * Registered as a property initializer because the launcher must exist before the activity is
     * started; only a denial produces a dialog.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (!isGranted) {
                AlertDialog.Builder(this)
                    .setTitle("Permission Denied")
                    .setMessage("Reminders will not work without notification permission. You can enable this in the app settings.")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        obsidianManager = ObsidianManager(this)

        val bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)
        // The sheet starts hidden; the FAB expands it and a successful add hides it again.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        // The delete coroutine removes the row and marks the title done in ObsidianManager, while
        // the reminder cancel below runs at once without waiting for the deletion.
        adapter = TodoAdapter(this, mutableListOf(), viewModel) { todo ->
            lifecycleScope.launch {
                viewModel.deleteTodo(todo)
                withContext(Dispatchers.IO) {
                    obsidianManager.updateTodoStatus(todo.title, true) // isDone = true
                }
            }

            // Cancel the reminder
            val categories = viewModel.categories.value
            // The category is looked up only to fill categoryName; it is null when no category id
            // matches.
            val category = categories.find { it.id == todo.categoryId }
            // notificationId is the database id, the same value used when the reminder was
            // scheduled in the add handler, so the cancel targets that alarm.
            val reminderTodo = Todo(
                id = todo.id.toLong(),
                title = todo.title,
                reminderDate = todo.reminderTime,
                categoryId = todo.categoryId?.toLong(),
                categoryName = category?.name,
                notificationId = todo.id // Use the database ID as the unique notification ID
            )
            ReminderScheduler.cancel(this, reminderTodo)
        }
        binding.listView.adapter = adapter

        // Collect todos from the database
        lifecycleScope.launch {
            // Each emission replaces the adapter's full list; an active query is reapplied,
            // otherwise the list is sorted, so a typed search survives database updates.
            viewModel.todos.collect { todos ->
                adapter.setAllItems(todos)
                if (!binding.searchInput.text.isNullOrEmpty()) {
                    adapter.filter.filter(binding.searchInput.text)
                } else {
                    adapter.sortTodos()
                }
            }
        }

        // Collect categories from the database and update the spinner
        lifecycleScope.launch {
            // The spinner is rebuilt on each emission; with no categories it is hidden, and the
            // add handler then uses a null category.
            viewModel.categories.collect { categories ->
                if (categories.isNotEmpty()) {
                    val categoryNames = categories.map { it.name }
                    val spinnerAdapter = ArrayAdapter(
                        this@MainActivity,
                        android.R.layout.simple_spinner_item,
                        categoryNames
                    )
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    binding.categorySpinner.adapter = spinnerAdapter
                    binding.categorySpinner.visibility = View.VISIBLE
                } else {
                    binding.categorySpinner.visibility = View.GONE
                }
            }
        }

        binding.fab.setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        binding.bottomAppBar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_search -> {
                    val searchLayout = binding.searchLayout
                    if (searchLayout.visibility == View.VISIBLE) {
                        // Clearing the text fires the TextWatcher, which resets the filter before
                        // the field is hidden.
                        binding.searchInput.text?.clear()
                        searchLayout.visibility = View.GONE
                    } else {
                        searchLayout.visibility = View.VISIBLE
                    }
                    if (binding.searchLayout.visibility == View.VISIBLE) {
                        binding.searchInput.requestFocus()
                    }
                    true
                }
                R.id.action_settings -> {
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                    true
                }
                else -> false
            }
        }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The filter runs on every keystroke with the full current text.
                adapter.filter.filter(s)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        binding.datePickerButton.setOnClickListener {
            // The runtime notification permission exists only from API 33; the picker opens
            // whatever the user answers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            showDateTimePicker()
        }

        binding.addButton.setOnClickListener {
            val taskText = binding.todoInput.text?.toString()
            val categorySpinner = binding.categorySpinner
            // A hidden spinner may still hold a stale selection, so the name is read only while it
            // is visible.
            val categoryName = if (categorySpinner.visibility == View.VISIBLE) {
                categorySpinner.selectedItem as? String
            } else {
                null
            }

            // Blank or whitespace-only text adds nothing.
            if (!taskText.isNullOrBlank()) {
                lifecycleScope.launch {
                    val categories = viewModel.categories.value
                    // Categories are matched by name; if two share a name, the first in the list
                    // wins.
                    val selectedCategory = categories.find { it.name == categoryName }

                    val todoEntity = TodoEntity(
                        title = taskText,
                        reminderTime = reminderDate,
                        categoryId = selectedCategory?.id
                    )
                    val id = viewModel.addTodo(todoEntity).await().toInt()
                    withContext(Dispatchers.IO) {
                        obsidianManager.addTodo(taskText)
                    }

                    val todo = Todo(
                        id = id.toLong(),
                        title = todoEntity.title,
                        reminderDate = todoEntity.reminderTime,
                        categoryId = todoEntity.categoryId?.toLong(),
                        categoryName = selectedCategory?.name,
                        notificationId = id
                    )

                    // A reminder is scheduled only when a date and time were confirmed in the
                    // picker.
                    if (todo.reminderDate != null) {
                        checkExactAlarmPermissionAndSchedule(todo)
                    }

                    binding.todoInput.text?.clear()
                    // Reset so the next to-do does not inherit this reminder.
                    reminderDate = null
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
        }
    }

    private fun syncFromObsidian() {
        // Does nothing when ObsidianManager reports syncing as disabled.
        if (!obsidianManager.isEnabled()) return
        syncJob?.cancel()
        syncJob = lifecycleScope.launch {
            // 1. Get todos from Obsidian
            val obsidianTodos = withContext(Dispatchers.IO) {
                obsidianManager.getTodosFromObsidian()
            }

            // 2. Get current local todos, from the database: the view model's list is empty until
            // its first emission
            val todoDao = TodoDatabase.getDatabase(this@MainActivity).todoDao()
            // first() takes a single snapshot of the flow instead of collecting it.
            val localTodos = todoDao.getTodos().first()

            // 3. Sync from Obsidian to local
            obsidianTodos.forEach { todo ->
                if (!todo.isDone) {
                    // An open Obsidian task is imported only if no local task has the same title.
                    // Titles read from the file are trimmed, so local titles are compared trimmed.
                    if (localTodos.none { it.title.trim() == todo.title }) {
                        // Open tasks are imported as they come from ObsidianManager; titles are
                        // the only matching key.
                        viewModel.addTodo(todo)
                    }
                } else {
                    // Also handle deletions from Obsidian, with the task's reminder
                    localTodos.find { it.title.trim() == todo.title }?.let {
                        viewModel.deleteTodo(it)
                        // The cancel uses the row id as notificationId, matching the id the
                        // reminder was scheduled with.
                        ReminderScheduler.cancel(this@MainActivity, Todo(title = it.title, notificationId = it.id))
                    }
                }
            }

            // 4. Get updated local todos and sync back to Obsidian
            val updatedLocalTodos = todoDao.getTodos().first()
            // A second snapshot is taken after the import and delete requests and pushed to
            // ObsidianManager on the IO dispatcher.
            withContext(Dispatchers.IO) {
                obsidianManager.syncLocalToObsidian(updatedLocalTodos)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Syncing on each resume picks up edits made while the activity was away, for example
        // after returning from SettingsActivity.
        syncFromObsidian()
    }

    /**
     * Without exact-alarm permission, this call only shows a dialog and schedules nothing for this
     * to-do.
     */
    private fun checkExactAlarmPermissionAndSchedule(todo: Todo) {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        if (!alarmManager.canScheduleExactAlarms()) {
            AlertDialog.Builder(this)
                .setTitle("Permission Required")
                .setMessage("To ensure reminders work correctly, the app needs permission to schedule exact alarms.")
                .setPositiveButton("Go to Settings") { _, _ ->
                    startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            ReminderScheduler.schedule(this, todo)
        }
    }

    /**
     * The date is chosen first and the time second; reminderDate changes only when both pickers
     * are confirmed.
     */
    private fun showDateTimePicker() {
        val datePicker = MaterialDatePicker.Builder.datePicker().setTitleText("Select date").build()
        // The time picker opens at 12:00 and uses a 12-hour display, but hour is read as 0–23.
        val timePicker = MaterialTimePicker.Builder().setTimeFormat(TimeFormat.CLOCK_12H).setHour(12).setMinute(0).setTitleText("Select time").build()
        datePicker.addOnPositiveButtonClickListener { date ->
            // The date picker returns midnight UTC of the selected day
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.timeInMillis = date
            // The local calendar starts at the current moment, so seconds and milliseconds keep
            // those values after the date, hour and minute are set.
            val finalCal = Calendar.getInstance()
            finalCal.set(Calendar.YEAR, cal.get(Calendar.YEAR))
            finalCal.set(Calendar.MONTH, cal.get(Calendar.MONTH))
            finalCal.set(Calendar.DATE, cal.get(Calendar.DATE))
            timePicker.addOnPositiveButtonClickListener {
                // HOUR_OF_DAY takes the 24-hour value; for example, 3 PM sets 15, giving a local
                // timestamp on the chosen day.
                finalCal.set(Calendar.HOUR_OF_DAY, timePicker.hour)
                finalCal.set(Calendar.MINUTE, timePicker.minute)
                reminderDate = finalCal.timeInMillis
            }
            timePicker.show(supportFragmentManager, "timePicker")
        }
        datePicker.show(supportFragmentManager, "datePicker")
    }
}
