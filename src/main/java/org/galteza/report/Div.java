/*
 * A block that never splits; split returns the same block whatever height is asked.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/*PACKAGE*/ class Div extends AbstractBlock {

    public Div(Map m) throws SAXException {
        super(m);
    }

    public AbstractBlock split(float height) {
        return this;
    }

}
