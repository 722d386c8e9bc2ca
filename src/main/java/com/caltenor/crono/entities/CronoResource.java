/*
 * Describes one content resource in three groups of fields: data received from the server, data
 * set for each listing, and local control parameters that record the file on disk. copy builds a
 * new instance through JSONUtils.convert, which maps fields only. copyInnerParams moves the disk
 * parameters from a stored resource onto a fresh one. getAbsoluteInternalLocation joins the stored
 * relative location to the content folder from CronoStoragePaths.
 */
package com.caltenor.crono.entities;

import com.caltenor.crono.core.storage.CronoStoragePaths;
import com.caltenor.crono.core.utils.JSONUtils;

/** Recurso de contenido: datos del servidor, datos de cada listado y parámetros locales de control. */
public class CronoResource {

    // Datos del servidor
    private long identification;
    private String title;
    private long size;
    private long timestamp;
    private String externalLocation;
    private String mimeType;
    private boolean externalLinkActivity;
    // Datos del listado (filter 1 = primario, 2 = adicional)
    private int filter;
    private Boolean studentAvailableOffline;
    private Boolean teacherAvailableOffline;
    private long activityOrder;
    private CronoResourceType type;
    // Parámetros locales de control (fichero en disco)
    private String nameFileInDisc;
    private String extension;
    private String internalRelativeLocation;
    private long realSizeInDisc;
    private boolean exported;

    public static CronoResource copy(CronoResource resource) {
        return JSONUtils.convert(resource, CronoResource.class);
    }

    // Copia los parámetros locales de control del recurso almacenado
    public void copyInnerParams(CronoResource stored) {
        // Only the five disk fields are taken. Server and listing data already on this resource
        // are kept, while its file name, extension, relative location, measured size and export
        // flag follow the stored resource.
        nameFileInDisc = stored.nameFileInDisc;
        extension = stored.extension;
        internalRelativeLocation = stored.internalRelativeLocation;
        realSizeInDisc = stored.realSizeInDisc;
        exported = stored.exported;
    }

    // Formato según mimeType: 0 otro, 1 pdf, 2 vídeo, 3 audio, 4 imagen, 5 web/zip, 6 libro (epub/ibooks)
    public int getTypeFormatResourceFromMimeType() {
        // Lower-casing makes "VIDEO/MP4" give 2. A null mimeType becomes empty text and ends at 0.
        String mime = mimeType == null ? "" : mimeType.toLowerCase();
        // Book formats are checked first because "application/epub+zip" also contains "zip" and
        // would otherwise become 5.
        if (mime.contains("epub") || mime.contains("ibooks")) return 6;
        // Exact match only, so a pdf type with appended parameters falls through to the later
        // checks.
        if (mime.equals("application/pdf")) return 1;
        if (mime.startsWith("video/")) return 2;
        if (mime.startsWith("audio/")) return 3;
        if (mime.startsWith("image/")) return 4;
        if (mime.contains("zip") || mime.contains("html")) return 5;
        return 0;
    }

    // Ruta absoluta en la carpeta de contenido; null si no está en disco
    public String getAbsoluteInternalLocation() {
        if (internalRelativeLocation == null || internalRelativeLocation.isEmpty()) {
            return null;
        }
        // For the relative location "resource_42/index.html" this gives the content folder path
        // plus "/resource_42/index.html". Calling it also creates the content folder if it is
        // missing.
        return CronoStoragePaths.getPathContentFiles() + "/" + internalRelativeLocation;
    }

    public long getIdentification() { return identification; }

    public String getTitle() { return title; }

    public long getSize() { return size; }

    public long getTimestamp() { return timestamp; }

    public String getExternalLocation() { return externalLocation; }

    public boolean isExternalLinkActivity() { return externalLinkActivity; }

    public void setFilter(int filter) { this.filter = filter; }

    public void setStudentAvailableOffline(Boolean value) { this.studentAvailableOffline = value; }

    public void setTeacherAvailableOffline(Boolean value) { this.teacherAvailableOffline = value; }

    public void setActivityOrder(long activityOrder) { this.activityOrder = activityOrder; }

    public CronoResourceType getType() { return type; }

    public void setType(CronoResourceType type) { this.type = type; }

    public String getNameFileInDisc() { return nameFileInDisc; }

    public void setNameFileInDisc(String nameFileInDisc) { this.nameFileInDisc = nameFileInDisc; }

    public void setExtension(String extension) { this.extension = extension; }

    public String getInternalRelativeLocation() { return internalRelativeLocation; }

    public void setInternalRelativeLocation(String location) { this.internalRelativeLocation = location; }

    public void setRealSizeInDisc(long realSizeInDisc) { this.realSizeInDisc = realSizeInDisc; }

    public void setExported(boolean exported) { this.exported = exported; }
}
