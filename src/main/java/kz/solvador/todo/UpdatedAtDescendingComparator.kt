/*
 * Orders tasks by the wrapped comparator and breaks its ties by putting the most recently updated
 * task first.
 */
package kz.solvador.todo

class UpdatedAtDescendingComparator(private val comparator: Comparator<Task>) : Comparator<Task> {
    override fun compare(a: Task, b: Task): Int {
        val base = comparator.compare(a, b)
        if (base != 0) return base
        return compareValues(b.updated_at, a.updated_at)
    }
}
