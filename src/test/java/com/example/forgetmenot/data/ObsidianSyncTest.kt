/*
 * Robolectric tests of syncing tasks with a markdown file in a vault folder. A temporary folder is
 * served through a documents provider registered before each test. The settings are written the
 * way the settings screen stores them, and each test then checks the file's exact text or the
 * stored rows after driving the main screen.
 */
package com.example.forgetmenot.data

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import com.example.forgetmenot.addTask
import com.example.forgetmenot.context
import com.example.forgetmenot.model.Todo
import com.example.forgetmenot.reminder.ReminderScheduler
import com.example.forgetmenot.resetDatabase
import com.example.forgetmenot.rowTitles
import com.example.forgetmenot.startMain
import com.example.forgetmenot.storedTodos
import com.example.forgetmenot.stubs.FolderDocumentsProvider
import com.example.forgetmenot.tick
import com.example.forgetmenot.waitUntil
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObsidianSyncTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own temporary vault.
     */
    private val vault: File = Files.createTempDirectory("vault").toFile()
    private val file = File(vault, "todo.md")

    @Before
    fun registerVaultProvider() {
        // Registered under the same authority used to build the vault's tree URI, so the app's
        // document calls resolve to this folder.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
    }

    @After
    fun tearDown() {
        resetDatabase()
        vault.deleteRecursively()
    }

    /** Stores the settings as the settings screen does. */
    private fun syncSettings(enabled: Boolean, withVault: Boolean = true) {
        val edit = context.getSharedPreferences("obsidian_prefs", Context.MODE_PRIVATE).edit().clear().putBoolean("enabled", enabled)
        if (withVault) edit.putString("vault_uri", DocumentsContract.buildTreeDocumentUri(AUTHORITY, vault.path).toString())
        edit.commit()
    }

    @Test
    fun addingATaskAppendsItCreatingTheFile() {
        syncSettings(enabled = true)
        val activity = startMain().get()
        // Starting with sync on creates the file, so it is deleted here to test that adding a task
        // creates it again.
        waitUntil { file.exists() }
        file.delete()
        activity.addTask("Buy milk")
        waitUntil { file.exists() && file.readText() == "- [ ] Buy milk\n" }
        activity.addTask("Call mom")
        waitUntil { file.readText() == "- [ ] Buy milk\n- [ ] Call mom\n" }
    }

    @Test
    fun resumeImportsOpenTasksDropsDoneOnesAndAppendsLocalOnes() {
        // Done 1 and Done 2 exist in the database and are ticked in the vault, while Local 1 and
        // Local 2 exist only in the database.
        file.writeText("- [ ] From vault 1\n- [x] Done 1\n- [ ] From vault 2\n- [x] Done 2\n")
        val dao = TodoDatabase.getDatabase(context).todoDao()
        runBlocking { listOf("Done 1", "Done 2", "Local 1", "Local 2").forEach { dao.insert(TodoEntity(title = it)) } }
        syncSettings(enabled = true)
        val activity = startMain().get()
        waitUntil { activity.rowTitles().sorted() == listOf("From vault 1", "From vault 2", "Local 1", "Local 2") }
        // Vault lines are kept as written, and the local-only tasks are appended after them.
        waitUntil { file.readText().endsWith("- [x] Done 2\n- [ ] Local 1\n- [ ] Local 2\n") }
    }

    @Test
    fun aTaskDoneInTheVaultIsDroppedWithItsReminder() {
        // The stored title has a trailing space that the vault line lacks, so matching must ignore
        // it; the alarm uses the row id as notificationId.
        val id = runBlocking { TodoDatabase.getDatabase(context).todoDao().insert(TodoEntity(title = "Dentist ")) }.toInt()
        ReminderScheduler.schedule(context, Todo(title = "Dentist ", reminderDate = System.currentTimeMillis() + 60000, notificationId = id))
        file.writeText("- [x] Dentist\n")
        syncSettings(enabled = true)
        startMain()
        waitUntil { storedTodos().isEmpty() && shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty() }
    }

    @Test
    fun completingATaskMarksOnlyItsOwnLineDone() {
        syncSettings(enabled = true)
        val activity = startMain().get()
        activity.addTask("Dentist")
        waitUntil { file.exists() && file.readText() == "- [ ] Dentist\n" }
        activity.addTask("Dentist visit")
        waitUntil { file.readText() == "- [ ] Dentist\n- [ ] Dentist visit\n" }
        // Dentist is a prefix of Dentist visit, so only an exact title match may change a line.
        activity.tick("Dentist", 2)
        waitUntil { file.readText() == "- [x] Dentist\n- [ ] Dentist visit\n" }
    }

    @Test
    fun withSyncOffOrNoVaultTheFileIsLeftAlone() {
        file.writeText("- [ ] Keep\n")
        // Two cases: sync off with a vault set, then sync on without one.
        for ((enabled, withVault) in listOf(false to true, true to false)) {
            syncSettings(enabled, withVault)
            val activity = startMain().get()
            activity.addTask("New")
            // Each pass starts a fresh activity and the earlier task was ticked away, so one row
            // is expected.
            activity.tick("New", 1)
            waitUntil { activity.rowTitles().isEmpty() }
            assertEquals("- [ ] Keep\n", file.readText())
        }
    }

    private companion object {
        const val AUTHORITY = "com.example.forgetmenot.vault"
    }
}
