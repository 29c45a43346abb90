/*
 * Allows deleting the current place only when the count is zero, then rebuilds the options menu.
 */
package kz.solvador.todo

class CheckPlaceEmptinessUpdate(private val activity: MainActivity, private val count: Int) {
    fun run() {
        activity.canDeleteCurrentPlace = count == 0
        activity.invalidateOptionsMenu()
    }
}
