/*
 * On a broadcast, counts the tasks that are neither done nor deleted. If any remain, it posts a
 * reminder notification that opens MainActivity. The database read runs in an IO coroutine while
 * goAsync holds the broadcast open, and the notification is posted from the main thread.
 */
package kz.solvador.todo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val db = AppDatabase.getDatabase(context)

        // The database read runs off the main thread, and onReceive returns before it finishes;
        // goAsync keeps the broadcast, and so the process, alive until the coroutine ends.
        val pending = goAsync()
        // invokeOnCompletion runs whether the coroutine ends normally or throws, so pending.finish
        // is reached in either case.
        CoroutineScope(Dispatchers.IO).launch {
            // All tasks are loaded and filtered in memory below, so the count does not depend on
            // any DAO-side filter.
            val allTasks = db.taskDao().getAllTasksImmediate()

            // Считаем реальные активные задачи
            val count = allTasks.count { it.is_done == 0 && it.is_deleted == 0 }

            // With zero active tasks nothing is posted, and any earlier reminder is left as it
            // was.
            if (count > 0) {
                withContext(Dispatchers.Main) {
                    showNotification(context, count)
                }
            }
        }.invokeOnCompletion { pending.finish() }
    }

    private fun showNotification(context: Context, count: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "daily_reminders"

        // Notification channels exist only from API 26. Creating one that already exists only
        // refreshes its name and description, so repeating this on each reminder is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Ежедневные напоминания", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Уведомления о невыполненных задачах"
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Используем FLAG_IMMUTABLE
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK discards any existing activity stack, so a tap
            // starts MainActivity fresh.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this intent. An
        // explicit mutability flag such as FLAG_IMMUTABLE is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val text = "У вас $count невыполненных задач. Пора за дело?"

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_all)
            .setContentTitle("Планы на сегодня 📋")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // The fixed id 101 makes each new reminder replace the previous one instead of stacking.
        notificationManager.notify(101, builder.build())
    }
}
