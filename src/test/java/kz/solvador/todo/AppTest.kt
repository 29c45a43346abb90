package kz.solvador.todo

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity as the launcher does, against [server], a URL given to the run, or a closed port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    /** The server's answer by path ("sync.php"); any other path gets 404. */
    val replies = ConcurrentHashMap<String, MockResponse>()
    /** Each request's path and JSON body, in order. */
    val received: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(mutableListOf())
    val controllers = mutableListOf<ActivityController<MainActivity>>()
    val prefs get() = Prefs(RuntimeEnvironment.getApplication())
    val db get() = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())

    fun start(url: String = givenUrl): MainActivity {
        System.setProperty("todo.api.url", url)
        // The external-IP lookup's outside host goes to a closed local port instead.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "1")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += c
        waitUntil { c.get().places().size >= 4 }
        return c.get()
    }

    /** Starts the API server; its URL is what [start] takes. */
    fun serve(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.removePrefix("/")
                received += path to JSONObject(request.body.readUtf8())
                return replies[path] ?: MockResponse().setResponseCode(404)
            }
        }
        return server.url("/").toString()
    }
    fun reply(path: String, body: String, code: Int = 200) { replies[path] = MockResponse().setResponseCode(code).setBody(body) }
    fun sent(path: String) = synchronized(received) { received.filter { it.first == path }.map { it.second } }

    fun MainActivity.list(): RecyclerView = findViewById(R.id.recyclerView)
    fun MainActivity.places() = (list().adapter as? PlaceAdapter)?.places.orEmpty()
    fun MainActivity.tasks() = (list().adapter as? TaskAdapter)?.tasks.orEmpty()
    fun MainActivity.row(position: Int): RecyclerView.ViewHolder {
        waitUntil { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!
    }
    /** Taps the shown grid tile whose name starts with [name], as a person would. */
    fun MainActivity.tap(name: String) {
        fun tile() = (0 until list().childCount).map { list().getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.placeName)?.text?.startsWith(name) == true }
        waitUntil { tile() != null }
        tile()!!.performClick()
    }

    fun task(title: String, place: String = "HOME", done: Int = 0, deleted: Int = 0, at: Long = 1000L) =
        Task(title, prefs.userId, place, title, "", done, deleted, at).also { io { db.taskDao().insertTask(it) } }
    fun storedTask(id: String) = io { db.taskDao().getAllTasksImmediate() }.single { it.id == id }

    fun MainActivity.menuItem(id: Int) = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(id)!!

    fun dialog(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
    fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    fun AlertDialog.fields(): List<EditText> {
        fun walk(v: View): List<EditText> = if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return walk(window!!.decorView)
    }
    /** Types [texts] into the dialog's fields and presses [button]. */
    fun AlertDialog.answer(button: Int, vararg texts: String) {
        fields().zip(texts).forEach { (f, t) -> f.setText(t) }
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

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
        closeDb()
    }

    /** Closes the database; the next [db] opens it anew, as a new process would. */
    fun closeDb() {
        db.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        /** -Dtodo.api.url as the run was given it (scripts/start-with-stand-in.sh), before [start] sets it. */
        val givenUrl: String = System.getProperty("todo.api.url") ?: "http://127.0.0.1:1/"
    }
}
