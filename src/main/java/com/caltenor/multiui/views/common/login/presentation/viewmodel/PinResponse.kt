/*
 * Success carries the accepted PIN; Error carries a message that is already localized.
 */
package com.caltenor.multiui.views.common.login.presentation.viewmodel

// Resultado de comprobar o crear el PIN
sealed class PinResponse {
    data class Success(val pin: String) : PinResponse()
    data class Error(val error: String) : PinResponse()
}
