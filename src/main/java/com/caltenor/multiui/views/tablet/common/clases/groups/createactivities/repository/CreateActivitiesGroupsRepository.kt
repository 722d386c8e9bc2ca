/*
 * Stores group activities locally through CronoStorageManager and sends them to the external
 * server. The save and the send run on Dispatchers.IO, so callers can suspend from the main
 * thread. removeDependenciesForGroupActivity does not suspend and runs on the caller's thread. A
 * remote send never throws to the caller: exceptions and non-2xx replies are only logged.
 */
package com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.repository

import com.caltenor.crono.core.logger.CronoLogManager
import com.caltenor.crono.core.networking.client.CronoWSClient
import com.caltenor.crono.core.storage.CronoStorageManager
import com.caltenor.crono.core.storage.dao.CronoGroupActivityDB
import com.caltenor.crono.core.utils.JSONUtils
import com.caltenor.crono.entities.educational.CronoClass
import com.caltenor.crono.synchronization.CronoReachability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/* Guarda las actividades de grupo en la base de datos local y las envia al servidor central */
class CreateActivitiesGroupsRepository {

    /* Borra los equipos guardados de la actividad */
    fun removeDependenciesForGroupActivity(id: String) {
        // A blocking database call on whatever thread calls it.
        CronoStorageManager.sharedInstance().removeTeamsForGroupActivity(id)
    }

    suspend fun saveOrUpdateActivityGroupToDatabase(row: CronoGroupActivityDB): Boolean =
        withContext(Dispatchers.IO) { CronoStorageManager.sharedInstance().saveOrUpdateGroupActivity(row) }

    /* POST <central>/groupactivities con la actividad en JSON (la clase ya va en row.classId); los fallos solo se registran */
    suspend fun saveOrUpdateActivityGroupToRemote(row: CronoGroupActivityDB, selectedClass: CronoClass?) =
        withContext(Dispatchers.IO) {
            try {
                // Read at send time, so the current external server is used.
                val base = CronoWSClient.noSlash(CronoReachability.sharedInstance().externalServer.baseUrl.toString())
                val request = Request.Builder().url("$base/groupactivities")
                    .post(JSONUtils.toJson(row).toRequestBody(CronoWSClient.JSON)).build()
                // execute blocks the IO thread until the reply arrives, and use closes the
                // response.
                CronoWSClient.http(30).newCall(request).execute().use {
                    if (!it.isSuccessful) CronoLogManager.sharedInstance().warning("Actividad de grupo no enviada: HTTP ${it.code}")
                }
            } catch (e: Exception) {
                // Catches every exception, including URL and serialization errors. The function
                // then returns just as on success, so callers cannot tell the outcome.
                CronoLogManager.sharedInstance().error(e)
            }
        }
}
