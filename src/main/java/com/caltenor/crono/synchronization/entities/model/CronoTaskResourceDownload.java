/*
 * Wraps a single download, either a resource or an icon; the factory used sets exactly one of
 * them, and the getters pick whichever is present. Progress, attempt count and start time are
 * public fields for the caller to update. isAliveForTimeout compares successive byte counts to
 * spot downloads that stopped moving.
 */
package com.caltenor.crono.synchronization.entities.model;

import com.caltenor.crono.core.utils.Progress;
import com.caltenor.crono.entities.CronoResource;

/** Tarea de descarga de un recurso o de un icono, con su progreso e intentos. */
public class CronoTaskResourceDownload {

    private CronoResource resource;
    public CronoIconDownloadable icon;
    public Progress progress;
    public int numAttemps;
    public long lastCompletedUnitCount;
    public long startTimeDownload;
    // Último recuento de bytes visto y cuándo cambió (control de tareas zombie)
    private long lastSeenCount = -1;
    private long lastChangeTime;

    public static CronoTaskResourceDownload createForResource(CronoResource resource) {
        CronoTaskResourceDownload task = new CronoTaskResourceDownload();
        task.resource = resource;
        return task;
    }

    public static CronoTaskResourceDownload createForIcon(CronoIconDownloadable icon) {
        CronoTaskResourceDownload task = new CronoTaskResourceDownload();
        task.icon = icon;
        return task;
    }

    public CronoResource getResource() {
        return resource;
    }

    public String getIdentification() {
        // A task with no resource must have an icon, or this throws NullPointerException, as do
        // the size and name getters.
        return resource != null ? "resource_" + resource.getIdentification() : "icon_" + icon.desirableName;
    }

    public int getEstimatedSize() {
        return resource != null ? (int) resource.getSize() : icon.estimateSizeBytes().intValue();
    }

    public String getNameFile() {
        return resource != null ? resource.getTitle() : icon.desirableName;
    }

    // Porcentaje descargado (0-100)
    public Integer getProgress() {
        if (progress == null || progress.getCompletedUnitCount() == null || progress.getTotalUnitCount() == null
                || progress.getTotalUnitCount() <= 0) {
            return 0;
        }
        // For example, 512 of 2048 bytes gives 512*100/2048 = 25; integer division rounds down,
        // and a count past the total is capped at 100.
        return (int) Math.min(100, progress.getCompletedUnitCount() * 100 / progress.getTotalUnitCount());
    }

    // Viva mientras el recuento de bytes haya cambiado (o la descarga empezado) hace menos de ms
    public boolean isAliveForTimeout(long ms) {
        long now = System.currentTimeMillis();
        long count = progress == null || progress.getCompletedUnitCount() == null ? -1 : progress.getCompletedUnitCount();
        // lastSeenCount starts at -1, the same value used when there is no progress, so until
        // bytes arrive the clock runs from startTimeDownload.
        if (count != lastSeenCount) {
            lastSeenCount = count;
            lastChangeTime = now;
        }
        // Example with ms 30000: count unchanged since 1000, start 500, now 40000 gives 40000-1000
        // = 39000, so not alive. Changes are seen only on calls, so call this regularly.
        return now - Math.max(lastChangeTime, startTimeDownload) < ms;
    }
}
