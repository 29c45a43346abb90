package kz.solvador.todo

// Ответ сервера на регистрацию устройства
data class DeviceResponse(
    val status: String,
    val token: String? = null
)
