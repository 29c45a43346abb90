/*
 * Passes a fetched IP string to the callback.
 */
package kz.solvador.todo

class FetchExternalIpSuccess(private val callback: (String?) -> Unit, private val ip: String) {
    fun run() {
        callback(ip)
    }
}
