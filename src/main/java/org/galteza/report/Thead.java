package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The header row group of a table. {@link Table} finds it by its class and places it.
 */
class Thead extends Tgroup {

    public Thead(Map attributes) throws SAXException {
        super(attributes);
    }
}
