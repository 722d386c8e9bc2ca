/*
 * Options for one synchronization, set directly through public fields before it starts. The
 * booleans default to false except downloadResorces, which starts true, and the object fields
 * start null.
 */
package com.caltenor.crono.synchronization;

import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.entities.CronoSession;
import com.caltenor.crono.entities.educational.CronoGrade;
import com.caltenor.crono.entities.educational.CronoLevel;

import java.util.ArrayList;

/*
	Configuracion de una sincronizacion. Sin configuracion se usan los valores por defecto
 */
public class CronoSynchronizationConfiguration {

    /* Sincronizar directamente con el servidor externo (central) */
    public boolean forceUseExernalServer;
    /* Servidor local indicado por el usuario: se omite el descubrimiento */
    public Server customLocalServer;
    /* Solo contenido (arbol), sin descargas */
    public boolean treeSynchro;
    /* Sincronizacion por nivel y curso: deben venir los dos */
    public CronoLevel synchronizeLevel;
    public CronoGrade synchronizeGrade;
    /* Sesion que sustituye a la indicada */
    public CronoSession synchCronoSession;
    /* Recursos a descargar en lugar de los del contenido */
    public ArrayList<CronoResource> synCronoResource;
    /* Descargar recursos (los iconos se descargan siempre) */
    public boolean downloadResorces = true;
    /* Descargar libros (iBooks) */
    public boolean downloadIBooks;

    /**
     * Only downloadIBooks has an accessor; the other fields are read directly.
     */
    public boolean isDownloadIBooks() {
        return downloadIBooks;
    }
}
