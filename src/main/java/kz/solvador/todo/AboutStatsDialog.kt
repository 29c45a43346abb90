/*
 * Shows a dialog with the given total and completed task counts, reporting the cloud as connected
 * only when the stored API token is non-empty.
 */
package kz.solvador.todo

import androidx.appcompat.app.AlertDialog

internal fun MainActivity.showAboutStatsDialog(total: Int, completed: Int) {
    AlertDialog.Builder(this, R.style.AppTheme_Dialog)
        .setTitle("ToDo List v1.1")
        .setMessage("Разработчик: Example Dev\n\nСтатистика:\nВсего задач создано: $total\nВыполнено: $completed\n\nОблако: ${if (prefs.apiToken.isNotEmpty()) "Подключено" else "Офлайн"}")
        .setPositiveButton("ОК", null).show()
}
