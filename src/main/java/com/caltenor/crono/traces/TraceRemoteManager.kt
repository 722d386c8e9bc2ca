/*
 * Sends traces over HTTP to an lrs path under the current external server's base URL. putState
 * builds a PUT and postStatements a POST, each with a JSON body. send adds the xAPI version header
 * and enqueues the call on the client from CronoWSClient.http(30). It then turns the outcome into
 * a TraceResponse for the callback, which runs on the HTTP client's thread, not the caller's.
 */
package com.caltenor.crono.traces

import com.caltenor.crono.core.networking.client.CronoWSClient
import com.caltenor.crono.synchronization.CronoReachability
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

// Envio al LRS (estilo xAPI) del servidor central: <central>/lrs/
class TraceRemoteManager {

    /**
     * Recomputed on each access, so a change of external server takes effect on the next send.
     */
    private val lrsEndpoint: String
        get() = CronoWSClient.noSlash(CronoReachability.sharedInstance().externalServer.baseUrl.toString()) + "/lrs/"

    // PUT <lrs>activities/state?activityId=..&agent=..(&stateId=basedActivity) con el contenido
    fun putState(activityId: String, agent: String, content: String, basedActivity: String?, callback: (TraceResponse) -> Unit) {
        // Read once and reused for both the URL and the Success value, so the reported endpoint is
        // the one the request went to.
        val lrs = lrsEndpoint
        // toHttpUrl throws IllegalArgumentException if the endpoint is not a valid http or https
        // URL. addQueryParameter percent-encodes each value.
        val url = "${lrs}activities/state".toHttpUrl().newBuilder()
            .addQueryParameter("activityId", activityId)
            .addQueryParameter("agent", agent)
            .apply { if (basedActivity != null) addQueryParameter("stateId", basedActivity) }
            .build()
        send(Request.Builder().url(url).put(content.toRequestBody(CronoWSClient.JSON)), lrs, callback)
    }

    // POST <lrs>statements con el array JSON de sentencias
    fun postStatements(content: String, callback: (TraceResponse) -> Unit) {
        val lrs = lrsEndpoint
        send(Request.Builder().url("${lrs}statements").post(content.toRequestBody(CronoWSClient.JSON)), lrs, callback)
    }

    private fun send(builder: Request.Builder, lrs: String, callback: (TraceResponse) -> Unit) {
        val request = builder.header("X-Experience-API-Version", "1.0.3").build()
        CronoWSClient.http(30).newCall(request).enqueue(object : Callback {
            // Network failures and cancellations arrive here; an exception without a message falls
            // back to its toString.
            override fun onFailure(call: Call, e: IOException) = callback(TraceResponse.Error(e.message ?: e.toString()))

            override fun onResponse(call: Call, response: Response) {
                // use closes the response right after the status code is read; the body is never
                // read.
                val code = response.use { it.code }
                // Any 2xx counts: 204 gives Success(lrs), while 409 gives Error("HTTP 409").
                callback(if (code in 200..299) TraceResponse.Success(lrs) else TraceResponse.Error("HTTP $code"))
            }
        })
    }
}
