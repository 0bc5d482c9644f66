/*
 * Robolectric tests of the settings screen: opening it from the main screen's bottom bar, and
 * adding and deleting categories and seeing the result on the main screen. They also check that
 * the sync settings are saved, so that a new settings screen and the sync side both read them
 * back.
 */
package com.example.forgetmenot.settings

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.example.forgetmenot.R
import com.example.forgetmenot.data.ObsidianManager
import com.example.forgetmenot.context
import com.example.forgetmenot.resetDatabase
import com.example.forgetmenot.startMain
import com.example.forgetmenot.waitUntil
import com.google.android.material.bottomappbar.BottomAppBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @After
    fun tearDown() = resetDatabase()

    /**
     * Launched directly with its default intent, not through the main screen.
     */
    private fun startSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Reads the category names in adapter order, which follows the view model's list.
     */
    private fun Activity.categoryNames(): List<String> {
        val list = findViewById<ListView>(R.id.categoryList)
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    @Test
    fun bottomBarOpensSettings() {
        val main = startMain().get()
        main.findViewById<BottomAppBar>(R.id.bottomAppBar).menu.performIdentifierAction(R.id.action_settings, 0)
        // Robolectric records the started intent instead of launching it, so the test checks its
        // target class.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun categoriesAddedAndDeletedReachTheMainScreen() {
        val settings = startSettings()
        val input = settings.findViewById<EditText>(R.id.categoryInput)
        val add = settings.findViewById<View>(R.id.addCategoryButton)
        // The whitespace-only entry is rejected, so only Work and Home are stored.
        listOf("Work", " ", "Home").forEach { input.setText(it); add.performClick() }
        waitUntil { settings.categoryNames() == listOf("Work", "Home") }

        val list = settings.findViewById<ListView>(R.id.categoryList)
        // Calling the listener directly with position 0 deletes Work; the view argument is unused,
        // so null works here.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        waitUntil { settings.categoryNames() == listOf("Home") }

        val spinner = startMain().get().findViewById<Spinner>(R.id.categorySpinner)
        waitUntil { spinner.visibility == View.VISIBLE }
        // The main screen's spinner lists only the remaining category.
        assertEquals(listOf("Home"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
    }

    @Test
    fun obsidianSettingsAreSavedAndShownAgain() {
        // Sync starts disabled when nothing is stored.
        assertFalse(ObsidianManager(context).isEnabled())
        val settings = startSettings()
        settings.findViewById<Switch>(R.id.obsidianSwitch).performClick()
        settings.findViewById<View>(R.id.vaultButton).performClick()
        val vault = DocumentsContract.buildTreeDocumentUri("com.example.forgetmenot.documents", "/vault")
        // Delivers a picked tree URI as the folder picker would; the callback then takes a
        // persistable grant, which is checked below.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(vault))
        // Setting the text fires the watcher, which saves the name.
        settings.findViewById<EditText>(R.id.fileNameInput).setText("tasks.md")
        assertTrue(ObsidianManager(context).isEnabled())
        assertEquals(vault, context.contentResolver.persistedUriPermissions.single().uri)

        // A new screen reloads every value from preferences.
        val again = startSettings()
        assertTrue(again.findViewById<Switch>(R.id.obsidianSwitch).isChecked)
        assertEquals(vault.toString(), again.findViewById<TextView>(R.id.vaultText).text.toString())
        assertEquals("tasks.md", again.findViewById<EditText>(R.id.fileNameInput).text.toString())
    }
}
