/*
 * Retrofit endpoints: each suspending POST sends one request object as its body and returns the
 * raw Response for callers to check.
 */
package kz.solvador.todo

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    // Отправка пачки задач на сервер
    @POST("sync.php")
    suspend fun syncTasks(@Body request: SyncRequest): Response<SyncResponse>

    @POST("auth.php")
    suspend fun loginUser(@Body request: LoginRequest): Response<LoginResponse>

    // Окончательное удаление аккаунта
    @POST("delete_account.php")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): Response<Unit>

    @POST("register_device.php")
    suspend fun registerDevice(@Body request: DeviceRequest): Response<DeviceResponse>

    /**
     * Answers with a list of Place rows rather than a wrapper object.
     */
    @POST("sync_places.php")
    suspend fun syncPlaces(@Body request: SyncPlacesRequest): Response<List<Place>>
}
