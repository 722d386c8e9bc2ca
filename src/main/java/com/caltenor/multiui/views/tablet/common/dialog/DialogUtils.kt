/*
 * Shows text as a long Toast. The type is accepted but changes nothing, as Error is the only kind.
 */
package com.caltenor.multiui.views.tablet.common.dialog

import android.content.Context
import android.widget.Toast

object DialogUtils {

    enum class ToastType { Error }

    // De momento solo hay avisos de error: se muestran en un toast largo
    fun showToast(context: Context, text: String, type: ToastType) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
