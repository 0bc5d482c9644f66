package com.example.forgetmenot.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TodoDao {
    /**
     * With no onConflict strategy, inserting an existing primary key throws. Returns the new row id.
     */
    @Insert
    suspend fun insert(todo: TodoEntity): Long

    @Delete
    suspend fun delete(todo: TodoEntity)

    /**
     * There is no ORDER BY, so row order is unspecified. The list re-emits on every table change.
     */
    @Query("SELECT * FROM todos")
    fun getTodos(): Flow<List<TodoEntity>>

    /**
     * The row is matched by primary key.
     */
    @Update
    suspend fun update(todo: TodoEntity)

}
