/*
 * Describes an icon download: source URL, file name on disk and a force flag. The factory methods
 * build names of the form prefix_id.extension for users, subjects and resource types, so the same
 * id and URL always give the same file name. The size is a fixed estimate, not read from the
 * server.
 */
package com.caltenor.crono.synchronization.entities.model;

import com.caltenor.crono.core.utils.CronoUtils;

/** Icono a descargar (usuario, asignatura o tipo de recurso) con el nombre que tendrá en disco. */
public class CronoIconDownloadable {

    // Tamaño estimado de un icono
    private static final long ESTIMATED_SIZE_BYTES = 20 * 1024;

    public String externalLocation;
    public String desirableName;
    public boolean forceDownload;

    public Long estimateSizeBytes() {
        // Always 20480 (20 × 1024) bytes, whatever the URL.
        return ESTIMATED_SIZE_BYTES;
    }

    // "<prefijo>_<id>.<extensión de la url>" (sin extensión si la url no la tiene)
    private static String desirableName(String prefix, long id, String url) {
        // Query and fragment are cut first, so for url icon.png?v=2, prefix user and id 7, the
        // name is built from icon.png and gives user_7.png. The url must be non-null, or split
        // throws.
        String extension = CronoUtils.pathExtension(url.split("[?#]")[0]);
        return prefix + "_" + id + (extension.isEmpty() ? "" : "." + extension);
    }

    private static CronoIconDownloadable instance(String desirableName, String url) {
        CronoIconDownloadable icon = new CronoIconDownloadable();
        icon.externalLocation = url;
        icon.desirableName = desirableName;
        return icon;
    }

    public static String generateDesirableNameForUserId(int userId, String url) {
        return desirableName("user", userId, url);
    }

    public static String generateDesirableNameForSubjectId(int subjectId, String url) {
        return desirableName("subject", subjectId, url);
    }

    public static String generateDesirableNameForResourceTypeId(long resourceTypeId, String url) {
        return desirableName("resourcetype", resourceTypeId, url);
    }

    public static CronoIconDownloadable instanceWithDesirableNameForUserId(int userId, String url) {
        return instance(generateDesirableNameForUserId(userId, url), url);
    }

    public static CronoIconDownloadable instanceWithDesirableNameForSubjectId(int subjectId, String url) {
        return instance(generateDesirableNameForSubjectId(subjectId, url), url);
    }

    public static CronoIconDownloadable instanceWithDesirableNameForResourceTypeId(int resourceTypeId, String url) {
        return instance(generateDesirableNameForResourceTypeId(resourceTypeId, url), url);
    }
}
