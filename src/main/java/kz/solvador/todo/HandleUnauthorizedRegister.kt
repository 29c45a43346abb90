/*
 * Hands the current id to the activity's one-time device registration.
 */
package kz.solvador.todo

class HandleUnauthorizedRegister(private val activity: MainActivity, private val currentId: String) {
    suspend fun run() {
        activity.registerDeviceOnce(currentId)
    }
}
