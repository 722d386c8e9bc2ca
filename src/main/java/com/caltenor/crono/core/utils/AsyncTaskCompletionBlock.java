/*
 * Callback contract for asynchronous work: a success call, two error variants (structured or plain
 * text), and a progress query.
 */
package com.caltenor.crono.core.utils;

import com.caltenor.crono.entities.CronoError;

/** Fin de una tarea asíncrona (p. ej. descomprimir). */
public interface AsyncTaskCompletionBlock {
    void completed();

    void onError(CronoError error);

    void onError(String debugInformation);

    int progress();
}
