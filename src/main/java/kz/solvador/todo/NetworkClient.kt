package kz.solvador.todo

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {
    /**
     * The API's base URL is the system property "todo.api.url", read on each access; by default
     * it is the API stand-in on this machine (stubs/api_server.py on port 8080).
     */
    val api: ApiService
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("todo.api.url", "http://127.0.0.1:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}
