package com.caltenor.crono.core.storage.dao

import java.util.Date

/* Fila de la tabla traces */
data class TraceDB(
    var id: Long,
    var userId: String,
    var agent: String,
    var activityId: String,
    var traceType: String,
    var resourceType: String?,
    var content: String,
    var uploaded: Boolean,
    var dateUpload: Date?,
    var code: String?
)
