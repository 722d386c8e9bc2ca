/*
 * Appends one timestamped line per message to the type's file in files/logs, creating the folder
 * on demand and using the device's default time zone.
 */
package com.caltenor.common.utils

import android.content.Context
import com.caltenor.common.logger.LoggerType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Registro en ficheros de texto (files/logs/<tipo>.log), una linea con fecha por mensaje
class CustomLogger(private val context: Context) {

    fun provideContext(): Context = context

    /**
     * Locked per instance so two threads' lines don't interleave within one logger.
     */
    @Synchronized
    fun writeDataInDocument(type: LoggerType, message: String) {
        val folder = File(context.filesDir, "logs").apply { mkdirs() }
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        File(folder, type.fileName).appendText("$time $message\n")
    }
}
