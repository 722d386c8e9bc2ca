/*
 * Holds just an id and a type, parsed by CronoProcessorUtil.parseSubjectProgram.
 */
package com.caltenor.crono.synchronization.entities.model;

/** Registro "subjectProgram": su tipo pasa a las asignaturas que lo usan. */
public class CronoProcessModelSubjectProgram {

    public long identification;
    public String type;
}
