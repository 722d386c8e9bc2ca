/*
 * Evaluation of a task for one learner, keyed by its own id and the user id; copy rebuilds it
 * through JSONUtils.convert.
 */
package com.caltenor.crono.entities.educational;

import com.caltenor.crono.core.utils.JSONUtils;

/** Evaluación de una tarea para un alumno. */
public class CronoLearnerEvaluation {

    public long identification;
    public long userId;

    public static CronoLearnerEvaluation copy(CronoLearnerEvaluation evaluation) {
        return JSONUtils.convert(evaluation, CronoLearnerEvaluation.class);
    }
}
