/*
 * Untyped result holder; callers cast data by the client method that produced it.
 */
package com.caltenor.crono.core.networking.responses;

/* Respuesta de una llamada: el cuerpo OkHttp (JSON) o la ruta del fichero descargado */
public class CronoResponse {

    public Object data;

    public CronoResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
