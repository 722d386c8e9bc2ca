/*
 * Passes null as the type, so subscribers tell it apart by class; the server is kept both in data
 * and in server.
 */
package com.caltenor.crono.communication.event.types;

import com.caltenor.crono.core.model.Server;

/** Servidor encontrado por la búsqueda de alcance (sin tipo; los datos son el servidor). */
public class CronoEventReachability extends CronoEvent {

    public Server server;

    public CronoEventReachability(Server server) {
        super(null, server);
        this.server = server;
    }
}
