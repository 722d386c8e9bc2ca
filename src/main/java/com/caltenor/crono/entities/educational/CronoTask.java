/*
 * Task of a subject or class, either evaluable or not, with its type, evaluation period, resources
 * and per-learner evaluations; copy goes through JSONUtils.convert.
 */
package com.caltenor.crono.entities.educational;

import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.CronoResource;

import java.util.ArrayList;

/** Tarea (evaluable) o tarea de aprendizaje (no evaluable) de una asignatura o de la clase. */
public class CronoTask {

    /**
     * typeTask is not taken from the record's fields: parseTask sets it from the key the record
     * came under.
     */
    public enum TypeTask { EVALUABLE, NOEVALUABLE }

    // Modo de evaluación ("type" de la tarea en la estructura)
    public enum TypeTaskEvaluable { MANUAL, AUTOMATIC }

    public long identification;
    public Integer subjectId;
    public TypeTask typeTask;
    public TypeTaskEvaluable typeTaskEvaluable;
    public Integer typeId;
    public String typeName;
    public CronoEvaluationPeriod evaluationPeriod;
    public ArrayList<CronoResource> resources = new ArrayList<>();
    public ArrayList<CronoLearnerEvaluation> learnerEvaluations = new ArrayList<>();

    public static CronoTask copy(CronoTask task) {
        return JSONUtils.convert(task, CronoTask.class);
    }
}
