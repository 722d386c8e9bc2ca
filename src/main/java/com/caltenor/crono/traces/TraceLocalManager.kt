/*
 * Reads and updates stored traces through the shared CronoStorageManager. Each query passes
 * getTraces the user id, the TraceType name as a string, and the uploaded flag. The methods
 * without a user or a type pass null in that place.
 */
package com.caltenor.crono.traces

import com.caltenor.crono.core.storage.CronoStorageManager
import com.caltenor.crono.core.storage.dao.TraceDB

// Trazas guardadas en la tabla de trazas (uploaded = false: pendientes de envio)
class TraceLocalManager {
    /**
     * A getter, so the singleton is fetched again on every call instead of being captured once.
     */
    private val storage get() = CronoStorageManager.sharedInstance()

    /**
     * The uploaded argument alone picks the filter, whatever the method name says.
     */
    fun getUnsentTracesStateByUserId(userId: String, uploaded: Boolean): List<TraceDB> =
        storage.getTraces(userId, TraceType.STATE.name, uploaded)

    fun getAllUnsentTracesStatementByUserId(userId: String, uploaded: Boolean): List<TraceDB> =
        storage.getTraces(userId, TraceType.STATEMENT.name, uploaded)

    fun getAllUnsentTraces(uploaded: Boolean): List<TraceDB> = storage.getTraces(null, null, uploaded)

    fun getAllUnsentStatementTraces(uploaded: Boolean): List<TraceDB> =
        storage.getTraces(null, TraceType.STATEMENT.name, uploaded)

    // Guarda el resultado del envio (fecha y codigo los pone quien llama)
    fun updateTraceUpload(trace: TraceDB, uploaded: Boolean): Boolean {
        // The flag is set on the passed object before saving, so the caller's instance changes
        // even when updateTrace returns false.
        trace.uploaded = uploaded
        return storage.updateTrace(trace)
    }
}
