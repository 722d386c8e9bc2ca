/*
 * Callback that receives either the response of a finished call or the error that ended it.
 */
package com.caltenor.crono.core.utils;

import com.caltenor.crono.core.networking.responses.CronoResponse;
import com.caltenor.crono.entities.CronoError;

/** Fin de una llamada: respuesta o error. */
public interface CompletionBlock {
    void onCompletion(CronoResponse response, CronoError error);
}
