/*
 * Holds just an id, parsed by CronoProcessorUtil.parseStage.
 */
package com.caltenor.crono.synchronization.entities.model;

/** Registro "stage" del contenido (solo se indexa por id). */
public class CronoProcessModelStage {

    public long identification;
}
