package com.caltenor.crono.core.storage.dao

/* Fila de la tabla teams */
data class CronoTeamDB(
    var identifier: String?,
    var activityIdentifier: String,
    var title: String?,
    var captain: Long?,
    var studentIds: List<Long>
)
