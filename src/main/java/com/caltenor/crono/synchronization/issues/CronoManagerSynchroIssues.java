/*
 * Keeps a map from sync id to the issues recorded for it, in one process-wide instance. addIssue
 * appends under the object's lock and creates the list on an id's first issue. getIssuesForSyncId
 * returns a copy, so callers can iterate while other threads keep adding. Types and messages are
 * both derived from such a copy, and removeIssuesForSyncId drops an id's whole list.
 */
package com.caltenor.crono.synchronization.issues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Registro en memoria de las incidencias por id de sincronización (se envían en /finish). */
public class CronoManagerSynchroIssues {

    /**
     * Created eagerly; issues stay in memory until removeIssuesForSyncId is called for their id.
     */
    private static final CronoManagerSynchroIssues INSTANCE = new CronoManagerSynchroIssues();
    private final HashMap<Integer, List<CronoSynchroIssue>> issues = new HashMap<>();

    public static CronoManagerSynchroIssues sharedInstance() {
        return INSTANCE;
    }

    public synchronized void addIssue(CronoSynchroIssue issue) {
        List<CronoSynchroIssue> list = issues.get(issue.syncId);
        if (list == null) {
            list = new ArrayList<>();
            issues.put(issue.syncId, list);
        }
        list.add(issue);
    }

    public synchronized List<CronoSynchroIssue> getIssuesForSyncId(Integer syncId) {
        List<CronoSynchroIssue> list = issues.get(syncId);
        // An unknown id gives an empty list, never null.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Not synchronized itself, because it only reads the copy taken under the lock.
     */
    public List<Integer> getTypesIssuesForSyncId(Integer syncId) {
        List<Integer> types = new ArrayList<>();
        for (CronoSynchroIssue issue : getIssuesForSyncId(syncId)) {
            types.add(issue.type);
        }
        return types;
    }

    // Código y descripción de cada error
    public List<String> getMessageIssuesForSyncId(Integer syncId) {
        List<String> messages = new ArrayList<>();
        for (CronoSynchroIssue issue : getIssuesForSyncId(syncId)) {
            // An issue without an error still adds an empty string, so there is one message per
            // issue.
            messages.add(issue.error == null ? "" : issue.error.code + ": " + issue.error.description);
        }
        return messages;
    }

    public synchronized void removeIssuesForSyncId(Integer syncId) {
        issues.remove(syncId);
    }
}
