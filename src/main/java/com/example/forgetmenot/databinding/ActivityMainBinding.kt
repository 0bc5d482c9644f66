/*
 * Inflates the main screen layout and resolves each of its views by id once, in the constructor,
 * so the activity reaches them through fields instead of repeated lookups. Instances come only
 * from inflate, since the constructor is private.
 */
package com.example.forgetmenot.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.example.forgetmenot.R
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * View binding of activity_main, written the way Android's Gradle plugin would generate it.
 */
class ActivityMainBinding private constructor(val root: CoordinatorLayout) {
    /**
     * Each lookup is assigned to a non-null property, so an id missing from the layout fails when
     * the binding is built rather than on first use.
     */
    val bottomSheet: View = root.findViewById(R.id.bottomSheet)
    val listView: ListView = root.findViewById(R.id.listView)
    val searchLayout: TextInputLayout = root.findViewById(R.id.searchLayout)
    val searchInput: TextInputEditText = root.findViewById(R.id.searchInput)
    val categorySpinner: Spinner = root.findViewById(R.id.categorySpinner)
    val todoInput: EditText = root.findViewById(R.id.todoInput)
    val datePickerButton: Button = root.findViewById(R.id.datePickerButton)
    val addButton: Button = root.findViewById(R.id.addButton)
    val bottomAppBar: BottomAppBar = root.findViewById(R.id.bottomAppBar)
    val fab: FloatingActionButton = root.findViewById(R.id.fab)

    companion object {
        // Inflated with no parent and unattached; the cast fails if the layout's root is not a
        // CoordinatorLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as CoordinatorLayout)
    }
}
