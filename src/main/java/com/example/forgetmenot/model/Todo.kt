package com.example.forgetmenot.model

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * The default notificationId folds the Long id into Int range, so it stays non-negative for
 * non-negative ids.
 */
@Parcelize
data class Todo(
    val id: Long = System.currentTimeMillis(),
    val title: String,
    val reminderDate: Long? = null,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val notificationId: Int = (id % Int.MAX_VALUE).toInt()
) : Parcelable
