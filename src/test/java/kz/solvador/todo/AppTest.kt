package kz.solvador.todo

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does, against [server] or against a closed port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    val prefs get() = Prefs(RuntimeEnvironment.getApplication())
    val db get() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())

    fun start(url: String = "http://127.0.0.1:1/"): MainActivity {
        System.setProperty("todo.api.url", url)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += c
        waitUntil { c.get().places().size >= 4 }
        return c.get()
    }

    fun MainActivity.places() = (findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter as? PlaceAdapter)?.places.orEmpty()

    /** Database calls are refused on the main thread. */
    fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    fun waitUntil(seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        server.shutdown()
        db.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}
