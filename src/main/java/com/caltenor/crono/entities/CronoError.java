/*
 * Error value carrying a numeric code and a description. The one-argument constructor fills the
 * description from the fixed message table in humanReadableDescription.
 */
package com.caltenor.crono.entities;

/** Error de la librería: código y descripción legible. */
public class CronoError {

    public int code;
    public String description;

    /**
     * Delegates first, then replaces the null description with the table text, so new
     * CronoError(100004) gets "Tiempo de espera agotado".
     */
    public CronoError(int code) {
        this(code, null);
        this.description = humanReadableDescription(code);
    }

    public CronoError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Formats the argument, not the code field, so toStringErrorCode(100005) gives "100005 (No
     * encontrado)".
     */
    public String toStringErrorCode(int code) {
        return code + " (" + humanReadableDescription(code) + ")";
    }

    public String humanReadableDescription(int code) {
        switch (code) {
            case 100002: return "Operación cancelada";
            case 100003: return "Servidor ocupado";
            case 100004: return "Tiempo de espera agotado";
            case 100005: return "No encontrado";
            case 200001: return "JSON no válido o incompleto";
            case 200002: return "El JSON no contiene usuarios o clases";
            case 400001: return "No se pudo leer el fichero";
            case 400002: return "No se pudo guardar el fichero";
            case 500001: return "No hay espacio suficiente";
            case 600001: return "No se pudo descomprimir el fichero";
            case 700001: return "No se pudo guardar en la base de datos";
            case 800001: return "Error procesando el contenido";
            case 800002: return "Error procesando el JSON general";
            case 800003: return "Error procesando el JSON de usuarios";
            case 800004: return "Registro sin 'record'";
            case 800019: return "El tamaño del fichero no coincide";
            // The explicit 800004 and 800019 cases are matched before this branch, so 800010 gets
            // the range message. An unlisted code outside the range, such as 123, gives "Error
            // 123".
            default:
                // 800005-800018: registro de contenido que no se pudo procesar
                return code > 800004 && code < 800019 ? "Registro de contenido no válido" : "Error " + code;
        }
    }
}
