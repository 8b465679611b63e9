package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

import org.galteza.util.IdentityMap;

/**
 * A Canvas object provides a multi-level drawing capability, allowing
 * layers of text and graphics to be placed over each other.
 * <p>As well as using the standard canvas methods, raw PDF operators may be
 * written directly to the content with {@link #rawWrite}.</p>
 */

public final class PDFCanvas extends PDFStream {

    private PDFStyle style,baseStyle;
    private boolean pathOpen;
    private int resourceCount;
    private Stack saveStack=new Stack();
    private float currentX,currentY;
    private float width,height;
    private OutputProfile profile;
    private Map properties;

    /*
     * Package protected constructor
     */
    PDFCanvas(float initialWidth,float initialHeight,TypedDictionary resources,boolean newcanvas) {
        this.width=initialWidth;
        this.height=initialHeight;
        resourceCount=-1;
        this.baseStyle=new PDFStyle();
        this.style=new PDFStyle();
        this.profile=(OutputProfile)OutputProfile.Default.clone();
        if (resources==null)
            resources=new TypedDictionary();
        getDictionary().put(strings[10],resources);
        PdfArray procset=resources.getOrCreateArray(strings[35],4);
        if (procset.length()==0)
            procset.add(new PdfName(strings[34]));
        if (newcanvas) {
            getDictionary().put(strings[2],new PdfName(strings[1]));
            getDictionary().put(strings[13], new PdfName(strings[11]));
            getDictionary().put(strings[8],getDictionary().getDictionary(strings[10]));
            getDictionary().put(strings[12],new PdfArray(0f,0f,width,height));
            getDictionary().put(strings[6],new PdfNumber(1));
        }
    }

    /**
     * Construct a new, empty Canvas with the given dimensions
     */
    public PDFCanvas(float width, float height) {
        this(width,height,null,true);
    }

    /*
     * Construct a new Canvas initialised from a given page
     */
    public PDFCanvas(PDFPage page) {
        this(0f,0f,null,true);
        InputStream in;
        try {
            in=page.getContentStream();
        } catch (IllegalStateException e) {
            throw new IllegalStateException(strings[86]);
        }
        float[] box=page.getBox(strings[87]);
        if (box==null)
            box=page.getBox(strings[85]);
        width=box[2]-box[0];
        height=box[3]-box[1];
        this.transform(1,0,0,1,-box[0],-box[1]);
        try {
            PdfObject.copyStream(in,getOutputStream(),new byte[1024]);
            in.close();
        } catch (IOException e) {
            throw new Error(strings[88]+e);
        }
        resourceCount=-1;
        TypedDictionary pageresources=page.getDictionary(strings[8]);
        TypedDictionary resources;
        if (pageresources!=null)
            resources=(TypedDictionary)pageresources.deepCopy(new IdentityMap());
        else
            resources=new TypedDictionary();
        getDictionary().put(strings[10],resources);
        getDictionary().put(strings[8],resources);
        getDictionary().put(strings[12],new PdfArray(0f,0f,width,height));
    }

    /*
     * Construct a new Canvas copying the state and content of another Canvas
     */
    public PDFCanvas(PDFCanvas canvas) {
        if (!canvas.isFlushed())
            throw new IllegalStateException(strings[9]);
        this.baseStyle=new PDFStyle(canvas.baseStyle);
        this.style=new PDFStyle(canvas.style);
        this.pathOpen=canvas.pathOpen;
        this.resourceCount=canvas.resourceCount;
        this.saveStack=new Stack();
        this.currentX=canvas.currentX;
        this.currentY=canvas.currentY;
        this.width=canvas.width;
        this.height=canvas.height;
        this.profile=(OutputProfile)canvas.getOutputProfile().clone();
        this.properties=canvas.properties;
        this.getDictionary().putAll(canvas.getDictionary());
        PdfObject resources=canvas.getDictionary().getDictionary(strings[10]).deepCopy(new IdentityMap());
        getDictionary().put(strings[2],new PdfName(strings[1]));
        getDictionary().put(strings[13],new PdfName(strings[11]));
        getDictionary().put(strings[6],new PdfNumber(1));
        getDictionary().put(strings[8],resources);
        getDictionary().put(strings[10],resources);
        getDictionary().put(strings[12],new PdfArray(0f,0f,canvas.getWidth(),canvas.getHeight()));
        try {
            InputStream in=canvas.getInputStream();
            writeStream(in);
            in.close(); // just to tidy up
        } catch (IOException e) {
            throw new Error(strings[7]+e);
        }
    }

    /**
     * Create a new PDFCanvas based on data read from a ResourceBundle. The bundle
     * is specified as for ResourceBundle.getBundle() and must contain the keys
     * giving the Canvas width and height in points, and the content to write.
     * Keys with a particular prefix are stored as strings in the Canvas resources,
     * split into nested dictionaries at each '.'; any remaining keys are kept as
     * properties of the Canvas.
     * @param bundlename The name of the bundle to construct from
     * @param alpha The alpha level of the Canvas, represented by a value between
     *        0 (invisible) and 1 (opaque).
     */
    public PDFCanvas(String bundlename,float alpha) throws MissingResourceException {
        ResourceBundle bundle;
        try {
            bundle=ResourceBundle.getBundle(bundlename);
        } catch (MissingResourceException e1) {
            try {
                bundle=ResourceBundle.getBundle(strings[29]+bundlename);
            } catch (MissingResourceException e2) {
                throw e1;
            }
        }
        this.saveStack=new Stack();
        this.width=Float.parseFloat(bundle.getString(strings[27]));
        this.height=Float.parseFloat(bundle.getString(strings[23]));
        this.resourceCount=-1;
        this.baseStyle=new PDFStyle();
        this.style=new PDFStyle();
        this.profile=(OutputProfile)OutputProfile.Default.clone();
        getDictionary().put(strings[2],new PdfName(strings[1]));
        getDictionary().put(strings[13],new PdfName(strings[11]));
        getDictionary().put(strings[12],new PdfArray(0f,0f,width,height));
        getDictionary().put(strings[6],new PdfNumber(1));
        TypedDictionary resources=new TypedDictionary();
        getDictionary().put(strings[10],resources);
        getDictionary().put(strings[8],resources);
        resourceName(ColorSpace2.DEFAULT);

        writeText(strings[30]);
        if (alpha<1) {
            writeObject(PDFStyle.createAlphaState((int)(255*alpha),(int)(255*alpha)));
            writeText(strings[24]);
        }
        writeText(bundle.getString(strings[28]));
        writeText(strings[26]);

        properties=new HashMap();
        for (Enumeration e=bundle.getKeys();e.hasMoreElements();) {
            String key=(String)e.nextElement();
            if (key.startsWith(strings[25])) {
                TypedDictionary dict=resources;
                String val=bundle.getString(key);
                key=key.substring(key.indexOf('.')+1);
                int pos;
                while ((pos=key.indexOf('.'))>0) {
                    dict=dict.getOrCreateDictionary(key.substring(0,pos));
                    key=key.substring(pos+1);
                }
                dict.put(key,new PDFString(val));
            } else if (!key.equals(strings[27]) && !key.equals(strings[23]) && !key.equals(strings[28])) {
                properties.put(key,bundle.getString(key));
            }
        }
        this.properties=Collections.unmodifiableMap(properties);
        flush();

    }

    public void flush() {
        if (this.saveStack.size()>0)
            throw new IllegalStateException(strings[84]);
        if (this.pathOpen)
            throw new IllegalStateException(strings[83]);
        super.flush();
    }

    /*
     * This doesn't really copy a PDFCanvas, because we need to allow
     * superclassing. In particular, there is an assumption that all
     * the copy()'ing that happens in the lowest level imports will
     * correctly copy subclasses.
     */
    PdfObject shallowCopy() {
        PDFCanvas canvas=(PDFCanvas)super.shallowCopy();
        if (canvas!=this) {
            if (style!=null)
                canvas.style=new PDFStyle(this.style);
            if (baseStyle!=null)
                canvas.baseStyle=new PDFStyle(this.baseStyle);
            if (profile!=null)
                canvas.profile=(OutputProfile)this.profile.clone();
        }
        return canvas;
    }

    /**
     * Return the Canvas's metadata properties. May be null. If not null, this
     * property contains an <strong>unmodifiable</strong> Map object
     */
    Map getProperties() {
        return properties;
    }

    OutputProfile getOutputProfile() {
        return getDocument()==null ? profile : getDocument().getOutputProfile();
    }

    /**
     * Write a raw PDF string directly to the output. Strings written using this
     * method will be in effect before subsequent calls to <code>drawXXXX()</code>
     * and similar methods.
     */
    public void rawWrite(String str) {
        applyStyle();
        str=str.trim();
        writeText(strings[5]+str+strings[4]);
    }

    /**
     * Return the Canvas width, as set by the constructor.
     */
    public float getWidth() {
        return width;
    }

    /**
     * Return the Canvas height, as set by the constructor.
     */
    public float getHeight() {
        return height;
    }

    void writeFloat(float val) {
        try {
            PdfNumber.writeNumber(val,getOutputStream());
        } catch (IOException e) {
        }
    }

    void writeInt(int val) {
        try {
            PdfNumber.writeNumber(val,getOutputStream());
        } catch (IOException e) {
        }
    }

    void writeObject(PdfObject object) {
        if (object!=null) {
            try {
                if (object instanceof TypedDictionary || object instanceof PDFStream || object instanceof ColorSpace2)
                    PdfName.writeName(resourceName(object),getOutputStream());
                else
                    object.write(null,getOutputStream());
                writeByte((byte)' ');
            } catch (IOException e) {
                throw new Error(strings[31]);
            }
        }
    }

    void writeSpace() {
        writeByte((byte)' ');
    }

    String resourceName(PdfObject object) {
        String type=null;
        if (object instanceof PDFFont)
            type=strings[73];
        else if (object instanceof ColorSpace2)
            type=strings[75];
        else if (object instanceof PDFImage)
            type=strings[1];
        else if (object instanceof PDFCanvas) {
            if (((PDFStream)object).getDictionary().getName(strings[2]).matches(strings[76]))
                type=strings[76];
            else
                type=strings[1];
        } else if (object instanceof PDFShading)
            type=strings[76];
        else if (object instanceof TypedDictionary && ((TypedDictionary)object).containsKey(strings[2]) && ((TypedDictionary)object).getName(strings[2]).matches(strings[74]))
            type=strings[74];
        else
            throw new RuntimeException(strings[68]+object.getClass());

        // Find the highest number used by existing resource names
        TypedDictionary resources=getDictionary().getDictionary(strings[10]);
        if (resourceCount==-1) {
            resourceCount=0;
            for (Iterator i=resources.values().iterator();i.hasNext();) {
                PdfObject obj=(PdfObject)i.next();
                if (obj instanceof TypedDictionary) {
                    for (Iterator j=((TypedDictionary)obj).keys().iterator();j.hasNext();) {
                        String key=(String)j.next();
                        if (key.charAt(0)=='R' || Character.isDigit(key.charAt(0))) {
                            int keyvalue=0;
                            try {
                                keyvalue=Integer.parseInt(key.substring(key.charAt(0)=='R' ? 1 : 0));
                            } catch (NumberFormatException e) {}
                            if (keyvalue>resourceCount)
                                resourceCount=keyvalue;
                        }
                    }
                }
            }
        }
        PdfArray procset=resources.getArray(strings[35]);
        if (procset==null) {
            procset=new PdfArray(4);
            resources.put(strings[35],procset);
            procset.add(new PdfName(strings[34]));
        }

        // Look for an existing instance
        TypedDictionary typedResources=resources.getOrCreateDictionary(type);
        for (Iterator e=typedResources.entryIterator();e.hasNext();) {
            Map.Entry entry=(Map.Entry)e.next();
            if (entry.getValue().equals(object))
                return (String)entry.getKey();
        }

        // Not already defined. So define it.
        String name=null;

        if (object==ColorSpace2.GRAY || object==ColorSpace2.RGB || object==ColorSpace2.CMYK)
            throw new Error(strings[78]);
        else if (object==ColorSpace2.DEFAULT)
            name=strings[72];
        else if ((object instanceof PDFFont) && ((((PDFFont)object).getDescriptor()).isEmbedded() || 
                    ((object instanceof StandardCJKFont) && !((StandardCJKFont)object).hasStandardName())
                ))
            name=""+(++resourceCount);
        else if (object instanceof PDFFont)
            name=((PDFFont)object).getFontName();
        else
            name=""+(++resourceCount);

        typedResources.put(name,object);
        OutputProfile profile=getOutputProfile();
        if (type==strings[74]) {
            if (((TypedDictionary)object).containsKey(strings[79]))
                profile.addFeature(0);
        } else if (type==strings[76]) {
            profile.addFeature(25);
        } else if (object instanceof ColorSpace2) {
            if (((ColorSpace2)object).hasAlternate()) {
                profile.addFeature(17);
                object=((PdfArray)((ColorSpace2)object).getDefinition()).get(2);
                profile.addFeature(23+((ColorSpace2)object).getNumComponents());
            } else if (((ColorSpace2)object).isDeviceIndependent()) {
                if (profile.hasFeature(49))
                    ((ColorSpace2)object).toDevice();
                if (((ColorSpace2)object).isDeviceIndependent())
                    profile.addFeature(11);
            } else
                profile.addFeature(9+((ColorSpace2)object).getNumComponents());
        } else if (object instanceof PDFFont) {
            if (!((PDFFont)object).usesCustomEncoding())
                profile.addFeature(15);
            if (((PDFFont)object).getDescriptor() instanceof GlyphMap)
                profile.addFeature(14);
        } else if (object instanceof PDFShading) {
            profile.addFeature(18);
        } else if (object instanceof PDFImage) {
            if (((PDFImage)object).getDictionary().containsKey(strings[69]))
                profile.addFeature(21);
        } else if (object instanceof PDFCanvas) {
            profile.addFeature(6);
        }

        // Add the procedure set entry needed for this kind of object, if not already there
        if (object instanceof PDFCanvas) {
            PdfName procname=new PdfName(strings[1]);
            if (!procset.contains(procname))
                procset.add(procname);
        } else if (object instanceof PDFImage) {
            ColorSpace2 cs=((PDFImage)object).getColorSpace();
            if (cs!=null) {
                PdfName procname;
                if (cs.isIndexed())
                    procname=new PdfName(strings[71]);
                else if (cs.getNumComponents()==1)
                    procname=new PdfName(strings[70]);
                else
                    procname=new PdfName(strings[77]);
                if (!procset.contains(procname))
                    procset.add(procname);
            }
        } else if (object instanceof PDFFont) {
            PdfName procname=new PdfName(strings[67]);
            if (!procset.contains(procname))
                procset.add(procname);
        }
        return name;
    }

    PDFStyle getStyle() {
        return style;
    }

    /**
     * Set the style for this Canvas. A null style is ignored. If the new style
     * has no font, the font and font size of the current style are copied to it.
     */
    public void setStyle(PDFStyle newstyle) {
        if (newstyle!=null) {
            if (newstyle.getFont()==null && style!=null)
                newstyle.setFont(style.getFont(),style.getFontSize());
            style=newstyle;
        }
    }

    void applyStyle() {
        if (style==null)
            throw new IllegalStateException(strings[18]);
        PDFFont font=style.getFont();
        if (font!=null) {
            if (font instanceof StandardFont) {
                TypedDictionary fonts=getDictionary().getOrCreateDictionary(strings[19]);
                PDFFont fontres=(PDFFont)fonts.getDictionary(font.getBaseName());
                if (fontres==null) {
                    fonts.put(font.getBaseName(),font);
                } else if (fontres!=font) {
                    style.setFont(fontres,style.getFontSize());
                }
            } else if (font instanceof StandardCJKFont && ((CJKFontData)font.getDescriptor()).isExtended()) {
                getOutputProfile().addFeature(33);
            }
        }
        style.writeDifferences(baseStyle,this);
    }


    /////////////////////////////////////////////////////////////////////////////////////
    ////////////////// Drawing, stroking and filling commands below /////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Draw a line between two points, using the current line color. The fill
     * color of the style is ignored while drawing the line.
     */
    public void drawLine(float startx,float starty,float endx,float endy) {
        if (startx!=endx || starty!=endy) {
            Paint oldpaint=style.getFillColor();
            style.setFillColor(null);
            pathMove(startx,starty);
            pathLine(endx,endy);
            pathPaint();
            style.setFillColor(oldpaint);
        }
    }

    /**
     * Stroke and fill a Rectangle with the current style
     */
    public void drawRectangle(float x1,float y1,float x2,float y2) {
        if (pathRectangle(x1,y1,x2,y2))
            pathPaint();
    }
    /**
     * Stroke and fill a rounded Rectangle with the current style.
     * @param x1 The first X-coordinate
     * @param y1 The first Y-coordinate
     * @param x2 The second X-coordinate
     * @param y2 The second Y-coordinate
     * @param r The radius of the arc to use at the corners
     */
    public void drawRoundedRectangle(float x1,float y1,float x2,float y2,float r) {
        if (pathRoundedRectangle(x1,y1,x2,y2,r))
            pathPaint();
    }
    /**
     * Stroke and fill a Polygon defined by the given co-ordinates
     * @param xs An array of x-coordinates. The first co-ordinate will be the starting
     *        co-ordinate, subsequent co-ordinates will be line end-points. If the
     *        arrays differ in length, the extra co-ordinates are ignored.
     * @param ys An array of y-coordinates
     */
    public void drawPolygon(float[] xs, float[] ys) {
        if (pathPolygon(xs,ys))
            pathPaint();
    }
    /**
     * Stroke and fill a java.awt.Shape with the current style.
     */
    void drawShape(Shape shape) {
        float[] c = new float[6];
        boolean started = false;
        for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next()) {
            switch (i.currentSegment(c)) {
                case PathIterator.SEG_MOVETO: pathMove(c[0], c[1]); started = true; break;
                case PathIterator.SEG_LINETO: pathLine(c[0], c[1]); break;
                case PathIterator.SEG_QUADTO: // as a cubic: control points 2/3 of the way to the quadratic one
                    pathBezier(currentX+2*(c[0]-currentX)/3, currentY+2*(c[1]-currentY)/3, c[2]+2*(c[0]-c[2])/3, c[3]+2*(c[1]-c[3])/3, c[2], c[3]);
                    break;
                case PathIterator.SEG_CUBICTO: pathBezier(c[0], c[1], c[2], c[3], c[4], c[5]); break;
                default: pathClose();
            }
        }
        if (started)
            pathPaint();
    }
    /**
     * Stroke and fill a Circle with the current style.
     * @param centerx The x-coordinate of the Circle's center
     * @param centery The y-coordinate of the Circle's center
     */
    public void drawCircle(float centerx,float centery,float radius) {
        drawEllipseArc(centerx-radius,centery-radius,centerx+radius,centery+radius,0,360);
    }
    /**
     * Stroke and fill an Ellipse with the current style.
     * The specified rectangle is used as the containing rectangle for the ellipse.
     * @param x1 The first X-coordinate
     * @param y1 The first Y-coordinate
     * @param x2 The second X-coordinate
     * @param y2 The second Y-coordinate
     */
    public void drawEllipse(float x1,float y1,float x2,float y2) {
        drawEllipseArc(x1,y1,x2,y2,0,360);
    }
    /**
     * Stroke and fill an Ellipse Arc with the current style.
     */
    public void drawEllipseArc(float x1,float y1,float x2,float y2,float startangle,float arc) {
        if (startangle==arc)
            return;
        if (x1>x2) { float tmp=x1;x1=x2;x2=tmp; }
        if (y1>y2) { float tmp=y1;y1=y2;y2=tmp; }
        float xradius=(x2-x1)/2;
        float yradius=(y2-y1)/2;
        pathMove((float)(x1+xradius+xradius*Math.sin(Math.PI*startangle/180)),
                 (float)(y1+yradius+yradius*Math.cos(Math.PI*startangle/180)));
        if (pathArc(xradius*2,yradius*2,startangle,arc))
            pathPaint();
        else
            pathCancel();
    }
    /**
     * Stroke and fill a Circular Arc with the current style.
     */
    public void drawCircleArc(float centerx,float centery,float radius,float startangle,float arc) {
        drawEllipseArc(centerx-radius,centery-radius,centerx+radius,centery+radius,startangle,arc);
    }
    /**
     * Clip the contents of this Canvas to a Rectangle.
     */
    public void clipRectangle(float x1,float y1,float x2,float y2) {
        if (style==null)
            setStyle(new PDFStyle(baseStyle));
        if (pathRectangle(x1,y1,x2,y2))
            pathClip();
    }
    /**
     * Clip the contents of this Canvas to a rounded Rectangle
     * @param x1 The first X-coordinate
     * @param y1 The first Y-coordinate
     * @param x2 The second X-coordinate
     * @param y2 The second Y-coordinate
     * @param r The radius of the arc to use at the corners
     */
    public void clipRoundedRectangle(float x1,float y1,float x2,float y2,float r) {
        if (style==null)
            setStyle(new PDFStyle(baseStyle));
        if (pathRoundedRectangle(x1,y1,x2,y2,r))
            pathClip();
    }
    /**
     * Clip the contents of this Canvas to a Polygon defined by the given co-ordinates
     * @param xs An array of x-coordinates. The first co-ordinate will be the starting
     *        co-ordinate, subsequent co-ordinates will be line end-points. If the
     *        arrays differ in length, the extra co-ordinates are ignored.
     * @param ys An array of y-coordinates
     */
    public void clipPolygon(float[] xs, float[] ys) {
        if (style==null)
            setStyle(new PDFStyle(baseStyle));
        if (pathPolygon(xs,ys))
            pathClip();
    }
    /**
     * Clip the contents of this Canvas to an Ellipse
     * @param x1 The first X-coordinate
     * @param y1 The first Y-coordinate
     * @param x2 The second X-coordinate
     * @param y2 The second Y-coordinate
     */
    public void clipEllipse(float x1,float y1,float x2,float y2) {
        if (style==null)
            setStyle(new PDFStyle(baseStyle));
        if (x1>x2) { float tmp=x1;x1=x2;x2=tmp; }
        if (y1>y2) { float tmp=y1;y1=y2;y2=tmp; }
        float xradius=(x2-x1)/2;
        float yradius=(y2-y1)/2;
        pathMove(x1+xradius,y1+yradius+yradius);
        pathArc(xradius*2,yradius*2,0,360);
        pathClip();
    }
    /**
     * Clip the contents of this Canvas to a Circle
     */
    public void clipCircle(float centerx,float centery,float radius) {
        clipEllipse(centerx-radius,centery-radius,centerx+radius,centery+radius);
    }

    //////////////////////////////////////////////////////////////////////////////////
    //////// Complete and expose for subclasses
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Start a new path in the style given by {@link #setStyle}
     * from the given coordinates.
     * @param x The X-coordinate to start the path at
     * @param y The Y-coordinate to start the path at
     */
    public void pathMove(float x,float y) {
        if (!pathOpen)
            applyStyle();
        if (!pathOpen || x!=currentX || y!=currentY) {
            pathOpen=true;
            writeFloat(x);
            writeSpace();
            writeFloat(y);
            writeText(strings[82]);
            currentX=x;
            currentY=y;
        }
    }
  
    /**
     * Add a line to a path.
     * @param x The X-coordinate to move to
     * @param y The Y-coordinate to move to
     * @return <code>true</code> if the line was added, or <code>false</code>
     *         if it would have zero length.
     */
    public boolean pathLine(float x,float y) {
        if (!pathOpen)
            throw new IllegalStateException(strings[56]);
        if (x!=currentX || y!=currentY) {
            writeFloat(x);
            writeSpace();
            writeFloat(y);
            writeText(strings[57]);
            currentX=x;
            currentY=y;
            return true;
        }
        return false;
    }
   
    /**
     * Draw a Bezier strip from the current point to the given coordinates.
     * @param cx1 The X-coordinate of the first control point
     * @param cy1 The Y-coordinate of the first control point
     * @param cx2 The X-coordinate of the second control point
     * @param cy2 The Y-coordinate of the second control point
     * @param ex The X-coordinate of the end point
     * @param ey The Y-coordinate of the end point
     */
    public boolean pathBezier(float cx1,float cy1,float cx2,float cy2,float ex,float ey) {
        if (!pathOpen)
            throw new IllegalStateException(strings[65]);
        writeFloat(cx1);
        writeSpace();
        writeFloat(cy1);
        writeSpace();
        writeFloat(cx2);
        writeSpace();
        writeFloat(cy2);
        writeSpace();
        writeFloat(ex);
        writeSpace();
        writeFloat(ey);
        writeText(strings[66]);
        currentX=ex;
        currentY=ey;
        return true;
    }

    /**
     * Add a polygon to the path, starting at the first coordinate provided by <code>xs</code>
     * and <code>ys</code>, and adding a line to each successive point.
     * @param xs An array of x coordinates
     * @param ys An array of y coordinates
     * @return <code>true</code> if at least one line was added
     */
    private boolean pathPolygon(float[] xs, float[] ys) {
        boolean drewline=false;
        int max=(xs.length<ys.length) ? xs.length : ys.length;
        if (max>0) {
            pathMove(xs[0],ys[0]);
            for (int i=1;i<max;i++) {
                if (pathLine(xs[i],ys[i]))
                    drewline=true;
            }
        }
        return drewline;
    }
    /**
     * Add a rectangle with the given corners to the path.
     * @param x1, y1 The X and Y-coordinates of the first point
     * @param x2, y2 The X and Y-coordinates of the second point
     * @return <code>true</code> if this resulted in a new path being added to
     *         the current context, or <code>false</code> if both points are
     *         the same.
     */
    boolean pathRectangle(float x1,float y1,float x2,float y2) {
        if (x1==x2 && y1==y2)
            return false;
        if (!pathOpen)
            applyStyle();
        pathOpen=true;
        writeFloat(x1);
        writeSpace();
        writeFloat(y1);
        writeSpace();
        writeFloat(x2-x1);
        writeSpace();
        writeFloat(y2-y1);
        writeText(strings[22]);
        currentX=x1;
        currentY=y1;
        return true;
    }
    /**
     * Add a rounded rectangle with the given corners to the path.
     * @param x1, y1 The X and Y-coordinates of the first point
     * @param x2, y2 The X and Y-coordinates of the second point
     * @param r The radius of the corners
     * @return <code>true</code> if this resulted in a new path being added to
     *         the current context, or <code>false</code> if the rectangle has
     *         zero length.
     */
    private boolean pathRoundedRectangle(float x1,float y1,float x2,float y2,float r) {
        if (r==0) {
            return pathRectangle(x1,y1,x2,y2);
        } else {
            if (x1>x2) { float tmp=x1;x1=x2;x2=tmp; }
            if (y1>y2) { float tmp=y1;y1=y2;y2=tmp; }
            pathMove(x1+r,y1);pathArc(r*2,r*2,180,270);
            pathLine(x1,y2-r);pathArc(r*2,r*2,270,0); 
            pathLine(x2-r,y2);pathArc(r*2,r*2,0,90);
            pathLine(x2,y1+r);pathArc(r*2,r*2,90,180);
            pathClose();
            return true;
        }
    }
    /**
     * Add an elliptical arc to the path, starting at the current point and
     * running between the given angles.
     * @param width The width of the ellipse the arc lies on
     * @param height The height of the ellipse the arc lies on
     * @param startangle The angle to start the arc at, in degrees
     * @param endangle The angle to end the arc at, in degrees
     * @return <code>true</code> if this resulted in a line being added to the
     *         current path, or <code>false</code> if the start and end angles
     *         are the same.
     */
    public boolean pathArc(float width, float height, float startangle, float endangle) {
        if (!pathOpen)
            throw new IllegalStateException(strings[80]);
        if (startangle==endangle)
            return false;
        while (startangle>endangle)
            startangle-=360;
        width /= 2f;
        height /= 2f;
        while (startangle<endangle) {
            float endanglefrac=(float)Math.min(startangle+90f,endangle);
            double a1=Math.PI*startangle/180f;
            double a2=Math.PI*endanglefrac/180d;
            /*
             * Each segment of at most 90 degrees is approximated by a Bezier
             * curve; kappa is the distance of the control points from the
             * end points for a unit circle.
             */
            float kappa = (float) ( 1.3333333333333333*(1d-Math.cos((a2-a1)/2))/Math.sin((a2-a1)/2) );
            float x1 = currentX - width*(float)Math.sin(a1);
            float y1 = currentY - height*(float)Math.cos(a1);
            pathBezier(
                (float)(x1+width*(Math.sin(a1)+kappa*Math.cos(a1))),
                (float)(y1+height*(Math.cos(a1)-kappa*Math.sin(a1))),
                (float)(x1+width*(Math.sin(a2)-kappa*Math.cos(a2))),
                (float)(y1+height*(Math.cos(a2)+kappa*Math.sin(a2))),
                (float)(x1+width*Math.sin(a2)),
                (float)(y1+height*Math.cos(a2))
            );
            startangle += 90f;
        }
        return true;
    }
    /**
     * Close the current path (start a new line from the current point to the last
     * place <code>moveTo</code> was called).
     */
    public void pathClose() {
        if (!pathOpen)
            throw new IllegalStateException(strings[17]);
        writeText(strings[16]);
    }
    /**
     * Cancel the current path, throwing away any elements added.
     */
    public void pathCancel() {
        if (pathOpen) {
            pathOpen=false;
            writeText(strings[81]);
        }
    }
    /**
     * Paint the path with the current style
     */
    public void pathPaint() {
        if (!pathOpen)
            throw new IllegalStateException(strings[14]);
        if(style.getFillColor()!=null&&style.getLineColor()!=null)writeText("" + baseStyle.getPaintMethod() + "\n");
        else if(style.getFillColor()!=null)writeText("" + baseStyle.getPaintMethod() + "\n");
        else if(style.getLineColor()!=null)writeText("" + baseStyle.getPaintMethod() + "\n");
        else throw new IllegalStateException(strings[15]);
        getOutputProfile().addFeature(4);
        pathOpen=false;
    }
    /**
     * Paint the path with the current style, and then clip any further drawing
     * to the intersection of this path and any existing clip path.
     */
    public void pathClipAndPaint() {
        if (!pathOpen)
            throw new IllegalStateException(strings[33]);
        writeText("" + baseStyle.getPaintMethod() + " ");
        pathPaint();
    }
    /**
     * Clip to the current path, then end the path without painting it.
     */
    public void pathClip() {
        if (!pathOpen)
            throw new IllegalStateException(strings[32]);
        writeText("" + baseStyle.getPaintMethod() + " ");
        pathCancel();
    }

    /*
     * Maintains the saved state of a Canvas
     */
    private final class SavedState {
        public final PDFStyle style,pagestyle;
        public SavedState(PDFStyle style,PDFStyle pagestyle) {
            this.style=(style==null) ? null : (PDFStyle)style.clone();
            this.pagestyle=(PDFStyle)pagestyle.clone();
        }
    }

    /**
     * Save the current state of the Canvas onto a stack. After a <code>save</code>,
     * modifications to styles and rotation and clipping can be made, and when a
     * subsequent call to <code>restore</code> is made, the styles of the Canvas
     * will be as they were before the original <code>save</code>.
     */
    public void save() {
        if (saveStack.size()>=25)
            throw new IllegalStateException(strings[55]);
        if (pathOpen)
            throw new IllegalStateException(strings[54]);
        SavedState stack = new SavedState(style, baseStyle);
        saveStack.push(stack);
        writeText(strings[30]);
    }

    /**
     * Restore a saved state of the Canvas off the stack.
     */
    public void restore() {
        if (saveStack.size()==0)
            throw new IllegalStateException(strings[52]);
        SavedState stack = (SavedState)saveStack.pop();
        style = stack.style;
        baseStyle = stack.pagestyle;
        writeText(strings[53]);
    }

    /**
     * Rotate the Canvas. Note that the rotation axis is the x,y position specified,
     * <strong>not</strong> the bottom left of the Canvas. If you want the origin point
     * to be the center of rotation, specify point <code>(0,0)</code>.
     * @param originx The X point to rotate around
     * @param originy The Y point to rotate around
     * @param angle The amount to rotate in degrees
     */
    public void rotate(float originx,float originy,double angle) {
        if (angle==0) return;
        angle*=0.017453292519943295d;
        this.transform(
            Math.cos(angle),
            -Math.sin(angle),
            Math.sin(angle),
            Math.cos(angle),
            originx - originx*Math.cos(angle) - originy*Math.sin(angle),
            originy - originx*-Math.sin(angle) - originy*Math.cos(angle)
        );
    }
    void scale(float x, float y) {
        if (x==1 && y==1) return;
        this.transform(x,0,0,y,0,0);
    }
    /**
     * Apply the transform to the current transformation matrix.
     */
    public void transform(AffineTransform t) {
        transform(t.getScaleX(),t.getShearY(),t.getShearX(),t.getScaleY(),t.getTranslateX(),t.getTranslateY());
    }

    /*
     * Write a content-stream operator, set apart by a space before and a newline after.
     */
    void writeOperator(String op) {
        writeText(" "+op+"\n");
    }

    /*
     * Begin a marked-content sequence with the tag and the attributes as its properties,
     * written inline: numbers for Numbers, PDF objects as they are and text for the rest.
     */
    void beginTag(String tag,Map<String,Object> attrs) {
        try {
            PdfName.writeName(tag,getOutputStream());
            writeSpace();
            if (attrs==null || attrs.isEmpty()) {
                writeText(" BMC\n");
                return;
            }
            TypedDictionary props=new TypedDictionary();
            for (Map.Entry<String,Object> e : attrs.entrySet()) {
                Object v=e.getValue();
                props.put(e.getKey(),v instanceof Number ? PdfNumber.valueOf((Number)v) : v instanceof PdfObject ? (PdfObject)v : new PDFString(String.valueOf(v)));
            }
            props.write(null,getOutputStream(),null,0,0);
            writeText(" BDC\n");
        } catch (IOException e) {
            throw PdfObject.wrap(e);
        }
    }

    /*
     * End the marked-content sequence begun last.
     */
    void endTag() {
        writeText("EMC\n");
    }

    void transform(double a,double b,double c,double d,double e,double f) {
        if (a*d==b*c)
            throw new IllegalStateException(strings[21]);
        writeFloat((float)a);
        writeSpace();
        writeFloat((float)b);
        writeSpace();
        writeFloat((float)c);
        writeSpace();
        writeFloat((float)d);
        writeSpace();
        writeFloat((float)e);
        writeSpace();
        writeFloat((float)f);
        writeText(strings[20]);
    }


    /**
     * Draw an image onto the canvas, scaled to fill the rectangle bounded by
     * the specified points.
     * @param image The image to draw.
     * @param x1, y1 The bottom left corner of the image
     * @param x2, y2 The top right corner of the image
     */
    public void drawImage(PDFImage image,float x1,float y1,float x2,float y2) {
        drawCanvasAt(image,x1,y1,x2,y2);
    }

    /**
     * Draw a Canvas onto the Canvas, at the specified coordinates. The
     * template will be scaled to fill the rectangle bounded by the specified
     * points.
     * @param canvas The canvas to draw. Cannot be the same as <code>this</code>.
     * @param x1, y1 The bottom left corner of the image
     * @param x2, y2 The top right corner of the image
     * @exception IllegalArgumentException if the Canvas passed in is this Canvas
     *            or is not of a type that can be drawn
     */
    public void drawCanvas(PDFCanvas canvas,float x1,float y1,float x2,float y2) {
        if (canvas==this)
            throw new IllegalArgumentException(strings[3]);
        if (!canvas.getDictionary().containsKey(strings[2]) || !canvas.getDictionary().getName(strings[2]).matches(strings[1]))
            throw new IllegalArgumentException(strings[0]);
        else
            drawCanvasAt(canvas,x1,y1,x2,y2);
    }

    private void drawCanvasAt(PDFStream stream,float x1,float y1,float x2,float y2) {
        if (x1>x2) { float tmp=x1;x1=x2;x2=tmp; }
        if (y1>y2) { float tmp=y1;y1=y2;y2=tmp; }
        if (stream.getDictionary().containsKey(strings[60]) && stream.getDictionary().getName(strings[60]).matches(strings[64]) && x1==0 && y1==0 && x2==getWidth() && y2==getHeight())
            getOutputProfile().addFeature(7);
        if (stream.getDictionary().containsKey(strings[60]) && stream.getDictionary().getName(strings[60]).matches(strings[63]))
            getOutputProfile().addFeature(30);
        if (stream.getDictionary().containsKey(strings[61]) && stream.getDictionary().getNumber(strings[61]).intValue()==16)
            getOutputProfile().addFeature(29);
        if (stream.getDictionary().containsKey(strings[59]))
            getOutputProfile().addFeature(31);
        float width=1,height=1;
        float rwidth=x2-x1;
        float rheight=y2-y1;
        PdfArray bbox=stream.getDictionary().getArray(strings[12]);
        if (bbox!=null) {
            float boxw=bbox.getNumber(2).floatValue()-bbox.getNumber(0).floatValue();
            float boxh=bbox.getNumber(3).floatValue()-bbox.getNumber(1).floatValue();
            PdfArray matrix=stream.getDictionary().getArray(strings[58]);
            if (matrix==null) {
                width=boxw;
                height=boxh;
            } else {
                width=(matrix.getNumber(0).floatValue())*boxw+(matrix.getNumber(2).floatValue())*boxh;
                height=(matrix.getNumber(1).floatValue())*boxw+(matrix.getNumber(3).floatValue())*boxh;
                if (height<0) height=-height;
                if (width<0) width=-width;
            }
        }
        boolean restore=width!=rwidth || height!=rheight || x1!=0 || y1!=0;
        if (restore) {
            save();
            transform(rwidth/width,0,0,rheight/height,x1,y1);
        }
        writeObject(stream);
        writeText(strings[62]);
        if (restore)
            restore();
    }

    /**
     * Draw a bar code into the rectangle bounded by the specified points.
     */
    public void drawBarCode(BarCode barcode,float x1,float y1,float x2,float y2) throws IllegalArgumentException {
        if (pathOpen)
            throw new IllegalStateException(strings[51]);
        if (x2<x1) { float tmp=x1;x1=x2;x2=tmp; }
        if (y2<y1) { float tmp=y1;y1=y2;y2=tmp; }
        barcode.setWidth(x2 - x1);
        barcode.setHeight(y2 - y1);
        barcode.draw(this, x1, y1 + (y2 - y1)/2f);
    }

    /**
     * Draw a LayoutBox onto the Canvas. This object takes as its parameters
     * the x and y points of the lower left corner of the layout box, and is
     * how the LayoutBox can be placed at an absolute position leaving the
     * rest of the Canvas free.
     */
    public void drawLayoutBox(LayoutBox lb,float x,float y) {
        if (lb.isEmpty())
            return;
        if (!lb.isFlushed())
            lb.flush();
        if (pathOpen)
            throw new IllegalStateException(strings[45]);
        float wordspacing=0,charspacing=0;
        float lastx=Float.NaN,lasty=Float.NaN;
        PDFStyle oldstyle=style;
        setStyle(lb.getStyle());
        LayoutBox.Box[] boxes=lb.getBoxes();
        if (boxes.length==0)
            return;
        float[] underlines=null,strikeouts=null;
        List images=new ArrayList();
        String mark="";
        PDFStyle current=null;
        
        getOutputProfile().addFeature(8);
        writeText(strings[46]);
        for (int i=0;i<boxes.length;i++) {
            if (boxes[i] instanceof LayoutBox.Text) {
                LayoutBox.Text text=(LayoutBox.Text)boxes[i];
                float oldwordspacing=wordspacing;
                float oldcharspacing=charspacing;
                wordspacing=text.getWordSpacing();
                charspacing=text.getCharSpacing();
                if (oldwordspacing!=wordspacing) {
                    writeFloat(wordspacing);
                    writeText(strings[44]);
                }
                if (oldcharspacing!=charspacing) {
                    writeFloat(charspacing);
                    writeText(strings[48]);
                }
                float bx=text.getLeft()+x;
                float by=text.getBaseline()+y;
                if (Float.isNaN(lastx)) {
                    writeText(strings[42]);
                    writeFloat(bx);writeSpace();writeFloat(by);
                    writeText(strings[41]);
                } else {
                    writeFloat(bx-lastx);writeSpace();writeFloat(by-lasty);
                    writeText(strings[50]);
                }
                lastx=bx;lasty=by;
                boolean languageset=false;
                Locale language=(getDocument()==null) ? null : getDocument().getLocale(); // for use by Text
                text.rewind();
                while (text.next()) {
                    writeText("\n");
                    Locale newlanguage=(language==null) ? null : text.currentLocale();
                    if (newlanguage!=language && newlanguage!=null && !newlanguage.getLanguage().equals(language.getLanguage())) {
                        if (languageset)
                            writeText(strings[38]);
                        languageset=true;
                        writeText(strings[36]+newlanguage.getLanguage()+strings[43]);
                        language=newlanguage;
                    }
                    PDFStyle newstyle=text.currentStyle();
                    if (newstyle!=current) {
                        setStyle(newstyle);
                        applyStyle();
                        current=newstyle;
                    }
                    text.writeCurrent(getOutputStream());
                }
                if (languageset)
                    writeText(strings[40]);
                writeText("\n");
                if (style.isTextUnderline()) {
                    float yval=text.getBaseline()+y;
                    float xval=boxes[i].getLeft()+x;
                    yval+=style.getFontSize()*(style.getFont().getUnderlinePosition()-style.getFont().getUnderlineThickness()/2);
                    float xwidth=boxes[i].getWidth();
                    float ythickness=style.getFontSize()*style.getFont().getUnderlineThickness();
                    if (underlines!=null && !(Math.abs(yval-underlines[1])>0.001) && !(Math.abs(underlines[0]+underlines[2]-xval)>0.001) && !(Math.abs(underlines[3]-ythickness)>0.001)) {
                        underlines[2]+=xwidth;
                    } else {
                        if (underlines!=null) {
                            mark+=new PdfNumber(underlines[0])+" "+new PdfNumber(underlines[1])+" "+new PdfNumber(underlines[2])+" "+new PdfNumber(underlines[3])+strings[37];
                        } else {
                            underlines=new float[4];
                        }
                        underlines[0]=xval;
                        underlines[1]=yval;
                        underlines[2]=xwidth;
                        underlines[3]=ythickness;
                    }
                }
                if (style.isTextStrikeOut()) {
                    float yval=text.getBaseline()+y;
                    float xval=boxes[i].getLeft()+x;
                    yval+=style.getFontSize()*(style.getFont().getStrikeoutPosition()-style.getFont().getUnderlineThickness()/2);
                    float xwidth=boxes[i].getWidth();
                    float ythickness=style.getFontSize()*style.getFont().getUnderlineThickness();
                    if (strikeouts!=null && !(Math.abs(yval-strikeouts[1])>0.001) && !(Math.abs(strikeouts[0]+strikeouts[2]-xval)>0.001) && !(Math.abs(strikeouts[3]-ythickness)>0.001)) {
                        strikeouts[2]+=xwidth;
                    } else {
                        if (strikeouts!=null) {
                            mark+=new PdfNumber(strikeouts[0])+" "+new PdfNumber(strikeouts[1])+" "+new PdfNumber(strikeouts[2])+" "+new PdfNumber(strikeouts[3])+strings[37];
                        } else {
                            strikeouts=new float[4];
                        }
                        strikeouts[0]=xval;
                        strikeouts[1]=yval;
                        strikeouts[2]=xwidth;
                        strikeouts[3]=ythickness;
                    }
                }
            } else {
                images.add(boxes[i]);
            }
        }
        if (wordspacing!=0)
            writeText(strings[39]);
        if (charspacing!=0)
            writeText(strings[47]);
        writeText(strings[49]);
        if (underlines!=null)
            mark+=new PdfNumber(underlines[0])+" "+new PdfNumber(underlines[1])+" "+new PdfNumber(underlines[2])+" "+new PdfNumber(underlines[3])+strings[37];
        if (strikeouts!=null)
            mark+=new PdfNumber(strikeouts[0])+" "+new PdfNumber(strikeouts[1])+" "+new PdfNumber(strikeouts[2])+" "+new PdfNumber(strikeouts[3])+strings[37];
        writeText(mark);
        for (int i=0;i<images.size();i++) {
            LayoutBox.Box box=(LayoutBox.Box)images.get(i);
            PDFImage image=box.getImage();
            if (image!=null)
                drawImage(image,box.getLeft()+x,box.getBottom()+y,box.getRight()+x,box.getTop()+y);
        }
        style=oldstyle;
    }

    /**
     * Marks this Canvas as a Watermark, a Background, or both.
     */
    public void setWatermarkOrBackground(boolean watermark,boolean background) {
        getDictionary().put(strings[59],new PdfNumber((watermark ? 1:0)+(background ? 2:0)));
    }

    private static char[] scramble(String s) {
        char[] r=s.toCharArray();
        if (r.length<2)
            r[0]^=0x21;
        return r;
    }
    private static final String unscramble(char[] c) {
        for (int i=0,l=c.length;i<l;i++)
            c[i]=(char)(c[i]^((i%5==0) ? (0x5f) : ((i%5==2) ? (0x73) : (0x21))));
        return new String(c).intern();
    }

    private static String strings[]={
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),
        unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble("")),unscramble(scramble(""))};

}
