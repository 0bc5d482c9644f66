package com.example.forgetmenot.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import com.example.forgetmenot.data.TodoEntity
import com.example.forgetmenot.databinding.ItemTodoBinding
import com.example.forgetmenot.viewmodel.TodoViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TodoAdapter(
    context: Context,
    allItems: MutableList<TodoEntity>,
    private val viewModel: TodoViewModel,
    private val onDone: (TodoEntity) -> Unit
) : ArrayAdapter<TodoEntity>(context, 0, allItems), Filterable {

    private var allItems = allItems
    /**
     * Both fields start as the same list object that was also passed to ArrayAdapter, so sorting
     * filteredItems before setAllItems or a filter pass also reorders allItems.
     */
    private var filteredItems = allItems

    override fun getCount() = filteredItems.size

    override fun getItem(position: Int): TodoEntity? =
        filteredItems.getOrNull(position)
    fun setAllItems(items: List<TodoEntity>) {
        allItems = items.toMutableList()
        filteredItems = items.toMutableList() // pri inicializácii aj ako filteredItems
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val binding: ItemTodoBinding
        val view: View

        if (convertView == null) {
            binding = ItemTodoBinding.inflate(LayoutInflater.from(context), parent, false)
            view = binding.root
            view.tag = binding
        } else {
            // A recycled row keeps its binding in the tag, which was set when the row was
            // inflated, so the views are not looked up again.
            binding = convertView.tag as ItemTodoBinding
            view = convertView
        }

        val todo = getItem(position) ?: return view
        binding.todoText.text = todo.title

        // reset checkbox listener + reset checked state
        binding.checkDone.setOnCheckedChangeListener(null)
        binding.checkDone.isChecked = false

        // načítaj kategóriu
        val category = viewModel.categories.value.find { it.id == todo.categoryId }

        if (category != null) {
            binding.categoryText.text = "Category: ${category.name}"
            binding.categoryText.visibility = View.VISIBLE
        } else {
            binding.categoryText.visibility = View.GONE
        }

        //reminder dátum
        if (todo.reminderTime != null) {
            // reminderTime is read as epoch milliseconds and shown as day/month/year with a
            // 24-hour time in the device locale.
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            binding.reminderDateText.text = "Reminder: ${sdf.format(Date(todo.reminderTime))}"
            binding.reminderDateText.visibility = View.VISIBLE
        } else {
            binding.reminderDateText.visibility = View.GONE
        }

        // fajka spustí dokončenie po kliknutí
        binding.checkDone.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) onDone(todo)
        }

        return view
    }
    fun sortTodos() {
        filteredItems.sortWith(Comparator { todo1, todo2 ->
            val category1 = viewModel.categories.value.find { it.id == todo1.categoryId }
            val category2 = viewModel.categories.value.find { it.id == todo2.categoryId }

            val category1Name = category1?.name ?: ""
            val category2Name = category2?.name ?: ""


            category1Name.compareTo(category2Name)
        })

        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // This runs on a worker thread and only reads allItems. A match is a
                // case-insensitive substring of the title: query "MIL" matches "Buy milk".
                val query = constraint?.toString()?.lowercase()
                val results = FilterResults()

                // A null or empty constraint restores every item.
                if (query.isNullOrEmpty()) {
                    results.values = allItems
                } else {
                    val filtered = allItems.filter {
                        it.title.lowercase().contains(query)
                    }
                    results.values = filtered
                }

                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // This runs on the main thread. Results are copied into a new mutable list so that
                // sortTodos never reorders allItems, and missing results leave the list empty.
                filteredItems = (results?.values as? List<TodoEntity>)?.toMutableList() ?: mutableListOf()
                notifyDataSetChanged()
            }
        }
    }
}
