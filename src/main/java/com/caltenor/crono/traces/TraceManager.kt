/*
 * Defines the trace operations and one implementation. Stored-trace queries and upload-flag
 * updates go to TraceLocalManager, and sends go to TraceRemoteManager. Sending depends on the
 * TraceMode argument. REMOTE issues the HTTP request and reports through the callback. LOCAL
 * answers the callback at once with an Error carrying a fixed message. Marking a trace as uploaded
 * after a Success is left to the caller, through updateTraceUpload.
 */
package com.caltenor.crono.traces

import com.caltenor.crono.core.storage.dao.TraceDB

/**
 * Queries return synchronously; send results arrive only through the callback, never as a return
 * value.
 */
interface TraceManager {
    fun getUnsentTracesStateByUserId(userId: String, uploaded: Boolean): List<TraceDB>
    fun getAllUnsentTracesStatementByUserId(userId: String, uploaded: Boolean): List<TraceDB>
    fun getAllUnsentTraces(uploaded: Boolean): List<TraceDB>
    fun getAllUnsentStatementTraces(uploaded: Boolean): List<TraceDB>
    fun updateTraceUpload(trace: TraceDB, uploaded: Boolean): Boolean

    fun putStateTrace(mode: TraceMode, activityId: String, agent: String, content: String, trace: TraceDB?,
                      basedActivity: String?, callback: (TraceResponse) -> Unit)

    fun postStatementTrace(mode: TraceMode, content: String, trace: TraceDB?, basedActivity: String?,
                           callback: (TraceResponse) -> Unit)
}

/**
 * Holds no state of its own: every call goes to one of the two managers passed at construction.
 */
class TraceManagerImpl(private val remote: TraceRemoteManager, private val local: TraceLocalManager) : TraceManager {
    override fun getUnsentTracesStateByUserId(userId: String, uploaded: Boolean) = local.getUnsentTracesStateByUserId(userId, uploaded)
    override fun getAllUnsentTracesStatementByUserId(userId: String, uploaded: Boolean) = local.getAllUnsentTracesStatementByUserId(userId, uploaded)
    override fun getAllUnsentTraces(uploaded: Boolean) = local.getAllUnsentTraces(uploaded)
    override fun getAllUnsentStatementTraces(uploaded: Boolean) = local.getAllUnsentStatementTraces(uploaded)
    override fun updateTraceUpload(trace: TraceDB, uploaded: Boolean) = local.updateTraceUpload(trace, uploaded)

    // En modo LOCAL la traza queda en la tabla sin enviar
    override fun putStateTrace(mode: TraceMode, activityId: String, agent: String, content: String, trace: TraceDB?,
                               basedActivity: String?, callback: (TraceResponse) -> Unit) {
        // With LOCAL the callback runs on the calling thread before this method returns. With
        // REMOTE it runs later, from the HTTP client's callback thread.
        if (mode == TraceMode.REMOTE) remote.putState(activityId, agent, content, basedActivity, callback)
        else callback(TraceResponse.Error(LOCAL_ONLY))
    }

    override fun postStatementTrace(mode: TraceMode, content: String, trace: TraceDB?, basedActivity: String?,
                                    callback: (TraceResponse) -> Unit) {
        // Same mode rule as putStateTrace; here only the content goes to the request.
        if (mode == TraceMode.REMOTE) remote.postStatements(content, callback)
        else callback(TraceResponse.Error(LOCAL_ONLY))
    }

    private companion object {
        /**
         * Sent as TraceResponse.Error, so a caller that only checks for Success treats LOCAL mode
         * as a failed send.
         */
        const val LOCAL_ONLY = "Modo local: la traza no se envía"
    }
}
