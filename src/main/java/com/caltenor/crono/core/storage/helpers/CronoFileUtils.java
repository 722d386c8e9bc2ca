/*
 * Wraps java.io.File and java.nio.file.Files behind path strings to read, write, move, copy,
 * delete and measure files and folders. Saving, moving and copying first create the destination's
 * parent folders through createDirectoriesForPath. removeItemAtPath and sizeOfItemRecursivePath
 * walk folders depth-first by recursion.
 */
package com.caltenor.crono.core.storage.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/* Utilidades de ficheros (rutas absolutas) */
public class CronoFileUtils {

    /* Texto del fichero, null si no existe o no se puede leer */
    public static String readTextAtPath(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns false and leaves an existing file untouched unless overwrite is set. When it writes,
     * the file is truncated, and a null text becomes an empty file.
     */
    public static boolean saveTextInPath(String path, String text, boolean overwrite) {
        File f = new File(path);
        if (f.exists() && !overwrite) return false;
        try {
            createDirectoriesForPath(f.getParent());
            Files.write(f.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Without overwrite, an existing destination makes Files.move throw
     * FileAlreadyExistsException, because no copy option is passed. With overwrite, the
     * destination is deleted first, even a whole folder.
     */
    public static void moveItemAtPath(String from, String to, boolean overwrite) throws IOException {
        File dest = new File(to);
        if (overwrite) removeItemAtPath(to);
        createDirectoriesForPath(dest.getParent());
        Files.move(new File(from).toPath(), dest.toPath());
    }

    public static boolean copyItemAtPath(String from, String to, boolean overwrite) throws IOException {
        File dest = new File(to);
        if (dest.exists() && !overwrite) return false;
        createDirectoriesForPath(dest.getParent());
        Files.copy(new File(from).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /* Borrado recursivo; true si al final no existe */
    public static boolean removeItemAtPath(String path) {
        if (path == null) return false;
        File f = new File(path);
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) removeItemAtPath(c.getAbsolutePath());
        }
        f.delete();
        return !f.exists();
    }

    public static boolean createDirectoriesForPath(String path) {
        if (path == null) return false;
        File f = new File(path);
        // mkdirs returns false when the folder already exists, so isDirectory turns that case into
        // true. A plain file at the path gives false.
        return f.mkdirs() || f.isDirectory();
    }

    public static boolean existsItemAtPath(String path) {
        return path != null && new File(path).exists();
    }

    public static long sizeOfItemAtPath(String path) {
        return new File(path).length();
    }

    /**
     * Adds up file lengths only, so an empty folder counts 0, and a missing path also gives 0
     * through File.length.
     */
    public static long sizeOfItemRecursivePath(String path) {
        File f = new File(path);
        File[] children = f.listFiles();
        if (children == null) return f.length();
        long size = 0;
        for (File c : children) size += sizeOfItemRecursivePath(c.getAbsolutePath());
        return size;
    }
}
