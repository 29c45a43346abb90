/*
 * loginUser reply; token stays null when the server sends none.
 */
package kz.solvador.todo

data class LoginResponse(
    val user_id: String,
    val message: String,
    val token: String? = null
)
