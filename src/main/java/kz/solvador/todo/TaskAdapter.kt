/*
 * Shows tasks as rows with a title and a done checkbox in a RecyclerView. A checkbox change is
 * reported through onToggle and a row tap through onEdit, and the caller decides what either one
 * means. updateList replaces the whole list and redraws every row.
 */
package kz.solvador.todo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TaskAdapter(var tasks: List<Task>,
                  private val onToggle: (Task) -> Unit,
                  private val onEdit: (Task) -> Unit) : RecyclerView.Adapter<TaskAdapter.TaskViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder =
        TaskViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false))

    override fun getItemCount() = tasks.size

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val task = tasks[position]
        holder.title.text = task.title
        // The listener is removed while the box is set, so binding does not count as a toggle.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = task.is_done == 1
        // The callback gets the bound task as it was, not the new checked state, so the caller
        // works out the flipped is_done itself.
        holder.check.setOnCheckedChangeListener { _, _ -> onToggle(task) }
        holder.itemView.setOnClickListener { onEdit(task) }
    }

    fun updateList(newTasks: List<Task>) {
        tasks = newTasks
        notifyDataSetChanged()
    }

    inner class TaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvTitle)
        val check: CheckBox = view.findViewById(R.id.checkDone)
    }
}
