/*
 * Role of a user, parsed by CronoProcessorUtil.getRoles, with the school administrator id kept as
 * a constant.
 */
package com.caltenor.crono.entities.user;

/** Rol de un usuario. Ids conocidos: 16 alumno, 18 profesor, 26 curso (grade), 17 administrador del colegio. */
public class CronoRole {

    public static final long ROLE_ADMIN_SCHOOL = 17;

    public long identification;
    public String name;

    public long getIdentification() {
        return identification;
    }
}
