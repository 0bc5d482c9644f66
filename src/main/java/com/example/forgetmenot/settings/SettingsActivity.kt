/*
 * Settings screen that saves the sync switch, the chosen vault folder and the file name into one
 * preferences file as each changes, and adds or removes categories through the shared view model.
 * The category list is filled by collecting the view model's category flow. A long press deletes
 * by reading that flow's current list at the pressed position, so rows and stored categories line
 * up by index.
 */
package com.example.forgetmenot.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.forgetmenot.R
import com.example.forgetmenot.data.CategoryEntity
import com.example.forgetmenot.viewmodel.TodoViewModel
import kotlinx.coroutines.launch

/**
 * Writes the Obsidian settings that ObsidianManager reads, and adds and deletes categories.
 * Every change is saved as it is made.
 */
class SettingsActivity : AppCompatActivity() {

    private val viewModel: TodoViewModel by viewModels { TodoViewModel.factory(this) }

    /**
     * Same file name and keys ("enabled", "vault_uri", "file_name") as the sync side reads, so
     * renaming any key here breaks that link.
     */
    private val prefs by lazy { getSharedPreferences("obsidian_prefs", Context.MODE_PRIVATE) }

    /**
     * Assigned in onCreate before the vault button can launch the picker, so the result callback
     * finds it set.
     */
    private lateinit var vaultText: TextView

    /**
     * The chosen folder's access is kept across restarts, so sync can reach it on every resume.
     */
    private val pickVault = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // apply writes to disk in the background, while the in-memory value is visible at
            // once.
            prefs.edit().putString("vault_uri", uri.toString()).apply()
            vaultText.text = uri.toString()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val obsidianSwitch = findViewById<Switch>(R.id.obsidianSwitch)
        // Sync is off until the user turns it on.
        obsidianSwitch.isChecked = prefs.getBoolean("enabled", false)
        obsidianSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("enabled", isChecked).apply()
        }

        vaultText = findViewById(R.id.vaultText)
        vaultText.text = prefs.getString("vault_uri", null)
        findViewById<Button>(R.id.vaultButton).setOnClickListener { pickVault.launch(null) }

        val fileNameInput = findViewById<EditText>(R.id.fileNameInput)
        fileNameInput.setText(prefs.getString("file_name", "todo.md"))
        fileNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                prefs.edit().putString("file_name", s.toString().trim()).apply()
            }
        })

        val categoryAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val categoryList = findViewById<ListView>(R.id.categoryList)
        categoryList.adapter = categoryAdapter
        // Each emission replaces the whole adapter contents, and collection stops when the
        // activity's lifecycle scope ends.
        lifecycleScope.launch {
            viewModel.categories.collect { categories ->
                categoryAdapter.clear()
                categoryAdapter.addAll(categories.map { it.name })
            }
        }
        // getOrNull skips a position the current list no longer has, and returning true consumes
        // the press.
        categoryList.setOnItemLongClickListener { _, _, position, _ ->
            viewModel.categories.value.getOrNull(position)?.let { viewModel.deleteCategory(it) }
            true
        }

        val categoryInput = findViewById<EditText>(R.id.categoryInput)
        findViewById<Button>(R.id.addCategoryButton).setOnClickListener {
            // Blank or whitespace-only input is ignored and the field is kept as it is; duplicate
            // names are not checked here.
            val name = categoryInput.text.toString().trim()
            if (name.isNotEmpty()) {
                // id keeps its default 0, so Room generates the key.
                viewModel.addCategory(CategoryEntity(name = name))
                categoryInput.text.clear()
            }
        }
    }
}
