/*
 * Team of a group activity: id, title, student list and captain id.
 */
package com.caltenor.crono.entities;

import java.util.ArrayList;
import java.util.List;

/** Equipo de una actividad de grupo (la primera fila de students puede ser la cabecera). */
public class CronoTeamVO {

    public String identifier;
    public String title;
    /**
     * Starts as an empty list, so adding students needs no null check.
     */
    public List<CronoUser> students = new ArrayList<>();
    public Long captain;
}
