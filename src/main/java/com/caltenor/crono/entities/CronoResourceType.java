/*
 * Resource type with its id, name, remote icon URL and local icon name.
 */
package com.caltenor.crono.entities;

/** Tipo de recurso con su icono. */
public class CronoResourceType {

    public long identification;
    public String name;
    public String urlIcon;
    public String innerNameIcon;
}
