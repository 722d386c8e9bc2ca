/*
 * Project of a subject, tied to a class, a subject and an evaluation period, with a primary and an
 * additional resource list. Identification has only a getter, while classId, subjectId and
 * evaluationPeriod have only setters, so they are filled after the project is built; copy goes
 * through JSONUtils.convert.
 */
package com.caltenor.crono.entities.educational;

import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.CronoResource;

import java.util.ArrayList;

/** Proyecto de una asignatura con sus recursos primarios y adicionales. */
public class CronoProject {

    private long identification;
    private long classId;
    private long subjectId;
    private CronoEvaluationPeriod evaluationPeriod;
    private ArrayList<CronoResource> resources = new ArrayList<>();
    private ArrayList<CronoResource> additionalResources = new ArrayList<>();

    public static CronoProject copy(CronoProject project) {
        return JSONUtils.convert(project, CronoProject.class);
    }

    public long getIdentification() { return identification; }

    public void setClassId(long classId) { this.classId = classId; }

    public void setSubjectId(long subjectId) { this.subjectId = subjectId; }

    public void setEvaluationPeriod(CronoEvaluationPeriod evaluationPeriod) { this.evaluationPeriod = evaluationPeriod; }

    /**
     * Returns the live list, so callers that add to it change this project; the same holds for
     * getAdditionalResources.
     */
    public ArrayList<CronoResource> getResources() { return resources; }

    public void setResources(ArrayList<CronoResource> resources) { this.resources = resources; }

    public ArrayList<CronoResource> getAdditionalResources() { return additionalResources; }

    public void setAdditionalResources(ArrayList<CronoResource> resources) { this.additionalResources = resources; }
}
