/*
 * Floors usable bytes to whole mebibytes, so 1.9 MB of space reports as 1.
 */
package com.caltenor.crono.core.storage;

import java.io.File;

public class CronoStorageInfo {

    /* Megas libres donde vive la carpeta de contenido */
    public static long freeMegaBytesSpace() {
        return new File(CronoStoragePaths.getPathContentFiles()).getUsableSpace() / (1024L * 1024L);
    }
}
