/*
 * View object for a group activity that holds full CronoTeamVO and CronoUser objects, whereas the
 * stored row CronoGroupActivityDB keeps team rows and bare ids for students without a team.
 */
package com.caltenor.crono.entities;

import java.util.List;

/** Actividad de grupo de una clase: equipos y alumnos sin equipo. */
public class CronoGroupActivityVO {

    public String identifier;
    public long userId;
    public Long classId;
    public String title;
    public String description;
    public long date;
    public List<CronoTeamVO> teams;
    public List<CronoUser> withoutTeam;

    /**
     * Stores the given list references directly, so later changes to those lists show through this
     * object.
     */
    public CronoGroupActivityVO(String identifier, long userId, Long classId, String title, String description, long date,
                                List<CronoTeamVO> teams, List<CronoUser> withoutTeam) {
        this.identifier = identifier;
        this.userId = userId;
        this.classId = classId;
        this.title = title;
        this.description = description;
        this.date = date;
        this.teams = teams;
        this.withoutTeam = withoutTeam;
    }
}
