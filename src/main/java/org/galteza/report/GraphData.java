/*
 * A leaf node: adding any child throws InternalError naming the tag.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/*PACKAGE*/ class GraphData extends Node {

    public GraphData(Map attrs) throws SAXException {
        super(attrs);
    }

    public void addKid(Node n) {
        throw new InternalError("<"+getTag()+"> can have no children");
    }

}
