/*
 * Holds one table row whose children may only be Td cells; any other child draws a warning and is
 * dropped. The constructor reports an error for absolute positioning and pins several numbered
 * attributes to 0, "none" or null. Tgroup writes h and rowHeight directly, so setWidth and
 * setHeight throw InternalError, and split always returns the row whole.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A row of cells in a table row group.
 */

final class Tr extends AbstractBlock {
    /** The height recorded for this row during layout */
    float rowHeight;

    public Tr(Map attributes) throws SAXException {
        super(attributes);
        if (isAbsolute()) document.error("<" + getTag() + "> cannot have position of \"absolute\"");

        setAttribute(4, 0f);
        setAttribute(5, 0f);
        setAttribute(0, 0f);
        setAttribute(1, 0f);
        setAttribute(8, 0f);
        setAttribute(9, 0f);
        setAttribute(125, "none");
        setAttribute(126, "none");
        setAttribute(103, null);
        setAttribute(104, null);
    }

    public void addKid(Node child) throws SAXException {
        if (!(child instanceof Td))
            document.warning("<tr> kid is <" + child.getTag() + "> not <td>: ignoring");
        else
            super.addKid(child);
    }

    public float setWidth(float w) {
        throw new InternalError("No setWidth for Tr");
    }

    public float setHeight() {
        throw new InternalError("No setHeight for Tr");
    }

    public AbstractBlock split(float h) {
        return this;
    }
}
