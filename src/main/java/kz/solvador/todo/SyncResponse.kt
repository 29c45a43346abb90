package kz.solvador.todo

// Задачи пользователя после слияния на сервере
data class SyncResponse(
    val tasks: List<Task>
)
