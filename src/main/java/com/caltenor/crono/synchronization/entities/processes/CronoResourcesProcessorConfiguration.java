/*
 * Holds the settings a resource download processor reads: parallel download count, whether that
 * count may be rebalanced, the sync id, whether iBooks are downloaded, whether downloads are
 * forced, and the stall timeout. It is a plain bean with no checks in its setters.
 */
package com.caltenor.crono.synchronization.entities.processes;

/* Configuracion del procesador de descargas de recursos */
public class CronoResourcesProcessorConfiguration {

    /**
     * Starts at 1, so downloads run one at a time unless a caller raises it. The setter stores any
     * int, zero and negatives included.
     */
    private int maxDownloadParallel = 1;
    private boolean enableAutobalanceParallelDownloads;
    /**
     * A boxed Integer, so setSyncId(null) is stored and getSyncId then returns null rather than 0.
     */
    private Integer syncId = 0;
    private boolean downloadiBooks;
    private boolean forceDownloads;
    /* Tiempo (ms) sin avance tras el que una descarga se da por parada */
    private long timeoutAliveTask = 30000;

    public int getMaxDownloadParallel() { return maxDownloadParallel; }
    public void setMaxDownloadParallel(int maxDownloadParallel) { this.maxDownloadParallel = maxDownloadParallel; }

    public boolean isEnableAutobalanceParallelDownloads() { return enableAutobalanceParallelDownloads; }
    public void setEnableAutobalanceParallelDownloads(boolean enable) { this.enableAutobalanceParallelDownloads = enable; }

    public Integer getSyncId() { return syncId; }
    public void setSyncId(Integer syncId) { this.syncId = syncId; }

    public boolean isDownloadiBooks() { return downloadiBooks; }
    public void setDownloadiBooks(boolean downloadiBooks) { this.downloadiBooks = downloadiBooks; }

    public boolean isForceDownloads() { return forceDownloads; }

    public long getTimeoutAliveTask() { return timeoutAliveTask; }
}
