package com.example.forgetmenot.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.forgetmenot.data.CategoryDao
import com.example.forgetmenot.data.CategoryEntity
import com.example.forgetmenot.data.TodoDao
import com.example.forgetmenot.data.TodoEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TodoViewModel(
    private val todoDao: TodoDao,
    private val categoryDao: CategoryDao
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for 5 seconds after the last collector
     * leaves, so a brief gap such as a configuration change reuses it instead of restarting. Until
     * the first emission, collectors see emptyList().
     */
    val todos: StateFlow<List<TodoEntity>> = todoDao.getTodos()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val categories: StateFlow<List<CategoryEntity>> = categoryDao.getCategories()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The insert runs in viewModelScope, so it is cancelled if the ViewModel is cleared first;
     * callers get no completion signal.
     */
    fun addTodo(todo: TodoEntity) {
        viewModelScope.launch { todoDao.insert(todo) }
    }

    fun deleteTodo(todo: TodoEntity) {
        viewModelScope.launch { todoDao.delete(todo) }
    }

    fun addCategory(category: CategoryEntity) {
        viewModelScope.launch { categoryDao.insert(category) }
    }

    fun deleteCategory(category: CategoryEntity) {
        viewModelScope.launch { categoryDao.delete(category) }
    }
}
