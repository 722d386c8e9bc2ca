/*
 * Converts group activity and team value objects into database rows, flattening student lists to
 * id lists: [-1, 5, -2, 9] becomes [5, 9], and a null list becomes empty. Each team row is tied to
 * its activity by the activity's identifier.
 */
package com.caltenor.crono.core.storage

import com.caltenor.crono.core.storage.dao.CronoGroupActivityDB
import com.caltenor.crono.core.storage.dao.CronoTeamDB
import com.caltenor.crono.entities.CronoGroupActivityVO
import com.caltenor.crono.entities.CronoTeamVO
import com.caltenor.crono.entities.CronoUser

object CronoActivityGroupMapper {

    /* Ids de alumnos sin las filas de cabecera (-1 equipo, -2 sin equipo) */
    private fun studentIds(students: List<CronoUser>?): List<Long> =
        students.orEmpty().map { it.identification }.filter { it != -1L && it != -2L }

    fun cronoTeamVoToCronoTeamDb(team: CronoTeamVO, activityIdentifier: String): CronoTeamDB =
        CronoTeamDB(team.identifier, activityIdentifier, team.title, team.captain, studentIds(team.students))

    /**
     * Null teams give no team rows, and a null activity identifier is stored on each team as an
     * empty string.
     */
    fun cronoGroupActivityVoToCronoGroupActivityDb(vo: CronoGroupActivityVO): CronoGroupActivityDB =
        CronoGroupActivityDB(
            vo.identifier, vo.userId, vo.classId, vo.title, vo.description, vo.date,
            vo.teams.orEmpty().map { cronoTeamVoToCronoTeamDb(it, vo.identifier.orEmpty()) },
            studentIds(vo.withoutTeam)
        )
}
