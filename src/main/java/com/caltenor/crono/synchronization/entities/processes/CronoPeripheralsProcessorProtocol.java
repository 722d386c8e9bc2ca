/*
 * Single callback ending peripheral processing with an error or a string result.
 */
package com.caltenor.crono.synchronization.entities.processes;

import com.caltenor.crono.entities.CronoError;

/* Fin del proceso de perifericos */
public interface CronoPeripheralsProcessorProtocol {

    void onFinishProcessPeripherals(CronoError error, String synCronoPeripherals);
}
