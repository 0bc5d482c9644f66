package com.example.forgetmenot.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.OutputStreamWriter

class ObsidianManager(private val context: Context) {

    /**
     * The keys read here are "enabled", "vault_uri" and "file_name"; nothing in this class writes
     * them.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("obsidian_prefs", Context.MODE_PRIVATE)

    fun isEnabled(): Boolean {
        // The stored URI is only parsed and its access is not checked, so a true result does not
        // promise that the tree can be opened.
        return prefs.getBoolean("enabled", false) && getVaultUri() != null
    }

    private fun getVaultUri(): Uri? {
        val uriString = prefs.getString("vault_uri", null)
        return uriString?.let { Uri.parse(it) }
    }

    private fun getFileName(): String {
        return prefs.getString("file_name", "todo.md") ?: "todo.md"
    }

    /**
     * Read TODOs from Obsidian vault markdown file into a list of TodoEntity
     */
    fun getTodosFromObsidian(): List<TodoEntity> {
        if (!isEnabled()) return emptyList()

        val vaultUri = getVaultUri() ?: return emptyList()
        val fileName = getFileName()

        val vaultDir = DocumentFile.fromTreeUri(context, vaultUri)
        // Reading never creates the file; a missing file gives an empty list.
        val file = vaultDir?.findFile(fileName) ?: return emptyList()

        val todos = mutableListOf<TodoEntity>()

        try {
            val content = readUriContent(file.uri)
            val lines = content.lines()

            for (line in lines) {
                val trimmed = line.trim()
                // A marker must begin the trimmed line exactly, so lines starting "- [X] " or "-[
                // ] " are skipped. For example, "  - [x] Buy milk " gives title "Buy milk" with
                // isDone true.
                if (trimmed.startsWith("- [ ] ")) {
                    val title = trimmed.removePrefix("- [ ] ").trim()
                    if (title.isNotEmpty()) {
                        todos.add(TodoEntity(title = title, isDone = false))
                    }
                } else if (trimmed.startsWith("- [x] ")) {
                    val title = trimmed.removePrefix("- [x] ").trim()
                    if (title.isNotEmpty()) {
                        todos.add(TodoEntity(title = title, isDone = true))
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return todos
    }

    /**
     * Add a TODO to Obsidian markdown file
     */
    fun addTodo(title: String) {
        if (!isEnabled()) return

        val vaultUri = getVaultUri() ?: return
        val fileName = getFileName()

        val vaultDir = DocumentFile.fromTreeUri(context, vaultUri)
        // Unlike reading, adding creates the file when it is missing.
        val file = vaultDir?.findFile(fileName) ?: vaultDir?.createFile("text/markdown", fileName)

        if (file != null) {
            try {
                val content = readUriContent(file.uri)

                // An entry in either state blocks the append, so a title already marked done is
                // not added again as open.
                if (!hasEntry(content, title)) {
                    // A newline goes in only when the text lacks a trailing one: "- [ ] A" plus
                    // title B becomes "- [ ] A\n- [ ] B\n".
                    val newContent = if (content.isEmpty() || content.endsWith("\n")) {
                        "$content- [ ] $title\n"
                    } else {
                        "$content\n- [ ] $title\n"
                    }
                    writeUriContent(file.uri, newContent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sync a list of local TODOs into the Obsidian markdown file
     */
    fun syncLocalToObsidian(localTodos: List<TodoEntity>) {
        if (!isEnabled()) return

        val vaultUri = getVaultUri() ?: return
        val fileName = getFileName()

        val vaultDir = DocumentFile.fromTreeUri(context, vaultUri)
        val file = vaultDir?.findFile(fileName) ?: vaultDir?.createFile("text/markdown", fileName)

        if (file != null) {
            try {
                var content = readUriContent(file.uri)
                var modified = false

                for (todo in localTodos) {
                    // Only missing titles are appended, each in its local done state; lines
                    // already in the file keep their state.
                    val entry = if (todo.isDone) "- [x] ${todo.title}" else "- [ ] ${todo.title}"

                    // content grows inside the loop, so a title repeated in localTodos is appended
                    // only once.
                    if (!hasEntry(content, todo.title)) {
                        // Append missing entry
                        if (content.isNotEmpty() && !content.endsWith("\n")) {
                            content += "\n"
                        }
                        content += "$entry\n"
                        modified = true
                    }
                }

                // The file is rewritten only when at least one entry was appended.
                if (modified) {
                    writeUriContent(file.uri, content)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Mark TODO as done or undone by replacing lines in Obsidian markdown
     */
    fun updateTodoStatus(title: String, isDone: Boolean) {
        if (!isEnabled()) return

        val vaultUri = getVaultUri() ?: return
        val fileName = getFileName()

        val vaultDir = DocumentFile.fromTreeUri(context, vaultUri)
        val file = vaultDir?.findFile(fileName) ?: return

        try {
            val content = readUriContent(file.uri)
            val oldEntry = if (isDone) "- [ ] $title" else "- [x] $title"
            val newEntry = if (isDone) "- [x] $title" else "- [ ] $title"

            // Only whole lines with this title are replaced, and the file is written even when
            // nothing matched.
            val updatedContent = content.split("\n").joinToString("\n") {
                // Lines are matched after trimming, but replace works on the untrimmed line, so
                // indentation survives: "  - [ ] Buy" becomes "  - [x] Buy".
                if (it.trim() == oldEntry.trim()) it.replace(oldEntry.trim(), newEntry.trim()) else it
            }
            writeUriContent(file.uri, updatedContent)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ------------------ Helpers ------------------

    /**
     * Whole lines are compared, so a title "Buy" is not taken for "- [ ] Buy milk".
     */
    private fun hasEntry(content: String, title: String): Boolean {
        // lines() also splits on \r\n, and each line is trimmed, so indented entries and Windows
        // line endings still match.
        val lines = content.lines().map { it.trim() }
        return "- [ ] $title".trim() in lines || "- [x] $title".trim() in lines
    }

    private fun readUriContent(uri: Uri): String {
        // The whole file is read into memory. Returning inside use still closes the stream, and a
        // null stream from the resolver gives an empty string.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            return stream.bufferedReader().readText()
        }
        return ""
    }

    private fun writeUriContent(uri: Uri, content: String) {
        // Mode "wt" truncates before writing, so shorter content leaves no tail of the old text.
        // Closing the writer flushes it before the stream closes.
        context.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
            OutputStreamWriter(stream).use { writer ->
                writer.write(content)
            }
        }
    }
}
