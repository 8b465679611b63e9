/*
 * Lays out a table row group: only Tr children are kept, createCells builds a CellMatrix from the
 * rows and cells and marks rows crossed by row-spanning cells, setHeight sizes rows and cells in
 * several passes, and draw paints every row background before any cell. The row indices, spans and
 * heights set here are what drawing and splitting rely on, and split keeps thead and tfoot groups
 * whole.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Table row groups, ie the bodies of tables, optional headers and optional footers.
 * This object takes care of laying out the rows and cells it contains.
 */
abstract class Tgroup extends AbstractBlock {
    private CellMatrix cellMatrix;

    public Tgroup(Map attributes) throws SAXException {
        super(attributes);
    }

    public void addKid(Node child) throws SAXException {
        if (!(child instanceof Tr))
            document.warning("<"+getTag()+"> kid is <"+child.getTag()+"> not <tr>: ignoring");
        else
            super.addKid(child);
    }

    protected void draw() throws SAXException {
        if (debug) logDebug("in Tgroup.draw: rect="+thisrect());
        // Cells are drawn only when drawBackground(true) reports true, but
        // postDrawBackground(true) runs either way.
        if (drawBackground(true)) {
            // (1) Draw the backgrounds first.
            for (Tr tr : (List<Tr>)kids) {
                tr.drawBackground(false);
                tr.postDrawBackground(false);
            }
            // (2) Now draw the cells, after all the backgrounds are done
            for (Tr tr : (List<Tr>)kids) {
                // In a tagged document each row's cells sit between beginTag and endTag; the tag
                // name is removed from the row's tag attributes before the rest are passed on, and
                // no endTag is written when no name was found.
                String tag = null;
                if (getDocument().isTagged()) {
                    Map m = tr.getTagAttributes();
                    tag = (String)m.remove("bfo:tag");
                    p.beginTag(tag, m);
                }
                for (Td td : (List<Td>)tr.kids) {
                    td.draw();
                }
                if (tag != null) {
                    p.endTag();
                }
            }
        }
        postDrawBackground(true);

        if (debug) logDebug("out Tgroup.draw");
    }

    /**
     * Build the cell matrix from the rows and their cells.
     */
    CellMatrix createCells() throws SAXException {
        if (debug) logDebug("in Tgroup.createCells");
        cellMatrix = new CellMatrix();
        for (int y=0;y<kids.size();y++) {
            Tr tr = (Tr)kids.get(y);
            for (int x=0;x<tr.kids.size();x++) {
                Td td = (Td)tr.kids.get(x);
                // Cells are added with their row number and their position within that row; close
                // is called once every cell has been added.
                cellMatrix.add(td, y, x);
            }
        }
        cellMatrix.close();

        for (int y=0;y<kids.size();y++) {
            Tr tr = (Tr)kids.get(y);
            for (int x=0;x<tr.kids.size();x++) {
                Td td = (Td)tr.kids.get(x);
                // For rowSpan 3 starting at row 0 the loop marks rows 0 and 1, so every spanned
                // row except the last is marked; it also stops at the end of the group if the span
                // runs past it.
                if (td.rowSpan>1) {
                    Tr ltr = tr;
                    int span = td.rowSpan;
                    while (ltr != null && span>1) {
                        // Mark each row covered by a spanning cell with "avoid".
                        ltr.setAttribute(108, "avoid");
                        ltr = (Tr)ltr.getNextSibling();
                        span--;
                    }
                }
            }
        }
        if (debug) {
            for (int y=0;y<cellMatrix.getHeight();y++) {
                String s = "Row "+y+"/"+cellMatrix.getHeight()+": { ";
                for (int x=0;x<cellMatrix.getWidth();x++) {
                    Td td = cellMatrix.getCell(x,y);
                    s += (td==null ? "null" : td.getId())+" ";
                }
                logDebug(s + "}");
            }
        }
        if (debug) logDebug("out Tgroup.createCells");
        return cellMatrix;
    }

    public float setWidth(float w) {
        throw new InternalError("Can't setWidth a Tgroup");
    }

    public float setHeight() throws SAXException {
        if (debug) logDebug("in Tgroup.setHeight");
        List<Td> multiSpans = new ArrayList();
        int nrows = kids.size();

        for (int y=0;y<nrows;y++) {
            Tr tr = (Tr)kids.get(y);
            // Each row starts from getNumAttribute(17), with p.getHeight() as default, minus its
            // edges; only single-row cells can raise it before the edges are added back.
            tr.h = tr.getNumAttribute(17, p.getHeight()) - tr.edgeh();
            int ncols = tr.kids.size();
            for (int x=0;x<ncols;x++) {
                Td td = (Td)tr.kids.get(x);
                td.setHeight();
                // Spans are clamped to the rows left in the group, so a cell at row 3 with rowSpan
                // 4 in a five-row group gets rowSpan 2; this runs after td.setHeight.
                if (td.rowIndex + td.rowSpan > nrows) {
                    td.rowSpan = nrows - td.rowIndex;
                }
                if (td.rowSpan==1) {
                    if (td.h > tr.h) {
                        tr.h = td.h;
                    }
                } else {
                    multiSpans.add(td);
                }
            }
            tr.h += tr.edgeh();
            tr.rowHeight = tr.h;

            if (debug) logDebug("SINGLESPANS: tr "+y+": h="+tr.h);
        }

        // A multi-row cell taller than its rows shares the shortfall equally: a 90-high cell over
        // rows of 30 and 40 adds 10 to each, giving 40 and 50, and the first row's rowHeight
        // becomes 90. Later cells see rows already grown by earlier ones.
        for (int i=0;i<multiSpans.size();i++) {
            Td td = (Td)multiSpans.get(i);
            float total = 0;
            for (int ior=td.rowIndex;ior<td.rowIndex+td.rowSpan;ior++) {
                total += ((Tr)kids.get(ior)).h;
            }
            if (td.h > total) {
                float dif = (td.h - total)/td.rowSpan;
                for (int ior=td.rowIndex;ior<td.rowIndex+td.rowSpan;ior++) {
                    ((Tr)kids.get(ior)).h += dif;
                }
                ((Tr)kids.get(td.rowIndex)).rowHeight = td.h;
            }
        }

        // Multi-row cells are then stretched to the final sum of their rows, which can exceed
        // their own height.
        for (int i=0;i<multiSpans.size();i++) {
            Td td = (Td)multiSpans.get(i);
            float total = 0;
            for (int ior=td.rowIndex;ior<td.rowIndex+td.rowSpan;ior++) {
                total += ((Tr)kids.get(ior)).h;
            }
            td.h = total;

            if (debug) logDebug("MULTISPANS: td at "+td.columnIndex+","+td.rowIndex+": h="+td.h);
        }

        for (int y=0;y<kids.size();y++) {
            Tr tr = (Tr)kids.get(y);
            for (int x=0;x<tr.kids.size();x++) {
                Td td = (Td)tr.kids.get(x);
                if (td.rowSpan==1) {
                    td.h = tr.h - tr.edgeh();
                }
            }
        }
        for (int i=0;i<kids.size();i++) {
            h += ((Tr)kids.get(i)).h;
        }
        this.h += edgeh();
        if (debug) logDebug("out Tgroup.setHeight: h="+h);
        return h;
    }

    public AbstractBlock split(float h) throws SAXException {
        if (getTag().equals("thead") || getTag().equals("tfoot")) {
            return this;
        } else {
            return super.split(h);
        }
    }
}
