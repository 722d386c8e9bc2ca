/*
 * Immutable description of a sync server: a display name, a base URL and whether it is local;
 * isExternal is the negation of local, so every server is exactly one of the two.
 */
package com.caltenor.crono.core.model;

import java.net.URL;

/* Servidor con el que se sincroniza: local (del centro) o externo (central) */
public class Server {

    private final String serverName;
    private final URL baseUrl;
    private final boolean local;

    public Server(String serverName, URL baseUrl, boolean local) {
        this.serverName = serverName;
        this.baseUrl = baseUrl;
        this.local = local;
    }

    public String getServerName() {
        return serverName;
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isExternal() {
        return !local;
    }
}
