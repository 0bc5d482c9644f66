package com.example.forgetmenot

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import com.example.forgetmenot.data.TodoDatabase
import com.example.forgetmenot.data.TodoEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The application of the test now running.
 */
val context: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [condition] holds; Room and the search filter answer from other threads. */
fun waitUntil(condition: () -> Boolean) {
    // 300 rounds of 10 ms give about three seconds before the test fails.
    repeat(300) {
        // Runs main-thread work posted meanwhile, such as flow collections, before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}

/** The database is a process-wide singleton; each test starts on its own files. */
fun resetDatabase() {
    val field = TodoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as TodoDatabase?)?.close()
    field.set(null, null)
}

/** Starts MainActivity as the launcher does, through the manifest's launch intent. */
fun startMain(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName))
        .setup()

/**
 * The first emission holds the current table contents.
 */
fun storedTodos(): List<TodoEntity> = runBlocking { TodoDatabase.getDatabase(context).todoDao().getTodos().first() }

fun Activity.rowTitles(): List<String> {
    val list = findViewById<ListView>(R.id.listView)
    // This reads the adapter, not the views, so it works before rows are laid out.
    return (0 until list.adapter.count).map { (list.adapter.getItem(it) as TodoEntity).title }
}

/** Ticks the box of the row titled [title] once the list has laid out [rows] rows. */
fun Activity.tick(title: String, rows: Int) {
    val list = findViewById<ListView>(R.id.listView)
    waitUntil { list.childCount == rows }
    // Child index equals adapter position only while no row is scrolled off the top.
    list.getChildAt(rowTitles().indexOf(title)).findViewById<CheckBox>(R.id.checkDone).performClick()
}

/** Opens the sheet with the FAB, types [title] and presses Add. */
fun Activity.addTask(title: String) {
    findViewById<View>(R.id.fab).performClick()
    findViewById<EditText>(R.id.todoInput).setText(title)
    findViewById<View>(R.id.addButton).performClick()
}
