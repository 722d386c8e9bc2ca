/*
 * Writes boolean flags to a private preferences file named secure_preferences. commit writes
 * synchronously, and put does not report whether it succeeded.
 */
package com.caltenor.multiui.commons

import android.content.Context

/** Indicadores de seguridad en un fichero de preferencias propio: se conservan entre arranques. */
class SecurePreferences(context: Context) {

    private val preferences = context.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE)

    fun put(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).commit()
    }
}
