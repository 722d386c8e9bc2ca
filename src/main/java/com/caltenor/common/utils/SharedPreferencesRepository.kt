/*
 * String get, set and remove over one private preferences file; writes use apply, so they show at
 * once in memory and reach disk later.
 */
package com.caltenor.common.utils

import android.content.Context

/* Ajustes de la app (fichero de SharedPreferences "crono_preferences"); lo entrega Koin */
class SharedPreferencesRepository(context: Context) {

    private val preferences = context.getSharedPreferences("crono_preferences", Context.MODE_PRIVATE)

    /**
     * A null value removes the key.
     */
    fun setStringToSharedPreferences(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun getStringFromSharedPreferences(key: String): String? = preferences.getString(key, null)

    fun removeFromSharedPreferences(key: String) {
        preferences.edit().remove(key).apply()
    }
}
