/*
 * Small helpers for '/'-separated path strings and for checking downloaded icons.
 */
package com.caltenor.crono.core.utils;

import com.caltenor.crono.core.storage.CronoStoragePaths;

import java.io.File;

/** Utilidades de rutas. */
public class CronoUtils {

    // ¿Está ya descargado el icono en la carpeta de iconos?
    public static boolean existsIcon(String desirableName) {
        // Also creates the icons folder as a side effect, because getPathIconFiles calls mkdirs.
        return desirableName != null && new File(CronoStoragePaths.getPathIconFiles(), desirableName).exists();
    }

    /**
     * Adds a separator only when one is missing, so "a/" and "a" with component "b" both give
     * "a/b".
     */
    public static String stringByAppendingPathComponent(String path, String component) {
        return path.endsWith("/") ? path + component : path + "/" + component;
    }

    // Extensión del último componente de la ruta, "" si no tiene
    public static String pathExtension(String path) {
        // Only the last component is searched, so "dir.v2/README" gives "" and "a/file.tar.gz"
        // gives "gz".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
