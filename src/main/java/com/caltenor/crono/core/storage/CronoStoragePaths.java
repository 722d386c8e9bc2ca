/*
 * Builds the library's storage folders under the app's private files directory, below a "crono"
 * root, creating each one on request. Every getter goes through folder, which reads the static
 * Context that init sets, so init must run before any getter.
 */
package com.caltenor.crono.core.storage;

import android.content.Context;

import java.io.File;

/* Rutas de almacenamiento de Crono: raiz en filesDir/crono (la fija UnoiApplication con init) */
public class CronoStoragePaths {

    private static Context context;

    /**
     * Keeps the application context when there is one, so the static field does not hold on to a
     * shorter-lived context that was passed in.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    /* Devuelve (creandola) la carpeta sub bajo la raiz */
    private static String folder(String sub) {
        File f = new File(new File(context.getFilesDir(), "crono"), sub);
        f.mkdirs();
        return f.getAbsolutePath();
    }

    public static String getPathContentFiles() {
        return folder("content");
    }

    public static String getPathIconFiles() {
        return folder("icons");
    }

    public static String getPathSyncLatestJSON() {
        return folder("sync_latest");
    }

    /* Carpeta de ficheros que no se pudieron copiar (CronoRecover) */
    public static String getPathRecover() {
        return folder("recover");
    }

    public static String createPathOnTemporalPath(String sub) {
        return folder("temp" + File.separator + sub);
    }
}
