package com.example.forgetmenot.data

/**
 * Ids and the category reference are Int here, while the model classes use Long.
 */
data class TodoEntity(
    val id: Int = 0,
    val title: String,
    val isDone: Boolean = false,
    val reminderTime: Long? = null,
    val categoryId: Int? = null
)
