/*
 * loginUser body: credentials, anonymous_uuid, registration flag and device identity.
 */
package kz.solvador.todo

data class LoginRequest(
    val email: String,
    val pass: String,
    val anonymous_uuid: String,
    val is_registration: Boolean,
    val device_uuid: String,
    val device_name: String
)
