package kz.solvador.todo

import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID

class Prefs(context: Context) {
    private val sharedPrefs = context.getSharedPreferences("todo_prefs", Context.MODE_PRIVATE)

    var userId: String
        get() = sharedPrefs.getString("user_id", "") ?: ""
        set(id) {
            // Empty ids are dropped silently, so the id can only be cleared through clearUser; the
            // email and token setters do accept empty strings.
            if (id.isEmpty()) return // Не перезаписываем ID пустотой
            Log.d("PREFS_DEBUG", "setUserId: Saving ID $id")
            sharedPrefs.edit().putString("user_id", id).commit()
        }

    var userEmail: String
        get() = sharedPrefs.getString("user_email", "") ?: ""
        set(email) {
            sharedPrefs.edit().putString("user_email", email).commit()
        }

    var apiToken: String
        get() = sharedPrefs.getString("api_token", "") ?: ""
        set(token) {
            Log.d("PREFS_DEBUG", "setApiToken: New token saved")
            sharedPrefs.edit().putString("api_token", token).commit()
        }

    // device_uuid генерируем ОДИН РАЗ и ЗАПИСЫВАЕМ в ЛОКАЛЬНУЮ память устройства
    fun getDeviceUuid(): String {
        var uuid = sharedPrefs.getString("device_uuid", "")
        if (uuid.isNullOrEmpty()) {
            // For example, the model "Pixel 7" gives "Pixel_7_" followed by a random UUID, and
            // later calls return that stored value.
            val model = Build.MODEL.replace(" ", "_")
            // Добавляем случайный UUID к модели, чтобы исключить коллизии ID
            uuid = "${model}_${UUID.randomUUID()}"
            sharedPrefs.edit().putString("device_uuid", uuid).commit()
            Log.d("PREFS_DEBUG", "Generated UNIQUE DeviceUuid: $uuid")
        }
        return uuid
    }

    fun clearUser() {
        sharedPrefs.edit()
            .remove("user_id")
            .remove("user_email")
            .remove("api_token")
            .commit()
        Log.d("PREFS_DEBUG", "User cleared, device_uuid preserved")
    }
}
