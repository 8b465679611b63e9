/*
 * Table cell that reads rowspan and colspan, raising any value below 1 to 1, and reports an error
 * if positioned absolute. On its first setEdges call it copies twenty edge attributes from the
 * enclosing table, then uses the normal edge logic. setPos places the cell inside its row from the
 * row's inner origin and the table's column offset. Cells are never split.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Table cell, which acts as a container for other Nodes.
 */
final class Td extends AbstractBlock
{
    int rowSpan = 1;
    int colSpan = 1;
    int columnIndex = -1;
    int rowIndex = -1;
    private boolean edgesSet;

    public Td(Map a) throws SAXException
    {
        super(a);
        if (isAbsolute()) {
            document.error("<"+getTag()+"> cannot have position of \"absolute\"");
        }
        if (a.containsKey("rowspan")) {
            // A non-numeric value throws NumberFormatException, and "0" or a negative value
            // becomes 1.
            rowSpan = Integer.parseInt((String)a.get("rowspan"));
            if (rowSpan<1) {
                rowSpan=1;
            }
        }
        if (a.containsKey("colspan")) {
            colSpan = Integer.parseInt((String)a.get("colspan"));
            if (colSpan<1) {
                colSpan=1;
            }
        }
    }

    /**
     * Automatically copy various styles from the table, if they aren't set on the Td itself
     *
     */
    public float setEdges(float mww) throws SAXException
    {
        if (!edgesSet) {
            if (debug) {
                logDebug("in Td.setEdges");
            }
            // Cell to row, row to its parent, then the table; setPos walks the same chain.
            Table table = (Table)getParent().getParent().getParent();
            // The two arrays run in parallel: cell attribute no[i] takes its value from table
            // attribute tab[i].
            int[] no =  { 0, 1, 2, 3, 4, 5, 6, 7, 278, 279, 280, 281, 125, 126, 127, 128, 8, 9, 10, 11 };
            int[] tab =  { 28, 29, 31, 30, 32, 33, 34, 35, 282, 283, 284, 285, 129, 130, 131, 132, 36, 37, 38, 39 };
            for (int i=0;i<no.length;i++) {
                // These four fall back to attribute 276 when the table doesn't set them
                if ((tab[i]==284 || tab[i]==282 || tab[i]==285 || tab[i]==283) && !table.hasAttribute(tab[i])) {
                    tab[i] = 276;
                }
                setAttribute(no[i], table, tab[i]);
            }
            // The flag makes the table copy happen once; later calls go straight to
            // super.setEdges.
            edgesSet = true;
            if (debug) {
                logDebug("out Td.setEdges: table="+table+" tbt="+table.getAttribute(38)+" tbtc="+getAttribute(284)+" tbts="+table.getAttribute(127)+
                  " bt="+getAttribute(10)+" btc="+getAttribute(280)+" bts="+getAttribute(127));
            }
        }
        return super.setEdges(mww);
    }

    protected void setPos()
    {
        Tr tr = (Tr)getParent();
        Table table = (Table)tr.getParent().getParent();
        if (debug) {
            logDebug("in Td.setPos "+thisrect());
        }
        // Row left edge plus its margin, padding and border, plus the table's x offset for
        // columnIndex.
        x = tr.x+tr.ml+tr.pl+tr.bl+table.getCellX(columnIndex);
        y = tr.y+tr.mt+tr.pt+tr.bt;
        if (debug) {
            logDebug("out Td.setPos "+thisrect());
        }
    }

    /**
     * Returns the cell itself rather than a remainder, so its content is never split.
     */
    public AbstractBlock split(float remaining)
    {
        // Tds do not split
        return this;
    }

}
