/*
 * Covers the first start without a server and the reopening of an existing database file.
 */
package kz.solvador.todo

import android.database.sqlite.SQLiteDatabase
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
    /**
     * A first start must create a user id and show four tiles, with the all-tasks tile spanning
     * two columns. A second start keeps the id and still stores only two places, so the all-tasks
     * and add tiles are not stored rows.
     */
    @Test
    fun startOfflineStoresUserSeedsPlacesAndShowsGrid() {
        val first = start()
        val uid = prefs.userId
        assertTrue(uid.isNotEmpty())
        assertEquals("Локальный режим", first.title)
        assertEquals(listOf("Все задачи (0)", "Дом (0)", "Работа (0)", "Добавить"), first.places().map { it.name })
        val grid = first.findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager
        assertEquals(listOf(2, 1, 1, 1), (0..3).map { grid.spanSizeLookup.getSpanSize(it) })

        start()
        assertEquals(uid, prefs.userId)
        assertEquals(2, io { db.placeDao().getAllPlacesImmediate() }.size)
    }

    @Test
    fun fileAtDeclaredSchemaVersionKeepsItsRows() {
        io { db.placeDao().insertPlace(Place("GARDEN", "u", "Сад", "ic_home")) }
        closeDb()
        val path = RuntimeEnvironment.getApplication().getDatabasePath("todo_database").path
        // Setting the file's version to 3 by hand; reopening must keep the inserted row.
        SQLiteDatabase.openDatabase(path, null, 0).apply { version = 3; close() }
        assertEquals(listOf("GARDEN"), io { db.placeDao().getAllPlacesImmediate() }.map { it.id })
    }
}
