/*
 * Mutable record of one sync issue: a numeric type, an optional error, and the sync id that
 * CronoManagerSynchroIssues groups it by.
 */
package com.caltenor.crono.synchronization.issues;

import com.caltenor.crono.entities.CronoError;

/** Incidencia de una sincronización: tipo, error y sincronización a la que pertenece. */
public class CronoSynchroIssue {

    public int type;
    public CronoError error;
    public Integer syncId;

    public CronoSynchroIssue(int type, CronoError error, Integer syncId) {
        this.type = type;
        this.error = error;
        this.syncId = syncId;
    }
}
