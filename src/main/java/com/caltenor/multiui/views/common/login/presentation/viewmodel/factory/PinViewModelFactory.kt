/*
 * Builds PinViewModel with the two repositories it needs, since the default ViewModel factory
 * cannot pass constructor arguments.
 */
package com.caltenor.multiui.views.common.login.presentation.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.caltenor.data.repository.login.PinRepositoryImpl
import com.caltenor.data.repository.login.SessionRepositoryImpl
import com.caltenor.multiui.views.common.login.presentation.viewmodel.PinViewModel

class PinViewModelFactory(
    private val pinRepository: PinRepositoryImpl,
    private val sessionRepository: SessionRepositoryImpl
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and a PinViewModel is always returned, so asking for another ViewModel
     * class fails with a ClassCastException at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PinViewModel(pinRepository, sessionRepository) as T
}
