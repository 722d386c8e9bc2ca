/*
 * Callback for the end of a synchronization, carrying an integer status.
 */
package com.caltenor.crono.synchronization.entities;

/* Protocolo de notificacion del fin de una sincronizacion */
public interface CronoSynchronizationProtocol {

    void onFinishSynchronizationWithStatus(int status);
}
