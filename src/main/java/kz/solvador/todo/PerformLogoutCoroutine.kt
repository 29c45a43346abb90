/*
 * Clears all local tasks, places and stored user data off the main thread, then starts a fresh
 * anonymous user with a random id and refreshes the UI.
 */
package kz.solvador.todo

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

internal suspend fun MainActivity.performLogoutCoroutine() {
    withContext(Dispatchers.IO) {
        db.taskDao().deleteAllTasks()
        db.placeDao().deleteAllPlaces()
        prefs.clearUser()
    }
    // Continue as a fresh anonymous user
    val newId = UUID.randomUUID().toString()
    prefs.userId = newId
    initializeNewUser(newId)
    // Toast, menu and view changes run on the main dispatcher.
    withContext(Dispatchers.Main) {
        Toast.makeText(this@performLogoutCoroutine, "Вы вышли из системы", Toast.LENGTH_SHORT).show()
        invalidateOptionsMenu()
        showPlacesGrid()
    }
}
