/*
 * Moves a downloaded file into the recover folder, keeping only its file name; for example, a path
 * ending in /tmp/x.zip ends up in the recover folder as x.zip.
 */
package com.caltenor.crono.synchronization;

import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.storage.CronoStoragePaths;
import com.caltenor.crono.core.storage.helpers.CronoFileUtils;
import com.caltenor.crono.core.utils.CronoUtils;

import java.io.File;
import java.io.IOException;

/* Cola de recuperacion de ficheros descargados que no se pudieron copiar al contenido */
public class CronoRecover {

    public static void moveFileOnQueueWaitingToCopy(String path) {
        String dest = CronoUtils.stringByAppendingPathComponent(CronoStoragePaths.getPathRecover(), new File(path).getName());
        try {
            CronoFileUtils.moveItemAtPath(path, dest, true);
        } catch (IOException e) {
            CronoLogManager.sharedInstance().error(e);
        }
    }
}
