/*
 * Checked exception thrown by sendCaltenorBIStats when the statistics URL setting is absent.
 */
package com.caltenor.crono.stats.exceptions;

/* No hay direccion de estadisticas (ajuste crono_stats_url) */
public class CaltenorBINotDefinedException extends Exception {

    public CaltenorBINotDefinedException(String message) {
        super(message);
    }
}
