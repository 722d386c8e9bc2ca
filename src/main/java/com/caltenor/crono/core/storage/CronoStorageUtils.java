/*
 * Derives the on-disk base name for a resource from its identification, so resource 42 gives
 * "resource_42".
 */
package com.caltenor.crono.core.storage;

import com.caltenor.crono.entities.CronoResource;

public class CronoStorageUtils {

    /* Nombre (sin extension) del fichero o carpeta de un recurso en la carpeta de contenido */
    public static String generateNameFileForResource(CronoResource resource) {
        return "resource_" + resource.getIdentification();
    }
}
