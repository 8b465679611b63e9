package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Block representing an inline-level span of text, with a custom style
 */
final class Span extends AbstractBlock
{
    /**
     * Both widths are cached, and 0 means not yet measured, so a span whose real width is 0 is
     * measured again on every call.
     */
    private float maxLineWidth, minContentWidth;
    private PDFStyle style;

    public Span(Map a) throws SAXException
    {
        super(a);
        setAttribute(222, "inline");
    }

    public void addKid(Node k) throws SAXException
    {
        if (!(k instanceof VisibleInlineNode)) {
            document.error("<"+getTag()+"> kid is <"+k.getTag()+">, must be CDATA or inline block: ignored");
            return;
        }
        boolean add = true;
        // Under attribute 120 "small-caps", a CData kid with no content is dropped rather than
        // added.
        if (k instanceof CData && "small-caps".equals(getAttribute(120))) {
            add = ((CData)k).hasContent();
        }
        if (!add) {
            return;
        }
        // Breaks and voodoo CData never merge, so each stays its own kid; getOCW relies on Break
        // kids to mark line ends.
        if (k instanceof CData && kids.size()>0 && !(k instanceof Break)) {
            Node last = (Node)kids.get(kids.size()-1);
            if (last instanceof CData && !(last instanceof Break) && !((CData)k).isVoodoo() && !((CData)last).isVoodoo()) {
                // Merge adjacent text into the previous CData
                ((CData)last).append((CData)k);
                return;
            }
        }
        super.addKid(k);
    }

    /**
     * Except for text blocks, this is a no-op
     */
    public float setHeight()
    {
        return 0;
    }

    public float setWidth(float pagewidth) throws SAXException
    {
        // Percentage edges, of this span and of the spans nested in it, are taken against the
        // width of the containing block.
        super.setEdges(pagewidth);
        for (int i=0;i<kids.size();i++) {
            Object k = kids.get(i);
            if (k instanceof Span) {
                ((Span)k).setWidth(pagewidth);
            }
        }
        // Spans report no width here; their inline widths come from getOCW and getMCW.
        return 0;
    }

    /**
     * Widest line, with Break kids separating lines: kids 10, 20, Break, 25 give 30. Kids are
     * measured with 0 and the result is cached.
     */
    public float getOCW(float pagewidth) throws SAXException
    {
        // Resolves and caches the style before any kid is measured.
        getStyle();
        if (maxLineWidth==0) {
            float linewidth = 0;
            for (int i=0;i<kids.size();i++) {
                VisibleInlineNode k = (VisibleInlineNode)kids.get(i);
                if (k instanceof Break) {
                    if (linewidth > maxLineWidth) {
                        maxLineWidth = linewidth;
                    }
                    linewidth = 0;
                } else {
                    linewidth += k.getOCW(0);
                }
            }
            if (linewidth > maxLineWidth) {
                maxLineWidth = linewidth;
            }
        }
        return maxLineWidth;
    }

    /**
     * With attribute 155 "nowrap" this is the widest whole line; otherwise it is the largest kid
     * minimum, so kid minimums 12 and 30 give 30.
     */
    public float getMCW(float pagewidth) throws SAXException
    {
        getStyle();
        if (minContentWidth==0) {
            if ("nowrap".equals(getStringAttribute(155))) {
                minContentWidth = getOCW(0);
            } else {
                for (int i=0;i<kids.size();i++) {
                    float kmcw = ((VisibleInlineNode)kids.get(i)).getMCW(0);
                    if (kmcw>minContentWidth) {
                        minContentWidth = kmcw;
                    }
                }
            }
        }
        return minContentWidth;
    }

    /**
     * The walk up stops only at a Paragraph, so a span needs a Paragraph ancestor. The style is
     * cached after the first call.
     */
    public PDFStyle getStyle() throws SAXException
    {
        if (style==null) {
            Node p = getParent();
            while (!(p instanceof Paragraph)) {
                p = p.getParent();
            }
            style = super.getTextStyle(((Paragraph)p).w);
        }
        return style;
    }

    /**
     * Ensure all the kid boxes are wrapped with the LayoutBox of one of their parents.
     * <p>
     * If the block exceeds the linebox, it is split up and a new span is created with the second
     * half of the layoutboxes and a duplicate of the Span node.
     */
    public LayoutBoxWrapper[] sizeAndSplitInlines()
    {
        if (debug) {
            logDebug("in Span.sizeAndSplitInlines(): kids="+kids.size());
        }
        for (int i=0;i<kids.size();i++) {
            VisibleInlineNode k = (VisibleInlineNode)kids.get(i);
            LayoutBoxWrapper[] nbox = k.sizeAndSplitInlines();
            if (debug) {
                logDebug("Kid "+i+"/"+kids.size()+": kid="+k+" box="+layoutbox);
                for(int j=0;nbox!=null && j<nbox.length;j++) {
                    logDebug("--> "+nbox[j]);
                }
            }
            // Index of the first kid box that cannot be joined to this span's box; -1 while every
            // box fits.
            int badbox=-1;
            for (int j=0;badbox<0 && j<nbox.length;j++) {
                /*
                 * This is a bit confusing, but we attempt to stretch our layoutbox to incorporate
                 * the inline kids. If we fail, badbox is set to the point that we start
                 * a new span
                 */
                LayoutBoxWrapper newbox = LayoutBoxWrapper.union(layoutbox, nbox[j]);
                if (debug) {
                    logDebug("  nbox["+j+"/"+nbox.length+"] = "+nbox[j]+": union="+newbox);
                }
                if (newbox==null) {
                    badbox = j;
                } else {
                    layoutbox = newbox;
                }
            }
            if (badbox>=0) { // We're too big, stop here
                if (debug) {
                    logDebug("  badbox="+badbox+" layoutbox="+layoutbox);
                }
                // If at least one of kid k's boxes fit, k stays in this span; otherwise k moves to
                // the new span.
                boolean copystyle = badbox>0;
                Span r2 = this, r=null;
                // The full kid list is kept in l; both halves are assigned from it below.
                List l = kids;
                kids = new ArrayList(0);
                if (k instanceof Span) {
                    /* If the current node is a span, it might have a layoutbox on the first line,
                     * whereas following lines have none, so the new span starts without a layoutbox
                     */
                    r = (Span) clone();
                    r.layoutbox = null;
                    r2.addNodeAfter(r);
                } else {
                    // One clone per box that does not fit, each chained after the previous, so the
                    // last clone r takes the remaining kids.
                    for (int j=badbox;j<nbox.length;j++) {
                        r = (Span) clone();
                        r.layoutbox = nbox[j];
                        r2.addNodeAfter(r);
                        r2 = r;
                    }
                    // A kid split over several boxes is kept in this span.
                    if (nbox.length>1) {
                        copystyle = true;
                    }
                }
                // With i=2 and copystyle true, kids 0 to 2 stay here and kids from 3 on go to r.
                r.kids = new ArrayList(l.subList(i+(copystyle?1:0), l.size()));
                kids = new ArrayList(l.subList(0,i+(copystyle?1:0)));
                break;
            }
        }
        LayoutBoxWrapper[] nbox;
        // If no box was gathered, an empty array is returned, but layoutbox is still left
        // non-null.
        if (layoutbox==null) {
            nbox = new LayoutBoxWrapper[0];
            layoutbox = new LayoutBoxWrapper();
        } else {
            nbox = new LayoutBoxWrapper[1];
            nbox[0] = layoutbox;
        }
        if (debug) {
            logDebug("out Span.sizeAndSplitInlines(): nbox.length="+nbox.length+" nbox[0]="+(nbox.length==0?null:nbox[0]));
        }
        return nbox;
    }

    /**
     * Add the content to a paragraph.
     */
    public boolean addToParagraph(final Paragraph w) throws SAXException
    {
        this.paragraph = w;
        // Any of attributes 277, 8, 9 or 242 counts as content even when there are no text kids.
        boolean anyText = hasAttribute(277)||hasAttribute(8)||
                        hasAttribute(9)||hasAttribute(242);
        String tag = null;
        if (getDocument().isTagged()) {
            Map attr = getTagAttributes();
            // bfo:tag is taken out of the map so only the other entries go to beginTag; endTag
            // runs only when beginTag did.
            tag = (String)attr.remove("bfo:tag");
            if (tag!=null) {
                w.getLayoutBox().beginTag(tag, attr);
            }
        }
        // Left padding, border and margin go before the kids, and right ones after.
        if (pl+bl+ml>0) {
            w.getLayoutBox().addBoxInline(pl+bl+ml, 0,0);
        }
        for (int i=0;i<kids.size();i++) {
            Node k = (Node)kids.get(i);
            if (k instanceof CData) {
                anyText |= ((CData)k).addToParagraph(w);
            } else {
                anyText |= ((VisibleInlineNode)k).addToParagraph(w);
            }
        }
        if (pr+br+mr>0) {
            w.getLayoutBox().addBoxInline(pr+br+mr,0,0);
        }
        if (tag!=null) {
            w.getLayoutBox().endTag();
        }
        return anyText;
    }

}
