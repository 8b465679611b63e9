package org.galteza.util.json;

/**
 * Converts between {@link Json} trees and the Java objects a plain JSON tree cannot hold
 * (typed arrays, dates and the like). A factory is set on a tree with {@link Json#setFactory}
 * and is asked first by {@link Json#objectValue} and by the {@link Json#Json(Object,JsonFactory)}
 * constructor.
 */
public interface JsonFactory {

    /**
     * Return the object the map <code>json</code> stands for, or null if this factory does not
     * recognise it (the plain value is used then).
     */
    public Object fromJson(Json json);

    /**
     * Return the Json that stands for <code>o</code>, or null if this factory does not handle
     * objects of its type (the plain conversion is used then).
     */
    public Json toJson(Object o);

}
