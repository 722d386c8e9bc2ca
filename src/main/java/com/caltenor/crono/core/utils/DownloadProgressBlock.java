/*
 * Callback notified with a Progress snapshot as a download advances.
 */
package com.caltenor.crono.core.utils;

/** Progreso de una descarga. */
public interface DownloadProgressBlock {
    void onProgress(Progress progress);
}
