/*
 * Validates PIN entry and deletes PINs for the login screen, publishing results through LiveData.
 * checkPin tests the inputs in a fixed order and reports the first failure as a localized Error.
 * It saves the PIN only for a new user whose two entries match. deletePin clears both the PIN and
 * the stored session for a user.
 */
package com.caltenor.multiui.views.common.login.presentation.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.caltenor.data.repository.login.PinRepositoryImpl
import com.caltenor.data.repository.login.SessionRepositoryImpl
import com.caltenor.multiui.R
import com.caltenor.multiui.managers.language.LanguageManager

class PinViewModel(
    private val pinRepository: PinRepositoryImpl,
    private val sessionRepository: SessionRepositoryImpl
) : ViewModel() {

    private val _response = MutableLiveData<PinResponse>()
    val response: LiveData<PinResponse> = _response

    private val _deletePin = MutableLiveData<Boolean>()
    val deletePin: LiveData<Boolean> = _deletePin

    // Usuario nuevo: dos PIN iguales de 4 cifras que se guardan. Usuario existente: el PIN guardado.
    fun checkPin(
        newUser: Boolean, pin: String?, repeatPin: String?,
        loginUser: String, userId: Long, name: String, surname1: String
    ) {
        val p = pin.orEmpty()
        val r = repeatPin.orEmpty()
        // Order matters. An existing user typing "12a4" gets the format error before any stored
        // PIN is hashed. The repeat PIN is checked only when newUser is true.
        val error = when {
            p.isEmpty() || (newUser && r.isEmpty()) -> R.string.pin_error_empty
            !isFourDigits(p) || (newUser && !isFourDigits(r)) -> R.string.pin_error_format
            newUser && p != r -> R.string.pin_error_mismatch
            !newUser && !pinRepository.isPin(userId, p) -> R.string.pin_error_wrong
            else -> null
        }
        if (error == null) {
            if (newUser) pinRepository.savePin(userId, p)
            // Set through value, so checkPin must be called on the main thread.
            _response.value = PinResponse.Success(p)
        } else {
            _response.value = PinResponse.Error(LanguageManager.sharedInstance().localize(error))
        }
    }

    // Borra el PIN y la sesión guardada del usuario; false si no había nada
    fun deletePin(userId: Long) {
        val pinDeleted = pinRepository.deletePin(userId)
        // Runs even when no PIN was deleted, so a session with no PIN is still removed.
        val sessionDeleted = sessionRepository.removeSession(userId)
        // True if either was removed: a PIN deleted with no session still gives true.
        _deletePin.value = pinDeleted || sessionDeleted
    }

    private fun isFourDigits(pin: String) = pin.length == 4 && pin.all { it in '0'..'9' }
}
