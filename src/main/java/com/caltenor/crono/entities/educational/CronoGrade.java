/*
 * Grade record whose identification is private with no setter; parseGrade builds it through
 * JSONUtils.convert.
 */
package com.caltenor.crono.entities.educational;

/** Curso (grade). Su id es Integer: se usa como subjectGradeId y como clave Integer. */
public class CronoGrade {

    private Integer identification;
    public String name;

    public Integer getIdentification() {
        return identification;
    }
}
