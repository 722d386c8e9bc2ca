/*
 * Holds the signed-in user's state: user, token, school, active level, logged role and last
 * synchronization details. All of it goes through plain getters and setters with no checks.
 */
package com.caltenor.crono.entities;

import com.caltenor.crono.entities.educational.CronoLevel;
import com.caltenor.crono.entities.user.CronoRole;

/** Sesión de un usuario: token, colegio, nivel activo, rol y última sincronización. */
public class CronoSession {

    private CronoUser user;
    private String token;
    private CronoLevel activeLevel;
    private CronoSchool school;
    private CronoRole loggedRole;
    /**
     * lastSynchronization and lastNameSynchronizationDevice have setters but no getters here, so
     * they are read only by field access, such as the field-based mapping in JSONUtils.
     */
    private long lastSynchronization;
    private String lastNameSynchronizationDevice;

    public CronoUser getUser() {
        return user;
    }

    public void setUser(CronoUser user) {
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public CronoLevel getActiveLevel() {
        return activeLevel;
    }

    public void setActiveLevel(CronoLevel activeLevel) {
        this.activeLevel = activeLevel;
    }

    public CronoSchool getSchool() {
        return school;
    }

    public void setSchool(CronoSchool school) {
        this.school = school;
    }

    public CronoRole getLoggedRole() {
        return loggedRole;
    }

    public void setLoggedRole(CronoRole loggedRole) {
        this.loggedRole = loggedRole;
    }

    /**
     * Stays 0 until set, since the field is a primitive long.
     */
    public void setLastSynchronization(long lastSynchronization) {
        this.lastSynchronization = lastSynchronization;
    }

    public void setLastNameSynchronizationDevice(String lastNameSynchronizationDevice) {
        this.lastNameSynchronizationDevice = lastNameSynchronizationDevice;
    }
}
