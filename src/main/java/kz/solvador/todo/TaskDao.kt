/*
 * Room access to the tasks table: getAllTasks gives a LiveData that emits again on each change,
 * getAllTasksImmediate gives a one-off read, and both inserts replace any row with the same id.
 */
package kz.solvador.todo

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TaskDao {
    @Query("SELECT * FROM tasks")
    fun getAllTasks(): LiveData<List<Task>>

    @Query("SELECT * FROM tasks")
    fun getAllTasksImmediate(): List<Task>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTask(task: Task)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTasks(tasks: List<Task>)

    /**
     * Soft-deleted tasks are not counted, so a place whose tasks were all deleted counts zero.
     */
    @Query("SELECT COUNT(id) FROM tasks WHERE place_id = :placeId AND is_deleted = 0")
    suspend fun getTasksCountForPlace(placeId: String): Int

    /**
     * Rewrites the owner of every row, since there is no WHERE clause.
     */
    @Query("UPDATE tasks SET user_id = :newUserId")
    suspend fun updateUserIdForAll(newUserId: String)

    @Query("DELETE FROM tasks")
    suspend fun deleteAllTasks()
}
