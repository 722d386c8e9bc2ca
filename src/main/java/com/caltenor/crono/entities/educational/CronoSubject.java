/*
 * Subject of a class, carrying its icon data, subject program id and type, and its projects.
 * Projects have a getter and a setter, while schoolClassSubjectId and subjectGradeId have only
 * setters and are nullable Longs that stay null until set; copy goes through JSONUtils.convert.
 */
package com.caltenor.crono.entities.educational;

import com.caltenor.crono.core.utils.JSONUtils;

import java.util.ArrayList;

/** Asignatura de una clase con su programa y sus proyectos. */
public class CronoSubject {

    public long identification;
    public String name;
    public String urlIcon;
    public String innerNameIcon;
    public long classId;
    public long subjectProgramId;
    public String subjectProgramType;
    private ArrayList<CronoProject> projects = new ArrayList<>();
    private Long schoolClassSubjectId;
    private Long subjectGradeId;

    public static CronoSubject copy(CronoSubject subject) {
        return JSONUtils.convert(subject, CronoSubject.class);
    }

    /**
     * Live list: adding to it changes the subject.
     */
    public ArrayList<CronoProject> getProjects() { return projects; }

    public void setProjects(ArrayList<CronoProject> projects) { this.projects = projects; }

    public void setSchoolClassSubjectId(Long schoolClassSubjectId) { this.schoolClassSubjectId = schoolClassSubjectId; }

    public void setSubjectGradeId(Long subjectGradeId) { this.subjectGradeId = subjectGradeId; }
}
