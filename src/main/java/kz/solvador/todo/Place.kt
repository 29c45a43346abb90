/*
 * Room entity for the places table: a user's named place with optional coordinates, wifi_mac,
 * bt_mac and external_ip, and updated_at defaulting to construction time.
 */
package kz.solvador.todo

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "places")
data class Place(
    @PrimaryKey val id: String,
    val user_id: String,
    val name: String,
    val icon_name: String = "ic_home",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val wifi_mac: String? = null,
    val bt_mac: String? = null,
    val external_ip: String? = null,
    val updated_at: Long = System.currentTimeMillis()
)
