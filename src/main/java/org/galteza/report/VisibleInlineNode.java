package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * A node that a {@link Paragraph} lays out in its lines: text ({@link CData}) or a block placed
 * inline or floated ({@link AbstractBlock}).
 */
interface VisibleInlineNode {

    /** The optimum (widest useful) width, given the width a percentage refers to. */
    float getOCW(float maxwidth) throws SAXException;

    /** The minimum width it can be squeezed to, given the width a percentage refers to. */
    float getMCW(float maxwidth) throws SAXException;

    /**
     * Add this node to the paragraph's layout box; true if it added text.
     */
    boolean addToParagraph(Paragraph paragraph) throws SAXException;

    /**
     * The boxes this node took in the layout, one for each line it spans.
     */
    LayoutBoxWrapper[] sizeAndSplitInlines();
}
