/*
 * Confirmation dialog whose texts and listener are set through setters before it is shown.
 * onCreateDialog then reads them once to build the AlertDialog. They live in plain fields, not in
 * fragment arguments or saved state, so an instance the system recreates starts with all of them
 * null.
 */
package com.caltenor.multiui.views.tablet.common.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

// Diálogo de confirmación con título, mensaje y botones aceptar/cancelar
class GenericDialog : DialogFragment() {

    interface GenericDialogListener {
        fun onAcceptClick()
        fun onCancelClick()
    }

    private var title: String? = null
    private var message: String? = null
    private var acceptText: String? = null
    private var cancelText: String? = null
    private var listener: GenericDialogListener? = null

    fun setTitleText(text: String) { title = text }
    fun setMessageText(text: String) { message = text }
    fun setAcceptText(text: String) { acceptText = text }
    fun setCancelText(text: String) { cancelText = text }
    fun setListener(listener: GenericDialogListener) { this.listener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(acceptText) { _, _ -> listener?.onAcceptClick() }
            .setNegativeButton(cancelText) { _, _ -> listener?.onCancelClick() }
            .create()
}
