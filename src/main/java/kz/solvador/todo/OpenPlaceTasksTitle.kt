/*
 * Sets the screen title to the place's name, or to a default title when the place is null.
 */
package kz.solvador.todo

class OpenPlaceTasksTitle(private val activity: MainActivity, private val place: Place?) {
    fun run() {
        activity.setTitle(place?.name ?: "Задачи")
    }
}
