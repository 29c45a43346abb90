/*
 * Returns the activity to the places grid and then starts a full sync.
 */
package kz.solvador.todo

class ConfirmDeletePlaceRefresh(private val activity: MainActivity) {
    fun run() {
        activity.showPlacesGrid()
        activity.fullSync()
    }
}
