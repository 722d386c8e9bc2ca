/*
 * In-memory cache of stored users, resources and classes, rebuilt from CronoStorageManager by
 * reload and read through synchronized getters. The singleton is recreated whenever the context
 * from CronoStoragePaths changes, which also clears classesModified. Resource objects inside
 * classes are kept in step with the stored resources: reload copies inner params from the stored
 * copy, and refreshStructureClassesWithResource does the same for one updated resource.
 */
package com.caltenor.crono.content;

import android.content.Context;

import com.caltenor.crono.core.storage.CronoStorageManager;
import com.caltenor.crono.core.storage.CronoStoragePaths;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.entities.CronoUser;
import com.caltenor.crono.entities.educational.CronoClass;
import com.caltenor.crono.entities.educational.CronoCollection;
import com.caltenor.crono.entities.educational.CronoProject;
import com.caltenor.crono.entities.educational.CronoSubject;
import com.caltenor.crono.entities.educational.CronoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/* Vista en memoria de lo almacenado: usuarios, recursos y clases */
public class CronoContent {

    /* Clases guardadas que han cambiado en la ultima sincronizacion (id -> clase) */
    public static HashMap<Long, CronoClass> classesModified = new HashMap<>();

    private static CronoContent instance;
    private final Context context;
    private HashMap<Long, CronoUser> users = new HashMap<>();
    private HashMap<Long, CronoResource> resources = new HashMap<>();
    private List<CronoClass> classes = new ArrayList<>();

    private CronoContent(Context context) {
        this.context = context;
    }

    /* Se vuelve a crear (y cargar) si cambia el contexto de la aplicacion */
    public static synchronized CronoContent sharedInstance() {
        Context ctx = CronoStoragePaths.getContext();
        // Compared by reference, so any different Context object triggers a new instance and a
        // full reload.
        if (instance == null || instance.context != ctx) {
            // Reset along with the instance, so changes recorded against an earlier context are
            // dropped.
            classesModified = new HashMap<>();
            instance = new CronoContent(ctx);
            instance.reload();
        }
        return instance;
    }

    /* Recarga todo desde la base de datos */
    public synchronized void reload() {
        CronoStorageManager storage = CronoStorageManager.sharedInstance();
        // Builds new collections and assigns them only at the end, so a failure while loading
        // leaves the previous contents in place.
        HashMap<Long, CronoUser> newUsers = new HashMap<>();
        // Keyed by id; a duplicate id keeps the last row loaded.
        for (CronoUser user : storage.loadUsers()) newUsers.put(user.identification, user);
        HashMap<Long, CronoResource> newResources = new HashMap<>();
        for (CronoResource resource : storage.loadResources()) newResources.put(resource.getIdentification(), resource);
        List<CronoClass> newClasses = storage.loadClasses();
        // Los recursos dentro de las clases toman los parametros internos del recurso guardado
        for (CronoClass clas : newClasses) {
            forEachResource(clas, res -> {
                CronoResource stored = newResources.get(res.getIdentification());
                // Resources referenced by a class but not stored keep their own params.
                if (stored != null) res.copyInnerParams(stored);
            });
        }
        users = newUsers;
        resources = newResources;
        classes = newClasses;
    }

    /**
     * Returns null for an unknown id.
     */
    public synchronized CronoUser getUser(long identification) {
        return users.get(identification);
    }

    public synchronized CronoResource getResource(long identification) {
        return resources.get(identification);
    }

    /* Clases del nivel donde el usuario es profesor, coordinador o alumno y no esta excluido */
    public synchronized List<CronoClass> getClassesForUser(CronoUser user, long levelId) {
        // Example: a class at levelId 3 with the user among its learners is returned for level 3,
        // but not if its excludedUsers holds the user's id, since exclusion is checked before any
        // role. The user must not be null.
        List<CronoClass> result = new ArrayList<>();
        for (CronoClass clas : classes) {
            if (clas.getLevelId() != levelId) continue;
            if (clas.getExcludedUsers() != null && clas.getExcludedUsers().contains(user.identification)) continue;
            if (hasUser(clas.getTeachers(), user) || hasUser(clas.getCoordinators(), user) || hasUser(clas.getLearners(), user)) {
                result.add(clas);
            }
        }
        return result;
    }

    /* Actualiza el recurso guardado y sus copias dentro de las clases en memoria */
    public synchronized void refreshStructureClassesWithResource(CronoResource resource) {
        // The map receives what CronoResource.copy returns for the argument, while class entries
        // with the same id get its inner params copied into their own objects.
        resources.put(resource.getIdentification(), CronoResource.copy(resource));
        for (CronoClass clas : classes) {
            forEachResource(clas, res -> {
                if (res.getIdentification() == resource.getIdentification()) res.copyInnerParams(resource);
            });
        }
    }

    /**
     * Matches by identification, not by object, and skips null entries; a null list means no
     * match.
     */
    private static boolean hasUser(List<CronoUser> list, CronoUser user) {
        if (list == null) return false;
        for (CronoUser u : list) {
            if (u != null && u.identification == user.identification) return true;
        }
        return false;
    }

    /* Recorre los recursos de proyectos, tareas y colecciones (con hijas) de una clase */
    private static void forEachResource(CronoClass clas, Consumer<CronoResource> action) {
        // Each level of the tree may be null; missing subjects, projects, tasks or collections are
        // skipped.
        if (clas.getSubjects() != null) {
            for (CronoSubject subject : clas.getSubjects()) {
                if (subject.getProjects() == null) continue;
                for (CronoProject project : subject.getProjects()) {
                    each(project.getResources(), action);
                    each(project.getAdditionalResources(), action);
                }
            }
        }
        if (clas.getTasks() != null) {
            for (CronoTask task : clas.getTasks()) each(task.resources, action);
        }
        if (clas.getLibraryCollections() != null) {
            for (CronoCollection collection : clas.getLibraryCollections()) eachInCollection(collection, action);
        }
    }

    /**
     * Recurses through child collections depth-first, each parent before its children.
     */
    private static void eachInCollection(CronoCollection collection, Consumer<CronoResource> action) {
        each(collection.resources, action);
        if (collection.children != null) {
            for (CronoCollection child : collection.children) eachInCollection(child, action);
        }
    }

    private static void each(List<CronoResource> list, Consumer<CronoResource> action) {
        // Null lists and null elements are skipped, so action never receives null.
        if (list == null) return;
        for (CronoResource resource : list) {
            if (resource != null) action.accept(resource);
        }
    }
}
