/*
 * Tests sync against the mock server: both sync calls at start with their bodies and stored
 * replies, the repeat every minute, and how a 401 or a missing token is handled.
 */
package kz.solvador.todo

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SyncTest : AppTest() {
    /**
     * Builds place JSON whose id also serves as its name.
     */
    private fun place(id: String) = """{"id":"$id","user_id":"U","name":"$id","icon_name":"ic_work","updated_at":5}"""

    @Test
    fun fullSyncSendsLocalRowsStoresRepliesAndRepeatsEveryMinute() {
        prefs.userId = "U"; prefs.apiToken = "T"
        io { db.taskDao().insertTask(Task("L1", "U", "HOME", "local", "", 0, 0, 1)) }
        reply("sync.php", """{"tasks":[{"id":"S1","user_id":"U","place_id":"HOME","title":"server","category":"","is_done":0,"is_deleted":0,"updated_at":7}]}""")
        reply("sync_places.php", "[${place("ALL")},${place("SP")}]")
        val a = start(serve())
        // The server's ALL place must not be stored, and the all-tasks tile must count both the
        // local task and the server task.
        waitUntil { io { db.placeDao().getPlaceById("SP") } != null && a.places().any { it.name == "Все задачи (2)" } }
        assertEquals(null, io { db.placeDao().getPlaceById("ALL") })
        val body = sent("sync.php").first()
        assertEquals("T", body.getString("token"))
        assertEquals("L1", body.getJSONArray("tasks").getJSONObject(0).getString("id"))
        assertEquals(2, sent("sync_places.php").first().getJSONArray("places").length())
        assertEquals(setOf("L1", "S1"), io { db.taskDao().getAllTasksImmediate() }.map { it.id }.toSet())

        val before = sent("sync.php").size
        // Moving the main looper clock past 60 seconds must trigger another sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitUntil { sent("sync.php").size > before }
    }

    /**
     * A 401 on sync without a stored email registers the device again and skips place sync; with
     * an email, a toast asks the user to sign in.
     */
    @Test
    fun unauthorizedReRegistersAnonymousUserAndTellsAccountUserToSignIn() {
        val url = serve()
        prefs.userId = "U"; prefs.apiToken = "T"
        reply("sync.php", "{}", 401)
        start(url)
        waitUntil { sent("register_device.php").size >= 2 }
        assertTrue(sent("sync_places.php").isEmpty())

        prefs.userEmail = "nick"
        start(url)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Сессия истекла, войдите снова" }
    }

    @Test
    fun withoutTokenSyncOnlyRegisters() {
        start(serve())
        waitUntil { sent("register_device.php").size >= 2 }
        assertTrue(sent("sync.php").isEmpty())
    }
}
