/*
 * Checks the settings screen, the daily reminder alarm and the about dialog. The settings activity
 * is built from the intent that MainActivity started. A pause and resume of the last controller
 * stands for returning to MainActivity, where the preferences are applied again. Alarm and
 * notification state is read through Robolectric shadows of the system services.
 */
package kz.solvador.todo

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The defaults are theme "system" and reminder on; setting "dark" must reach the default
     * shared preferences and, after a resume, night mode.
     */
    @Test
    fun settingsShowThemeAndReminderAndThemeAppliesOnReturn() {
        val a = start()
        shadowOf(a).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(a).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        val theme = screen.findPreference<ListPreference>("theme_priority")!!
        assertEquals(listOf("system", "light", "dark"), theme.entryValues.map { it.toString() })
        assertEquals("system", theme.value)
        assertTrue(screen.findPreference<SwitchPreferenceCompat>("daily_reminder")!!.isChecked)

        theme.value = "dark"
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(app).getString("theme_priority", null))
        controllers.last().pause().resume()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun dailyReminderAlarmNotifiesActiveTasksAndIsCancelledWhenOff() {
        val a = start()
        // The reminder is expected to be scheduled at start for the next 09:00 within a day,
        // repeating daily.
        val alarm = alarms.nextScheduledAlarm!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(9 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() && alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)

        // Sending the alarm's PendingIntent runs the reminder at once. With no tasks it must post
        // nothing, so the test sleeps and idles before checking that notification 101 is absent.
        alarm.operation!!.send()
        Thread.sleep(500); waitUntil { true }
        assertNull(notifications.getNotification(101))
        // Only the two tasks that are neither done nor deleted count toward the text.
        task("a"); task("b"); task("done", done = 1); task("gone", deleted = 1)
        alarm.operation!!.send()
        waitUntil { notifications.getNotification(101) != null }
        val n = shadowOf(notifications.getNotification(101))
        assertEquals("Планы на сегодня 📋", n.contentTitle)
        assertEquals("У вас 2 невыполненных задач. Пора за дело?", n.contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notifications.getNotification(101).contentIntent).savedIntent.component!!.className)

        // commit writes synchronously, so the resume that follows already sees the switch off and
        // must cancel the alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("daily_reminder", false).commit()
        controllers.last().pause().resume()
        assertNull(alarms.nextScheduledAlarm)
    }

    /**
     * The cloud line depends on whether an API token is stored, so the second opening reads the
     * token set in between.
     */
    @Test
    fun aboutShowsCountsAndCloudState() {
        val a = start()
        task("a"); task("b", done = 1)
        shadowOf(a).clickMenuItem(R.id.action_about)
        waitUntil { dialog().title() == "ToDo List v1.1" }
        val text = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(text, "Всего задач создано: 2" in text && "Выполнено: 1" in text && "Облако: Офлайн" in text)
        dialog().dismiss()
        prefs.apiToken = "T"
        shadowOf(a).clickMenuItem(R.id.action_about)
        waitUntil { "Облако: Подключено" in dialog().findViewById<TextView>(android.R.id.message)!!.text }
    }
}
