/*
 * Holds a class of a level: teachers, coordinators, learners, grade, tasks, subjects, library
 * collections, group, and the ids of users excluded from it. Every list starts empty. Getters hand
 * out the live lists, so callers that add to them change the class directly. Setters replace a
 * list with the caller's own instance.
 */
package com.caltenor.crono.entities.educational;

import com.caltenor.crono.entities.CronoUser;

import java.util.ArrayList;

/** Clase (schoolclass) de un nivel: profesores, alumnos, asignaturas, tareas y biblioteca. */
public class CronoClass {

    private long identification;
    private long levelId;
    private ArrayList<CronoUser> teachers = new ArrayList<>();
    private ArrayList<CronoUser> coordinators = new ArrayList<>();
    private ArrayList<CronoUser> learners = new ArrayList<>();
    private CronoGrade grade;
    private ArrayList<CronoTask> tasks = new ArrayList<>();
    private ArrayList<CronoSubject> subjects = new ArrayList<>();
    private ArrayList<CronoCollection> libraryCollections = new ArrayList<>();
    private String group;
    // Usuarios que ya no reciben la clase en la sincronización
    private ArrayList<Long> excludedUsers = new ArrayList<>();

    public void excludeUserForClass(CronoUser user) {
        // Ids are compared as boxed Long values, so excluding user 7 twice leaves excludedUsers as
        // [7]. The list stays free of duplicates as long as it changes only through this method.
        if (!excludedUsers.contains(user.identification)) {
            excludedUsers.add(user.identification);
        }
    }

    /**
     * identification has no setter here, so it is filled by field access, such as the mapping in
     * JSONUtils.
     */
    public long getIdentification() { return identification; }

    public long getLevelId() { return levelId; }

    public void setLevelId(long levelId) { this.levelId = levelId; }

    public ArrayList<CronoUser> getTeachers() { return teachers; }

    public void setTeachers(ArrayList<CronoUser> teachers) { this.teachers = teachers; }

    public ArrayList<CronoUser> getCoordinators() { return coordinators; }

    public void setCoordinators(ArrayList<CronoUser> coordinators) { this.coordinators = coordinators; }

    public ArrayList<CronoUser> getLearners() { return learners; }

    public void setLearners(ArrayList<CronoUser> learners) { this.learners = learners; }

    public CronoGrade getGrade() { return grade; }

    public void setGrade(CronoGrade grade) { this.grade = grade; }

    public ArrayList<CronoTask> getTasks() { return tasks; }

    public void setTasks(ArrayList<CronoTask> tasks) { this.tasks = tasks; }

    public ArrayList<CronoSubject> getSubjects() { return subjects; }

    public void setSubjects(ArrayList<CronoSubject> subjects) { this.subjects = subjects; }

    public ArrayList<CronoCollection> getLibraryCollections() { return libraryCollections; }

    public void setLibraryCollections(ArrayList<CronoCollection> collections) { this.libraryCollections = collections; }

    public String getGroup() { return group; }

    public void setGroup(String group) { this.group = group; }

    /**
     * Returns the live list, so callers can add ids that skip the duplicate check in
     * excludeUserForClass.
     */
    public ArrayList<Long> getExcludedUsers() { return excludedUsers; }
}
