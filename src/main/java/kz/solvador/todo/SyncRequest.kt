package kz.solvador.todo

/**
 * Body for syncTasks: every local task, newer updated_at winning on the server.
 */
data class SyncRequest(
    val user_id: String,
    val token: String,
    val tasks: List<Task>
)
