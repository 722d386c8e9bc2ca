/*
 * Holds just an id and a name, parsed by CronoProcessorUtil.parseTaskType.
 */
package com.caltenor.crono.synchronization.entities.model;

/** Registro "tasktype": su nombre pasa a las tareas de ese tipo. */
public class CronoProcessModelTaskType {

    public long identification;
    public String name;
}
