/*
 * Loads the current place and deletes it if found, then switches to the main dispatcher to refresh
 * the screen.
 */
package kz.solvador.todo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfirmDeletePlaceWork(private val activity: MainActivity) {
    suspend fun run() {
        val place = activity.db.placeDao().getPlaceById(activity.currentPlaceId)
        // A missing place is skipped, but the refresh below still runs.
        if (place != null) {
            activity.db.placeDao().deletePlace(place)
        }
        withContext(Dispatchers.Main) {
            ConfirmDeletePlaceRefresh(activity).run()
        }
    }
}
