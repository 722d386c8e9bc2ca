/*
 * Process-wide singleton that turns string resource ids into text, using the context given to
 * init.
 */
package com.caltenor.multiui.managers.language

import android.content.Context

// Textos de la app en el idioma de sus recursos
class LanguageManager private constructor() {

    /**
     * lateinit, so calling localize before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    // UnoiApplication lo llama al arrancar (otra vez con cada nueva Application)
    fun init(context: Context) {
        this.context = context
    }

    fun localize(id: Int): String = context.getString(id)

    companion object {
        private val instance = LanguageManager()

        @JvmStatic
        fun sharedInstance() = instance
    }
}
