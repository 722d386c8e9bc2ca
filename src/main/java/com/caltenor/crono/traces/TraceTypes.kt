/*
 * Mode, kind and result types for trace sending. The mode decides whether anything is sent, and
 * the kind's name is the string type filter used in storage queries.
 */
package com.caltenor.crono.traces

// Destino de la traza: solo local (no se envia) o remoto (LRS)
enum class TraceMode { LOCAL, REMOTE }

// Estado xAPI (PUT activities/state) o sentencias (POST statements)
enum class TraceType { STATE, STATEMENT }

sealed class TraceResponse {
    data class Success(val lrsEndpoint: String) : TraceResponse() {
        // Endpoint del LRS sin la barra final
        val noSlashLRSEndpoint: String get() = lrsEndpoint.removeSuffix("/")
    }

    data class Error(val message: String) : TraceResponse()
}
