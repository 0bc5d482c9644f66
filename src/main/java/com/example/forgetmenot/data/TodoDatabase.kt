package com.example.forgetmenot.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * With destructive fallback, a schema version change that has no migration drops and recreates the
 * tables, losing stored rows.
 */
@Database(entities = [TodoEntity::class, CategoryEntity::class], version = 4, exportSchema = false)
abstract class TodoDatabase : RoomDatabase() {

    abstract fun todoDao(): TodoDao
    abstract fun categoryDao(): CategoryDao
    companion object {
        @Volatile
        private var INSTANCE: TodoDatabase? = null

        fun getDatabase(context: Context): TodoDatabase {


            // Once the instance exists, the volatile read skips the lock. The application context
            // keeps the database from holding on to an activity.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built the instance while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    TodoDatabase::class.java,
                    "todo_db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
