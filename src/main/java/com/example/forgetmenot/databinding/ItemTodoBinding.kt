package com.example.forgetmenot.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.example.forgetmenot.R

/**
 * View binding of item_todo, written the way Android's Gradle plugin would generate it.
 */
class ItemTodoBinding private constructor(val root: View) {
    val todoText: TextView = root.findViewById(R.id.todoText)
    val checkDone: CheckBox = root.findViewById(R.id.checkDone)
    val categoryText: TextView = root.findViewById(R.id.categoryText)
    val reminderDateText: TextView = root.findViewById(R.id.reminderDateText)

    companion object {
        // A list adapter passes its list as parent with attachToParent false, so the row gets that
        // parent's layout params without the inflater adding it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemTodoBinding(inflater.inflate(R.layout.item_todo, parent, attachToParent))
    }
}
