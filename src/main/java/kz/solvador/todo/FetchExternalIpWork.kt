/*
 * Reads the external IP as text from api.ipify.org and passes it to the callback on the main
 * dispatcher.
 */
package kz.solvador.todo

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchExternalIpWork(private val callback: (String?) -> Unit) {
    suspend fun run() {
        try {
            val ip = URL("https://api.ipify.org").readBytes().toString(Charsets.UTF_8)
            withContext(Dispatchers.Main) {
                FetchExternalIpSuccess(callback, ip).run()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                FetchExternalIpFailure(callback).run()
            }
        }
    }
}
