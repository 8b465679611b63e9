/*
 * Base type for block-level report nodes: it measures each block's margins, borders and padding,
 * sizes and positions the block inside its parent or paragraph, paints backgrounds, borders and
 * background images or PDF pages, and attaches link or button annotations. A layout pass calls
 * setEdges (directly or through setWidth, getOCW or getMCW), then setHeight; drawing then runs
 * draw, which calls drawBackground (computing the position via setPos), the inherited draw, and
 * postDrawBackground. drawBackground and postDrawBackground must be paired, because the second
 * restores the graphics state the first saved and ends the tag it began. The paragraph and
 * layoutbox fields set by addToParagraph are read by setPos and cleared after drawing, and the
 * annotation created while drawing is positioned and given actions in postdraw.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.AnnotationLink;
import org.galteza.pdf2.AnnotationMarkup;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.FormButton;
import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.OutputProfile;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.WidgetAnnotation;
import org.xml.sax.SAXException;

/**
 * Kids of a block are cast to AbstractBlock throughout sizing, splitting and alignment, so every
 * kid must be one.
 */
abstract class AbstractBlock extends Node implements VisibleInlineNode {
    /**
     * NaN marks "not yet computed"; getOCW and getMCW fill these once and return the cached value
     * afterwards.
     */
    protected float ocw=Float.NaN, mcw=Float.NaN; // Width calculations
    /**
     * Because w and h include margins, borders and padding, the content area is w-edgew() by
     * h-edgeh().
     */
    protected float x,y,w,h; // x,y is top left, width/height includes edges!!
    /**
     * A NaN pt tells setEdges that the edge values have not been resolved yet; once set, the whole
     * edge calculation is skipped.
     */
    protected float pt = Float.NaN; // Padding
    protected float pb,pl,pr;
    protected float mt = Float.NaN; // Margins
    protected float mb,ml=Float.NaN;
    protected float mr;
    protected float bt,bb,bl,br; // Border
    private float radius; // border radius
    /**
     * lastWidth and lastMaxWidth let setHeight and setWidth skip recomputation when called again
     * with the same width; guessedHeight is NaN until guessHeight first runs.
     */
    private float lastWidth=Float.NaN, lastMaxWidth=Float.NaN, guessedHeight=Float.NaN; // Cached values for setHeight(), setWidth() and guessHeight()
    /**
     * Set by addToParagraph, read by setPos to offset an inline block by the paragraph's content
     * origin, and cleared by postDrawBackground.
     */
    protected Paragraph paragraph; // used to align if display block inline
    private String tag;

    /**
     * Wraps the box the paragraph's layout gave this block; setPos reads its size and offsets, and
     * it is cleared after drawing.
     */
    protected LayoutBoxWrapper layoutbox; // used by Paragraph
    /**
     * Created on the first drawBackground call and reused on later calls; postdraw sets its
     * rectangle and page.
     */
    private PDFAnnotation annotation;

    public AbstractBlock(Map decl) throws SAXException {
        super(decl);
    }

    // Fill in for a kid which is a deep clone of one of ours
    @Override
    public Node deepclone(Map written) throws SAXException {
        // The written map links each original node to its clone, so if our paragraph was cloned
        // too, the clone points at the cloned paragraph rather than the original.
        AbstractBlock c = (AbstractBlock)super.deepclone(written);
        Paragraph paragraph2 = (Paragraph)written.get(paragraph);
        if (paragraph2!=null)
            c.paragraph = paragraph2;
        return c;
    }

    /**
     * Shifts this block's layout box, then recurses into each kid that is a block holding a layout
     * box, so a whole subtree moves by the same amount.
     */
    public void moveLayoutBox(float x, float y, int tbplacement) {
        if (debug) logDebug("in moveLayout("+x+","+y+","+tbplacement+"): got "+kids.size()+" kids");
        layoutbox.moveBy(x,y,tbplacement);
        for (int i=0;i<kids.size();i++) {
            Node n = (Node)kids.get(i);
            if (n instanceof AbstractBlock && ((AbstractBlock)n).layoutbox != null) 
                ((AbstractBlock)n).moveLayoutBox(x,y,tbplacement);
            else if (debug) logDebug("Skipping kid "+n+" "+(n instanceof AbstractBlock ? "lb=null" : "not AB"));
        }
        if (debug) logDebug("out moveLayout");
    }

    // (re)draw a rectangle and all child content at the given coordinates
    @Override
    void draw() throws SAXException {
        if (debug) logDebug("in ABlock.draw "+thisrect());
        
        // squash runs before any painting so drawing uses the final layout.
        squash();
        // Kids are drawn only when the block is visible; the background itself is skipped inside
        // drawBackground in the same case.
        if (drawBackground())
            super.draw();

        // Called whether or not the block was visible, so any saved graphics state and any opened
        // tag are always closed.
        postDrawBackground();
        if (debug) logDebug("out ABlock.draw");
    }

    public final boolean drawBackground() throws SAXException {
        return drawBackground(true);
    }

    public final boolean drawBackground(boolean finishTag) throws SAXException {
        // A non-zero rotate or a "hidden" value triggers a p.save() here that postDrawBackground
        // undoes; visible is false only for the exact string "hidden".
        float rotate = getNumAttribute(52);
        boolean hidden = "hidden".equals(getStringAttribute(98));
        boolean visible = !("hidden".equals(getStringAttribute(221)));

        // Built lazily so a block that is drawn more than once keeps the same annotation.
        if (annotation==null) {
            annotation = createAnnotation();
        }
        // Cleared first so postDrawBackground ends a tag only when this call began one.
        tag = null;
        if (finishTag && getDocument().isTagged()) {
            Map xmlattr = getTagAttributes();
            // The tag name is taken out of the attribute map so it is not written as an ordinary
            // attribute of the tag.
            tag = (String) xmlattr.remove("bfo:tag");
            if (tag!=null) {
                // Links and other annotations go in the tag's attributes. Widgets are tagged
                // as "Span" and get a separate "Form" tag with their own copy of the attributes.
                Map formattr=null;
                if (annotation instanceof AnnotationLink) {
                    xmlattr.put("annotation", annotation);
                } else if (annotation instanceof WidgetAnnotation) {
                    // An "Artifact" tag is left unchanged; any other tag on a widget becomes
                    // "Span".
                    if (!tag.equals("Artifact"))
                        tag = "Span";
                    if (xmlattr.containsKey("alt"))
                        annotation.setContents((String)xmlattr.remove("alt"));
                    formattr = new HashMap();
                    formattr.putAll(xmlattr);
                    formattr.put("annotation", annotation);
                    // The Form tag gets a copy without the uuid key, so the two tags do not carry
                    // the same identifier.
                    formattr.remove("bfo:uuid");
                    Node parent = getParent();
                    if (!(parent instanceof Paragraph))
                        formattr.put("Layout:Placement", "Block");
                } else if (annotation!=null) {
                    if (!tag.equals("Artifact"))
                        tag="Annot";
                    xmlattr.put("annotation", annotation);
                }
                // With formattr set and a non-Artifact tag, the "Form" tag is nested and closed at
                // once inside this tag, which stays open until postDrawBackground.
                p.beginTag(tag, xmlattr);
                if (formattr!=null && !tag.equals("Artifact")) {
                    p.beginTag("Form", formattr);
                    p.endTag();
                }
            }
        }
        // postDrawBackground tests the same two conditions before calling p.restore(), keeping
        // save and restore balanced.
        if (rotate!=0f || hidden)
            p.save();
        // Must run before any coordinates below are used, since it fills x, y, w and h.
        setPos(); // Fill in x,y,w etc

        if (visible && !(this instanceof Input)) {
            if (debug)
                logDebug("in drawBackground");
            MyURL bkgdA = getURLAttribute(243);
            Object bkgdI = getURLAttribute(242);
            if (bkgdI!=null)
                bkgdI = document.getImage((MyURL)bkgdI);
            boolean bordersUniform=false;
            // Exact float equality: borders of 1 and 1.0001 count as different and are then drawn
            // side by side.
            if (bb==bt&&bt==br&&bt==bl)
                bordersUniform = true;
            if (bordersUniform && bb!=0) {
                Object bc = getAttribute(276);
                // Side 0 (attributes 278 and 125) is compared with sides 1 to 3; a missing colour
                // falls back to attribute 276 and a missing style to "solid", so unset sides match
                // a set default.
                for (int i=1;bordersUniform&&i<4;i++) { // compare border colours and styles
                    Object bci = getAttribute(278);
                    bci = (bci!=null) ? bci : bc;
                    Object bcj = getAttribute(278+i);
                    bcj = (bcj!=null) ? bcj : bc;
                    if (!bci.equals(bcj))
                        bordersUniform=false;
                    Object bsi = getAttribute(125);
                    bsi = (bsi!=null) ? bsi : "solid";
                    Object bsj = getAttribute(125+i);
                    bsj = (bsj!=null) ? bsj : "solid";
                    if (!bsi.equals(bsj))
                        bordersUniform=false;
                }
            }
            if (rotate!=0) 
                p.rotate(x+w/2,y+h/2,rotate);
            
            // The save/restore block runs only when there is something to paint: a background
            // attribute, an image, a PDF background, mixed borders, or a non-zero uniform border.
            if (hasAttribute(277) || bkgdI!=null || bkgdA!=null || !bordersUniform || bt!=0) {
                p.save();

                boolean isRow=false;
                if (getDocument().isTagged()) {
                    String parenttag = (String)getTagAttributes().get("bfo:tag");
                    // When tagging, a missing parent tag or one of the listed structural tags
                    // makes the painted background an Artifact so it is kept out of the content
                    // structure.
                    isRow=(parenttag==null || parenttag.equals("Table") || parenttag.equals("TBody") || parenttag.equals("THead") || parenttag.equals("TFoot") || parenttag.equals("TR") || parenttag.equals("L") || parenttag.equals("Document"));
                }
                // Backgrounds of untagged and structural elements are drawn as artifacts
                if (isRow)
                    p.beginTag("Artifact", null);
                // Make the rectangle inset, so the line follows the centre of the border line
                float left=x+ml+bl/2;
                // Half the border width is added so the stroke centre sits mid-border; with x=0,
                // ml=5 and bl=2 the left edge is 6, and a 2-unit stroke covers 5 to 7.
                float top=y+mt+bt/2;
                float right=x+w-mr-br/2;
                float bottom=y+h-mb-bb/2;
                // With uniform borders the rectangle is stroked at the border width; otherwise its
                // stroke width is 0 and each side is drawn separately below.
                float bs=(bordersUniform ? bl : 0);
                PDFStyle bst = getGraphicsStyle(bs, 0, null);
                // check if it's going to do anything... if not, don't.
                if (bst.getFillColor()!=null || bst.getLineColor()!=null) {
                    // A rectangle with no width or height would draw nothing, so a plain colour
                    // fill is moved to the line colour and drawn as a single line instead.
                    if ((left==right || top==bottom) // Zero height/width rect
                            && (bst.getFillColor()==null || bst.getFillColor() instanceof Color)) {
                        if (bst.getLineColor()==null) { // apply background colour to border
                            bst.setLineColor((Color)bst.getFillColor());
                            bst.setFillColor((Color)null);
                        }
                        p.setStyle(bst);
                        p.drawLine(left,top,right,bottom);
                    } else {
                        p.setStyle(bst);
                        p.drawRoundedRectangle(left,top,right,bottom, radius);
                    }
                }
                // Each side's style is derived from the previous one, and a side with no line
                // colour gets no line.
                if (!bordersUniform) {
                    if (bt>0) {
                        bst = getGraphicsStyle(bt, 2, bst);
                        p.setStyle(bst);
                        if (bst.getLineColor()!=null)
                            p.drawLine(left,top,right,top);
                    }
                    if (br>0) {
                        bst = getGraphicsStyle(br, 1, bst);
                        p.setStyle(bst);
                        if (bst.getLineColor()!=null)
                            p.drawLine(right,top,right,bottom);
                    }
                    if (bb>0) {
                        bst = getGraphicsStyle(bb, 3, bst);
                        p.setStyle(bst);
                        if (bst.getLineColor()!=null)
                            p.drawLine(left,bottom,right,bottom);
                    }
                    if (bl>0) {
                        bst = getGraphicsStyle(bl, 0, bst);
                        p.setStyle(bst);
                        if (bst.getLineColor()!=null)
                            p.drawLine(left,top,left,bottom);
                    }
                }
                // Draw images and PDF's
                if (bkgdI!=null || bkgdA!=null) {
                    // The image area is moved in by another half border, so images start at the
                    // inner edge of the border and are clipped to the rounded shape.
                    p.save();
                    left += bl/2;
                    top += bt/2;
                    right -= br/2;
                    bottom -= bb/2;
                    p.clipRoundedRectangle(left,top,right,bottom,radius);
                    if (bkgdI!=null)
                        drawImageLayout(left,top,right,bottom,(PDFImage)bkgdI);
                    if (bkgdA!=null)
                        drawPdfCanvas(left,top,right,bottom,bkgdA);
                    p.restore();
                }
                if (isRow)
                    p.endTag();
                p.restore();
            }
            // This clip to the padding box stays in force for the kids drawn afterwards and is
            // removed by the p.restore() in postDrawBackground.
            if (hidden) // clip inner content
                p.clipRoundedRectangle(x+ml+pl+bl,y+mt+pt+bt,x+w-mr-pr-br,y+h-mb-pb-bb, radius);
        }
        if (debug)
            logDebug("out drawBackground");
        // Returns the visible flag, which draw uses to decide whether to paint the kids.
        return visible;
    }

    /**
     * Paints only the image background into the given box, with no clip; returns false when there
     * is no image URL or the document yields no image for it.
     */
    public final boolean drawBackgroundImage(float x1, float y1, float x2, float y2) throws SAXException {
        MyURL bkgdI = getURLAttribute(242);
        if (bkgdI!=null) {
            PDFImage img = document.getImage(bkgdI);
            if (img!=null) {
                drawImageLayout(x1, y1, x2, y2, img);
                return true;
            }
        }
        return false;
    }

    /**
     * With no layout value or "stretch", the image fills the whole box; any other value draws it
     * at its own size from getImageSize.
     */
    private final void drawImageLayout(float left, float top, float right, float bottom, PDFImage img) throws SAXException {
        String imagelayout = getStringAttribute(158);
        if (imagelayout==null||"stretch".equals(imagelayout)) {
            p.drawImage(img,left,top,right,bottom);
        } else {
            float wh[] = getImageSize(24, 25, 26, img);
            if ("repeat".equals(imagelayout)) {
                // Tiles start at the top-left corner and step by the image size; the last row and
                // column can extend past right and bottom, and in drawBackground the surrounding
                // clip trims them.
                for (float ix = left; ix < right; ix += wh[0]) {
                    for (float iy = top; iy < bottom; iy += wh[1]) {
                        p.drawImage(img,ix,iy,ix+wh[0],iy+wh[1]);
                    }
                }
            } else {
                // The layout string is searched for position words; e.g. "center" with left=0,
                // right=100 and an image 40 wide gives ix=30. Without a horizontal or vertical
                // word the image stays at the left or top edge.
                float ix=left,iy=top;
                if (imagelayout.indexOf("right")>=0)
                    ix=right-wh[0];
                else if (imagelayout.indexOf("center")>=0)
                    ix=left+((right-left-wh[0])/2);
                if (imagelayout.indexOf("bottom")>=0)
                    iy=bottom-wh[1];
                else if (imagelayout.indexOf("middle")>=0)
                    iy=top+((bottom-top-wh[1])/2);
                p.drawImage(img,ix,iy,ix+wh[0],iy+wh[1]);
            }
        }
    }


    private final boolean drawPdfCanvas(float left, float top, float right, float bottom, MyURL url) throws SAXException {
        // Walks up the tree to the enclosing Page, whose page number is passed when fetching the
        // canvas.
        Node page = this;
        while (page!=null && !(page instanceof Page))
            page = page.getParent();
        Object canvas = document.getCanvas(url, ((Page)page).pagenumber);
        // A prepared canvas is drawn straight into the box; a PDF is drawn from its first page.
        if (canvas instanceof PDFCanvas) {
            p.drawCanvas((PDFCanvas)canvas, left, top, right, bottom);
            return true;
        } else if (canvas instanceof PDF) {
            PDFPage canvaspage = ((PDF)canvas).getPage(0);
            PDFCanvas pc = new PDFCanvas(canvaspage);
            p.drawCanvas(pc, left, top, right, bottom);
            // Now there may be annotations in "canvaspage", which
            // won't get copied to the new page that 'p' is drawing on. So
            // change the co-ordinates on each one and move them across.
            List annots = canvaspage.getAnnotations();
            // Each pass handles the first annotation and then removes it, so the loop ends once
            // the list reports empty.
            while (annots.size()>0) {
                PDFAnnotation annot=(PDFAnnotation)annots.get(0);
                if (annot instanceof AnnotationLink) {
                    AnnotationLink al = (AnnotationLink)annot;
                    float polygon[] = al.getCorners();
                    for (int i=0;i<polygon.length;i++) {
                        // The corners alternate x, y: x is shifted by left, and y is flipped
                        // against the page height; with a height of 800, bottom=500 and y=20, the
                        // new y is 320.
                        polygon[i++] += left;
                        polygon[i] = p.getHeight() - (bottom - polygon[i]);
                    }
                    al.setPage(p);
                    al.setCorners(polygon);
                } else if (annot instanceof AnnotationMarkup) {
                    AnnotationMarkup am = (AnnotationMarkup)annot;
                    float polygon[] = am.getCorners();
                    for (int i=0;i<polygon.length;i++) {
                        polygon[i++] += left;
                        polygon[i] = p.getHeight() - (bottom - polygon[i]);
                    }
                    am.setPage(p);
                    am.setCorners(polygon);
                } else {
                    float r[] = annot.getRectangle();
                    // Other annotations keep a rectangle and are only shifted by left and top.
                    r[0] += left; r[1] += top; r[2]+=left; r[3]+=top;
                    annot.setPage(p);
                    annot.setRectangle(r[0],r[1],r[2],r[3]);
                }
                annots.remove(annot);
            }
        }
        return false;
    }

    public final void postDrawBackground() throws SAXException {
        postDrawBackground(true);
    }

    /**
     * Undoes the p.save() made in drawBackground under the same conditions and ends any tag it
     * began; the closeTag parameter is not read.
     */
    public final void postDrawBackground(boolean closeTag) throws SAXException {
        if (getNumAttribute(52)!=0||"hidden".equals(getStringAttribute(98)))
            p.restore();
        // Clearing these means the next layout pass must call addToParagraph again before setPos
        // can place an inline block.
        layoutbox = null;
        paragraph = null;
        if (tag!=null) {
            p.endTag();
            tag=null;
        }
    }


    /**
     * Generate an annotation, either a AnnotationLink or a WidgetAnnotation. This can be null
     * if the object does not need one.
     */
    PDFAnnotation createAnnotation() throws SAXException {
        // Alternative text comes from attribute 100; if it is missing, it is built from the kids'
        // image text, bar code text and character data, joined in order.
        String contents = getStringAttribute(100);
        if (contents==null) {
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<kids.size();i++) {
                Node node = (Node)kids.get(i);
                String c=null;
                if (node instanceof Image)
                    c = node.getStringAttribute(100);
                else if (node instanceof BarCode)
                    c = node.getStringAttribute(111);
                else if (node instanceof CData)
                    c = ((CData)node).toLongString();
                if (c!=null)
                    sb.append(c);
            }
            if (sb.length()>0)
                contents = sb.toString();

            // If still empty, the nearest enclosing block whose annotation has contents supplies
            // it.
            AbstractBlock parent = (AbstractBlock)getEnclosingBlock();
            while (contents==null && parent!=null) {
                PDFAnnotation a = parent.annotation;
                if (a!=null)
                    contents = a.getContents();
                parent = (AbstractBlock)parent.getEnclosingBlock();
            }
        }

        // A click action alone makes a link; rollover actions need a button widget
        String action  = getStringAttribute(99);
        if (action==null)
            action = getStringAttribute(223);
        String rollover = getStringAttribute(224);
        String rollout = getStringAttribute(225);

        // A click action with no rollover actions gives a link; any rollover or rollout action,
        // alone or with a click action, gives a button widget with no border or fill.
        if (action!=null && rollover==null && rollout==null) {
            AnnotationLink al = new AnnotationLink();
            if (contents==null)
                reportFeature(OutputProfile.Feature.TagLinkAlternateMissing, "No alternative text for href");
            al.setContents(contents);
            return al;
        } else if (action!=null||rollover!=null||rollout!=null) {
            PDFStyle s = new PDFStyle();
            s.setLineColor((Color)null);
            s.setFillColor((Color)null);
            // The button starts with a zero rectangle; postdraw later sets the real rectangle and
            // page.
            FormButton b = new FormButton(null,0,0,0,0);
            b.setSubmitted(false);
            WidgetAnnotation wa = (WidgetAnnotation)b.getAnnotation(0);
            if (contents==null)
                reportFeature(OutputProfile.Feature.TagLinkAlternateMissing, "No alternative text for href");
            wa.setContents(contents);
            wa.setBackgroundStyle(s);
            return wa;
        }
        return null;
    }

    // Attach the click and rollover actions to the annotation
    private void setupAnnotationActions(PDFAnnotation annot) throws SAXException {
        // Reads the same attributes as createAnnotation, so the action that chose the annotation
        // type is the one attached here.
        String action = getStringAttribute(99);
        if (action==null)
            action = getStringAttribute(223);
        String rollover = getStringAttribute(224);
        String rollout = getStringAttribute(225);
        if (annot instanceof AnnotationLink) {
            if (action==null) return;
            PDFAction a = Action.parse(action, document);

            ((AnnotationLink)annot).setAction(a);
        } else if (annot instanceof WidgetAnnotation) {
            WidgetAnnotation wa = (WidgetAnnotation)annot;
            if (action!=null||rollover!=null||rollout!=null) {
                PDFAction a=null, r=null, ro=null;
                if (action!=null)
                    a = Action.parse(action, document);
                if (rollover!=null)
                    r = Action.parse(rollover, document);
                if (rollout!=null)
                    ro = Action.parse(rollout, document);
                // All three events are set, so an event with no attribute is given a null action.
                wa.setAction(Event.MOUSEUP,a);
                wa.setAction(Event.MOUSEOVER,r);
                wa.setAction(Event.MOUSEOUT,ro);
            }
            // The field description comes from the annotation contents, or from attribute 102 when
            // there are no contents.
            if (wa.getContents()!=null)
                wa.getField().setDescription(wa.getContents());
            else if (getAttribute(102)!=null)
                wa.getField().setDescription((String)getAttribute(102));
        }
    }


    // postdraw - if annotation attached to me, attach it to the given page
    // and set up its actions.
    @Override
    public void postdraw() throws SAXException {
        // The parsed result is discarded; only the parse of "#"+id for this block's id takes
        // place.
        String id = getId();
        if (id!=null && p!=null) {
            // Parse a local link to this id
            Action.parse("#"+id, document);
        }
        if (p!=null && annotation!=null) {
            // y runs downward in layout but upward in page space, so each y is subtracted from the
            // page height; on an 800-high page, a block with y=100, mt=0 and h=50 gets the range
            // 700 to 650.
            annotation.setRectangle(x+ml, p.getHeight()-(y+mt), x+w-mr, p.getHeight()-(y+h-mb));
            annotation.setPage(p);
            // We need to output the annotation to the form too
            if (annotation instanceof WidgetAnnotation) {
                FormElement el = ((WidgetAnnotation)annotation).getField();
                // The field is added only when the form does not hold it yet, named from a counter
                // that increases, so repeated postdraw calls do not add a second copy.
                if (!document.getPDF().getForm().getElements().containsValue(el)) {
                    el.setDescription(annotation.getContents());
                    document.getPDF().getForm().addElement("bforeportlinks."+(document.linkFieldCount++), el);
                }
            }
            setupAnnotationActions(annotation);
        }
        super.postdraw();
    }

    /**
     * Calc edge sizes and return maxwidth, which is replaced by the width
     * attribute if that is set.
     */
    public float setEdges(float maxwidth) throws SAXException {
		// The horizontal edges are resolved against maxwidth, or against 0 when attribute 16 is
		// present, in which case that attribute's value is also returned as the new maxwidth.
		if (debug) logDebug("in AbstractBlock.setEdges: maxwidth="+maxwidth);
        float edgemaxwidth;
        if (hasAttribute(16)) {
            maxwidth = getNumAttribute(16, maxwidth);
            edgemaxwidth = 0;
        } else {
            edgemaxwidth = maxwidth;
        }
        // Edges are resolved only once; later calls reuse the stored values and just return
        // maxwidth.
        if (Float.isNaN(pt)) {
            // Vertical edges are resolved against the guessed height, and horizontal ones against
            // edgemaxwidth.
            float height = guessHeight();

            mt = getNumAttribute(6, height);
            pt = getNumAttribute(2, height);
            mb = getNumAttribute(7, height);
            pb = getNumAttribute(3, height);
            ml = getNumAttribute(4, edgemaxwidth);
            pl = getNumAttribute(0, edgemaxwidth);
            mr = getNumAttribute(5, edgemaxwidth);
            pr = getNumAttribute(1, edgemaxwidth);

            // A "none" value in each of the four attributes 125 to 128 forces the matching width
            // attribute to 0 before the border widths are read.
            if ("none".equals(getAttribute(127)))
                setAttribute(10, 0f);

            if ("none".equals(getAttribute(125)))
                setAttribute(8, 0f);

            if ("none".equals(getAttribute(126)))
                setAttribute(9, 0f);

            if ("none".equals(getAttribute(128)))
                setAttribute(11, 0f);

            bt = getNumAttribute(10, height);
            br = getNumAttribute(9, edgemaxwidth);
            bb = getNumAttribute(11, height);
            bl = getNumAttribute(8, edgemaxwidth);
            radius = getNumAttribute(12, edgemaxwidth);

            /* Collapse our top margin with the bottom margin of the previous sibling block. */
            if (!(this instanceof Td) && getPrevSibling()!=null && (getPrevSibling() instanceof AbstractBlock)) {
                AbstractBlock prev = (AbstractBlock)getPrevSibling();
                if (prev.mb > mt)
                    mt = 0;
                else
                    mt -= prev.mb;
            }
            if (debug) logDebug("setting LR margins based on "+edgemaxwidth+", height to "+guessHeight());
        }
		if (debug)
			logDebug("out AbstractBlock.setEdges: returning maxwidth="+maxwidth+" edgew="+edgew()+" edgeh="+edgeh());
        return maxwidth;
    }

    /**
     * Sums all horizontal edges and is valid only after setEdges has run; until then pt is NaN,
     * which makes edgeh() NaN too.
     */
    public final float edgew() {
        return pl+ml+bl+pr+mr+br;
    }

    public final float edgeh() {
        return pt+mt+bt+pb+mb+bb;
    }

    public final float mt() { return mt; };
    public final float mb() { return mb; };
    public final float ml() { return ml; };
    public final float mr() { return mr; };
    public final float pt() { return pt; };
    public final float pb() { return pb; };
    public final float pl() { return pl; };
    public final float pr() { return pr; };
    public final float bt() { return bt; };
    public final float bb() { return bb; };
    public final float bl() { return bl; };
    public final float br() { return br; };

    /**
     * Set the width from the width attribute or the widest kid, plus the edges.
     * The result is cached for the same maxwidth.
     */
    public float setWidth(float maxwidth) throws SAXException {
        // Returns the cached width when it is already set and maxwidth is unchanged; a width of 0
        // is always recomputed.
        if (w!=0f && maxwidth == lastMaxWidth)
            return w;
        lastMaxWidth = maxwidth;
		if (debug) logDebug("in AbstractBlock.setWidth(): maxwidth="+maxwidth);
        // Content width: with maxwidth 200, no attribute 16 and edges of 20, edge is 180, and kids
        // of width 150 and 120 give w = 150 + 20 = 170.
        float edge = setEdges(maxwidth)-edgew();
        w = hasAttribute(16) ? edge : 0f;
		for (int i=0;i<kids.size();i++) {
	        AbstractBlock c = (AbstractBlock)kids.get(i);
    	    float cw = c.setWidth(edge);
            // Absolutely placed kids are still sized but do not widen the parent.
            if (!(c.isAbsolute()) && cw>w)
                w=cw;
        }
		if (debug)
			logDebug("out AbstractBlock.setWidth: w="+w);
        w += edgew();
		return w;
    }


    public float setHeight() throws SAXException {
        // Reuses h when it is already set and the width has not changed since the last call.
        if (h!=0f && w == lastWidth)
            return h;
        lastWidth=w;
        if (debug) logDebug("in AbstractBlock.setHeight");
        h=0f;
        // Non-absolute kids stack vertically, so their heights add up.
        for (int i=0;i<kids.size();i++) {
            AbstractBlock cc = (AbstractBlock)kids.get(i);
            float ch = cc.setHeight();
            if (!(cc.isAbsolute()))
                h += ch;
		}
        h += edgeh();

        // The stack height plus edges is raised to the guessed height and to attribute 63 if
        // either is larger.
        float guess = guessHeight();
        if (guess>h)
            h = guess;
        h = Math.max(h, getNumAttribute(63, 0f));
        if (debug) logDebug("out AbstractBlock.setHeight: h="+h);
        return h;
    }

    // Guess the height of this item without going into kids
    protected final float guessHeight() throws SAXException {
        // Computed once; the parent's guess minus its edges is the reference value for resolving
        // attribute 17, and without the attribute the guess is 0.
        if (!Float.isNaN(this.guessedHeight))
            return this.guessedHeight;
        if (debug) logDebug("in AbstractBlock.guessHeight");
        guessedHeight=0f;
        if (hasAttribute(17)) {
            Node parent = getParent();
            if (parent instanceof AbstractBlock)
                guessedHeight = getNumAttribute(17, ((AbstractBlock)parent).guessHeight()-((AbstractBlock)parent).edgeh());
            else
                guessedHeight = getNumAttribute(17, 0f);
        }
        if (debug) logDebug("out AbstractBlock.guessHeight: guess="+guessedHeight);
        return guessedHeight;
    }
    /**
     * Debug text of position, size and each side's margin, border and padding; zeros print as "0"
     * rather than "0.0".
     */
    public final String thisrect() {
        return (x==0?"0":x+"")+","+(y==0?"0":y+"")+","+(w==0?"0":w+"")+","+(h==0?"0":h+"")+" : "+
            "t="+(mt==0?"0":mt+"")+","+(bt==0?"0":bt+"")+","+(pt==0?"0":pt+"")+" "+
            "r="+(mr==0?"0":mr+"")+","+(br==0?"0":br+"")+","+(pr==0?"0":pr+"")+" "+
            "b="+(mb==0?"0":mb+"")+","+(bb==0?"0":bb+"")+","+(pb==0?"0":pb+"")+" "+
            "l="+(ml==0?"0":ml+"")+","+(bl==0?"0":bl+"")+","+(pl==0?"0":pl+"");
    }

    /**
     * Pages are never moved; other blocks get x and y here, as inline boxes within their paragraph
     * or stacked below the previous sibling.
     */
    protected void setPos() throws SAXException {
        if (this instanceof Page)
            return;

        String dis = getStringAttribute(222);

        if (debug) logDebug("in Block.setPos(): display="+dis+" layoutbox="+layoutbox);

        // Inline elements are placed by their paragraph's layout box; without one they aren't moved
        if ("inline".equals(dis) && layoutbox!=null) {
            if (w==0f)
                w = layoutbox.getWidth();
            if (h==0f)
                h = layoutbox.getHeight();
            // Layout box offsets are added to the paragraph's content origin; top is subtracted
            // because the box's vertical axis runs the other way.
            x = +paragraph.x+paragraph.pl+paragraph.ml+paragraph.bl + layoutbox.getLeft() + x;
            y = +paragraph.y+paragraph.pt+paragraph.mt+paragraph.bt - layoutbox.getTop() + y;
            // A Span's layout box covers only its content, so the edges are added to the size and
            // the origin is moved out by the top and left edges.
            if (this instanceof Span) {
                w+=edgew();
                h+=edgeh();
                x-=pl+ml+bl;
                y-=pt+mt+bt;
            }
        } else if (!"inline".equals(dis)) {
            AbstractBlock parent = (AbstractBlock)getParent();
            AbstractBlock prev = (AbstractBlock)getPrevSibling();
            x=y=0f;
            // Absolute blocks start at the parent's content origin and ignore siblings.
            if (isAbsolute()) {
                x=parent.x+parent.pl+parent.ml+parent.bl;
                y=parent.y+parent.pt+parent.mt+parent.bt;
            } else {
                // if previous sibling, we're relative to it. else relative to parent
                x=parent.x+parent.pl+parent.ml+parent.bl;
                if (prev==null) {
                    y=parent.y+parent.pt+parent.mt+parent.bt;
                } else {
                    // prev.y already includes prev's own offset from attribute 54, so that offset
                    // is subtracted to keep offsets from piling up down the stack.
                    y=prev.y+prev.h;
                    float pmb = prev.getNumAttribute(54, parent.h-parent.edgeh());
                    y -= pmb;
                }
                // Inside a table cell, the cell's attributes 103 and 104 are copied onto the block
                // so the alignment below follows the cell.
                if (this.parent instanceof Td) setAttribute(103, this.parent, 103);
                if (this.parent instanceof Td) setAttribute(104, this.parent, 104);

                String align = getStringAttribute(103);
                String valign = getStringAttribute(104);
                // Horizontal alignment uses the parent's free content width, e.g. parent content
                // 200 and w=120 gives +80 for right and +40 for center.
                if ("right".equals(align)||"center".equals(align)||"bottom".equals(valign)||"middle".equals(valign)) {
					if (debug) logDebug("pre alignment: align="+align+" valign="+valign+" rect="+thisrect()+" pw="+parent.w+" p.edgew="+parent.edgew());
                    if ("right".equals(align))
                        x+=parent.w-parent.edgew()-w;
                    else if ("center".equals(align))
                        x+=(parent.w-parent.edgew()-w)/2f;
                    // Vertical alignment is applied once, from the first kid, using the total height of all kids
                    if (("bottom".equals(valign)||"middle".equals(valign))&&this==parent.kids.get(0)) {
                        float pkh=0;
                        for (int kk=0;kk<parent.kids.size();kk++) 
                            pkh+=((AbstractBlock)parent.kids.get(kk)).h;
                        if ("bottom".equals(valign))
                            y+=parent.h-parent.edgeh()-pkh;
                        else if ("middle".equals(valign))
                            y+=(parent.h-parent.edgeh()-pkh)/2f;
                    }
                }
            }
            // Attributes 53 and 54 add offsets resolved against the parent's content width and
            // height, for absolute and normal blocks alike.
            x += getNumAttribute(53, parent.w-parent.edgew());
            y += getNumAttribute(54, parent.h-parent.edgeh());
        }
        if (debug) logDebug("out Block.setPos(): rect="+thisrect());
        return;
    }

    /**
     * Split ourselves in two at the given size, splitting children first,
     * and replace ourselves with both halves.
     */
    public AbstractBlock split(float size) throws SAXException {
        // A block with fewer than two kids cannot be divided and is returned unchanged.
        if (kids.size()<2) return this;
        if (debug) logDebug("in AbstractBlock.SPLIT: size="+size+" this="+this+" parent="+getParent());
        AbstractBlock half[] = new AbstractBlock[2];
        half[0] = (AbstractBlock)clone();
        half[1] = (AbstractBlock)clone();
        half[0].kids = new ArrayList();
        half[1].kids = new ArrayList();
        // Both halves are clones that start with only the edge height, and their kids are re-added
        // below.
        half[0].h=half[1].h=edgeh();
        // size becomes the space left for content after the top edges.
        size-=mt+pt+bt;
        for (int i=0;i<kids.size();i++) {
            AbstractBlock c = (AbstractBlock)kids.get(i);
            // A kid that does not fit is split first unless attribute 106 is "avoid"; that split
            // can replace the kid in this list with two halves.
            if (c.h>size && size>0 && !("avoid".equals(c.getAttribute(106))))
                c = c.split(size);
            // Once size is used up, every later kid goes to the second half, since size only
            // shrinks.
            int send = (c.h<=size ? 0 : 1);

            // If even the first kid does not fit, the loop stops, the first half stays empty and
            // the block is returned unsplit.
            if (send==1 && i==0) // send nothing to first page
                break;
            if (debug)
                logDebug("--> kid "+i+"/"+kids.size()+" ["+c+"] goes to "+send+" h="+c.h+" size="+size);
            half[send].addKid(c);
            half[send].h += c.h;
            size-=c.h;
        }
        // The node is replaced only when both halves have kids; otherwise the tree is left alone.
        if (half[0].kids.size()==0) half[0]=null;
        if (half[1].kids.size()==0) half[1]=null;
        if (half[0]!=null && half[1]!=null) {
            if (debug)
                logDebug("replacing self: has "+kids.size()+" kids, h="+h+", prev="+getPrevSibling()+" next="+getNextSibling()+" par="+getParent());
            replaceWith(half[0], half[1]);
            for (int i=0;i<2;i++) {
                if (debug)
                    logDebug("split["+i+"]="+half[i]+" has "+half[i].kids.size()+" kids, h="+half[i].h+", prev="+half[i].getPrevSibling()+" next="+half[i].getNextSibling()+" par="+half[i].getParent());
            }
            // For a list, the second half is marked squashed.
            if (this instanceof ListElement)
                ((ListElement)half[1]).markSquashed();
            if (debug)
                logDebug("out AbstractBlock.SPLIT: both OK, returning "+half[0]);
            return half[0];
        }
        if (debug)
            logDebug("out AbstractBlock.SPLIT: half is null, returning myself");
        return this;
    }


    @Override
    public float getOCW(float maxwidth) throws SAXException {
        if (debug)
            logDebug("in AbstractBlock.getOCW maxwidth="+maxwidth);
        // Computed once and cached; uses the width from attribute 16 when present, raised to the
        // widest non-absolute kid, plus the edges.
        if (Float.isNaN(this.ocw)) {
            float edge = setEdges(maxwidth);
            this.ocw = hasAttribute(16) ? edge - edgew() :0f;
            for (int i=0;i<kids.size();i++) {
                AbstractBlock c = (AbstractBlock)kids.get(i);
                if ( !(c.isAbsolute()) ) {
                    float t = c.getOCW(edge-edgew());
                    if (t>this.ocw)
                        this.ocw=t;
                }
            }
            this.ocw += edgew();
        }
        if (debug)
            logDebug("out AbstractBlock.getOCW: "+this.ocw);
        return this.ocw;
    }


    /**
     * Minimum content width. Depending on a document attribute this starts from
     * the width or the min-width attribute, and is widened to fit the kids.
     */
    @Override
    public float getMCW(float maxwidth) throws SAXException {
        if (debug)
            logDebug("in AbstractBlock.getMCW maxwidth="+maxwidth);
        if (Float.isNaN(this.mcw)) {
            float edge = setEdges(maxwidth);
            // A document attribute chooses whether the starting minimum comes from attribute 16 or
            // attribute 64, each resolved against the content width; it is then raised to the
            // widest kid minimum and the edges are added.
            if (document.getBooleanAttribute(275))
                this.mcw = getNumAttribute(16, edge-edgew());
            else
                this.mcw = getNumAttribute(64, edge-edgew());
            for (int i=0;i<kids.size();i++) {
                AbstractBlock c = (AbstractBlock)kids.get(i);
                if ( !(c.isAbsolute()) ) {
                    float t = c.getMCW(edge-edgew());
                    if (debug)
                        logDebug("MCW was "+this.mcw+" TMCW="+t);
                    if (t>this.mcw)
                        this.mcw=t;
                }
            }
            this.mcw += edgew();
        }
        if (debug)
            logDebug("out AbstractBlock.getMCW: "+this.mcw);
        return this.mcw;
    }

    /** 
     * VisibleInlineNode implementation
     */
    @Override
    public boolean addToParagraph(Paragraph paragraph) throws SAXException {
        // Records the paragraph for setPos and asks its layout for a box of this block's current w
        // and h, so setWidth and setHeight must have run first.
        this.paragraph = paragraph;
        String type = getStringAttribute(234);

        int clear = 0;
        String cs = getStringAttribute(235);
        // The clear value maps to 1 for left, 2 for right, 3 for both, and 0 otherwise; it is
        // passed only to floated boxes.
        if ("left".equals(cs)) clear=1;
        else if ("right".equals(cs)) clear=2;
        else if ("both".equals(cs)) clear=3;
        LayoutBox.Box lb;
        // "_block" takes the full width, while "left" and "right" float; any other value becomes
        // an inline box.
        if ("_block".equals(type))
            lb = paragraph.getLayoutBox().addBoxFullWidth(h);
        else if ("left".equals(type))
            lb = paragraph.getLayoutBox().addBoxLeft(w,h,clear);
        else if ("right".equals(type))
            lb = paragraph.getLayoutBox().addBoxRight(w,h,clear);
        else { // inline-block
            // Vertical alignment of an inline box maps top, middle and bottom to the flags 16, 32
            // and 64; any other value passes 0.
            String v = getStringAttribute(104);
            int align = 0;
            if ("top".equals(v)) align = 16;
            else if ("middle".equals(v)) align = 32;
            else if ("bottom".equals(v)) align = 64;
            lb = paragraph.getLayoutBox().addBoxInline(w,h,align);
        }
        layoutbox = new LayoutBoxWrapper(lb);
        // The box is always stored and false is returned.
        return false;
    }

    /**
     * Blocks do not support this call, and any caller gets an Error.
     */
    @Override
    public LayoutBoxWrapper[] sizeAndSplitInlines() { 
        throw new Error("Not implemented");
    }
}
