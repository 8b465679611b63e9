/*
 * Lays out the report body's flow blocks onto pages and then draws those pages. draw walks the
 * block kids in sibling order, groups blocks that must stay with their successor, measures each
 * group against the space left on the current page, splits a block that straddles the page bottom,
 * and opens new pages on overflow, when the last placed block asks for a break, at page-break
 * elements and for odd/even parity. newPage creates every page, numbering them from nextPageNumber
 * and registering each ID. At the end the page list replaces the kids and the inherited draw
 * renders them.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

final class Body extends Node {

    private List pages = new ArrayList();
    private int nextPageNumber;
    private boolean pageAdded;
    private String xmp;

    /**
     * The start number comes from the attribute newPage later writes page numbers to; if it is
     * missing or not numeric the exception is swallowed and numbering starts at 1. That attribute
     * is removed only after a successful parse, while the ID attribute is always removed so pages
     * don't inherit it.
     */
    public Body(Map<String,Object> atts) throws SAXException {
        super(atts);
        getOrigAttributes().remove(strings[2]);
        nextPageNumber = 1;
        try { 
            nextPageNumber = Integer.parseInt((String)getOrigAttributes().get(strings[3])); 
            getOrigAttributes().remove(strings[3]);
        } catch (Exception e) {}
    }

    /**
     * Only in-flow blocks are kept; absolute and non-block nodes are dropped with a warning, not
     * an error.
     */
    public void addKid(Node kid) throws SAXException {
        if (kid.isAbsolute()) {
            document.warning(""+getTag()+strings[0]+kid);
        } else if (!(kid instanceof AbstractBlock)) {
            document.warning(""+getTag()+strings[1]+kid);
        } else {
            super.addKid(kid);
        }
    }
    
    public int getNumPages() {
        return pages.size();
    }
    
    /**
     * With no kids nothing is drawn and no page is created.
     */
    public final void draw() throws SAXException {
        if (kids.size() == 0)
            return;

        if (debug) logDebug(strings[28]);

        if (debug) logDebug(strings[20]+kids.size()+strings[23]);

        Page page = newPage(new HashMap(), null);
        page.setXMP(xmp);
        boolean top=true;
        float endpoint = page.getHeight();
        AbstractBlock start = (AbstractBlock)kids.get(0);
        AbstractBlock end;
        while (start != null) {
            if (debug) logDebug(strings[25]+start+strings[13]+page.kids);
            end = skipUnsplittable(start);
            float h = measureBlocks(start, end, page);
            // The first block on a page loses its top margin, both in the group height and in the
            // block itself.
            if (top) {
                h -= start.mt;
                start.h -= start.mt;
                start.mt = 0;
            } 
            
            if (debug) logDebug(strings[17]+start+strings[10]+end + strings[31]+h + strings[30]+endpoint + strings[9]+end.mb + strings[21]+end.h);
            // The group overflows ignoring its last block's bottom margin while everything before
            // that block fits, so the last block straddles the page bottom. Example: endpoint 700,
            // h 760, end.h 100, end.mb 10: 750 > 700 and 660 < 700, so it is split to 40. A block
            // whose page-break-inside equals strings[27] is left whole.
            if (h - end.mb > endpoint && h - end.h < endpoint) {
                if (debug) logDebug(strings[14]);
                float bottom = h - end.h;
                boolean first = (end == start);
                if (!strings[27].equals(end.getAttribute(Atts.PAGE_BREAK_INSIDE)))
                    end = end.split(endpoint - bottom);
                h = bottom + end.h;
                // For a one-block group the split part is also the group's start.
                if (first)
                    start = end;
                if (debug) logDebug(strings[11]+start+strings[10]+end + strings[31]+h + strings[30]+endpoint + strings[9]+end.mb + strings[21]+end.h);
            }

            // Too tall and not at the page top: open a fresh page and retry the same group. At the
            // top the group is placed even if it overflows, so a block taller than a page cannot
            // loop forever.
            if (h - end.mb > endpoint && !top) {
                if (debug) logDebug(strings[24]);
                page.noOp();
                page = newPage(page.getOrigAttributes(), null);
                top=true;
                endpoint = page.getHeight();
            } else {
                // Places start through end on the page; afterwards nc holds end's break value and
                // nextkid end's next sibling.
                int nc = start.canSplitAfter();
                AbstractBlock nextkid = start;
                while (start != null) {
                    if (debug) logDebug(strings[16]+start+strings[10]+page+strings[18]+nc);
                    nextkid = (AbstractBlock)start.getNextSibling();
                    top=false;
                    page.addKidToPage(start);
                    if (start == end) 
                        break;
                    start = nextkid;
                    if (start != null)
                        nc = start.canSplitAfter();
                }
                endpoint -= h;
                // A break value of 2 or more, or a page with no space left, starts a new page
                // before the next block.
                if (nc >= 2 || endpoint <= 0) {
                    if (debug) logDebug(strings[22]+nc+strings[12]+endpoint+strings[26]+start+strings[29]+nextkid+"");
                    // A page-break element supplies its own page number, attributes, ID and XMP
                    // for the new page and is then skipped, never placed as a block.
                    if (nextkid instanceof PageBreak) {
                        try { 
                            nextPageNumber = Integer.parseInt((String)nextkid.getOrigAttributes().get(strings[3]));
                        } catch (Exception e) {}
                        page.noOp();
                        page = newPage(nextkid.getOrigAttributes(), nextkid.getId());
                        page.setXMP(((PageBreak)nextkid).xmp);
                        nextkid = (AbstractBlock)nextkid.getNextSibling();
                    } else {
                        page.noOp();
                        page = newPage(page.getOrigAttributes(), null);
                    }
                    // Values 3 and 4 add a blank page for parity: with value 3 and three pages in
                    // the list, one more is added so the next block lands on the fourth.
                    if ((nc == 3 && pages.size() % 2 != 0) || (nc == 4 && pages.size() % 2 == 0)) {
                        page.noOp();
                        page = newPage(page.getOrigAttributes(), null);
                    }
                    endpoint = page.getHeight();
                    top = true;
                    if (nextkid != null)
                        nextkid.becomeFirstSibling();
                }
                start = nextkid;
            }
        }
        if (debug) logDebug(strings[19]);

        // Pages replace the blocks as kids only after layout, which walks the blocks as siblings.
        kids = pages;
        super.draw();
        if (debug) logDebug(strings[15]);
    }

    // Blocks that can't be split after are kept together with their next sibling;
    // returns the last block of such a chain starting at 'start'
    private AbstractBlock skipUnsplittable(AbstractBlock start) throws SAXException {
        // Example: if A and B return 1 and C returns 0, the group from A is A..C; the last sibling
        // always ends a group.
        AbstractBlock end = start;
        float h = 0;
        while (end.canSplitAfter() == 1 && end.getNextSibling() != null) {
            end = (AbstractBlock)end.getNextSibling();
        }
        return end;
    }
    
    // Measure the blocks from 'start' to 'end' inclusive, placing them on 'page'
    private float measureBlocks(AbstractBlock start, AbstractBlock end, Page page) throws SAXException {
        if (debug) logDebug(strings[32]+start+strings[35]+end+strings[33]+page);
        float h = 0;
        AbstractBlock b = start;
        while (true) {
            // Each block is given the page and its usable width before its height is taken; end
            // must be a later sibling of start, which skipUnsplittable guarantees.
            b.setPage(page.p);
            b.setWidth(page.w - page.edgew());
            b.setHeight();
            h += b.h;
            if (b == end)
                break;
            b = (AbstractBlock)b.getNextSibling();
        }
        if (debug) logDebug(strings[34]+h);
        return h;
    }
    
    /**
     * Attributes merge as the body's originals, then the given ones, then parent, tag, page number
     * and ID written last so callers can't override them. Without an ID one is built from
     * strings[6] and the number before the counter advances. Each later page gets the previous
     * page's style, and this.p follows the newest page.
     */
    private Page newPage(Map<String,Object> atts, String id) throws SAXException {
        if (debug) logDebug(strings[8]);
        Map<String,Object> pageatts = new HashMap(getOrigAttributes());
        pageatts.putAll(atts);
        pageatts.put(strings[4], this);
        pageatts.put(strings[7], getTag());
        if (id == null)
            id = strings[6]+nextPageNumber;

        pageatts.put(strings[3], new Integer(nextPageNumber++));
        pageatts.put(strings[2], id);
        Page page = new Page(pageatts, pages.isEmpty() ? null : ((Page)pages.get(pages.size()-1)).p.getStyle());
        pages.add(page);
        document.registerID(id, page);
        pageAdded=true;
        if (debug) logDebug(strings[5]);
        this.p = page.p;
        return page;
    }
                
    /**
     * Applied only to the first page draw creates; pages opened at page-break elements take that
     * element's XMP.
     */
    public void setXMP(String xmp) {
        this.xmp = xmp;
    }
    
    private static char[] toKeyedChars(String s) {
        char[] c = s.toCharArray(); if (c.length < 2) c[0] ^= 0x1a;
        return c;
    } 
    /**
     * XORs each char in place with this class's own five-position key and interns the result.
     */
    private static String fromKeyedChars(char[] c) {
        for (int i=0, l=c.length;i<l;i++) {
            c[i] ^= (i % 5) == 0 ? 0x0e : (i % 5) == 1 ? 0x50 : (i % 5) == 2 ? 0x4c : (i % 5) == 3 ? 0x0a : 0x1a;
        }
        return new String(c).intern();
    } 
    /**
     * Read by index in the constructor, draw and newPage, so entry order matters.
     */
    private static String[] strings = new String[] {
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")),
    };
}
