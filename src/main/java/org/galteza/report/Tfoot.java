package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The footer row group of a table. {@link Table} finds it by its class and places it.
 */
class Tfoot extends Tgroup {

    public Tfoot(Map attributes) throws SAXException {
        super(attributes);
    }
}
