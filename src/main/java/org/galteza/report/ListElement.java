package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Represents an item of a List
 */
class ListElement extends AbstractBlock {

    int sortIndex = Integer.MAX_VALUE;

    private boolean squashed;
    public ListElement(final Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Mark this item as squashed, so its label is not drawn
     */
    void markSquashed() {
        squashed = true;
    }

    /**
     * Use the font leading as the height if there are no children
     */
    public float setHeight() throws SAXException {
        super.setHeight();
        if (kids.size()==0) {
            // An item with no children still takes one line of its font's height plus edges.
            h = getTextStyle(0).getFontLeading()+edgeh();
        }
        return h;
    }

    void draw() throws SAXException {
        if (debug) logDebug("in ListElement.draw()");
        squash();
        if (drawBackground()) {
            if (!squashed) {
                if (kids.size()==0 || !(kids.get(0) instanceof HtmlList))
                    ((HtmlList)getParent()).drawLabel(this); // No label when the item starts with a nested list
            }
            // LBody wraps only the children. The label is drawn before it, outside the tag.
            boolean isTagged = getDocument().isTagged() && getTagAttributes().get("bfo:tag").equals("LI");
            if (isTagged)
                p.beginTag("LBody",null);
            drawKids();
            if (isTagged) 
                p.endTag();
        }
        postDrawBackground();
        if (debug) logDebug("out ListElement.draw()");
    }
}
