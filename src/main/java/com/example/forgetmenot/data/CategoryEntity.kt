/*
 * Room row for one category; an id of 0 lets Room assign the key on insert.
 */
package com.example.forgetmenot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "category")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String
)
