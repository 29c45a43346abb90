package kz.solvador.todo

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * is_done and is_deleted are 0 or 1; a deleted task stays as a row so sync can send the deletion.
 */
@Entity(tableName = "tasks")
data class Task(
    @PrimaryKey val id: String,
    val user_id: String,
    val place_id: String,
    val title: String,
    val category: String,
    val is_done: Int,
    val is_deleted: Int,
    val updated_at: Long
)
