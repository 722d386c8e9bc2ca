/*
 * Single callback with the content-processing result; the two lists are raw ArrayLists, so their
 * element types are not checked.
 */
package com.caltenor.crono.synchronization.entities.processes;

import com.caltenor.crono.entities.CronoError;

import java.util.ArrayList;

/* Fin del proceso de contenido: error o recursos e iconos a descargar */
public interface CronoContentProcessorProtocol {

    void onFinishSyncProcess(CronoError error, ArrayList resourcesToDownload, ArrayList iconsToDownload);
}
