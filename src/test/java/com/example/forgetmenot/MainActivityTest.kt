/*
 * Robolectric tests of the main screen: its starting layout, adding tasks through the bottom
 * sheet, category choice and ordering, the search filter, and ticking a task off. Each test drives
 * the real activity and database through the shared helpers and checks both the list rows and the
 * stored rows. Waits are needed because list updates arrive from other threads.
 */
package com.example.forgetmenot

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import com.example.forgetmenot.data.CategoryEntity
import com.example.forgetmenot.data.TodoDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Closing and dropping the singleton database after each test keeps one test's tasks out of
     * the next.
     */
    @After
    fun tearDown() = resetDatabase()

    @Test
    fun startShowsListBottomBarAndFabWithTheSheetHidden() {
        val activity = startMain().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.listView).visibility)
        val menu = activity.findViewById<BottomAppBar>(R.id.bottomAppBar).menu
        assertNotNull(menu.findItem(R.id.action_search))
        assertNotNull(menu.findItem(R.id.action_settings))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fab).visibility)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottomSheet)).state)
    }

    @Test
    fun addStoresTheTaskHidesTheSheetAndIgnoresABlankTitle() {
        val activity = startMain().get()
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottomSheet))
        // A blank title is not stored and leaves the sheet open, which the wait for STATE_EXPANDED
        // checks.
        activity.addTask("   ")
        waitUntil { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        activity.findViewById<EditText>(R.id.todoInput).setText("Buy milk")
        activity.findViewById<View>(R.id.addButton).performClick()
        waitUntil { activity.rowTitles() == listOf("Buy milk") && sheet.state == BottomSheetBehavior.STATE_HIDDEN }
        assertEquals(listOf("Buy milk"), storedTodos().map { it.title })

        // A fresh activity over the same database must show the task again, so it was stored, not
        // only displayed.
        val again = startMain().get()
        waitUntil { again.rowTitles() == listOf("Buy milk") }
    }

    @Test
    fun tasksKeepTheChosenCategoryAndAreOrderedByItsName() {
        val activity = startMain().get()
        val spinner = activity.findViewById<Spinner>(R.id.categorySpinner)
        // With no categories the spinner is hidden and a new task gets a null category.
        assertEquals(View.GONE, spinner.visibility)
        activity.addTask("Loose end")
        waitUntil { activity.rowTitles() == listOf("Loose end") }
        assertNull(storedTodos().single().categoryId)

        val dao = TodoDatabase.getDatabase(context).categoryDao()
        runBlocking { dao.insert(CategoryEntity(name = "Work")); dao.insert(CategoryEntity(name = "Home")) }
        // Categories inserted straight through the DAO must reach the open screen through its
        // observed data.
        waitUntil { spinner.visibility == View.VISIBLE && spinner.adapter.count == 2 }
        spinner.setSelection(0) // Work
        activity.addTask("Report")
        waitUntil { activity.rowTitles().size == 2 }
        spinner.setSelection(1) // Home
        activity.addTask("Dishes")
        // Rows sort by category name with uncategorized first: Loose end (none), Dishes (Home),
        // then Report (Work).
        waitUntil { activity.rowTitles() == listOf("Loose end", "Dishes", "Report") }

        val categories = runBlocking { dao.getCategories().first() }
        val work = categories.first { it.name == "Work" }
        assertEquals(work.id, storedTodos().first { it.title == "Report" }.categoryId)
        val list = activity.findViewById<ListView>(R.id.listView)
        // Row 2 is Report, so its category label must name Work.
        val row = list.adapter.getView(2, null, list)
        assertEquals("Category: Work", row.findViewById<android.widget.TextView>(R.id.categoryText).text.toString())
    }

    @Test
    fun searchFiltersIgnoringCaseKeepsTheFilterAndClearsOnSecondTap() {
        val activity = startMain().get()
        // Each add waits until stored, so the next FAB tap does not race the previous insert.
        listOf("Buy milk", "Call mom", "buy bread").forEach { activity.addTask(it); waitUntil { storedTodos().any { t -> t.title == it } } }
        val menu = activity.findViewById<BottomAppBar>(R.id.bottomAppBar).menu
        val searchLayout = activity.findViewById<View>(R.id.searchLayout)
        val searchInput = activity.findViewById<EditText>(R.id.searchInput)

        menu.performIdentifierAction(R.id.action_search, 0)
        assertEquals(View.VISIBLE, searchLayout.visibility)
        // BUY matches Buy milk and buy bread but not Call mom, so matching ignores case.
        searchInput.setText("BUY")
        waitUntil { activity.rowTitles().sorted() == listOf("Buy milk", "buy bread") }
        // The filter stays applied to a task added while it is active.
        activity.addTask("Buy eggs")
        waitUntil { activity.rowTitles().sorted() == listOf("Buy eggs", "Buy milk", "buy bread") }

        // A second tap hides the field, clears the text and brings back all four tasks.
        menu.performIdentifierAction(R.id.action_search, 0)
        assertEquals(View.GONE, searchLayout.visibility)
        assertEquals("", searchInput.text.toString())
        waitUntil { activity.rowTitles().size == 4 }
    }

    @Test
    fun tickingARowRemovesTheTask() {
        val activity = startMain().get()
        activity.addTask("Done soon")
        activity.addTask("Stays")
        // Ticking needs both rows laid out, so the title's index maps to a child view.
        activity.tick("Done soon", 2)
        waitUntil { activity.rowTitles() == listOf("Stays") }
        assertEquals(listOf("Stays"), storedTodos().map { it.title })
    }
}
