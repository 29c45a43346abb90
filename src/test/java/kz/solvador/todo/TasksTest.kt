/*
 * Drives a place's task list: opening and sorting, the empty state, adding, toggling, editing and
 * swipe deletion. task() inserts straight into Room with an id equal to its title, so
 * storedTask(title) finds the row.
 */
package kz.solvador.todo

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TasksTest : AppTest() {
    /**
     * The expected order puts open tasks before done ones and newer updated_at first within each
     * group. Soft-deleted tasks never show, and the all-tasks view mixes every place.
     */
    @Test
    fun openShowsPlaceTasksSortedAndBackUpdatesGrid() {
        val a = start()
        task("done", done = 1, at = 3000); task("old", at = 1000); task("new", at = 2000)
        task("gone", deleted = 1); task("work", place = "WORK", at = 500)
        a.tap("Дом")
        waitUntil { a.title == "Дом" && a.tasks().size == 3 }
        assertEquals(listOf("new", "old", "done"), a.tasks().map { it.title })

        a.findViewById<View>(R.id.fabBack).performClick()
        // The tile count of 2 leaves out both the done task and the deleted task.
        waitUntil { a.places().any { it.name == "Дом (2)" } }
        a.tap("Все задачи")
        waitUntil { a.title == "Все задачи" && a.tasks().size == 4 }
        assertEquals(listOf("new", "old", "work", "done"), a.tasks().map { it.title })
    }

    @Test
    fun emptyPlaceShowsEmptyState() {
        val a = start()
        a.tap("Работа")
        waitUntil { a.findViewById<View>(R.id.emptyStateView).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.list().visibility)
    }

    /**
     * A task added inside a place takes that place's id and a trimmed title. One added from all
     * tasks goes to HOME, and a blank title adds nothing, so the table ends with 2 rows.
     */
    @Test
    fun addStoresTaskInOpenPlaceOrHomeAndIgnoresBlank() {
        val a = start()
        a.tap("Работа")
        a.findViewById<View>(R.id.fabAdd).performClick()
        assertEquals("Новая задача", dialog().title())
        dialog().answer(BUTTON_POSITIVE, "  Отчёт ")
        waitUntil { a.tasks().map { it.title } == listOf("Отчёт") }
        assertEquals("WORK", a.tasks().single().place_id)

        a.onBackPressed(); a.tap("Все задачи")
        a.findViewById<View>(R.id.fabAdd).performClick()
        dialog().answer(BUTTON_POSITIVE, "   ")
        a.findViewById<View>(R.id.fabAdd).performClick()
        dialog().answer(BUTTON_POSITIVE, "Хлеб")
        waitUntil { a.tasks().size == 2 }
        assertEquals("HOME", a.tasks().single { it.title == "Хлеб" }.place_id)
        assertEquals(2, io { db.taskDao().getAllTasksImmediate() }.size)
    }

    /**
     * Checking "first" marks it done with a newer updated_at, which moves it below the open task;
     * clicking its box again, now at row 1, sets it back to open.
     */
    @Test
    fun toggleFlipsDoneAndResorts() {
        val a = start()
        task("first", at = 2000); task("second", at = 1000)
        a.tap("Дом")
        waitUntil { a.tasks().size == 2 }
        a.row(0).itemView.findViewById<View>(R.id.checkDone).performClick()
        waitUntil { a.tasks().map { it.title } == listOf("second", "first") }
        assertEquals(1, storedTask("first").is_done)
        assertTrue(storedTask("first").updated_at > 2000)
        a.row(1).itemView.findViewById<View>(R.id.checkDone).performClick()
        waitUntil { storedTask("first").is_done == 0 }
    }

    /**
     * A blank answer keeps the title, and renaming changes the title but not the id, which stays
     * "Купить".
     */
    @Test
    fun editRenamesAndBlankKeepsTitle() {
        val a = start()
        task("Купить")
        a.tap("Дом")
        a.row(0).itemView.performClick()
        assertEquals("Редактировать", dialog().title())
        assertEquals("Купить", dialog().fields().single().text.toString())
        dialog().answer(BUTTON_POSITIVE, " ")
        a.row(0).itemView.performClick()
        dialog().answer(BUTTON_POSITIVE, "Купить молоко")
        waitUntil { a.tasks().single().title == "Купить молоко" }
        assertEquals("Купить молоко", storedTask("Купить").title)
    }

    /**
     * The swipe callback is pulled out of the ItemTouchHelper by reflection. On the grid a swipe
     * leaves the task untouched. In a task list it sets is_deleted to 1 and the tile count drops
     * to 0.
     */
    @Test
    fun swipeSoftDeletesTaskButNotOnGrid() {
        val a = start()
        task("one")
        val swipe = (a.list().getItemDecorationAt(0) as ItemTouchHelper).let { h ->
            ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(h) as ItemTouchHelper.Callback
        }
        swipe.onSwiped(a.row(1), ItemTouchHelper.LEFT)
        waitUntil { a.places().any { it.name == "Дом (1)" } }
        assertEquals(0, storedTask("one").is_deleted)

        a.tap("Дом")
        waitUntil { a.tasks().size == 1 }
        swipe.onSwiped(a.row(0), ItemTouchHelper.RIGHT)
        waitUntil { a.tasks().isEmpty() }
        assertEquals(1, storedTask("one").is_deleted)
        a.onBackPressed()
        waitUntil { a.places().any { it.name == "Дом (0)" } }
    }
}
