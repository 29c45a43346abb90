package kz.solvador.todo

/**
 * count is filled from the "count" alias in getAllPlacesWithCount, so renaming either side breaks
 * the mapping.
 */
data class PlaceWithCount(
    @androidx.room.Embedded val place: Place,  // Связывает поля Place
    val count: Int // Это поле подтянется из SQL запроса автоматически
)
