/*
 * Builds one page of the PDF from the attribute map. The constructor reads the page number and
 * size, creates the PDF page and applies a style. It then looks up the optional header, footer and
 * background macros by id. For each macro that is found, it clones the macro's children into an
 * absolutely positioned Div and adds that Div as a child of the page. Every child added through
 * addKid is bound to this page's PDF page, and postdraw attaches the open and close actions before
 * the normal drawing finishes.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

final class Page extends AbstractBlock {
    public final int pagenumber;

    Node pageHeader = null;
    Node pageFooter = null;
    Node pageBackground = null;

    public Page(Map attributes, PDFStyle style) throws SAXException {
        super(attributes);
        setAttributes(attributes);
        if (debug)
            logDebug("in new Page(): parent="+getParent());
        // The map must hold "pagenumber" as an Integer, otherwise the cast or unboxing throws; the
        // entry is removed from the caller's map once it has been read.
        pagenumber      = ((Integer)attributes.get("pagenumber")).intValue();
        attributes.remove("pagenumber");

        w               = getNumAttribute(16, 0f);
        h               = getNumAttribute(17, 0f);
        // Either dimension still at the 0f default is reported through document.error.
        if (w==0f || h==0f)
            document.error("No size specified for page "+pagenumber);
        // The page size is passed as a string such as "595.0x842.0" for w=595.0 and h=842.0.
        p = document.getPDF().newPage(w+"x"+h);
        p.setUnits(1f, 1);

        // A null style is replaced by a fresh PDFStyle, so the following block always runs and the
        // page always gets a style with overprint turned off.
        if (style==null)
            style = new PDFStyle();
        if (style!=null) {
            style.setOverprint(false);
            p.setStyle(style);
            p.save();
            p.restore();
        }

        // Header macro
        if (hasAttribute(135) && !"none".equalsIgnoreCase(getStringAttribute(135)) && getStringAttribute(135).length()>0) {
            // Reached only when the attribute is present, non-empty and not "none" in any case;
            // the id must resolve to a Macro, otherwise a warning is issued and the header is
            // dropped.
            pageHeader = document.getNodeByID(getStringAttribute(135));
            if (pageHeader==null || !(pageHeader instanceof Macro)) {
                document.warning("Page Header macro '"+getStringAttribute(135)+"' not found: ignoring");
                pageHeader = null;
            } else {
                // A found header adds attribute 22 onto attribute 2, which must happen before
                // setEdges below reads the edges.
                setAttribute(2, getNumAttribute(2, h)+getNumAttribute(22, h));
            }
        }
        // Footer macro
        if (hasAttribute(136) && !"none".equalsIgnoreCase(getStringAttribute(136)) && getStringAttribute(136).length()>0) {
            pageFooter = document.getNodeByID(getStringAttribute(136));
            if (pageFooter==null || !(pageFooter instanceof Macro)) {
                document.warning("Page Footer macro '"+getStringAttribute(136)+"' not found: ignoring");
                pageFooter = null;
            } else {
                // The footer does the same with attribute 23 onto attribute 3.
                setAttribute(3, getNumAttribute(3, h)+getNumAttribute(23, h));
            }
        }
        // Background macro
        if (hasAttribute(137) && !"none".equalsIgnoreCase(getStringAttribute(137)) && getStringAttribute(137).length()>0) {
            pageBackground = document.getNodeByID(getStringAttribute(137));
            if (pageBackground==null || !(pageBackground instanceof Macro)) {
                document.warning("Page Background macro '"+getStringAttribute(137)+"' not found: ignoring");
                pageBackground = null;
            }
        }

        // Runs after the header and footer adjustments so the computed edges include them.
        setEdges(0);

        // One map is shared by every deepclone call for the background, header and footer.
        HashMap idmap = new HashMap();
        if (pageBackground!=null) {
            Map bgattributes = new LinkedHashMap();
            bgattributes.put("__tag", "div");
            bgattributes.put("__document", document);
            bgattributes.put("pdf-tag-type", "none");
            bgattributes.put("position", "absolute");
            // This shifts the background back to the page corner; for example, pl=10, ml=20 and
            // bl=2 give x "-28.0".
            bgattributes.put("x", "-" + (pl + ml - bl));
            bgattributes.put("y", "-" + (pt + mt - bt));
            bgattributes.put("width",  ""+p.getWidth());
            bgattributes.put("height", ""+p.getHeight());
            Div bg = new Div(bgattributes);
            bg.setAttributes(bgattributes);
            for (int i=0;i<pageBackground.kids.size();i++)
                bg.addKid(((Node)pageBackground.kids.get(i)).deepclone(idmap));
            // Children are added in the order background, header, footer, and each Div is sized
            // after addKid.
            addKid(bg);
            bg.setWidth(w);
            bg.setHeight();
        }
        if (pageHeader!=null) {
            Map headerattributes = new LinkedHashMap();
            headerattributes.put("__tag", "div");
            headerattributes.put("__document", document);
            headerattributes.put("pdf-tag-type", "none");
            headerattributes.put("position", "absolute");
            headerattributes.put("x", "0");
            // The header sits above the content area, at minus the attribute 22 value, and has
            // that value as its height.
            headerattributes.put("y", "-"+getNumAttribute(22, h));
            headerattributes.put("width", "100%");
            headerattributes.put("height", ""+getNumAttribute(22, h));
            Div header = new Div(headerattributes);
            header.setAttributes(headerattributes);
            for (int i=0;i<pageHeader.kids.size();i++)
                header.addKid(((Node)pageHeader.kids.get(i)).deepclone(idmap));
            addKid(header);
            header.setWidth(w-edgew());
            header.setHeight();
        }
        if (pageFooter!=null) {
            Map footerattributes = new LinkedHashMap();
            footerattributes.put("__tag", "div");
            footerattributes.put("__document", document);
            footerattributes.put("pdf-tag-type", "none");
            footerattributes.put("position", "absolute");
            footerattributes.put("x", "0");
            // The footer starts at h minus the total vertical edges.
            footerattributes.put("y", (h-edgeh())+"");
            footerattributes.put("width", "100%");
            footerattributes.put("height", ""+getNumAttribute(23, h));
            Div footer = new Div(footerattributes);
            footer.setAttributes(footerattributes);
            for (int i=0;i<pageFooter.kids.size();i++)
                footer.addKid(((Node)pageFooter.kids.get(i)).deepclone(idmap));
            addKid(footer);
            footer.setWidth(w-edgew());
            footer.setHeight();
        }
        if (debug)
            logDebug("out new Page(): "+ thisrect()+" attribs="+getOrigAttributes());
    }

    public float getHeight() {
        // This is the full page height minus the vertical edges, not the value of h.
        return p.getHeight()-edgeh();
    }

    @Override
    public void addKid(Node node) throws SAXException {
        super.addKid(node);
        // Every child, including the generated Divs, is bound to this page's PDF page.
        node.setPage(p);
    }

    @Override
    public void postdraw() throws SAXException {
        if (hasAttribute(142))
            p.setAction(Event.OPEN, Action.parse(getStringAttribute(142), document));
        if (hasAttribute(143))
            p.setAction(Event.CLOSE, Action.parse(getStringAttribute(143), document));
        super.postdraw();
    }

    final void noOp() { }

    /**
     * Assigns the XMP metadata to the page, if any is given.
     */
    @Override
    public void setXMP(String xmp) {
        // A null or empty string leaves the page metadata untouched.
        if (xmp!=null && xmp.length()>0) {
            p.setMetaData(xmp);
        }
    }
}
