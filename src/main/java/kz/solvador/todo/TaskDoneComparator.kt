package kz.solvador.todo

class TaskDoneComparator : Comparator<Task> {
    /**
     * Sorts ascending by is_done, so open tasks (0) come before done ones (1).
     */
    override fun compare(o1: Task, o2: Task) = compareValues(o1.is_done, o2.is_done)
}
