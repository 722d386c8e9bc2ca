/*
 * Plain data holder for an evaluation period's id and name.
 */
package com.caltenor.crono.entities.educational;

/** Periodo de evaluación (trimestre...). */
public class CronoEvaluationPeriod {

    public long identification;
    public String name;
}
