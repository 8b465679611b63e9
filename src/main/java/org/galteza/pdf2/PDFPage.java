package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.galteza.util.IdentityMap;
import org.galteza.util.Queue;

/**
 * <p>A page in a PDF document. Content is drawn with the methods of this class
 * onto the page's current canvas, using the units and origin set with
 * {@link #setUnits}.</p>
 */

public final class PDFPage extends TypedDictionary {

    private float scaleX=1;
    private float scaleY=1;
    private float offsetX;
    private float offsetY;
    private boolean atStart;
    private boolean contentDirty;
    private List annotationList;
    private LayoutBox textLayout;
    private PDFAction textLinkAction;
    private PDFStyle savedTextStyle;
    private float textWidth, textHeight, textLeft, textTop;
    private HashMap linkAnnotations;
    private Queue styleStack;

    /** The width of an inch ({@link #setUnits} with <code>units</code> set to <code>UNITS_INCHES</code> */
    public static final float UNITS_INCHES = 72;
    /** The width of a centimetre (@link #setUnits} with <code>units</code> set to <code>UNITS_CM</code> */
    public static final float UNITS_CM = 28.346457f;
    /** The width of a millimetre (@link #setUnits} with <code>units</code> set to <code>UNITS_MM</code> */
    public static final float UNITS_MM = 2.8346457f;
    /** The width of a pica (@link #setUnits} with <code>units</code> set to <code>UNITS_PICAS</code> */
    public static final float UNITS_PICAS = 72/6f;
    /** Sets the width of units to be 1/100th of the page's width or height (@link #setUnits} */
    public static final float UNITS_PERCENT = 0;
    /** The width of a point, the default unit. (@link #setUnits} with <code>units</code> set to <code>UNITS_POINTS</code> */
    public static final float UNITS_POINTS = 1;

    /** Place the origin in the bottom-left corner of the page (ie coordinates increase up and right) when calling {@link #setUnits} */
    public static final int ORIGIN_PAGEBOTTOM=0;
    /** Place the origin in the top-left corner of the page (ie coordinates increase down and right) when calling {@link #setUnits} */
    public static final int ORIGIN_PAGETOP = 1;
    /** Place the origin in the bottom-left corner of the page (ie coordinates increase up and right) when calling {@link #setUnits} */
    public static final int ORIGIN_PAGELEFT=0;
    /** Place the origin on the right edge of the page (ie coordinates increase to the left) when calling {@link #setUnits} */
    public static final int ORIGIN_PAGERIGHT = 2;

    private static String[] strings = {decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")),
            decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars("")), decodeString(stringChars(""))};

    /**
     * Create a PDFPage, for internal use
     */
    PDFPage() {
        super(strings[196]);
        markIndirect();
    }

    /**
     * Create a PDFPage of the given width and height, in points.
     *
     * @param width the page width.
     * @param height the page height.
     */
    public PDFPage(int width, int height) {
        this();
        PdfArray box = new PdfArray(0,0,width, height);
        put(strings[158], box);
        TypedDictionary resources = new TypedDictionary();
        put(strings[164], resources);
        PdfArray contents = new PdfArray(1);
        contents.add(new PDFCanvas(width, height, resources, false));
        put(strings[1], contents);
    }
    
    /**
     * Create a PDFPage of a named size, or of a custom size given as a width
     * and height with an optional unit suffix.
     * @param size the name or dimensions of the page size
     * @throws IllegalArgumentException if the size can't be parsed
     */
    public PDFPage(String size) {
        this();
        size = size.toLowerCase().intern();
        double w, h;
        try {
            double multiply = 1;
            size = normalizeSize(size);
            if (size.endsWith(strings[25])) {
                multiply = 2.8346457;
                size = size.substring(0, size.length()-2);
            }
            if (size.endsWith(strings[66])) {
                multiply = 72;
                size = size.substring(0, size.length()-2);
            }
            if (size.endsWith(strings[191])) {
                multiply = 28.346457;
                size = size.substring(0, size.length()-2);
            }

            int xpos = size.indexOf('x');
            w = Double.parseDouble(size.substring(0, xpos))*multiply;
            h = Double.parseDouble(size.substring(xpos+1))*multiply;
            if (multiply!=1) {
                w=Math.round(w);
                h=Math.round(h);
            }
        }
        catch (Exception e) {
            throw new IllegalArgumentException(strings[190] + size + "");
        }
        put(strings[158], new PdfArray(0,0,(float)w,(float)h));
        TypedDictionary resources = new TypedDictionary();
        put(strings[164], resources);
        PdfArray contents = new PdfArray(1);
        contents.add(new PDFCanvas((float)w, (float)h, resources, false));
        put(strings[1], contents);
    }

    /**
     * Normalize a page size name, as supplied to PDFPage(String), into its dimensions
     */
    private static final String normalizeSize(String size) {
        size = size.toLowerCase().intern();
        
        boolean landscape = false;
        if (size.length()>3) {
            char s1 = size.charAt(0);
            char s2 = size.charAt(size.length()-1);
            if (Character.isDigit(s1) && s2!='e') {
                return size;
            }
        }
        if (size.endsWith(strings[45]) || size.endsWith(strings[64]) || size.endsWith(strings[58])) {
            size = ((String) size.substring(0, size.length()-10)).intern();
            landscape = true;
        }
        if (size==strings[49]) {
            size=strings[79];
        }
        else if (size==strings[73]) {
            size=strings[85];
        }
        else if (size==strings[62]) {
            size=strings[154];
        }
        else if (size==strings[97]) {
            size=strings[51];
        }
        else if (size==strings[107]) {
            size=strings[96];
        }
        else if (size==strings[29]) {
            size=strings[145];
        }
        else if (size==strings[120]) {
            size=strings[28];
        }
        else if (size==strings[16]) {
            size=strings[144];
        }
        else if (size==strings[81]) {
            size=strings[42];
        }
        else if (size==strings[101]) {
            size=strings[94];
        }
        else if (size==strings[147]) {
            size=strings[114];
        }
        else if (size==strings[128]) {
            size=strings[76];
        }
        else if (size==strings[71]) {
            size=strings[27];
        }
        else if (size==strings[77]) {
            size=strings[38];
        }
        else if (size==strings[39]) {
            size=strings[151];
        }
        else if (size==strings[35]) {
            size=strings[41];
        }
        else if (size==strings[65]) {
            size=strings[63];
        }
        else if (size==strings[109]) {
            size=strings[148];
        }
        else if (size==strings[22]) {
            size=strings[44];
        }
        else if (size==strings[146]) {
            size=strings[8];
        }
        else if (size==strings[78]) {
            size=strings[23];
        }
        else if (size==strings[100]) {
            size=strings[114];
        }
        else if (size==strings[84]) {
            size=strings[153];
        }
        else if (size==strings[53]) {
            size=strings[98];
        }
        else if (size==strings[106]) {
            size=strings[132];
        }
        else if (size==strings[68]) {
            size=strings[61];
        }
        else if (size==strings[82]) {
            size=strings[37];
        }
        else if (size==strings[110]) {
            size=strings[149];
        }
        else if (size==strings[86]) {
            size=strings[99];
        }
        else if (size==strings[116]) {
            size=strings[57];
        }
        else if (size==strings[131]) {
            size=strings[5];
        }
        else if (size==strings[137]) {
            size=strings[117];
        }
        else if (size==strings[113]) {
            size=strings[135];
        }
        else if (size==strings[112]) {
            size=strings[3];
        }
        else if (size==strings[15]) {
            size=strings[9];
        }
        else if (size==strings[139]) {
            size=strings[50];
        }
        else if (size==strings[141]) {
            size=strings[92];
        }
        else if (size==strings[127]) {
            size=strings[70];
        }
        else if (size==strings[134]) {
            size=strings[24];
        }
        else if (size==strings[88]) {
            size=strings[155];
        }
        else if (size==strings[67]) {
            size=strings[140];
        }
        else if (size==strings[60]) {
            size=strings[80];
        }
        else if (size==strings[136]) {
            size=strings[31];
        }
        else if (size==strings[123]) {
            size=strings[47];
        }
        else if (size==strings[20]) {
            size=strings[122];
        }
        else if (size==strings[126]) {
            size=strings[56];
        }
        else if (size==strings[55]) {
            size=strings[142];
        }
        else if (size==strings[69]) {
            size=strings[13];
        }
        else if (size==strings[143]) {
            size=strings[11];
        }
        else if (size==strings[26]) {
            size=strings[14];
        }
        else if (size==strings[90]) {
            size=strings[95];
        }
        else if (size==strings[133]) {
            size=strings[19];
        }
        else if (size==strings[93]) {
            size=strings[30];
        }
        else if (size==strings[130]) {
            size=strings[18];
        }
        else if (size==strings[87]) {
            size=strings[91];
        }
        else if (size==strings[111]) {
            size=strings[125];
        }
        else if (size==strings[105]) {
            size=strings[40];
        }
        else if (size==strings[119]) {
            size=strings[52];
        }
        else if (size==strings[104]) {
            size=strings[32];
        }
        else if (size==strings[17]) {
            size=strings[121];
        }
        else if (size==strings[83]) {
            size=strings[10];
        }
        else if (size==strings[6]) {
            size=strings[10];
        }
        else if (size==strings[138]) {
            size=strings[48];
        }
        else if (size==strings[21]) {
            size=strings[4];
        }
        else if (size==strings[12]) {
            size=strings[43];
        }
        else if (size==strings[72]) {
            size=strings[115];
        }
        else if (size==strings[59]) {
            size=strings[124];
        }
        else if (size==strings[46]) {
            size=strings[33];
        }
        else if (size==strings[89]) {
            size=strings[118];
        }
        else if (size==strings[108]) {
            size=strings[75];
        }
        else if (size==strings[46]) {
            size=strings[33];
        }
        else if (size==strings[102]) {
            size=strings[129];
        }
        else if (size==strings[7]) {
            size=strings[54];
        }
        else if (size==strings[152]) {
            size=strings[36];
        }
        else if (size==strings[150]) {
            size=strings[74];
        }
        else if (size==strings[103]) {
            size=strings[34];
        }
        if (landscape) {
            try {
                String end = size.substring(size.length()-2);
                if (end.equals(strings[25])|| end.equals(strings[66])) {
                    String w = size.substring(0, size.indexOf(""));
                    String h = size.substring(size.indexOf("")+1, size.length()-2);
                    size = h+""+w+end;
                } else {
                    throw new Exception();
                }
            }
            catch (Exception ignored) {
                size = size + strings[45];
            }
        }
        return size;
    }

    /**
     * Create a copy of the given page. Form fields of widget annotations on
     * the copied page are shared with the original.
     */
    public PDFPage(PDFPage source) {
        this();
        source.flush();
        inheritFrom(source);
        scaleX = source.scaleX;
        scaleY = source.scaleY;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        contentDirty = source.contentDirty;
        
        IdentityMap iMap = new IdentityMap();
        iMap.put(source, this);
        if (containsKey(strings[169])) {
            iMap.put(getDictionary(strings[169]), getDictionary(strings[169]));
        }
        // Make sure we get any other objects we have references to
        if (source.getDocument()!=null) {
            for (int i = 0; i < source.getDocument().getPages().size(); i++) {
                PDFPage page = source.getDocument().getPage(i);
                if (page!=source) {
                    iMap.put(page, page);
                }
            }
            if (PDF.isFormsEnabled()) {
                Iterator i = source.getDocument().getForm().getElements().values().iterator();
                while (i.hasNext()) {
                    FormElement element = (FormElement)i.next();
                    iMap.put(element, element);
                }
            }
        }
        Map m = new HashMap();
        for (Iterator i=entryIterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            PdfObject o = (PdfObject)entry.getValue();
            m.put(entry.getKey(), o.deepCopy(iMap));
        }
        for (Iterator i=m.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            put((String)entry.getKey(), (PdfObject)entry.getValue());
        }

        // Register copied widget annotations with their form fields
        List annotations = getAnnotations();
        for (int i=0;i<annotations.size();i++) {
            PDFAnnotation a = (PDFAnnotation)annotations.get(i);
            if (a instanceof WidgetAnnotation) {
                FormElement field = ((WidgetAnnotation)a).getField();
                field.getAnnotations().add(a);
            }
        }
    }

    /**
     * Ensure that all the contents of this page have been created - in
     * particular, flush the PDFCanvas that holds drawing instructions. Once
     * this has been done, the canvas is no longer editable - content must
     * be added to a subsequent canvas
     */
    public void flush() {
        if (textLayout!=null) {
            throw new IllegalStateException(strings[186]);
        }
        try {
            PdfArray a = getArray(strings[1]);
            for (int i=0;i<a.length();i++) {
                PdfObject o = a.getResolved(i);
                if (o instanceof PDFCanvas) {
                    ((PDFCanvas)o).flush();
                }
            }
        }
        catch (ClassCastException e) {}
    }

    /**
     * Finish off the page object
     */
    void finish() {
        TypedDictionary a = this;

        TypedDictionary ancestor;
        while((ancestor=a.getDictionary(strings[169]))!=null) {
            a.put(strings[180], ancestor);
            a = ancestor;
        }

        PdfArray ba = findArray(strings[158]);
        put(strings[158], ba);
        PdfArray ca = findArray(strings[162]);
        if (ca!=null) {
            put(strings[162], ca);
        }

        int angle = (((findNumber(strings[181])==null) ? 0 : findNumber(strings[181]).intValue()) + 3600) % 360;
        if (angle!=0) {
            put(strings[181], new PdfNumber(angle));
        }

        TypedDictionary rd = lookupDictionary(strings[164]);
        if (rd==null) {
            rd = new TypedDictionary();
        }
        put(strings[164], rd);

        try {
            PDFStream s = getStream(strings[1]);
            if (s!=null) {
                s.flush();
            }
        }
        catch (ClassCastException e) {
            PdfArray array = getArray(strings[1]);
            for (int i=0;i<array.length();i++) {
                PDFStream s = (PDFStream)array.getTypedAt(i);
                s.flush();
            }
        }
        
        // Remove the chain of ancestor links set above
        for (a = this;a!=null;a=(TypedDictionary)a.remove(strings[180])) {;}
        remove(strings[169]);
        contentDirty = true;
    }

    /**
     * Get the canvas that content is drawn on, adding a new one when needed
     */
    PDFCanvas getCanvas() {
        prepareContent(true);
        PdfArray contents = getArray(strings[1]);
        PDFCanvas c;
        if (atStart) {
            c=(PDFCanvas)contents.getTypedAt(0);
        }
        else {
            c=(PDFCanvas)contents.getTypedAt(contents.length()-1);
            if (!c.isEmpty() && c.isFlushed()) {
                PDFStyle style = c.getStyle();
                c=new PDFCanvas(c.getWidth(), c.getHeight(), getDictionary(strings[164]), false);
                c.setStyle(style);
                contents.add(c);
            }
        }
        return c;
    }

    // Make sure we're ready for content to be added: the content streams are
    // collected into an array, and a rotated page has its rotation, boxes and
    // annotations converted to an unrotated page.
    private void prepareContent(boolean clip) {
        if (contentDirty) {
            contentDirty = false;
            if (!containsKey(strings[1]) || (getResolved(strings[1]) instanceof PdfArray && getArray(strings[1]).length()==0)) {
                float[] mediabox = getBoxValues(strings[158]);
                PdfArray arr = new PdfArray(1);
                arr.add(new PDFCanvas(mediabox[2]-mediabox[0],mediabox[3]-mediabox[1], getDictionary(strings[164]), false));
                put(strings[1], arr);
                remove(strings[181]);
                return;
            }
            if (getResolved(strings[1]) instanceof PDFStream) {
                PdfArray a = new PdfArray(3);
                a.add(getStream(strings[1]));
                put(strings[1], a);
            }
            
            PdfArray array = getArray(strings[1]);
            
            PdfArray mbox = getArray(strings[158]);
            float[] mediabox = getBoxValues(strings[158]);
            float w = mediabox[2]-mediabox[0];
            float h = mediabox[3]-mediabox[1];
                
            int rotate = (getNumber(strings[181])==null) ? 0 : getNumber(strings[181]).intValue();
            if (rotate==90 || rotate==270) {
                float s = w;
                w = h;
                h = s;
            }

            // Prepend a stream that sets up the transformation for the rotation
            PDFStream s = new PDFStream(40);
            s.getDictionary().put(strings[165], new PdfName(strings[166]));
            if (rotate==0) {
                s.writeText(strings[167]);
            } else if (rotate == 90) {
                s.writeText(strings[226]+(-mbox.getNumber(1).floatValue())+" "+mbox.getNumber(2)+strings[223]);
            } else if (rotate == 180) {
                s.writeText(strings[227]+mbox.getNumber(2)+" "+mbox.getNumber(3)+strings[223]);
            } else if (rotate == 270) {
                s.writeText(strings[225]+mbox.getNumber(3)+" "+(-mbox.getNumber(0).floatValue())+strings[223]);
            }
            s.flush();
            array.insert(0,s);

            if (!clip) {
                // Append an empty stream
                s = new PDFStream(1);
                s.writeText("");
                s.flush();
                array.add(s);
            }
            
            // Finally, add a canvas for new content
            s = new PDFCanvas(w, h, getDictionary(strings[164]), false);
            if (clip) {
                s.writeText(strings[224]);
            }
            array.add(s);
            
            if (rotate!=0) {
                List annots = getAnnotations();
                for (int i=0;i<annots.size();i++) {
                    PDFAnnotation a = (PDFAnnotation)annots.get(i);
                    float[] orig = a.getRectangle();
                    if (rotate==180) {
                        a.setRectangle(w-orig[2], h-orig[3], w-orig[0], h-orig[1]);
                    }
                    else if (rotate==90) {
                        a.setRectangle(orig[1], h-orig[2], orig[3], h-orig[0]);
                    }
                    else if (rotate==270) {
                        a.setRectangle(w-orig[1], orig[0], w-orig[3], orig[2]);
                    }
                    if (a instanceof WidgetAnnotation) {
                        WidgetAnnotation wa = (WidgetAnnotation)a;
                        int rot = wa.getRotation();
                        wa.getBackgroundStyle().setRotation(rot-rotate);
                    }
                }
                offsetY = 0;
                offsetX = 0;
                String[] boxes={strings[162], strings[156], strings[157], strings[160], strings[158]};
                for (int i=0;i<boxes.length;i++) {
                    PdfArray a=getArray(boxes[i]);
                    if (a!=null) {
                        PdfArray oa=new PdfArray(4);
        
                        if (rotate==270) {
                            oa.add(new PdfNumber(w-a.getNumber(3).floatValue()));
                            oa.add(new PdfNumber(a.getNumber(0).floatValue()-mbox.getNumber(0).floatValue()));
                            oa.add(new PdfNumber(oa.getNumber(0).floatValue()+(a.getNumber(3).floatValue()-a.getNumber(1).floatValue())));
                            oa.add(new PdfNumber(oa.getNumber(1).floatValue()+(a.getNumber(2).floatValue()-a.getNumber(0).floatValue())));
                        } else if (rotate==90) {
                            oa.add(new PdfNumber(a.getNumber(1).floatValue()-mbox.getNumber(1).floatValue()));
                            oa.add(new PdfNumber(h-a.getNumber(2).floatValue()));
                            oa.add(new PdfNumber(oa.getNumber(0).floatValue()+(a.getNumber(3).floatValue()-a.getNumber(1).floatValue())));
                            oa.add(new PdfNumber(oa.getNumber(1).floatValue()+(a.getNumber(2).floatValue()-a.getNumber(0).floatValue())));
                        } else if (rotate==180) {
                            oa.add(new PdfNumber(w-a.getNumber(2).floatValue()));
                            oa.add(new PdfNumber(h-a.getNumber(3).floatValue()));
                            oa.add(new PdfNumber(oa.getNumber(0).floatValue()+(a.getNumber(2).floatValue()-a.getNumber(0).floatValue())));
                            oa.add(new PdfNumber(oa.getNumber(1).floatValue()+(a.getNumber(3).floatValue()-a.getNumber(1).floatValue())));
                        }
                        put(boxes[i], oa);
                        if (i==0) {
                            offsetX = oa.getNumber(0).floatValue();
                            offsetY = oa.getNumber(1).floatValue();
                        }
                    }
                }

                rotate=0;
                put(strings[181], new PdfNumber(rotate));
            }
        }
    }

    /**
     * Switch to prepending mode - content added to the page after this call
     * is placed before the existing content.
     */
    public void seekStart() {
        prepareContent(true);
        PdfArray array = getArray(strings[1]);
        PDFStream s = new PDFStream(1);
        s.getDictionary().put(strings[165], new PdfName(strings[166]));
        s.writeByte((byte)'Q');
        s.flush();
        array.insert(0,s);
        s=new PDFCanvas(getWidth(), getHeight(), getDictionary(strings[164]), false);
        s.writeText(strings[167]);
        array.insert(0,s);
        atStart=true;
    }
    
    /**
     * Turn off prepending, and switch back to appending mode - content generated
     * after this call will be appended as usual
     */
    public void seekEnd() {
        atStart=false;
    }

    /**
     * Return the content streams joined by newlines, for reading
     */
    InputStream getContentStream() {
        prepareContent(false);
        if (getResolved(strings[1]) instanceof PDFStream) {
            return getStream(strings[1]).getInputStream();
        }
        PdfArray array = getArray(strings[1]);
        Vector streamset = new Vector();
        for (int i=0;i<array.length();i++) {
            if (i>0) {
                // A stream holding a single newline
                streamset.add(new InputStream() {
                    boolean consumed;
                    public int read() {
                        int n = consumed ? -1 : '\n';
                        consumed = true;
                        return n;
                    }
                });
            }
            streamset.add(array.getTypedAt(i).getInputStream());
        }
        return new SequenceInputStream(streamset.elements());
    }

    /**
     * Clean up before writing - remove empty content streams, link the page
     * to the page tree, drop annotations that don't belong to the document and
     * ready the others.
     */
    void sanitize() {
        // Remove empty streams
        try {
            PdfArray a = getArray(strings[1]);
            if (a!=null) {
                for (int i=0; i<a.length(); i++) {
                    if (((PDFStream)a.getTypedAt(i)).isEmpty()) {
                        if (PDF.debugLevel!=0) {
                            PDF.warning(strings[176], strings[175]+this);
                        }
                        a.remove2(i--);
                    }
                }
                if (a.length()==0) {
                    a.add(new PDFStream());
                }
            }
        } catch (ClassCastException e) {}
        PdfObject o = getDocument().getDictionary(strings[171]).getDictionary(strings[178]);
        put(strings[169], o);
        List annots = getAnnotations();
        if (annots.size()>0) {
            Collection widgets = Collections.emptySet();
            if (PDF.isFormsEnabled()) {
                widgets = getDocument().getForm().getElements().values();
            }
            for (int i=0;i<annots.size();i++) {
                if (annots.get(i) instanceof PDFAnnotation) {
                    PDFAnnotation a = (PDFAnnotation)annots.get(i);
                    if (a instanceof WidgetAnnotation) {
                        FormElement field = null;
                        if (!widgets.contains(field = ((WidgetAnnotation)a).getField())) {
                            if (field.getForm()!=getDocument().getForm()) {
                                PDF.warning(strings[172], strings[174]+(i+1)+""+annots.size()+strings[177]+getPageNumber()+strings[170]);
                            }
                            annots.remove(i--);
                            continue;
                        }
                    }
                    else {
                        PDFAnnotation popup = (PDFAnnotation)a.getDictionary(strings[173]);
                        if (popup!=null && popup instanceof PopupAnnotation) {
                            annots.add(popup);
                        }
                    }
                    a.validateInReplyTo();
                    a.applyOutputProfile(getDocument().getOutputProfile(), true);
                }
            }
        } else {
            remove(strings[179]);
            annotationList = null;
        }
    }

    /**
     * Draw a text sample in the given font on this page.
     * @param font the font to use
     */
    void drawFontSample(PDFFont font) {
        seekEnd();
        PDFStyle style = new PDFStyle();
        style.setLineColor(CMYKColorSpace.getColor(0f, 1f, 1f, 0f));
        style.setFontStyle(1);
        style.setTextAlign(4);
        save();
        float[] box = getBox(strings[162]);
        if (box==null) {
            box = getBox(strings[158]);
        }
        float width = box[2] - box[0];
        float height = box[3] - box[1];
        style.setFont(font, Math.min(height / 4, width / 8));
        LayoutBox layout = new LayoutBox(width);
        layout.addText(new StringBuffer(strings[187]).reverse().toString(), style,null);
        getCanvas().drawLayoutBox(layout, box[0], (box[1]+box[3]+style.getFontSize())/2);
        restore();
    }

    /**
     * Set one of this page's boxes. Setting all four coordinates to zero
     * removes the box, which is not allowed for the media box.
     *
     * @param name the name of the box to set
     * @param x1 the left edge of the box
     * @param y1 the bottom edge of the box
     * @param x2 the right edge of the box
     * @param y2 the top edge of the box
     * @throws IllegalArgumentException if the box name is not recognised
     */
    public void setBox(String name, float x1, float y1, float x2, float y2) {
        prepareContent(true);
        if (!name.endsWith(strings[163]))
            name += strings[163];
        if (!name.equals(strings[158]) &&
            !name.equals(strings[162]) &&
            !name.equals(strings[157]) &&
            !name.equals(strings[156]) &&
            !name.equals(strings[160]))
            throw new IllegalArgumentException(strings[161]);

        if (x1==0 && x2==0 && y1==0 && y2==0) {
            if (name.equals(strings[158])) {
                throw new IllegalArgumentException(strings[159]);
            }
            else {
                remove(name);
            }
        }
        else {
            getCanvas();     /* make sure the canvas exists first */
            if (x1>x2) {
                float s=x1;
                x1=x2;
                x2=s;
            }
            if (y1>y2) {
                float s=y1;
                y1=y2;
                y2=s;
            }
            put(name, new PdfArray(x1,y1,x2,y2));
        }
    }

    /**
     * Get one of this page's boxes.
     *
     * @param name name of the box to get
     * @return an array of 4 elements, the left edge, the bottom edge, the right edge and the top edge respectively, or null if this box is not defined.
     */
    public float[] getBox(String name) {
        prepareContent(true);
        return getBoxValues(name);
    }

    // Inheritable page attributes: found in the page, or else in the nearest ancestor in the
    // page tree that has them (strings[169] is the parent link, as in finish())
    private PdfObject findInherited(String key) {
        for (TypedDictionary d = this; d != null; d = d.getDictionary(strings[169])) {
            PdfObject o = d.getResolved(key);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    private PdfArray findArray(String key) {
        PdfObject o = findInherited(key);
        return o instanceof PdfArray ? (PdfArray)o : null;
    }

    private PdfNumber findNumber(String key) {
        PdfObject o = findInherited(key);
        return o instanceof PdfNumber ? (PdfNumber)o : null;
    }

    private TypedDictionary lookupDictionary(String key) {
        PdfObject o = findInherited(key);
        return o instanceof TypedDictionary ? (TypedDictionary)o : null;
    }

    // Take the entries of the source page, and the attributes it inherits from its ancestors
    // (those finish() looks up)
    private void inheritFrom(PDFPage source) {
        putAll(source);
        String[] keys = { strings[164], strings[158], strings[162], strings[181] };
        for (int i = 0; i < keys.length; i++) {
            if (!containsKey(keys[i])) {
                PdfObject o = source.findInherited(keys[i]);
                if (o != null) {
                    put(keys[i], o);
                }
            }
        }
    }

    private float[] getBoxValues(String name) {
        if (!name.endsWith(strings[163]))
            name += strings[163];
        PdfArray a = findArray(name);
        if (a==null)
            return null;

        float[] values = new float[4];
        values[0] = a.getNumber(0).floatValue();
        values[1] = a.getNumber(1).floatValue();
        values[2] = a.getNumber(2).floatValue();
        values[3] = a.getNumber(3).floatValue();
        return values;
    }

    /**
     * Remove from the annotations list any popup annotations whose parent
     * annotation is also in the list.
     */
    void removeStaleAnnotations() {
        List annots = getAnnotations();
        for (int i=0;annots!=null && i<annots.size();i++) {
            if (!(annots.get(i) instanceof PDFAnnotation))
                continue;
            PDFAnnotation annot = (PDFAnnotation)annots.get(i);
            if (annot instanceof PopupAnnotation) {
                if (annots.contains(annot.getDictionary(strings[169]))) {
                    annots.remove(i--);
                }
            }
        }
    }

    /**
     * Get the number of this page in its document. This is indexed from
     * 1 up, or 0 if the page isn't in a document.
     */
    public int getPageNumber() {
        if (getDocument()==null)
            return 0;
        List pages = getDocument().getPages();
        for (int i=0;i<pages.size();i++) {
            if (pages.get(i)==this)
                return i+1;
        }
        return 0;
    }

    /**
     * Set the units used. See {@link #drawImage},
     * {@link #drawText(String,float,float) drawText()},
     * {@link #drawLine} and so on. By default
     * the units are measured in points (1/72nd of an inch) and the
     * origin is in the bottom left corner (such that moving up or
     * to the right increases both co-ordinates)
     * @param units units to use, either one of the UNIT_ constants
     * @param origin origin to use either one of the ORIGIN_ constants or'ed together
     */
    public void setUnits(float units, int origin) {
        getCanvas();
        offsetX=0;
        offsetY=0;
        if (units==0) {
            scaleX = getWidth() / 100f;
            scaleY = getHeight() / 100f;
        }
        else {
            scaleX = scaleY = units;
        }
        if ((origin&ORIGIN_PAGETOP)==ORIGIN_PAGETOP) {
            scaleY = -scaleY;
            offsetY += (float)getHeight();
        }
        if ((origin&ORIGIN_PAGERIGHT)==ORIGIN_PAGERIGHT) {
            scaleX = -scaleX;
            offsetX += (float)getWidth();
        }
    }

    /**
     * Return the transform from the units and origin set with {@link #setUnits} to points
     */
    AffineTransform getUserTransform() {
        return new AffineTransform(scaleX, 0, 0, scaleY, offsetX, offsetY);
    }

    /**
     * Return the transform from points to the units and origin set with {@link #setUnits}
     */
    AffineTransform getInverseUserTransform() {
        return new AffineTransform(1/scaleX, 0, 0, 1/scaleY, -offsetX/scaleX, -offsetY/scaleY);
    }

    // Methods to convert co-ordinates to pts
    private final float transformX(float x) { return offsetX + x*scaleX; }
    private final float transformY(float y) { return offsetY + y*scaleY; }
    private final float inverseX(float x) { return (x-offsetX)/scaleX; }
    private final float inverseY(float y) { return (y-offsetY)/scaleY; }

    public void setMetaData(String xml) {
        setXMPMetadata(xml);
    }
    
    public Reader getMetaData() throws IOException {
        return getXMPMetadata();
    }

    /**
     * Associate an Action with an <code>Event</code>
     * @param e the event to associate the action with
     * @param action the action, or null to remove it
     */
    public void setAction(Event e, PDFAction action) {
        if (!Event.hasShortCode(e))
            throw new IllegalArgumentException(strings[0]+e);
        if (action==null) {
            getOrCreateDictionary(strings[2]).remove(Event.getShortCode(e));
        }
        else {
            getOrCreateDictionary(strings[2]).put(Event.getShortCode(e), action);
            PdfObject o = getResolved(strings[1]);
            if (o instanceof PdfArray) {
                o = ((PdfArray)o).getResolved(0);
            }
            if (o instanceof PDFCanvas) {
                ((PDFCanvas)o).getOutputProfile().markDirty(19);
            }
        }
    }

    /**
     * Get the PDFAction associated with an Event.
     * @param e the Event type to get the action for
     */
    public PDFAction getAction(Event e) {
        if (!Event.hasShortCode(e))
            return null;
        return getDictionary(strings[2])==null ? null : PDFAction.fromObject(getDictionary(strings[2]).getResolved(Event.getShortCode(e)), getDocument());
    }

   /**
    * Write raw content to the page's canvas
    * @param text the content to write
    */
    public void rawWrite(String text) {
        getCanvas().rawWrite(text);
    }

   /**
    * Returns the width of the page
    */
    public int getWidth() {
        return (int)getCanvas().getWidth();
    }

   /**
    * Returns the height of the page
    */
    public int getHeight() {
        return (int)getCanvas().getHeight();
    }

    /**
     * Set up the current style
     * @param style the desired style
     */
    public void setStyle(PDFStyle style) {
        if (style.getPaintMethod()==0) {
            if (getDocument()==null) {
                style.setTextAlignFromString(strings[168]);
            } else {
                style.setTextAlignFromString(getDocument().getLocale().getLanguage().intern());
            }
        }
        getCanvas().setStyle(style);
    }

    /**
    * Returns the current PDFStyle
    * @return the currently active style
    */
    public PDFStyle getStyle() {
        return getCanvas().getStyle();
    }
    
   /**
    * <p>Draw a line using the current style</p>
    * @param x1 the starting x-co-ordinate
    * @param y1 the starting y-co-ordinate
    * @param x2 the ending x-co-ordinate
    * @param y2 the ending y-co-ordinate
    */
    public void drawLine(float x1, float y1, float x2, float y2) {
        getCanvas().drawLine(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
    }

   /**
    * <p>Draw a rectangle using the current style</p>
    * <p><code>drawRectangle(1,2,4,6)</code> will draw a rectangle
    * between (1,2) and (4,6)</p>
    * @param x1 the starting x-co-ordinate
    * @param y1 the starting y-co-ordinate
    * @param x2 the ending x-co-ordinate
    * @param y2 the ending y-co-ordinate
    */
    public void drawRectangle(float x1, float y1, float x2, float y2) {
        getCanvas().drawRectangle(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
    }

   /**
    * <p>Draw a rounded rectangle using the current style</p>
    * <p><code>drawRoundedRectangle(1,2,4,6,3)</code> will draw a rectangle
    * between (1,2) and (4,6) with rounded corners of radius 3</p>
    * @param x1 the starting x-co-ordinate
    * @param y1 the starting y-co-ordinate
    * @param x2 the ending x-co-ordinate
    * @param y2 the ending y-co-ordinate
    * @param radius the radius of the corners
    */
    public void drawRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
        getCanvas().drawRoundedRectangle(transformX(x1), transformY(y1), transformX(x2), transformY(y2), radius*scaleX);
    }

   /**
    * <p>Draw a polygon using the current style</p>
    * @param x array of X co-ordinates
    * @param y array of Y co-ordinates
    */
    public void drawPolygon(float[] x, float[] y) {
        float[] nx = new float[x.length];
        float[] ny = new float[y.length];
        for (int i=0;i<nx.length;i++) {
            nx[i] = transformX(x[i]);
        }
        for (int i=0;i<ny.length;i++) {
            ny[i] = transformY(y[i]);
        }
        getCanvas().drawPolygon(nx, ny);
    }

  /**
   * <p>Draw a circle using the current style</p>
   * <p><code>drawCircle(4,4,3)</code> draws a circle centred at
   * (4,4) with a radius of 3</p>
   * @param x1 the centre x-co-ordinate
   * @param y1 the centre y-co-ordinate
   * @param radius the radius of the circle
   */
    public void drawCircle(float x1, float y1, float radius) {
        getCanvas().drawCircle(transformX(x1), transformY(y1), radius*scaleX);
    }

  /**
   * <p>Draw an ellipse using the current style</p>
   * <p><code>drawEllipse(4,8,5,9)</code> draws an ellipse between
   * (4,8) and (5,9)</p>
   * @param x1 the starting x-co-ordinate
   * @param y1 the starting y-co-ordinate
   * @param x2 the ending x-co-ordinate
   * @param y2 the ending y-co-ordinate
   */
    public void drawEllipse(float x1, float y1, float x2, float y2) {
        getCanvas().drawEllipse(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
    }

  /**
   * <p>Draw an ellipse arc using the current style</p>
   * @param x1 the starting x-co-ordinate of the ellipse the arc is derived from
   * @param y1 the starting y-co-ordinate of the ellipse the arc is derived from
   * @param x2 the ending x-co-ordinate of the ellipse the arc is derived from
   * @param y2 the ending y-co-ordinate of the ellipse the arc is derived from
   * @param startAngle the start angle of the arc
   * @param endAngle the end angle of the arc
   */
    public void drawEllipseArc(float x1, float y1, float x2, float y2, float startAngle, float endAngle) {
        getCanvas().drawEllipseArc(transformX(x1), transformY(y1), transformX(x2), transformY(y2), startAngle, endAngle);
    }

  /**
   * <p>Draw a circle arc using the current style</p>
   * @param x the x position of the centre of the circle
   * @param y the y position of the centre of the circle
   * @param radius the radius of the circle
   * @param startAngle the start angle of the arc
   * @param endAngle the end angle of the arc
   */
    public void drawCircleArc(float x, float y, float radius, float startAngle, float endAngle) {
        getCanvas().drawCircleArc(transformX(x), transformY(y), radius*scaleX, startAngle, endAngle);
    }

    // --- The pathXXX methods build up a path, and when you call one of
    // --- the pathPaint methods, the path will be painted using the current
    // --- style.

    /**
     * Move the current position
     */
    public void pathMove(float x, float y) {
        getCanvas().pathMove(transformX(x), transformY(y));
    }

    /**
     * Draw a straight line from the current position to here
     */
    public void pathLine(float x, float y) {
        getCanvas().pathLine(transformX(x), transformY(y));
    }

    /**
     * Draw a bezier curve from the current position to the point <code>(x, y)</code>, with
     * control points at <code>(x2, y2)</code> and <code>(x3, y3)</code>.
     */
    public void pathBezier(float x2, float y2, float x3, float y3, float x, float y) {
        getCanvas().pathBezier(transformX(x2), transformY(y2), transformX(x3), transformY(y3), transformX(x), transformY(y));
    }

    /**
     * Draw an elliptical arc from the current point. The radii are scaled
     * by the current units.
     */
    public void pathArc(float xradius, float yradius, float startAngle, float endAngle) {
        getCanvas().pathArc(xradius*Math.abs(scaleX),yradius*Math.abs(scaleY),startAngle,endAngle);
    }

    /**
     * Close the path by drawing a line back to the start.
     */
    public void pathClose() {
        getCanvas().pathClose();
    }

    /**
     * Discard the current path.
     */
    public void pathCancel() {
        getCanvas().pathCancel();
    }

    /**
     * Set the clipping area to the current path.
     */
    public void pathClip() {
        getCanvas().pathClip();
    }

    /**
     * Paint the path as specified by the current style
     */
    public void pathPaint() {
        getCanvas().pathPaint();
    }

    public void pathClipAndPaint() {
        getCanvas().pathClipAndPaint();
    }

    /**
     * Set the clipping area to a rounded rectangle.
     */
    public void clipRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
        getCanvas().clipRoundedRectangle(transformX(x1), transformY(y1), transformX(x2), transformY(y2), radius*scaleX);
    }

    /**
     * Set the clipping area to a polygon.
     */
    public void clipPolygon(float[] x, float[] y) {
        float[] nx = new float[x.length];
        float[] ny = new float[y.length];
        for (int i=0;i<nx.length;i++) {
            nx[i] = transformX(x[i]);
        }
        for (int i=0;i<ny.length;i++) {
            ny[i] = transformY(y[i]);
        }
        getCanvas().clipPolygon(nx, ny);
    }

    /**
     * Set the clipping area to a rectangle.
     */
    public void clipRectangle(float x1, float y1, float x2, float y2) {
        getCanvas().clipRectangle(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
    }

    /**
     * Set the clipping area to an ellipse.
     */
    public void clipEllipse(float x1, float y1, float x2, float y2) {
        getCanvas().clipEllipse(transformX(x1), transformY(y1), transformX(x2), transformY(y2));
    }

    /**
     * Set the clipping area to a circle.
     */
    public void clipCircle(float x1, float y1, float radius) {
        getCanvas().clipCircle(transformX(x1), transformY(y1), radius*scaleX);
    }

   /**
    * Draw a layout box onto this page.
    * @param layout the layout box to draw
    * @param x the x position
    * @param y the y position
    */
    public void drawLayoutBox(LayoutBox layout, float x, float y) {
        getCanvas().drawLayoutBox(layout, transformX(x), transformY(y));
    }

   /**
    * Render a BarCode object onto this page
    * @param code the BarCode object to be rendered
    * @param x1 the left X co-ordinate of the resulting image
    */
    public void drawBarCode(BarCode code, float x1, float y1, float x2, float y2) throws IllegalArgumentException {
        getCanvas().drawBarCode(code, transformX(x1), transformY(y1), transformX(x2), transformY(y2));
    }

   /**
    * Draw an image onto this page.
    * @param image the image to draw
    * @param x1 the left edge
    * @param y1 the bottom edge
    * @param x2 the right edge
    * @param y2 the top edge
    */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        getCanvas().drawImage(image, transformX(x1), transformY(y1), transformX(x2), transformY(y2));
    }
    
    /**
     * Draw another canvas onto this page
     */
    public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        getCanvas().drawCanvas(canvas, transformX(x1), transformY(y1), transformX(x2), transformY(y2));

        if (canvas.getDictionary().containsKey(strings[195])) {
            canvas.getDictionary().put(strings[194], atStart ? PdfBoolean.TRUE : PdfBoolean.FALSE);
        }
    }

   /**
    * Begin a marked-content sequence on the page's canvas, with the tag and its attributes as
    * the sequence's properties. A null tag begins nothing, and needs no {@link #endTag}.
    * @param tag the structure tag, such as "P" or "Artifact", or null
    * @param attrs the properties of the sequence, or null
    */
    public void beginTag(String tag, Map<String,Object> attrs) {
        if (tag!=null) {
            getCanvas().beginTag(tag, attrs);
        }
    }

   /**
    * End the marked-content sequence begun last by {@link #beginTag}
    */
    public void endTag() {
        getCanvas().endTag();
    }

   /**
    * <p>Save the current state of the page (styles, clipping paths,
    * current transformation matrix).</p>
    * <p>Each call must be matched by a call to restore()</p>
    * @see #restore
    */
    public void save() {
        getCanvas().save();
    }

   /**
    * <p>Restore the state that was saved by a previous call to save()</p>
    * @see #save
    */
    public void restore() {
        getCanvas().restore();
    }
    
   /**
    * Rotate the page's content around a specified point
    * @param x x position to rotate about
    * @param y y position to rotate about
    * @param angle angle to rotate by
    */
    public void rotate(float x, float y, double angle) {
        getCanvas().rotate(transformX(x), transformY(y), angle);
    }

   /**
    * Get a list containing the annotations on this page. PDFAnnotations
    * can be added to or removed from this list.
    */
    public List getAnnotations() {
        if (!containsKey(strings[179])) {
            put(strings[179], new PdfArray(4));
        }
        if (annotationList == null) {
            annotationList = new ChildList(this, getArray(strings[179])) {
                private final String typeError = decodeMessage(messageChars(""));

                public Object set(int index, Object o) {
                    if (checkAnnotation(o)) {
                        return null;
                    }
                    PDFPage.this.getCanvas().getOutputProfile().markDirty(9);
                    return super.set(index, o);
                }
                
                public void add(int index, Object o) {
                    if (checkAnnotation(o)) {
                        return;
                    }
                    PDFPage.this.getCanvas().getOutputProfile().markDirty(9);
                    super.add(index, o);
                }

                public Object remove(int index) {
                    PdfObject o = (PdfObject)super.remove(index);
                    if (o instanceof PDFReference) {
                        o = ((PDFReference)o).resolve();
                    }
                    ((PDFAnnotation)o).remove("");
                    return o;
                }
            
                // Returns true if the annotation is to be ignored
                private boolean checkAnnotation(Object o) {
                    if (!(o instanceof PDFAnnotation)) {
                        throw new ClassCastException(typeError);
                    }
                    if (AnnotationUtils.isIgnored((PdfObject)o)) {
                        return true;
                    }
                    ((PDFAnnotation)o).setDocument(PDFPage.this.getDocument());
                    ((PDFAnnotation)o).put("", owner);
                    return false;
                }

                private char[] messageChars(String text) {
                    char[] cs = text.toCharArray();
                    if (cs.length < 2) {
                        cs[0] ^= 0x5e;
                    }
                    return cs;
                }

                private String decodeMessage(char[] cs) {
                    for (int i = 0; i < cs.length; i++) {
                        int key;
                        switch (i % 5) {
                            case 0:
                                key = 121;
                                break;
                            case 1:
                                key = 88;
                                break;
                            case 2:
                                key = 62;
                                break;
                            case 3:
                                key = 96;
                                break;
                            default:
                                key = 94;
                                break;
                        }
                        cs[i] = (char) (cs[i] ^ key);
                    }
                    return new String(cs).intern();
                }
            };
        }
        return annotationList;
    }

    /**
     * Set the screen transition between this page and the previous page.
     *
     * @param type the transition type, or null to remove the transition
     * @param duration how long the page is displayed, or 0 for no limit
     * @param transitionDuration the duration of the transition effect
     * @throws IllegalArgumentException if the type name is not recognised
     */
    public void setTransition(String type, float duration, float transitionDuration) {
        if (type==null || type.equals(strings[166])) {
            remove(strings[200]);
            remove(strings[218]);
        } else {
            if (duration==0)
	            remove(strings[218]);
            else
	            put(strings[218], new PdfNumber(duration));
            TypedDictionary trans = new TypedDictionary(strings[200]);
            put(strings[200], trans);

            if (transitionDuration!=1)
	            trans.put("", new PdfNumber(transitionDuration));
            if (type.equals(strings[221])) {
	            trans.put("", new PdfName(strings[221]));
            } else if (type.equals(strings[197])) {
	            trans.put("", new PdfName(strings[203]));
	            trans.put(strings[201], new PdfName(""));
            } else if (type.equals(strings[205])) {
	            trans.put("", new PdfName(strings[203]));
	            trans.put(strings[201], new PdfName(""));
            } else if (type.equals(strings[222])) {
	            trans.put("", new PdfName(strings[163]));
	            trans.put("", new PdfName(""));
            } else if (type.equals(strings[208])) {
	            trans.put("", new PdfName(strings[163]));
	            trans.put("", new PdfName(""));
            } else if (type.equals(strings[220])) {
	            trans.put("", new PdfName(strings[219]));
	            trans.put(strings[206], new PdfNumber(0));
            } else if (type.equals(strings[199])) {
	            trans.put("", new PdfName(strings[219]));
	            trans.put(strings[206], new PdfNumber(180));
            } else if (type.equals(strings[213])) {
	            trans.put("", new PdfName(strings[219]));
	            trans.put(strings[206], new PdfNumber(270));
            } else if (type.equals(strings[204])) {
	            trans.put("", new PdfName(strings[219]));
	            trans.put(strings[206], new PdfNumber(90));
            } else if (type.equals(strings[204])) {
	            trans.put("", new PdfName(strings[219]));
	            trans.put(strings[206], new PdfNumber(90));
            } else if (type.equals(strings[210])) {
	            trans.put("", new PdfName(strings[216]));
	            trans.put(strings[206], new PdfNumber(0));
            } else if (type.equals(strings[202])) {
	            trans.put("", new PdfName(strings[216]));
	            trans.put(strings[206], new PdfNumber(270));
            } else if (type.equals(strings[211])) {
	            trans.put("", new PdfName(strings[216]));
	            trans.put(strings[206], new PdfNumber(315));
            } else if (type.equals(strings[207])) {
	            trans.put("", new PdfName(strings[217]));
	            trans.put(strings[201], new PdfName(""));
	            trans.put("", new PdfName(""));
            } else if (type.equals(strings[214])) {
	            trans.put("", new PdfName(strings[217]));
	            trans.put(strings[201], new PdfName(""));
	            trans.put("", new PdfName(""));
            } else if (type.equals(strings[215])) {
	            trans.put("", new PdfName(strings[217]));
	            trans.put(strings[201], new PdfName(""));
	            trans.put("", new PdfName(""));
            } else if (type.equals(strings[212])) {
	            trans.put("", new PdfName(strings[217]));
	            trans.put(strings[201], new PdfName(""));
	            trans.put("", new PdfName(""));
            } else if (!type.equals(strings[198])) {
	            throw new IllegalArgumentException(strings[209]+type+"");
            }
        }
    }

   /**
    * Draw some text in the current style.
    * @param text the text to write
    * @param x the left edge of the text
    * @param y the base of the font
    */
    public void drawText(String text, float x, float y) {
        drawTextLink(text, x, y, null);
    }

   /**
    * Draw some text in the current style, with the specified
    * action as a link.
    * @param text the text to write
    * @param x the left edge of the text
    * @param y the base of the font
    * @param action the PDFAction to associate with the text, or null
    */
    public void drawTextLink(String text, float x, float y, PDFAction action) {
        PDFStyle style = getCanvas().getStyle();
        if (text.indexOf('\n') >= 0) {
            beginText(x,y,inverseX(10000),inverseY(-10000));
            if (action != null) {
                beginTextLink(action, null);
            }
            this.drawText(text);
            if (action != null) {
                endTextLink();
            }
            endText(false);
        }
        else {
            float width = 10000;
            int align = style.getPaintMethod();
            LayoutBox lb = new LayoutBox(width);
            LayoutBox.Text t = lb.addTextNoBreak(text, style, getDocument()==null?null:getDocument().getLocale());
            lb.flush();
            y = transformY(y) + lb.getFirstBaselineOffset();
            x = transformX(x);
            if (align == 4)
                x -= width/2;
            else if (align == 2)
                x -= width;
            if (action != null) {
                AnnotationLink link = new AnnotationLink();
                link.setAction(action);
                link.setRectangle(x + t.getLeft(), y + t.getBottom(), x + t.getRight(), y + t.getTop());
                link.setPage(this);
                getAnnotations().add(link);
            }
            getCanvas().drawLayoutBox(lb, x, y);
        }
    }

   /**
    * <p>Begin a text area in the specified rectangle. Text added with
    * <code>drawText(String)</code> is laid out in it, and written when
    * <code>endText()</code> is called, along with annotations for any
    * text inside <code>beginTextLink()</code> and <code>endTextLink()</code>.</p>
    * @param x1 left edge of the text area
    * @param y1 bottom of the text area
    * @param x2 right edge of the text area
    * @param y2 top of the text area
    */
    public void beginText(float x1, float y1, float x2, float y2) {
        getCanvas();
        if (textLayout != null) {
            throw new IllegalStateException(strings[193]);
        }
        this.textLeft = Math.min(transformX(x1), transformX(x2));
        this.textTop = Math.max(transformY(y2), transformY(y1));
        this.textWidth = Math.abs(transformX(x2) - transformX(x1));
        this.textHeight = Math.abs(transformY(y2) - transformY(y1));
        this.textLinkAction = null;
        this.textLayout = new LayoutBox(textWidth);
        this.linkAnnotations = new HashMap();
        this.styleStack = new Queue();
    }

   /**
    * Begin a text area on this page, continuing the text that overflowed
    * the open text area of another page.
    *
    * @param x1 left edge of the text area
    * @param y1 bottom of the text area
    * @param x2 right edge of the text area
    * @param y2 top of the text area
    * @param nextPage the page whose open text area is continued here, or null
    * @return the height of the text moved to this page, or 0 if there was none
    */
    public float continueText(float x1, float y1, float x2, float y2, PDFPage nextPage) {
        boolean sameColumn = Math.abs(transformY(textTop) - textHeight - Math.max(transformY(y1), transformY(y2))) > 5;
        return continueTextOnPage(x1, y1, x2, y2, nextPage, sameColumn);
    }

    private float continueTextOnPage(float x1, float y1, float x2, float y2, PDFPage nextPage, boolean sameColumn) {
        if (nextPage==null || nextPage.textLayout==null) {
            beginText(x1, y1, x2, y2);
            return 0;
        }
        nextPage.textLayout.flush();
        LayoutBox ex = null;
        Queue sq = nextPage.styleStack;
        float diff = -nextPage.textHeight-nextPage.textLayout.getAscent();
        if (diff > nextPage.textLayout.getFirstTextBottom()) {
            diff = nextPage.textLayout.getFirstTextBottom()-0.5f;
        }
        ex = nextPage.textLayout.splitAt(-diff);
        nextPage.getCanvas().drawLayoutBox(nextPage.textLayout, nextPage.textLeft, nextPage.textTop + nextPage.textLayout.getFirstBaselineOffset());
        nextPage.textLayout = null;
        
        float firstWidth = nextPage.textWidth;
        beginText(x1, y1, x2, y2);
        if (this.textWidth!=firstWidth) {
            // Regenerate the layout object with new column widths
            LayoutBox.Box contents[] = ex.getBoxes();
            for (int i=0;i<contents.length;i++) {
                try {
                    LayoutBox.Text t = (LayoutBox.Text)contents[i];
                    setStyle(t.getStyle());
                    drawText(t.getText());
                }
                catch (ClassCastException e) {}
            }
        }
        else {
            if (ex!=null) {
                textLayout=ex;
            }
        }
        while (!sq.isEmpty()) {
            PDFStyle style = (PDFStyle)sq.pop();
            String text = (String)sq.pop();
            setStyle(style);
            drawText(text);
        }
        return textLayout.getHeight();
    }

   /**
    * Ends a section of area text, as introduced by <code>beginText()</code>.
    *
    * @see #beginText
    */
    public float endText(boolean justify) {
        return endTextInternal(justify, true);
    }

    private float endTextInternal(boolean justify, boolean writeContents) {
        if (this.textLayout == null) {
            throw new IllegalStateException(strings[188]);
        }
        float ht = textLayout.getHeight();
        textLayout.flush();
        ht = textLayout.getHeight() - ht;

        // Split off any text that doesn't fit
        LayoutBox ex = null;
        if (textLayout.getHeight() > textHeight && textHeight!=0) {
            float diff = -textHeight - textLayout.getAscent();
            if (diff > textLayout.getFirstTextBottom()) {
                diff = textLayout.getFirstTextBottom()-0.5f;
            }
            ex = textLayout.splitAt(-diff);
        }
        if (writeContents) {
            getCanvas().drawLayoutBox(textLayout, textLeft, textTop + textLayout.getFirstBaselineOffset());

            Iterator i = linkAnnotations.keySet().iterator();
            while (i.hasNext()) {
                Object action = i.next();
                ArrayList list = (ArrayList)linkAnnotations.get(action);
                for (int j=0; j<list.size(); j++) {
                    PDFAnnotation link = (PDFAnnotation)list.get(j);
                    float[] rect = link.getRectangle();
                    rect[1] += textLayout.getFirstBaselineOffset();
                    rect[3] += textLayout.getFirstBaselineOffset();
                    link.setRectangle(rect[0], rect[1], rect[2], rect[3]);
                    getAnnotations().add(link);
                }
                i.remove();
            }
        }
        linkAnnotations = null;
        textLayout = null;
        styleStack = null;
        textLinkAction = null;
        savedTextStyle = null;
        return (ex != null && ex.getHeight()>0) ? 0f : ht;
    }
    
   /**
    * Ends a section of area text, as introduced by <code>beginText()</code>,
    * without writing it.
    *
    * @see #beginText
    * @see #continueText
    */
    public float discardText() {
        return endTextInternal(false, false);
    }

   /**
    * Add some text to the text area opened with <code>beginText()</code>.
    *
    * @param text the text to write
    * @return the vertical height consumed, or -1 if the text didn't fit
    */
    public float drawText(String text) {
        PDFStyle style = getCanvas().getStyle();
        if (this.textLayout == null)
            throw new IllegalStateException(strings[184]);
        if (style.getFont() == null)
            throw new IllegalStateException(strings[183]);
        if (style.getFontSize() == 0f)
            throw new IllegalStateException(strings[182]);
        if (text==null)
            throw new NullPointerException(strings[185]);
        if (text.length() == 0) {
            return 0;
        }
        float newline = (textLayout.isFlushed() && text.charAt(0) != '\n') ? 0 : style.getFontSize();
        if (textLayout.getHeight() + newline > textHeight && textHeight!=0) {
            styleStack.push(style);
            styleStack.push(text);
            return -1;
        }
        if (textLayout.isEmpty()) {
            textLayout.setStyle(style);
        }
        StringTokenizer st = new StringTokenizer(text, "\n", true);
        float prevht = textLayout.getHeight();
        while (st.hasMoreTokens()) {
            String word = st.nextToken();
            if (word.equals("\n")) {
                textLayout.addLineBreak(style);
            }
            else  {
                LayoutBox.Text t = textLayout.addText(word, style, (getDocument()==null) ? null : getDocument().getLocale());
                if (textLinkAction != null) {
                    ArrayList list = (ArrayList)linkAnnotations.get(textLinkAction);
                    if (list == null) {
                        list = new ArrayList(5);
                        linkAnnotations.put(textLinkAction, list);
                    }
                    do {
                        AnnotationLink link = new AnnotationLink();
                        link.setAction(textLinkAction);
                        link.setPlacement(t, textLeft, textTop);
                        link.setPage(this);
                        list.add(link);
                        t=t.getNextTwin();
                    } while (t!=null);
                }
            }
        }
        float ht = textLayout.getHeight();
        float mustleave = style.getFontLeading() - style.getFont().getAscender() * style.getFontSize() - (ht==0 ? 0f : textLayout.getTrailingSpace());
        if (text.endsWith("\n")) {
            mustleave-=style.getFontLeading();
        }
        return (ht > textHeight + mustleave && textHeight!=0) ? -1f : ht - prevht;
    }

   /**
    * Start text that will be hyperlinked. Text drawn until the corresponding
    * endTextLink() call becomes a link to the action <code>hr</code>.
    * @param hr the action to be triggered by this link
    * @param style the PDFStyle to use for the linked text, or null
    * to leave unchanged
    */
    public void beginTextLink(PDFAction hr, PDFStyle style) {
        if (this.textLinkAction != null) {
            throw new IllegalStateException(strings[189]);
        }
        this.textLinkAction = hr;
        this.savedTextStyle = getCanvas().getStyle();
        if (style!=null) {
            setStyle(style);
        }
    }

   /**
    * Ends a section of linked text, as introduced by <code>beginTextLink()</code>
    * @return any PDFAnnotations created as a result of this link.
    * @see #beginTextLink
    */
    public PDFAnnotation[] endTextLink() {
        if (this.textLinkAction == null) {
            throw new IllegalStateException(strings[192]);
        }
        if (savedTextStyle!=null) {
            setStyle(savedTextStyle);
            savedTextStyle=null;
        }
        ArrayList list = (ArrayList)linkAnnotations.get(textLinkAction);
        textLinkAction = null;
        PDFAnnotation[] ret = new PDFAnnotation[0];
        if (list!=null) {
            ret = (PDFAnnotation[])list.toArray(ret);
        }
        return ret;
    }

    private static char[] stringChars(String text) {
        char[] cs = text.toCharArray();
        if (cs.length < 2) {
            cs[0] ^= 0x68;
        }
        return cs;
    }

    private static String decodeString(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 104;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
