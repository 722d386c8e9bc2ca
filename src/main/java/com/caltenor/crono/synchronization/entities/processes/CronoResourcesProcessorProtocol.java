/*
 * Callbacks for when resource processing ends and when reachability stays lost for long.
 */
package com.caltenor.crono.synchronization.entities.processes;

/* Notificaciones del procesador de recursos */
public interface CronoResourcesProcessorProtocol {

    void onFinishProcessResources();

    void warningLongTimeNoReachability();
}
