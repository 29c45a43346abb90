/*
 * Passes the new user id to the task DAO and then to the place DAO.
 */
package kz.solvador.todo

class PerformLoginReassign(private val activity: MainActivity, private val newUserId: String) {
    suspend fun run() {
        activity.db.taskDao().updateUserIdForAll(newUserId)
        activity.db.placeDao().updateUserIdForAll(newUserId)
    }
}
