/*
 * A node that sets attribute 306 to none when built and draws nothing.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Macro extends Node {

    public Macro(Map atts) throws SAXException {
        super(atts);
        setAttribute(306,"none");
    }

    public void draw() {
    }
    
}
