package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The body row group of a table. {@link Table} finds it by its class and places it.
 */
class Tbody extends Tgroup {

    public Tbody(Map attributes) throws SAXException {
        super(attributes);
    }
}
