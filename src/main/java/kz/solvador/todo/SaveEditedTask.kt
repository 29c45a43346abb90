/*
 * Writes the edited task to the local database, then runs fullSync.
 */
package kz.solvador.todo

internal suspend fun MainActivity.saveEditedTask(task: Task) {
    db.taskDao().insertTask(task)
    fullSync()
}
