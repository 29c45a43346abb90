/*
 * Room access to the places table. Inserts replace any row with the same key, and the Flow and
 * LiveData queries re-emit whenever the table changes. The remaining queries look places up by id,
 * by a substring of a Wi-Fi MAC, Bluetooth MAC or external IP, or by update time for syncing.
 */
package kz.solvador.todo

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlace(place: Place)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaces(places: List<Place>)

    @Delete
    suspend fun deletePlace(place: Place)

    @Query("SELECT * FROM places ORDER BY name ASC")
    fun getAllPlaces(): Flow<List<Place>>

    /**
     * This query is neither suspend nor observable, so it blocks its caller; Room rejects it on
     * the main thread unless main-thread queries are allowed.
     */
    @Query("SELECT * FROM places")
    fun getAllPlacesImmediate(): List<Place>

    @Query("DELETE FROM places")
    suspend fun deleteAllPlaces()

    @Query("SELECT * FROM places WHERE id = :id LIMIT 1")
    suspend fun getPlaceById(id: String): Place?

    @Query("SELECT * FROM places WHERE (wifi_mac LIKE '%' || :mac || '%')")
    suspend fun getPlaceByWifi(mac: String): Place?

    @Query("SELECT * FROM places WHERE (bt_mac LIKE '%' || :mac || '%')")
    suspend fun getPlaceByBt(mac: String): Place?

    @Query("SELECT COUNT(id) FROM places")
    suspend fun getPlacesCount(): Int

    /**
     * MAX over an empty table yields NULL, hence the nullable Long.
     */
    @Query("SELECT MAX(updated_at) FROM places")
    suspend fun getLastUpdateTime(): Long?

    @Query("SELECT * FROM places WHERE updated_at > :lastSync")
    suspend fun getModifiedPlaces(lastSync: Long): List<Place>

    @Query("SELECT * FROM places WHERE (external_ip LIKE '%' || :ip || '%') LIMIT 1")
    suspend fun getPlaceByExternalIp(ip: String): Place?

    // Места со счетчиком активных задач
    @Transaction
    @Query("""
        SELECT *, 
        (SELECT COUNT(*) FROM tasks WHERE tasks.place_id = places.id AND is_done = 0 AND is_deleted = 0) as count 
        FROM places 
        ORDER BY id = 'ALL' DESC, count DESC
    """)
    /**
     * The count alias from the subquery fills PlaceWithCount.count. The expression id = 'ALL' is 1
     * for that row, so DESC puts it first, followed by places with more open tasks.
     */
    fun getAllPlacesWithCount(): LiveData<List<PlaceWithCount>>

    /**
     * There is no WHERE clause, so every place row gets the new user_id.
     */
    @Query("UPDATE places SET user_id = :newUserId")
    suspend fun updateUserIdForAll(newUserId: String)
}
