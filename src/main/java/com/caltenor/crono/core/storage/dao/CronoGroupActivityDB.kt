package com.caltenor.crono.core.storage.dao

/* Fila de la tabla group_activities con sus equipos */
data class CronoGroupActivityDB(
    var identifier: String?,
    var userId: Long,
    var classId: Long?,
    var title: String?,
    var description: String?,
    var date: Long,
    var teams: List<CronoTeamDB>,
    var withoutTeamIds: List<Long>
)
