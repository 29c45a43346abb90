/*
 * registerDevice body linking a device UUID and name to user_id.
 */
package kz.solvador.todo

data class DeviceRequest(
    val user_id: String,
    val device_uuid: String,
    val device_name: String
)
