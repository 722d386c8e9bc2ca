/*
 * Checks PinViewModel.checkPin against the real repository and data sources, reading the response
 * LiveData after each call. The cases run in order on one view model, so the PIN saved by the
 * successful new-user call is what later existing-user checks compare against, until deletePin
 * removes it.
 */
package com.caltenor.multiui.views.common.login.presentation.viewmodel

import com.caltenor.data.datasource.local.login.PinDataSourceImpl
import com.caltenor.data.datasource.local.login.SessionDataSourceImpl
import com.caltenor.data.repository.login.PinRepositoryImpl
import com.caltenor.data.repository.login.SessionRepositoryImpl
import com.caltenor.multiui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinViewModelTest {
    @Test
    fun pinRules() {
        val vm = PinViewModel(PinRepositoryImpl(PinDataSourceImpl()), SessionRepositoryImpl(SessionDataSourceImpl()))
        fun check(newUser: Boolean, pin: String?, repeat: String?): PinResponse? {
            vm.checkPin(newUser, pin, repeat, "aruiz", 7L, "Ana", "Ruiz")
            return vm.response.value
        }
        fun error(id: Int) = PinResponse.Error(RuntimeEnvironment.getApplication().getString(id))
        // Emptiness is checked first: a null PIN or an empty repeat gives the empty error.
        assertEquals(error(R.string.pin_error_empty), check(true, null, "1234"))
        assertEquals(error(R.string.pin_error_empty), check(true, "1234", ""))
        // The format requires four digits, and a repeat of another length fails the format check
        // before the mismatch check.
        assertEquals(error(R.string.pin_error_format), check(true, "123", "123"))
        assertEquals(error(R.string.pin_error_format), check(true, "12a4", "12a4"))
        assertEquals(error(R.string.pin_error_format), check(true, "1234", "12345"))
        assertEquals(error(R.string.pin_error_mismatch), check(true, "1234", "4321"))
        // Before any PIN is saved for user 7, an existing-user check answers wrong.
        assertEquals(error(R.string.pin_error_wrong), check(false, "1234", null))
        assertEquals(PinResponse.Success("1234"), check(true, "1234", "1234"))
        assertEquals(error(R.string.pin_error_wrong), check(false, "4321", null))
        vm.deletePin(7L)
        // deletePin reports true for user 7, whose PIN exists, and false for user 99, which has
        // none.
        assertEquals(true, vm.deletePin.value)
        assertEquals(error(R.string.pin_error_wrong), check(false, "1234", null))
        vm.deletePin(99L)
        assertEquals(false, vm.deletePin.value)
    }
}
