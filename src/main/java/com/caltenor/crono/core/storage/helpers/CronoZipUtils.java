/*
 * Extracts a zip archive into a folder on a background thread and reports the outcome through an
 * AsyncTaskCompletionBlock. The caller gets control back at once. unzip runs on a new thread named
 * CronoUnzip, and afterwards exactly one of completed or onError(String) is called, also on that
 * thread.
 */
package com.caltenor.crono.core.storage.helpers;

import com.caltenor.crono.core.utils.AsyncTaskCompletionBlock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CronoZipUtils {

    /* Descomprime zip en destDir en otro hilo; avisa con completed() u onError(String) */
    public static void asyncUnzipFileAtPath(String zip, String destDir, AsyncTaskCompletionBlock completion) {
        new Thread(() -> {
            try {
                unzip(zip, destDir);
            } catch (Exception e) {
                completion.onError("Error descomprimiendo " + zip + ": " + e);
                return;
            }
            // Sits outside the try, so an exception thrown by completed itself is not turned into
            // a second onError call.
            completion.completed();
        }, "CronoUnzip").start();
    }

    private static void unzip(String zip, String destDir) throws IOException {
        File dest = new File(destDir);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created for each file because an archive need not list
                    // directory entries before the files inside them. Files already present are
                    // replaced.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
