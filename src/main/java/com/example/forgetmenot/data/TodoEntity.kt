package com.example.forgetmenot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Ids and the category reference are Int here, while the model classes use Long.
 */
@Entity(tableName = "todos")
data class TodoEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val isDone: Boolean = false,
    val reminderTime: Long? = null,
    val categoryId: Int? = null
)
