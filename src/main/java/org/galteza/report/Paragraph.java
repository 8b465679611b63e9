/*
 * Lays out a run of inline content as a single LayoutBox and draws it. setWidth sizes the block
 * and its block kids, using cached optimal and minimum content widths. setHeight builds the
 * LayoutBox by having each kid add itself, then adjusts the height. draw renders that box and then
 * drops both the box and the shared text style, so the next setHeight builds them again. split
 * cuts the laid-out box at a height into this paragraph and a clone inserted after it, and it
 * needs the LayoutBox that setHeight builds.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

final class Paragraph extends AbstractBlock {

    /**
     * Built by setHeight and read by draw and split; while it is non-null, setHeight returns the
     * cached h instead of laying out again.
     */
    private LayoutBox layoutBox;
    /**
     * setHeight sets it to leading minus font size, clamped at 0, and subtracts it from h; draw
     * lifts the box by it and then replaces it with the top of the first drawn box. Example:
     * leading 14 and size 12 give 2.
     */
    private float topOffset;
    /**
     * One style shared by all kids; built on first use, cleared after draw and handed to the
     * second half by split.
     */
    private PDFStyle textStyle;

    public Paragraph(Map attributes) throws SAXException {
        super(attributes);
    }
    
    final LayoutBox getLayoutBox() {
        return layoutBox;
    }

    /**
     * Adjacent non-Break CData kids are merged into one run. Other kids are marked inline unless
     * their display attribute is "none", and attribute 234 defaults to "_block".
     */
    public void addKid(Node k) throws SAXException {

        // For small-caps text the CData decides whether it is still added
        if (k instanceof CData && "small-caps".equals(getAttribute(120))) {
            // A false result drops the kid entirely.
            if (!((CData)k).splitMixedCase()) {
                return;
            }
        }
            
        // Merging only applies when both the new kid and the current last kid are CData but not
        // Break.
        if (kids.size()>0 && (k instanceof CData) && !(k instanceof Break)) {
            Node last = (Node)kids.get(kids.size()-1);
            if ((last instanceof CData) && !(last instanceof Break)) {
                // This case falls through to the plain add at the end, keeping both runs as
                // separate kids.
                if (((CData)k).isVoodoo() || ((CData)last).isVoodoo()) {
                    // Voodoo CData can't be merged into another CData
                } else {
                    ((CData)last).append((CData)k);
                    return;
                }
            }
        } else { 
            // Non-CData kids are handled here, and so is any CData added when the list is empty or
            // the new kid is a Break.
            if (!(k instanceof CData) && !"inline".equals(k.getAttribute(222))) {
                if ("none".equals(k.getAttribute(222))) {
                 	// Leave it alone
                } else {
                    k.setAttribute(222, "inline");
                    super.addKid(k);
                    // The attribute is checked only after the kid has been added, so a value the
                    // kid already carries is kept.
                    if (k.getAttribute(234)==null) {
                        k.setAttribute(234, "_block");
                    }
                    return;
                }
            }
        }
        
        super.addKid(k);
    }
    
    // All text in a paragraph should be the same style
    public PDFStyle getTextStyle(float max) throws SAXException { 
        if (textStyle==null) {
            textStyle = super.getTextStyle(w);
        }
        // The reset runs on every call, so a break behaviour set by a kid during one layout does
        // not carry over into a later caller.
        initTextStyle(textStyle);
        return textStyle;
    }

    /**
     * The paragraph's text shares one style, and a CData kid sets the line-break behaviour of
     * its own text on it; put back the behaviour used when no break attributes are set.
     */
    private void initTextStyle(PDFStyle style) {
        style.setLineBreakBehaviour(-1);
    }

    /**
     * Expects setHeight to have run first, because layoutBox is read here and set to null
     * afterwards.
     */
    void draw() throws SAXException { 
        if (debug) {
            logDebug("in Paragraph.draw " + thisrect() + " style=" + getTextStyle(0));
        }
        if (drawBackground()) {
            // Kids draw their own parts first, then the shared box is drawn at the content origin:
            // x and y moved in by padding, margin and border, with y also lifted by topOffset.
            for (int i=0;i<kids.size();i++) {
                ((Node)kids.get(i)).draw();
            }
            LayoutBox.Box[] boxes = layoutBox.getBoxes();
            // Read before drawing; an empty box gives an offset of 0.
            float newTopOffset = boxes.length>0?boxes[0].getTop():0;
            boolean tagged = getDocument().isTagged();
            // Tag attributes are only gathered for tagged documents.
            Map atts = tagged?getTagAttributes():null;
            p.beginTag(null, atts);
            p.drawLayoutBox(layoutBox, x + pl + ml + bl, y + pt + mt + bt - topOffset);
            topOffset = newTopOffset;
        } else {
            topOffset = 0;
        }
        
        postDrawBackground();
        // Dropping the box and style makes the next setHeight rebuild them with current widths.
        layoutBox = null;
        textStyle = null;
        if (debug) {
            logDebug("out Paragraph.draw");
        }
    }

    float getTopOffset() {
        return topOffset;
    }

    /**
     * A non-zero w counts as already computed. Otherwise the edges are taken off max and the width
     * shrinks to fit the content when attribute 16 is absent. For example, max 400 with an optimal
     * width of 250 gives 250. Attribute 64 then raises it, and the minimum content width is a
     * floor.
     */
    public float setWidth(float max) throws SAXException { 
        if (w!=0) {
            return w;
        }
        if (debug) {
            logDebug("in Paragraph.setWidth max=" + max);
        }
        max = setEdges(max);
        float width = max;
        if (!hasAttribute(16)) {
            // The smaller of what's available and the optimal content width
            width = Math.min(max, getOCW(max));
        }
        w = width;
        if (hasAttribute(64)) { // Which is bigger, our min-width or what we can expand to fill available space
            w = Math.max(w, getNumAttribute(64, max));
        }
        // mcw stays NaN until ensureMcw fills it, so this floor only applies once a minimum width
        // has been computed.
        if (!Double.isNaN(mcw) && w<mcw) {
            w = mcw;
        }
        int max2 = kids.size();
        for (int i=0;i<max2;i++) {
            Node k = (Node)kids.get(i);
            if (k instanceof AbstractBlock) {
                AbstractBlock an = (AbstractBlock)k;
                // Block kids get the inner width. A left or right float without attribute 16 gets
                // half: with w 300 and edges 20, that is 280, or 140 when floated.
                float nmax = w - edgew();
                String float_ = k.getStringAttribute(234);
                if (float_!=null) {
                    an.getMCW(max);
                    if ("left".equals(float_) || "right".equals(float_)) {
                        if (!k.hasAttribute(16)) {
                            nmax /= 2;
                        }
                    }
                }
                an.setWidth(nmax);
            }
        }

        if (debug) {
            logDebug("out Paragraph.setWidth w=" + w);
        }
        return w;
    }
    
    public float setHeight() throws SAXException { 
        if (layoutBox!=null) { // We've already done this
            return h;
        }
        if (debug) {
            logDebug("in Paragraph.setHeight: w=" + w);
        }
        h = 0;
        // The 0.1 slack keeps text that exactly fills the width from wrapping.
        layoutBox = new LayoutBox(w - edgew() + 0.1f, getLocale());

        PDFStyle textStyle = getTextStyle(0);
        layoutBox.setStyle(textStyle);
        
        int max = kids.size();
        
        // Remove up to two trailing line breaks
        try {
            // With whitespace "pre" and document attribute 273 set, up to two trailing Break kids
            // are removed from the list for good, and max shrinks so the loop below skips them.
            if ("pre".equals(getStringAttribute(155)) && document.getBooleanAttribute(273)) {
                if (max>0 && kids.get(max-1) instanceof Break) {
                    kids.remove(--max);
                }
                if (max>0 && kids.get(max-1) instanceof Break) {
                    kids.remove(--max);
                }
            }
        } catch (SAXException e) {
            throw passThrough(e);
        }
        
        boolean addAll = true;
        // Each CData or inline node adds its content to layoutBox. Block kids get their own height
        // first, so their size is known when they are placed.
        for (int i=0;i<max;i++) {
            Node kid = (Node)kids.get(i);
            if (kid instanceof CData) {
                addAll |= ((CData)kid).addToParagraph(this);
            } else if (kid instanceof VisibleInlineNode) {
                if (kid instanceof AbstractBlock) {
                    ((AbstractBlock)kid).setHeight();
                }
                addAll |= ((VisibleInlineNode)kid).addToParagraph(this);
            }
        }
        // Pending content is flushed into lines before the height is read.
        layoutBox.flush();
        // Height is the laid-out text plus the vertical edges plus 0.05.
        h = layoutBox.getHeight() + edgeh() + 0.05f;
        
        try {
            // For a "pre" tag with attribute 16 and document attribute 274, a trailing empty CData
            // has its extra line removed by subtracting one leading.
            if (document.getBooleanAttribute(274) && "pre".equals(getTag()) && hasAttribute(16) && max>0) {
                Node last = (Node)kids.get(max-1);
                if (!(last instanceof Break) && last instanceof CData && ((CData)last).toLongString().length()==0) {
                    h -= textStyle.getFontLeading();
                }
            }
        } catch (SAXException e) {
            throw passThrough(e);
        }
        
        
        // Under document attribute 270, h ends up with one extra line when the paragraph is empty
        // or ends in a Break, minus topOffset. For example, leading 14, size 12 and no kids give h
        // plus 14, minus 2.
        if (document.getBooleanAttribute(270)) {
            topOffset = Math.max(0,getTextStyle(0).getFontLeading()-getTextStyle(0).getFontSize());
            // Find the last node, descending into trailing spans
            Node last = kids.size()==0 ? null : (Node)kids.get(kids.size()-1);
            // A trailing Break may sit inside nested spans, so the last kid of each trailing span
            // is followed down.
            while (last instanceof Span) {
                last = last.kids.size()==0 ? null : (Node)last.kids.get(last.kids.size()-1);
            }
            if (debug) {
                logDebug("Report10 break adjustment: whitespace="+getStringAttribute(155)+" n=" + last);
            }
            if (last==null) { // no kids, no <break>
                h += getTextStyle(0).getFontLeading();
            } else {
                if ("pre".equals(getStringAttribute(155))) {
                    // whitespace=pre, skip back over whitespace-only siblings
                    while (last instanceof CData && ((CData)last).toLongString().trim().length()==0) {
                        last = last.getPrevSibling();
                    }
                }
                if (last instanceof Break) {
                    // The added leading comes from the Break's own parent style, which may differ
                    // from this paragraph's style.
                    h += ((Break)last).getParent().getTextStyle(0).getFontLeading();
                }
            }
            h -= topOffset;
        }
        if (addAll) {
            for (int i=0;i<kids.size();i++) {
                Node k = (Node)kids.get(i);
                if (k instanceof Span) {
                    ((Span)k).sizeAndSplitInlines();
                    ((Span)k).layoutbox.getLeft();
                }
            }
        }
        
        if (debug) {
            logDebug("out Paragraph.setHeight leading=" + getTextStyle(0).getTextLineSpacing() + " h=" + h);
        }
        // Attribute 63 sets a floor that is applied after every other adjustment.
        h = Math.max(h, getNumAttribute(63));
        return h;
    }

    public float getOCW(float max) throws SAXException { 
        if (debug) {
            logDebug("in Paragraph.getOCW(" + max + ")");
        }
        getTextStyle(0);
        ensureOcw(max);
        // ocw holds only the content width, so the horizontal edges are added on each call.
        float out = ocw + edgew();
        if (debug) {
            logDebug("out Paragraph.getOCW() - returning " + ocw + "+edge=" + out);
        }
        return out;
    }
    
    public float getMCW(float maxlen) throws SAXException { 
        if (debug) {
            logDebug("in Paragraph.getMCW(" + maxlen + ")");
        }
        ensureMcw(maxlen);
        float edge = edgew();
        if (debug) {
            logDebug("out Paragraph.getMCW() - returning " + mcw + "+" + edge + "=" + (mcw+edge));
        }
        return mcw + edge;
    }
    
    /**
     * Computed once while ocw is NaN. Kid widths are summed per line, with each Break ending a
     * line, and the widest line wins. Then a non-negative text indent and 0.1 are added. Example:
     * 30, 40, Break, 50 gives lines of 70 and 50, so 70.1 with no indent.
     */
    private void ensureOcw(float max) throws SAXException {
        getTextStyle(0);
        if (debug) {
            logDebug("in Paragraph._getOCW()");
        }
        if (Float.isNaN(ocw)) {
            setEdges(max);
            ocw = 0;
            float thisw = 0;
            int mx = kids.size();
            for (int i=0;i<mx;i++) {
                // Every kid is cast to VisibleInlineNode, so the kid list must hold only such
                // nodes.
                VisibleInlineNode n = (VisibleInlineNode)kids.get(i);
                if (n instanceof Break) {
                    if (thisw>ocw) {
                        ocw = thisw;
                    }
                    thisw = 0;
                    continue;
                }
                if (n instanceof AbstractBlock) {
                    AbstractBlock x = (AbstractBlock)n;
                    // Block kids also count their own edges, which setEdges must compute first.
                    x.setEdges(max);
                    thisw += x.edgew();
                }
                thisw += n.getOCW(0);
            }
            if (thisw>ocw) {
                ocw = thisw;
            }
            // Allow for the text indent plus a small margin
            ocw += Math.max(0, getTextStyle(0).getTextIndent()) + 0.1;
        }
        if (debug) {
            logDebug("out Paragraph._getOCW(): " + ocw);
        } 
    }
    
    /**
     * Computed once while mcw is NaN. Text under "nowrap" or "pre" cannot break, so its minimum
     * equals the optimal width. Otherwise it is the largest kid minimum, with the indent added to
     * the first kid only, plus 0.1. Example: kids 20 and 35 with indent 10 give max(30, 35) + 0.1
     * = 35.1.
     */
    private void ensureMcw(float max) throws SAXException {
        if (debug) {
            logDebug("in Paragraph._getMCW()");
        }
        if (Float.isNaN(mcw)) {
            setEdges(max);
            mcw = 0;
            String whitespace = getStringAttribute(155);
            if ("nowrap".equals(whitespace) || "pre".equals(whitespace)) {
                ensureOcw(max);
                mcw = ocw;
            } else {
                int mx = kids.size();
                for (int i=0;i<mx;i++) {
                    VisibleInlineNode x = (VisibleInlineNode)kids.get(i);
                    float thismcw = x.getMCW(0) + (i==0?Math.max(0,getTextStyle(0).getTextIndent()):0);
                    if (thismcw>mcw) {
                        mcw = thismcw;
                    }
                }
                mcw += 0.1;
            }
        }
        if (debug) {
            logDebug("out Paragraph._getMCW(): " + mcw);
        }
    }
    
    // Split this paragraph in two, with up to "bh" points of the existing 
    // one on this page (taking into account orphans and widows), returning
    // this paragraph
    public AbstractBlock split(float bh) throws SAXException {
        float bh0 = bh;
        int orphans = (int)getNumAttribute(92);
        int widows = (int)getNumAttribute(93);
        int numlines = layoutBox.getNumberOfLines();
        if (debug) {
            logDebug("in Paragraph.split(" + bh + "): orphans=" + orphans + " widows=" + widows + " numlines=" + numlines + " height=" + layoutBox.getHeight() + " edge=" + edgeh());
        }
        // Example: orphans 2 and widows 2 on a 3-line paragraph leave it unsplit.
        if ((widows+orphans)>numlines) {
            // Not enough lines to satisfy orphans and widows, so don't split
            if (debug) {
                logDebug("out Paragraph.split - failed everything!");
            }
            return this;
        }
        
        // The vertical edges are taken off the space available, with the bottom margin added back.
        bh -= edgeh() - mb;
        // The height before splitting, used later to shift the block kids that move.
        float lfirst = layoutBox.getHeight();
        
        // Ensure all boxes are laid out so we can split them up
        for (int i=0;i<kids.size();i++) {
            if (kids.get(i) instanceof AbstractBlock) {
                ((AbstractBlock)kids.get(i)).layoutbox.getLeft();
            }
        }
                
        LayoutBox.Box[] boxes = layoutBox.getBoxes();
        boxloop: {
            // Lines appear to be counted from 0 and line bottoms are negative offsets from the
            // top. If line orphans-1 ends below the available space, the paragraph is not split.
            // Example: a bottom of -30 with 25 available returns unsplit.
            for (int i=0;i<boxes.length;i++) {
                int lineno = boxes[i].getLineNumber();
                if (lineno==orphans-1) {
                    if (debug) {
                        logDebug("checking orphan - boxline " + lineno + " has top " + boxes[i].getLineBottom() + " remaining=" + bh);
                    }
                    if (-boxes[i].getLineBottom()>bh) { 
                        // Can't handle the orphans setting. Just don't split this
                        if (debug) {
                            logDebug("out Paragraph.split - failed orphans test (box on line " + lineno + " has bottom of " + -boxes[i].getLineBottom());
                        }
                        return this;
                    }
                    break;
                }
            }
            for (int i=boxes.length-1;i>=0;i--) {
                int lineno = boxes[i].getLineNumber();
                if (lineno==numlines-widows) {
                    if (debug) {
                        logDebug("checking widow - boxline " + lineno + " has top " + boxes[i].getLineTop() + " remaining=" + bh);
                    }
                    if (-boxes[i].getLineTop()<bh) {
                        bh = 0.5f-boxes[i].getLineTop();
                        if (debug) {
                            logDebug("adjusting split point to " + bh + " to satisfy widows");
                        }
                    }
                    break;
                }
            }
        }

        // The kids are copied and cleared before cloning, so the clone starts empty. Only block
        // kids are put back below, because the text itself is carried in the two layout boxes.
        List list0 = new ArrayList(kids);
        kids.clear();
        
        Paragraph p2 = (Paragraph)clone();
        p2.textStyle = textStyle;
        p2.topOffset = topOffset;
        // splitAt leaves the lines above bh in this box and returns the rest for the second
        // paragraph.
        p2.layoutBox = layoutBox.splitAt(bh);
        
        int lastline = layoutBox.getNumberOfLines() + 1;
        
        h = edgeh() + layoutBox.getHeight();
        p2.h = edgeh() + p2.layoutBox.getHeight();
        // Block kids laid out after the split point move to the new paragraph,
        // the rest are added back to this one
        for (int i=0;i<list0.size();i++) {
            if (!(list0.get(i) instanceof AbstractBlock)) {
                continue;
            }
            AbstractBlock k = (AbstractBlock)list0.get(i);
            if (debug) {
                logDebug("kid " + i + "/" + list0.size() + " kid=" + k + " layout=" + k.layoutbox);
            }
            if (k.layoutbox.getLineNumber()>=lastline) {
                // A moved kid is shifted by the height difference between the original box and the
                // second box, and its p is cleared.
                k.moveLayoutBox(0, lfirst - p2.layoutBox.getHeight(), lastline);
                k.paragraph = p2;
                k.p = null;
                p2.addKid(k);
            } else {
                addKid(k);        
            }
        }

        // Pads this part so that both heights add up to at least the requested space plus 0.1.
        // Example: bh0 100, h 60 and p2.h 30 give h 70.1.
        h += Math.max(0,bh0-h-p2.h+0.1f);
        // The second half is placed directly after this paragraph.
        addNodeAfter(p2);

        if (debug) {
            logDebug("out Paragraph.split - original paragraph is " + layoutBox.getHeight() + "pt, " + layoutBox.getNumberOfLines() + " lines, new one is " + p2.layoutBox.getHeight() + "pt and " + p2.layoutBox.getNumberOfLines() + " lines padded to =" + h);
        }
        return this;
    }
    
    private static SAXException passThrough(SAXException e) {
        return e;
    }
}
