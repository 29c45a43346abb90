package kz.solvador.todo

/**
 * Body for syncPlaces; the reply is the user's places as the server holds them.
 */
data class SyncPlacesRequest(
    val user_id: String,
    val token: String,
    val places: List<Place>
)
