/*
 * User record with identity, team, face icon and role fields. isAdminSchool scans the roles for
 * the school admin role.
 */
package com.caltenor.crono.entities;

import com.caltenor.crono.entities.user.CronoRole;

import java.util.ArrayList;

/** Usuario (profesor, alumno...) con sus roles. */
public class CronoUser {

    public long identification;
    public String name;
    public String surname1;
    public String loginUser;
    public String teamId;
    public Boolean teamCaptain;
    public String urlIconFace;
    public String innerNameIconFace;
    public long timestamp;
    public ArrayList<CronoRole> roles = new ArrayList<>();

    /**
     * A null roles list and null entries are skipped. The scan stops at the first role whose
     * identification equals CronoRole.ROLE_ADMIN_SCHOOL.
     */
    public boolean isAdminSchool() {
        if (roles != null) {
            for (CronoRole role : roles) {
                if (role != null && role.identification == CronoRole.ROLE_ADMIN_SCHOOL) {
                    return true;
                }
            }
        }
        return false;
    }
}
