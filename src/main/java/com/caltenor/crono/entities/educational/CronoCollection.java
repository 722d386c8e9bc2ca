/*
 * Node of a collection tree: holds its own resources and child collections, and addChildCollection
 * appends a child unless an equal one (by equals) is already present.
 */
package com.caltenor.crono.entities.educational;

import com.caltenor.crono.entities.CronoResource;

import java.util.ArrayList;

/** Colección de la biblioteca de una clase (árbol de colecciones con recursos). */
public class CronoCollection {

    public long identification;
    public String title;
    public ArrayList<CronoResource> resources = new ArrayList<>();
    public ArrayList<CronoCollection> children = new ArrayList<>();

    public void addChildCollection(CronoCollection child) {
        if (!children.contains(child)) {
            children.add(child);
        }
    }
}
