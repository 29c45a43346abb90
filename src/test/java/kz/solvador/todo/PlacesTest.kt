/*
 * Exercises the place grid: adding a place through its dialog, deleting an empty place from its
 * task list, and the fallback for an icon name the app does not know. No mock server is started,
 * so the API is whatever URL the run was given or a closed port.
 */
package kz.solvador.todo

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlacesTest : AppTest() {
    private fun stored() = io { db.placeDao().getAllPlacesImmediate() }

    /**
     * An empty name adds nothing. The stored count of 3 is the two seeded places plus the new one,
     * which has icon ic_home and no external IP because the lookup fails.
     */
    @Test
    fun addPlaceAfterFailedIpLookupAndIgnoreEmptyName() {
        val a = start()
        a.tap("Добавить")
        assertEquals("Новое место", dialog().title())
        dialog().answer(BUTTON_POSITIVE, "")
        a.tap("Добавить")
        dialog().answer(BUTTON_POSITIVE, "Дача")
        waitUntil { a.places().any { it.name == "Дача (0)" } }
        val p = stored().single { it.name == "Дача" }
        assertEquals("ic_home", p.icon_name)
        assertNull(p.external_ip)
        assertEquals(3, stored().size)
    }

    /**
     * The delete item must stay hidden for a place with an active task, in the all-tasks view and
     * on the grid. A place whose only task is soft-deleted counts as empty, and the first answer
     * cancels the deletion.
     */
    @Test
    fun deleteShowsOnlyForEmptyPlaceAndAsksFirst() {
        val a = start()
        task("gone", deleted = 1); task("work", place = "WORK")
        a.tap("Работа")
        waitUntil { a.tasks().size == 1 }
        assertFalse(a.menuItem(R.id.action_delete_place).isVisible)
        a.onBackPressed(); a.tap("Все задачи")
        waitUntil { a.tasks().size == 1 }
        assertFalse(a.menuItem(R.id.action_delete_place).isVisible)
        a.onBackPressed()
        assertFalse(a.menuItem(R.id.action_delete_place).isVisible)

        a.tap("Дом")
        waitUntil { a.menuItem(R.id.action_delete_place).isVisible }
        shadowOf(a).clickMenuItem(R.id.action_delete_place)
        assertEquals("Удалить место?", dialog().title())
        dialog().answer(BUTTON_NEGATIVE)
        shadowOf(a).clickMenuItem(R.id.action_delete_place)
        dialog().answer(BUTTON_POSITIVE)
        // After deletion the app is back on the grid, where the HOME tile is gone.
        waitUntil { a.title == "Локальный режим" && a.places().map { it.name } == listOf("Все задачи (1)", "Работа (1)", "Добавить") }
        assertEquals(listOf("WORK"), stored().map { it.id })
    }

    /**
     * An unknown icon name is rewritten to ic_home in storage, with the name kept. The adapter
     * itself shows ic_default and reports the place through its last callback.
     */
    @Test
    fun unknownIconShowsDefaultAndIsStoredAsHome() {
        val a = start()
        io { db.placeDao().insertPlace(Place("GARDEN", prefs.userId, "Сад", "ic_star")) }
        waitUntil { stored().single { it.id == "GARDEN" }.icon_name == "ic_home" }
        assertEquals("Сад", stored().single { it.id == "GARDEN" }.name)
        waitUntil { a.places().any { it.id == "GARDEN" && it.icon_name == "ic_home" } }

        val reported = mutableListOf<String>()
        val adapter = PlaceAdapter(listOf(Place("GARDEN", "u", "Сад", "ic_star")), {}, { reported += it.id })
        val holder = adapter.onCreateViewHolder(FrameLayout(a), 0).also { adapter.onBindViewHolder(it, 0) }
        assertEquals(R.drawable.ic_default, shadowOf(holder.binding.placeIcon.drawable).createdFromResId)
        assertEquals(listOf("GARDEN"), reported)
    }
}
