/*
 * Deletes top-level entries of the content folder that no stored resource refers to. The folder
 * listing is taken on the calling thread, while loading resources and deleting run on a new
 * thread, which then calls the completion block.
 */
package com.caltenor.crono.synchronization;

import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.storage.CronoStorageManager;
import com.caltenor.crono.core.storage.CronoStoragePaths;
import com.caltenor.crono.core.storage.helpers.CronoFileUtils;
import com.caltenor.crono.core.utils.AsyncTaskCompletionBlock;
import com.caltenor.crono.entities.CronoResource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/* Limpieza de ficheros de la carpeta de contenido que ningun recurso guardado nombra */
public class CronoCleaner {

    /**
     * Created eagerly, so sharedInstance needs no synchronization.
     */
    private static final CronoCleaner instance = new CronoCleaner();

    public static CronoCleaner sharedInstance() {
        return instance;
    }

    public void asyncCleanOrphanResourcesOnCompletion(AsyncTaskCompletionBlock completion) {
        // La lista de ficheros se toma ahora: lo que se copie despues no se toca
        File[] files = new File(CronoStoragePaths.getPathContentFiles()).listFiles();
        new Thread(() -> {
            Set<String> names = new HashSet<>();
            for (CronoResource resource : CronoStorageManager.sharedInstance().loadResources()) {
                if (resource.getNameFileInDisc() != null) names.add(resource.getNameFileInDisc());
                // Only the first path segment counts, so a location like abc/index.html protects
                // the whole abc entry.
                if (resource.getInternalRelativeLocation() != null) names.add(resource.getInternalRelativeLocation().split("/")[0]);
            }
            // listFiles gives null when the folder is missing or unreadable; then nothing is
            // deleted, but completion still runs.
            if (files != null) {
                for (File file : files) {
                    if (!names.contains(file.getName())) {
                        CronoLogManager.sharedInstance().info("[CLEANER] Borrando huerfano: " + file.getName());
                        CronoFileUtils.removeItemAtPath(file.getAbsolutePath());
                    }
                }
            }
            // Called on the cleaner thread, not on the caller's thread.
            if (completion != null) completion.completed();
        }, "CronoCleaner").start();
    }
}
