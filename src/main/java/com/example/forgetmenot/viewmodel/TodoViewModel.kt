package com.example.forgetmenot.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.forgetmenot.data.CategoryDao
import com.example.forgetmenot.data.CategoryEntity
import com.example.forgetmenot.data.TodoDao
import com.example.forgetmenot.data.TodoDatabase
import com.example.forgetmenot.data.TodoEntity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TodoViewModel(
    private val todoDao: TodoDao,
    private val categoryDao: CategoryDao
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the DAO query running for five seconds after the last collector
     * leaves, so a quick resubscription reuses it; collectors see an empty list until the first
     * query result arrives.
     */
    val todos: StateFlow<List<TodoEntity>> = todoDao.getTodos()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val categories: StateFlow<List<CategoryEntity>> = categoryDao.getCategories()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The insert runs in viewModelScope, so it is cancelled if the ViewModel is cleared first;
     * callers may await the new row id.
     */
    fun addTodo(todo: TodoEntity): Deferred<Long> = viewModelScope.async { todoDao.insert(todo) }

    /**
     * Fire-and-forget: the caller gets no completion signal or error.
     */
    fun deleteTodo(todo: TodoEntity) {
        viewModelScope.launch { todoDao.delete(todo) }
    }

    fun addCategory(category: CategoryEntity) {
        viewModelScope.launch { categoryDao.insert(category) }
    }

    fun deleteCategory(category: CategoryEntity) {
        viewModelScope.launch { categoryDao.delete(category) }
    }

    companion object {
        fun factory(context: Context) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val db = TodoDatabase.getDatabase(context)
                return TodoViewModel(db.todoDao(), db.categoryDao()) as T
            }
        }
    }
}
