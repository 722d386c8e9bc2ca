/*
 * Adds int status and syncId fields to a typed CronoEvent; the constructor without data delegates
 * with data set to null.
 */
package com.caltenor.crono.communication.event.types;

/** Estado de una sincronización (o de uno de sus subprocesos). */
public class CronoEventSynchronization extends CronoEvent {

    public int status;
    public int syncId;

    public CronoEventSynchronization(EventType type, int status, int syncId) {
        this(type, null, status, syncId);
    }

    public CronoEventSynchronization(EventType type, Object data, int status, int syncId) {
        super(type, data);
        this.status = status;
        this.syncId = syncId;
    }
}
