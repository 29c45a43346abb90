/*
 * Reports a failed IP lookup by calling the callback with null.
 */
package kz.solvador.todo

class FetchExternalIpFailure(private val callback: (String?) -> Unit) {
    fun run() {
        callback(null)
    }
}
