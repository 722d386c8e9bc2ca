/*
 * Base event carried on CronoEventBus: an EventType plus an untyped payload; both fields are
 * public and mutable, and subclasses add fields.
 */
package com.caltenor.crono.communication.event.types;

/** Evento genérico: tipo y datos. */
public class CronoEvent {

    public enum EventType {
        EventTypeSynchronizaton,
        EventTypeReloadToken,
        EventTypeSubSynchroContent,
        EventTypeSubSynchroResources
    }

    public EventType type;
    public Object data;

    public CronoEvent(EventType type, Object data) {
        this.type = type;
        this.data = data;
    }
}
