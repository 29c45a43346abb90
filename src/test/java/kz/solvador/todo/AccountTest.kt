/*
 * Checks the account flow against a mock API: device registration at start, logging in or
 * registering through the login dialog, and logging out. Each test queues replies by path and
 * drives MainActivity through its menu and dialogs. It then reads back what was sent, the stored
 * Prefs and the Room rows.
 */
package kz.solvador.todo

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /**
     * Three starts with the same user: a 500 reply and an ok reply without a token must both leave
     * the old token, and only the third reply, which carries a token, replaces it.
     */
    @Test
    fun registrationStoresTokenOnlyFromGoodReply() {
        val url = serve()
        prefs.userId = "U"; prefs.apiToken = "OLD"
        reply("register_device.php", "{}", 500)
        start(url).finish()
        reply("register_device.php", """{"status":"ok"}""")
        start(url).finish()
        // Both requests must have reached the server before the unchanged token is checked.
        waitUntil { sent("register_device.php").size == 2 }
        assertEquals("OLD", prefs.apiToken)
        reply("register_device.php", """{"status":"ok","token":"T1"}""")
        start(url)
        waitUntil { prefs.apiToken == "T1" }
        assertEquals("U", sent("register_device.php").last().getString("user_id"))
    }

    private fun login(a: MainActivity, button: Int, email: String, pass: String) {
        shadowOf(a).clickMenuItem(R.id.action_login)
        assertEquals("Вход в систему", dialog().title())
        dialog().answer(button, email, pass)
    }

    /**
     * The positive button logs in; the test then expects the local task and places to move to the
     * server's user id SRV, and a sync to follow with that id.
     */
    @Test
    fun loginStoresAccountMovesDataAndSyncs() {
        val a = start(serve())
        task("t")
        reply("auth.php", """{"user_id":"SRV","message":"ok","token":"T2"}""")
        reply("register_device.php", """{"status":"ok","token":"T2"}""")
        assertTrue(a.menuItem(R.id.action_login).isVisible)
        login(a, BUTTON_POSITIVE, "nick", "pw")
        waitUntil { a.title == "Аккаунт: nick" && sent("sync.php").isNotEmpty() }
        assertEquals(false, sent("auth.php").single().getBoolean("is_registration"))
        assertEquals("SRV", prefs.userId)
        assertEquals("T2", prefs.apiToken)
        assertEquals("nick", prefs.userEmail)
        assertEquals(listOf("SRV"), io { db.taskDao().getAllTasksImmediate() }.map { it.user_id })
        assertEquals(setOf("SRV"), io { db.placeDao().getAllPlacesImmediate() }.map { it.user_id }.toSet())
        assertEquals("SRV", sent("sync.php").last().getString("user_id"))
        waitUntil { a.menuItem(R.id.action_logout).isVisible }
        assertFalse(a.menuItem(R.id.action_login).isVisible)
    }

    /**
     * An empty password sends no request, which the single() on auth.php bodies proves. The
     * neutral button registers, with is_registration true, and a 401 shows the server's message. A
     * 500 with a non-JSON body shows a generic error and stores no email.
     */
    @Test
    fun loginErrorsToastMessageAndEmptyFieldSendsNothing() {
        val a = start(serve())
        login(a, BUTTON_POSITIVE, "nick", "")
        reply("auth.php", """{"message":"Неверный пароль"}""", 401)
        login(a, BUTTON_NEUTRAL, "nick", "pw")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Неверный пароль" }
        assertEquals(true, sent("auth.php").single().getBoolean("is_registration"))
        reply("auth.php", "oops", 500)
        login(a, BUTTON_POSITIVE, "nick", "pw")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка" }
        assertEquals("", prefs.userEmail)
    }

    /**
     * Logging out must delete every task, give the places a fresh user id, keep the device UUID
     * and register the new id with the server.
     */
    @Test
    fun logoutWipesDataAndStartsNewAnonymousUser() {
        val url = serve()
        prefs.userId = "SRV"; prefs.userEmail = "nick"; prefs.apiToken = "T2"
        val device = prefs.getDeviceUuid()
        val a = start(url)
        task("t")
        waitUntil { a.menuItem(R.id.action_logout).isVisible }
        shadowOf(a).clickMenuItem(R.id.action_logout)
        dialog().answer(BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Вы вышли из системы" }
        assertEquals("Локальный режим", a.title)
        assertNotEquals("SRV", prefs.userId)
        assertEquals("", prefs.userEmail)
        assertEquals(device, prefs.getDeviceUuid())
        assertEquals(emptyList<Task>(), io { db.taskDao().getAllTasksImmediate() })
        assertEquals(setOf(prefs.userId), io { db.placeDao().getAllPlacesImmediate() }.map { it.user_id }.toSet())
        assertEquals(prefs.userId, sent("register_device.php").last().getString("user_id"))
    }
}
