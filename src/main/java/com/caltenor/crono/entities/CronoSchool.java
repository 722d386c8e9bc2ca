/*
 * School identified by schoolId, with its display name.
 */
package com.caltenor.crono.entities;

/** Colegio. */
public class CronoSchool {

    public long schoolId;
    public String name;
}
