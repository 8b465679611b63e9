package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.OutputProfile;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardFont;
import org.xml.sax.SAXException;

/**
 * A node in the DOM tree. Inner nodes (ie all nodes except CData nodes)
 * have attributes.
 */

abstract class Node implements Cloneable {

   public static final int BORDER_LEFT     = 0;
   public static final int BORDER_RIGHT    = 1;
   public static final int BORDER_TOP      = 2;
   public static final int BORDER_BOTTOM   = 3;

   private static long startTime = System.currentTimeMillis();

   public static final float NOVAL = 0f;

   private static final String[] emptyClasses = new String[0];

   public final Document document;

   private final String tag;              // The tag name, NULL on CData
   private final String nodeId;           // The id attribute value
   private final String[] tagClasses;     // The class attribute value
   public  final boolean debug;           // set when a debug attribute is present
   private final Map origAttributes;      // the attributes as parsed

   // Used to mark clones, from deepclone() or clone()
   private byte    cloneCount;            // The number of time this node has been cloned
   private String  cloneSuffix;           // Suffix to append to the node description for debugging

   // This node's locale. If not set, it is taken from the parent
   // node when the node is added to it.
   private Locale locale;

   // The Attributes object for this node. Null for CData nodes.
   Attributes attributes;

   // Children of this node. Null after postdraw()
   protected List kids;

   // The parent of this node
   protected Node parent;

   // The Previous sibling of this node
   private Node prevSibling; 

   // The Next sibling of this node
   private Node nextSibling; 

   // The PDFPage to use to find values which vary depending on page,
   // eg the default font size
   PDFPage p;

   private static int indentDepth = 0;
   private static String indentString = null;

   /**
    * The constructor for character nodes.
    */
   protected Node(Node parent) throws SAXException {
      if (!(this instanceof CData)) {
         throw new InternalError(strings[39] + this.getClass());
      }
      this.document = parent.document;
      this.nodeId = null;
      this.tag = null;
      this.tagClasses = emptyClasses;
      this.debug = parent.debug;
      this.origAttributes = null;
      this.parent = parent;
   }
   
   /**
    * A common constructor that should handle building of all types
    * of Node, except character nodes.
    */
   protected Node(Map attributes) throws SAXException {
      this.cloneSuffix = "";
      this.cloneCount = 0;
      if (this instanceof Body || this instanceof Page || this instanceof PageBreak) {
         this.origAttributes = new HashMap(attributes);
      } else {
         this.origAttributes = null;
      }

      if (this instanceof Document) {
         Document document = (Document)this;
         this.document = document;
         document.css = (CSS)attributes.get(strings[42]);
      } else {
         this.document = (Document)attributes.get(strings[43]);
      }

      String id = (String)attributes.get(strings[41]);
      String cls = (String)attributes.get(strings[46]);
      this.tag = (String)attributes.get(strings[40]);
      this.nodeId = (id==null || id.length()==0) ? null : id.intern();

      if (cls==null || cls.length()<=0) {
         this.tagClasses = emptyClasses;
      } else {
         int d = cls.indexOf(' ');
         if (d<0) {
            this.tagClasses = new String[] { cls.intern() };
         } else {
            List list = new ArrayList(5);
            int start = 0;
            do {
               String tok = cls.substring(start,d).trim().intern();
               if (!list.contains(tok)) {
                  list.add(tok);
               }
               d=cls.indexOf(' ',start=d+1);
               if (d<0) {
                  d = cls.length();
               }
            } while (start<=cls.length());
            this.tagClasses = (String[])list.toArray(emptyClasses);
         }
      }

      this.debug = attributes.containsKey(strings[44]);
      this.locale = (Locale)attributes.get(strings[45]);

      attributes.remove(strings[41]);
      attributes.remove(strings[46]);

      this.nextSibling = null;
      this.prevSibling = null;
      this.kids = new ArrayList();
      this.attributes = new Attributes(this, document.css);
      this.attributes.setInline(attributes);
   }

   /**
    * Set the parent from the attributes, if it's there.
    */
   public void setAttributes(Map attributes) throws SAXException {
      if (attributes.get(strings[36]) != null) {
         this.parent = (Node)attributes.get(strings[36]);
         if (this.locale == null) {
            this.locale = parent.locale;
         }
      }
   }

   /**
    * Return this node's parent
    */
   public final Node getParent() {
      return parent;
   }

   /**
    * Return this node's previous sibling
    */
   public final Node getPrevSibling() {
      return prevSibling;
   }

   /**
    * Return this node's next sibling
    */
   public final Node getNextSibling() {
      return nextSibling;
   }

   /**
    * Return the tag name for this node
    */
   public final String getTag() {
      return tag;
   }

   /**
    * Return TRUE if this is in 'absolute position'. Page nodes always are,
    * CData nodes never are.
    */
   public final boolean isAbsolute() throws SAXException {
      return (this instanceof Page) ? true
             : (this instanceof CData ? false 
             : ((getStringAttribute(Atts.POSITION)==strings[84] || getStringAttribute(Atts.POSITION)==strings[85])));
   }

   /**
    * Return the <tt>id</tt> attribute for this node
    */
   public final String getId() {
      return nodeId;
   }

   /**
    * Return an array of the <tt>class</tt> attributes for this node
    */
   public final String[] getTagClasses() {
      return tagClasses;
   }

   /**
    * Get the containing Body object.
    */
   public Body getBody() {
      return document.getBody();
   }

   /**
    * Get the document this node is part of.
    */
   public final Document getDocument() {
      return document;
   }

   /**
    * Return TRUE if this node has no children.
    */
   public final boolean isLeaf() {
      return this.kids==null || this.kids.size()==0;
   }

   /**
    * Get the first child of this node. You <em>must</em> call
    * {@link #isLeaf} before calling this method.
    */
   public final Node getFirstChild() {
      return (Node)this.kids.get(0);      
   }

   /**
    * Get the last child of this node. You <em>must</em> call
    * {@link #isLeaf} before calling this method.
    */
   public final Node getLastChild() {
      return (Node)this.kids.get(this.kids.size()-1);      
   }

   /**
    * Return the original attributes for this element, or null
    * if not recorded (everything other than Body, Page and PageBreak). Do not
    * modify the returned Map.
    */
   public final Map getOrigAttributes() {
      return this.origAttributes;
   }

   /**
    * Set all inherited attributes as direct.
    */
   public final void squash() throws SAXException {
      this.attributes.squash();
   }

   /**
    * Return the Attribute value directly set on this node. Do not ever
    * modify the value returned by this method
    */
   public final Object getDirectAttribute(int att) {
      return this.attributes.getDirectObject(att);
   }

   /**
    * Return true if the attribute is set else false
    */
   public final boolean hasAttribute(int att) throws SAXException {
      return attributes.hasKey(att);
   }

   /**
    * Get the object of an Attribute. The returned type depends on the attribute queried.
    */
   public final Object getAttribute(int att) throws SAXException {
      return this.attributes.getObject(att);
   }

   /**
    * The value of an XML attribute as written on this node's tag, or null.
    */
   public final String getDirectAttribute(String name) {
      Object o = attributes==null ? null : attributes.getInline().get(name);
      return o instanceof String ? (String)o : null;
   }

   /**
    * A copy of the XML attributes written on this node's tag, by name.
    */
   public final Map getTagAttributes() {
      return attributes==null ? new HashMap() : new HashMap(attributes.getInline());
   }

   /**
    * The nearest ancestor that is a block, or null.
    */
   public final Node getEnclosingBlock() {
      Node n = parent;
      while (n!=null && !(n instanceof AbstractBlock)) {
         n = n.parent;
      }
      return n;
   }

   /**
    * Report something in the document that the PDF's output profile may deny, such as a link
    * without alternative text: an error if it is denied.
    */
   final void reportFeature(OutputProfile.Feature feature, String message) throws SAXException {
      if (document.getPDF().getOutputProfile().isDenied(feature)) {
         document.error(message);
      }
   }

   /**
    * A convienience method that gets an attribute as a URL.
    */
   public final MyURL getURLAttribute(int att) throws SAXException {
      return attributes.getURL(att);
   }

   /**
    * A convienience method that gets an attribute as a string.
    */
   public final String getStringAttribute(int att) throws SAXException {
      return attributes.getString(att);
   }

   /**
    * A convienience method that gets a boolean attribute.
    */
   public final boolean getBooleanAttribute(int att) throws SAXException {
      return attributes.getBoolean(att);
   }


   /**
    * A convienience method to return the float value of a dimension attribute,
    * using the supplied default value.
    */
   public final float getNumAttribute(int att, float defaultValue) throws SAXException {
      return attributes.getNumber(att,defaultValue);
   }
      
   /**
    * Get the unit of a particular attribute.
    */
   public final byte getNumAttributeType(int att) throws SAXException {
      return attributes.getNumberType(att);
   }
   
   /**
    * A convienience method that fetches the float value of a dimension attribute,
    * using 100 as the default value.
    */
   public final float getNumAttribute(int att) throws SAXException {
      return attributes.getNumber(att,100);
   }
   
   /**
    * A convienience method that fetches the value of a dimension attribute as an int,
    * using 100 as the default value.
    */
   public final int getIntAttribute(int att) throws SAXException {
      return (int)attributes.getNumber(att,100);
   }

   /**
    * Return the Paint attribute as a Color. If the value is not a Color an error is
    * reported and null is returned
    */
   public final Color getColorAttribute(int att) throws SAXException {
      try {
         return (Color)attributes.getColor(att);
      } catch (ClassCastException e) {
         document.error(strings[37] + Atts.attToString(att) + strings[38]);
         return null;
      }
   }

   /**
    * Return the Paint attribute.
    */
   public final Paint getPaintAttribute(int att) throws SAXException {
      return attributes.getColor(att);
   }
      

   /**
    * Return if the specified attribute is set from the parent tag. If this
    * returns true, {@link #getAttribute}() is returning an inherited value.
    */
   public final boolean isAttributeInherited(int att) {
      return attributes.isInherited(att);
   }
   
   /**
    * Return if the specified attribute is 'transient'.
    */
   public final boolean isAttributeTransient(int att) {
      return attributes.isTransient(att);
   }
   
   /**
    * Return if the specified attribute is directly set.
    */
   public final boolean isAttributeDirect(int att) {
      return attributes.isDirect(att);
   }
   
   /**
    * Set the object of an attribute from another node.
    */
   public final void setAttribute(int att,Node from, int fatt) throws SAXException {
      attributes.set(att,from.attributes.getObject(fatt),from.attributes.getObjectWeight(fatt));
   }

   /**
    * Get the actual size of the specified image as it should be displayed on
    * the specified page, using the following methods:
    * <ol>
    * <li>Default to the physical size as imbedded in the image</li>
    * <li>If the specified DPI attribute is specified, adjust for the DPI
    * value of the image</li>
    * <li>If either (or both) the specified XSIZE and YSIZE attribute
    * are specified, adjust X and/or Y to that attribute only.
    * </ol>
    */
   public final float[] getImageSize(int dpi, int xsize, int ysize, PDFImage image) throws SAXException {
      float[] wh = new float[] { image.getWidth(), image.getHeight() };
      float imgdpi = getNumAttribute(dpi,72);
      if (imgdpi!=0) {
         wh[0] *= image.getDPIX()/imgdpi;
         wh[1] *= image.getDPIY()/imgdpi;
         if (debug) {
            logDebug(strings[50] + wh[0] + strings[48] + wh[1] + strings[47] + imgdpi);
         }
      }
      float xattsize = getNumAttribute(xsize,image.getWidth());
      float yattsize = getNumAttribute(ysize,image.getHeight());
      if (hasAttribute(xsize)) {
         if (xattsize!=0) {
            wh[0] = xattsize;
         } else if (yattsize!=0) {
            wh[0] = image.getWidth()/image.getHeight()*yattsize;
         }
      }
      if (hasAttribute(ysize)) {
         if (yattsize!=0) {
            wh[1] = yattsize;
         } else if (xattsize!=0) {
            wh[1] = image.getHeight()/image.getWidth()*xattsize;
         }
      }
      if (debug) {
         logDebug(strings[49] + wh[0] + strings[48] + wh[1] + strings[47] + imgdpi);
      }
      return wh;
   }

   /**
    * Set an attribute by value.
    */
   public final void setAttribute(String attstr, String value) throws SAXException {
      attributes.set(attstr,value);
   }

   /**
    * Set an attribute by value.
    */
   public final void setAttribute(int att, Object obj) throws SAXException {
      attributes.set(att,obj);
   }

   /**
    * Set an attribute by value.
    */
   public final void setAttribute(int att, float value) {
      attributes.set(att,value);
   }

   /**
    * Set the parent, taking its locale.
    */
   public void setParent(Node parent) {
      this.parent = parent;
      this.locale = parent.locale;
   }

   /**
    * Add a new kid.
    */
   public void addKid(Node newkid) throws SAXException {
      if (newkid.attributes!=null && (newkid.getAttribute(Atts.DISPLAY)==strings[10])) {
         if (newkid.locale==null) {
            newkid.locale = this.locale;
         }
         newkid.parent = this;
      } else {
         if (newkid.prevSibling!=null) {
            newkid.prevSibling.nextSibling = null;
            newkid.prevSibling = null;
         }
         if (newkid.nextSibling!=null) {
            newkid.nextSibling.prevSibling = null;
            newkid.nextSibling = null;
         }
         if (isRightToLeftRow()) {
            if (kids.size()>0) {
               newkid.nextSibling = (Node)kids.get(0);
               newkid.nextSibling.prevSibling = newkid;
            }
            kids.add(0,newkid);
         } else {
            int pos = kids.size()-1;   // Position to add kid at
            // Iterates backwards through kids to find the first sibling that isn't absolutely positioned.
            // Sets sibling pointers if it isn't absolutely positioned. Othwise nothing extra is done.
            if (!newkid.isAbsolute()){
               while (pos>=0 && ((Node)kids.get(pos)).isAbsolute()){
                  pos--;
               }
               if (pos>=0){
                  newkid.prevSibling = (Node)kids.get(pos);
                  newkid.prevSibling.nextSibling = newkid;
               }
            }
            kids.add(newkid);
         }
         if (newkid.getId()!=null) {
            document.registerID(newkid.getId(),newkid);
         }
         newkid.parent = this;
         if (newkid.locale==null) {
            newkid.locale = this.locale;
         }
         if (newkid.attributes!=null) {
            newkid.attributes.reset();
         }
      }
   }

   // A row of a right-to-left table, which holds its cells last to first
   private boolean isRightToLeftRow() throws SAXException {
      return this instanceof Tr && parent.parent.getAttribute(Atts.DIRECTION)==strings[9];
   }

   /**
    * Add a new child which is always a direct child of the Page
    */
   public void addKidToPage(Node newkid) throws SAXException {
      boolean allAbsolute = true;
      for (int i=0;i<kids.size() && allAbsolute;i++) {
         if (!((Node)kids.get(i)).isAbsolute()) {
            allAbsolute = false;
         }
      }
      if (allAbsolute) {
         // If all previous siblings are absolutely positioned then
         // this node has no previous sibling.
         if (newkid.prevSibling!=null) {
            newkid.prevSibling.nextSibling=null;
            newkid.prevSibling=null;
         }
      }
      newkid.parent = this;
      kids.add(newkid);
   }

   /**
    * Reset the attributes of this node and all its descendants.
    */
   void resetAttributes() {
      if(attributes!=null)    {
         attributes.reset();
      }
      if (kids!=null) {
         for (int i=0,len=kids.size();i<len;i++) {
            ((Node)kids.get(i)).resetAttributes();
         }
      }
   }

   /**
    * Draw the children of this node, with the PDF's locale set to
    * this node's locale if it has one.
    */
   void draw() throws SAXException {
      Locale deflocale = null;
      Locale oldlocale = getLocale();
      if (oldlocale!=null) {
         deflocale = document.getPDF().getLocale();
         if (debug) {
            logDebug(strings[0] + oldlocale);
         }
         document.getPDF().setLocale(oldlocale);
      }
      int l = kids.size();
      for (int i=0;i<l;i++) {
         ((Node)kids.get(i)).draw();
      }
      if (deflocale!=null && !(this instanceof Document)) {
         if (debug) {
            logDebug(strings[1] + deflocale);
         }
         document.getPDF().setLocale(deflocale);
      }
   }

   /**
    * Draw the children of this node.
    */
   void drawKids() throws SAXException {
      for (int i=0;i<kids.size();i++) {
         ((Node)kids.get(i)).draw();
      }
   }

   /**
    * Get this node's locale, which may be null
    */
   public final Locale getLocale() {
      return locale;
   }
   /**
    * Release any referenced objects
    */
   void postdraw() throws SAXException {
      int l = kids.size();
      for (int i=0;i<l;i++) {
         ((Node)kids.get(i)).postdraw();
      }
      kids = null;
   }

   /* 
    * Convienence method for this node and it's subclasses to use to log 
    * debug info.
    */
   final void logDebug(String msg) {
      if (msg.startsWith(strings[13])) {
         indentDepth-=2;
      }
      if (indentDepth < 0) {
         System.out.println(strings[12]);
         indentDepth = 0;
      }
      System.out.println(strings[14] + (System.currentTimeMillis()-startTime) + " " + indentString.substring(0,indentDepth) + 
         this.getTag() + strings[82] + nodeId + cloneSuffix + strings[83] + msg);
      if (msg.startsWith(strings[11])) {
         indentDepth+=2;
      }
   }

   /*
    * Convienence method for other classes to share
    */
   final static void logStatic(String msg) {
      if (msg.startsWith(strings[13])) {
         indentDepth-=2;
      }
      if (indentDepth < 0) {
         System.out.println(strings[12]);
         indentDepth = 0;
      }
      System.out.println(strings[14] + (System.currentTimeMillis()-startTime) + " " + indentString.substring(0,indentDepth) + msg);
      if (msg.startsWith(strings[11])) {
         indentDepth+=2;
      }
   }

   /**
    * Return a PDFStyle set up for textual styling.
    */
   public PDFStyle getTextStyle(float starttextindent) throws SAXException {
      if (debug) {
         logDebug(strings[63]);
      }
      PDFStyle style = new PDFStyle();
      String fontstyle = getStringAttribute(Atts.FONT_STYLE).toLowerCase();
      String fontweight = getStringAttribute(Atts.FONT_WEIGHT);
      String stretch = getStringAttribute(Atts.FONT_STRETCH);
      if (stretch!=null && !stretch.equals(strings[59])) {
         if (stretch.equals(strings[80])) {
            style.setTextStretch(0.5f);
         } else if (stretch.equals(strings[76])) {
            style.setTextStretch(0.625f);
         } else if (stretch.equals(strings[62])) {
            style.setTextStretch(0.75f);
         } else if (stretch.equals(strings[68])) {
            style.setTextStretch(0.875f);
         } else if (stretch.equals(strings[60])) {
            style.setTextStretch(1.125f);
         } else if (stretch.equals(strings[72])) {
            style.setTextStretch(1.25f);
         } else if (stretch.equals(strings[67])) {
            style.setTextStretch(1.5f);
         } else if (stretch.equals(strings[78])) {
            style.setTextStretch(2.0f);
         }
      }
      style.setFontStyle((fontstyle.indexOf(strings[56])>=0 && fontstyle.indexOf(strings[61])>=0) ? 2 : (fontstyle.indexOf(strings[56])>=0) ? 1 : (fontstyle.indexOf(strings[79])>=0) ? 3 : 0);
      boolean obli  = (fontstyle.indexOf(strings[65])>=0 || fontstyle.indexOf(strings[74])>=0);
      boolean bold  = (fontweight==strings[69]);
      int fontflags = (obli ? 2 : 0) + ((bold) ? 1 : 0);
 
      float fontsize = getNumAttribute(Atts.FONT_SIZE, p.getStyle().getFontSize());
      String fli = getStringAttribute(Atts.FONT_FAMILY).replace(',','\t')+"\t";
      int fromIndex = 0, fi = fli.indexOf('\t');
      while (fi>=0) {
         String fontstr = fli.substring(fromIndex,fi).trim();
         fromIndex = fi+1;
         fi = fli.indexOf('\t',fromIndex);
         if (fontstr.length()>1 && (fontstr.charAt(0)=='"' || fontstr.charAt(0)=='\'') && (fontstr.charAt(fontstr.length()-1)=='"' || fontstr.charAt(fontstr.length()-1)=='\'')) {
            fontstr = fontstr.substring(1,fontstr.length()-1);
         }
         PDFFont font = document.getFont(fontstr,fontflags);
         if (font!=null) {
            if (style.getFont()==null) {
               style.setFont(font,fontsize);
            } else {
               style.addBackupFont(font);
            }
         }
      }
      if (style.getFont()==null) {
         document.warning(strings[77]+getStringAttribute(Atts.FONT_FAMILY)+"");
         // Text goes on in Helvetica, the default family, in the requested weight and slant.
         style.setFont(new StandardFont(StandardFont.HELVETICA+fontflags),fontsize);
      }
      style.setTextIndent(getNumAttribute(Atts.TEXT_INDENT,starttextindent));
      style.setTrackKerning(getNumAttribute(Atts.LETTER_SPACING,0) * 1000f / fontsize);
      style.setFillColor(getPaintAttribute(Atts.COLOR));
      style.setLineColor(getColorAttribute(Atts.OUTLINE_COLOR));
      if (getNumAttribute(Atts.OUTLINE_WIDTH,1)!=0) {
         style.setLineWeighting(getNumAttribute(Atts.OUTLINE_WIDTH,style.getLineWeighting()));
      }
      style.setTextUnderline(getStringAttribute(Atts.TEXT_DECORATION)==strings[73]);
      style.setTextStrikeOut(getStringAttribute(Atts.TEXT_DECORATION)==strings[55]);

      // A line height in points is converted to a spacing relative to the
      // font's default leading; the special value -98145 means that leading itself.
      float normalLineHeight = style.getFontSize()*style.getFont().getDefaultLeading();
      if (getNumAttributeType(Atts.LINE_HEIGHT)==1) {
         float lineheight = getNumAttribute(Atts.LINE_HEIGHT,0);
         if (lineheight==-98145f) {
            lineheight = normalLineHeight;
         }
         style.setTextLineSpacing(lineheight/normalLineHeight);
      } else {
         style.setTextLineSpacing(getNumAttribute(Atts.LINE_HEIGHT,document.getBooleanAttribute(Atts._BFG_CSS_LINE_HEIGHT) ? style.getFontSize()/style.getFontLeading() : style.getTextLineSpacing()));
      }

      if (document.getBooleanAttribute(Atts._BFG_HTML_LIKE_ALIGN_HANDLING)) {
         if (this instanceof Paragraph && parent instanceof Td) {
            // If the P is inside a TD, inherit the TD's alignment over the P's
            setAttribute(Atts.ALIGN,parent,Atts.ALIGN);
         }
         setAttribute(Atts.TEXT_ALIGN,this,Atts.ALIGN);
      } else {
         setAttribute(Atts.TEXT_ALIGN,this,Atts.ALIGN);
         if (this instanceof Paragraph && parent instanceof Td) {
            // If the P is inside a TD, inherit the TD's alignment over the P's
            setAttribute(Atts.ALIGN,parent,Atts.ALIGN);
         }
      }
      String textalign = getStringAttribute(Atts.TEXT_ALIGN);
      String verticalalign    = getStringAttribute(Atts.VERTICAL_ALIGN);
      if (verticalalign==strings[64]) {
         style.setTextRise(style.getFont().getSuperscriptPosition());
      } else if (verticalalign==strings[58]) {
         style.setTextRise(style.getFont().getSubscriptPosition());
      } else if (verticalalign!=null && Character.isDigit(verticalalign.charAt(0))) {
         style.setTextRise(Attributes.toPoints(verticalalign,style.getFontLeading()/style.getFontSize(), style.getFontSize(),style.getFont()));
      } else if (verticalalign!=null && verticalalign.startsWith(strings[81])){
         verticalalign = verticalalign.substring(5).intern();
      }
      style.setTextAlign(((textalign==strings[31]) ? 1
                      : (textalign==strings[57]) ? 4 
                      : (textalign==strings[32]) ? 2 
                      : 8)
                      + ((verticalalign==strings[75]) ? 16
                      : (verticalalign==strings[70]) ? 32
                      : (verticalalign==strings[71]) ? 64
                      : 0));
      if (hasAttribute(Atts.JUSTIFICATION_RATIO)) {
         style.setTextJustificationRatio(Math.max(0,Math.min(1,getNumAttribute(Atts.JUSTIFICATION_RATIO))));
      }
      if (debug) {
         logDebug(strings[66]);
      }
      return style;
   }

   /**
    * Set up a PDFStyle for drawing graphics, such as the border on the
    * specified side.
    */
   public PDFStyle getGraphicsStyle(float border,int side, PDFStyle style) throws SAXException {
      if (style==null) {
         style = new PDFStyle();
         style.setFillColor(getPaintAttribute(Atts.BACKGROUND_COLOR));
         String linecap = getStringAttribute(Atts.LINE_CAP);
         String linejoin = getStringAttribute(Atts.LINE_JOIN);
         style.setLineCap((linecap==strings[28]) ? 1 : (linecap==strings[23]) ? 2 : 0);
         style.setLineJoin((linejoin==strings[28]) ? 1 : (linejoin==strings[25]) ? 2 : 0);
      }
      if (border>0) {
         style.setLineWeighting(border);
         Color linecolor = getColorAttribute(Atts.BORDER_LEFT_COLOR+side);
         if (linecolor==null) {
            try {
               linecolor = getColorAttribute(Atts.COLOR);
            } catch (ClassCastException e) {
               linecolor = CMYKColorSpace.BLACK;
            }
         }
         style.setLineColor(linecolor);
         String linestyle = getStringAttribute(Atts.BORDER_LEFT_STYLE+side);
         style.setLineDash(0,0,0);
         if (linestyle!=null) {
            if (linestyle==strings[20]) {
               style.setLineCap(1);
               style.setLineDash(0.01f,border*4,0);
            } else if (linestyle==strings[21]) {
               style.setLineCap(1);
               style.setLineDash(0.01f,border*2,0);
            } else if (linestyle==strings[27]) {
               style.setLineCap(1);
               style.setLineDash(0.01f,border*10,0);
            } else if (linestyle==strings[26]) {
               style.setLineDash(border*7,border*7,0);
            } else if (linestyle==strings[22]) {
               style.setLineDash(border*3,border*3,0);
            } else if (linestyle==strings[19]) {
               style.setLineDash(border*10,border*10,0);
            } else {
               StringTokenizer st = new StringTokenizer(linestyle, "");
               try {
                  int dashon  = Integer.parseInt(st.nextToken().toString().substring(1));
                  int dashoff = Integer.parseInt(st.nextToken());
                  String dashph = st.nextToken().toString();
                  int dashphase = Integer.parseInt(dashph.substring(0,dashph.length()-1));
                  style.setLineDash(dashon,dashoff,dashphase);
               } catch (Exception e) { }
            }
            if (linestyle==strings[24]) {
               style.setFormStyle(1);
            } else if (linestyle==strings[25]) {
               style.setFormStyle(2);
            }
         }
      } else {
         style.setLineColor(null);
      }
      return style;
   }

   /**
    * Get a description of this tag
    */
   public String toString() {
      String s = ""+this.tag+((nodeId!=null) ? strings[3]+nodeId : "");
      if (tagClasses.length>0) {
         s += strings[2];
         for (int i=0;i<tagClasses.length;i++) {
            s += ((i==0) ? "" : "" ) + tagClasses[i];
         }
         s += "";
      }
      s += cloneSuffix+"";
      return s;
   }
   
   /**
    * Get a long dump of this tag, its attributes and its children
    */
   public String dump() {
      return dumpAt(0);
   }

   private String dumpAt(int indent) {
      String s = indentString.substring(0,indent);
      if (this instanceof CData) {
         s += "" + ((CData)this).toLongString() + strings[54];
      } else {
         String st = this.toString();
         s += st.substring(0,st.length()-1);
         if (kids.size()>0) {
            s += attributes.dump() + strings[51];
            for (Iterator i=kids.iterator();i.hasNext();) {
               Node n = (Node)i.next();
               s += n.dumpAt(indent+1);
            }
            s += indentString.substring(0,indent) + strings[53] + this.tag + cloneSuffix + strings[51];
         } else {
            s += attributes.dump() + cloneSuffix + strings[52];
         }
      }
      return s;
   }

   /**
    * A standard object.clone() call, except the attributes and the list of
    * kids are copied and the clone gets a new suffix for debugging.
    */
   public Object clone() {
      Object n=null;
      try {
         n= super.clone();
      } catch (CloneNotSupportedException e) { }
      if (attributes!=null) {
         ((Node)n).attributes = attributes.clone((Node)n);
      }
      if (kids!=null) {
         ((Node)n).kids = new ArrayList(kids);
      }
      ((Node)n).cloneSuffix=cloneSuffix+""+(++cloneCount);
      return n;
   }

   /**
    * A deep clone. Like a standard clone, except all children are
    * deep cloned too and added to the clone with {@link #addKid}. Each
    * node cloned is put in written, mapped to its clone.
    */
   public Node deepclone(Map written) throws SAXException {
      Node n = (Node)clone();
      written.put(this, n);
      if (kids!=null) {
         n.kids = new ArrayList();
         for (int i=0,l=kids.size();i<l;i++) {
            // addKid puts each cell of a right-to-left row first, so those are taken last to first
            Node kid = (Node)kids.get(n.isRightToLeftRow() ? l-1-i : i);
            Node clone = kid.deepclone(written);
            clone.nextSibling=null;
            clone.prevSibling=null;
            n.addKid(clone);
         }
      }
      return n;
   }

   /**
    * Convert a string to a URL for this node. This will convert it parsing it
    * as an absolute or relative URL, and uses the Document's base URL for relative
    * ones. A warning is flagged (but not an exception thrown) if the URL cannot be parsed.
    */
   public final URL toURL(String urlStr) throws SAXException {
     if (urlStr==null) {
        return null;
     }
     try {
        return (document.getBaseURL()==null) ? new URL(urlStr) : new URL(document.getBaseURL(),urlStr);
     } catch (MalformedURLException ex) {
        if (document.getBaseURL()==null) {
           document.warning(strings[6] + urlStr + "");
        } else {
           document.warning(strings[5] + urlStr + strings[4] + document.getBaseURL()+ "");
        }
        return null;
     }
  }

  /**
   * Like {@link #toURL}, for the newer callers: a MyURL, so data: and classpath: URLs and the
   * schemes of registered URLConnectionFactory objects work too. Text with a scheme other than
   * the base URL's is left as it is.
   */
  final MyURL toMyURL(String urlStr) throws SAXException {
     if (urlStr==null) {
        return null;
     }
     MyURL url = new MyURL(urlStr);
     try {
        return (document.getBaseURL()==null) ? url : url.resolve(new MyURL(document.getBaseURL()));
     } catch (MalformedURLException ex) {
        document.warning("Invalid URL \""+urlStr+"\"");
        return null;
     }
  }

  /**
   * Set the {@link PDFPage} to use for this node and all its descendants.
   *
   */
  public void setPage(PDFPage page) {
     if (page!=this.p) {
        this.p = page;
        for (int i=0;kids!=null && i<kids.size();i++) {
           ((Node)kids.get(i)).setPage(page);
        }
     }
  }

  /**
   * Sever this node's connection with it's previous sibling so that it
   * is the first sibling
   */
  public void becomeFirstSibling() {
     if (prevSibling!=null) {
        prevSibling.nextSibling = null;
        prevSibling = null;
     }
  }

  /**
   * Sever this node's connection with it's next sibling so that it
   * is the last sibling
   */
  public void becomeLastSibling() {
     if (nextSibling!=null) {
        nextSibling.prevSibling = null;
        nextSibling = null;
     }
  }

  /** 
   * Add the supplied node after this one in the document
   */
  public void addNodeAfter(Node node) {
     node.parent = this.parent;
     node.prevSibling = this;
     node.nextSibling = this.nextSibling;
     if (node.locale==null) {
        node.locale = locale;
     }
     if (nextSibling!=null) {
        nextSibling.prevSibling = node;
     }
     this.nextSibling = node;
     for (ListIterator i=parent.kids.listIterator();i.hasNext();) {
        if (i.next()==this) {
           i.add(node);
           return;
         }
     }
  }

  /** 
   * Add the supplied node before this one in the document
   */
  public void addNodeBefore(Node node) {
     node.parent = this.parent;
     node.nextSibling = this;
     node.prevSibling = this.prevSibling;
     if (node.locale==null) {
        node.locale = locale;
     }
     if (prevSibling!=null) {
        prevSibling.nextSibling = node;
     }
     this.prevSibling = node;
     System.err.println(strings[18] + this + strings[17] + this.prevSibling + strings[15] + this.nextSibling);
     System.err.println(strings[16] + node + strings[17] + node.prevSibling + strings[15] + node.nextSibling);
     if (this==parent.kids.get(0)) {
        parent.kids.add(0,node);
        return;
     } else{
        for (ListIterator i = parent.kids.listIterator();i.hasNext();) {
           if (i.next()==this) {
              // Step back so the node goes in just before this one
              i.previous();
              i.add(node);
              return;
            }
        }
     }
  }

  /**
   * Replace this Node with the supplied Node. The old node should not be
   * used after this operation. The replacing node must not already be in the document tree.
   */
  public void replaceWith(Node node) {
     node.prevSibling = this.prevSibling;
     if (prevSibling!=null) {
        node.prevSibling.nextSibling = node;
     }
     node.nextSibling = this.nextSibling;
     if (node.locale==null) {
        node.locale = locale;
     }
     if (nextSibling!=null) {
        node.nextSibling.prevSibling = node;
     }
     for (ListIterator i=parent.kids.listIterator();i.hasNext();) {
        if (i.next()==this) {
           i.remove();
           i.add(node);
        }
     }
  }
  
  /**
   * Replace this Node with the supplied Nodes in order. This Node node should not be used
   * after this is run. None of the replacing nodes may be currently part of the document tree
   */
  public void replaceWith(Node node1, Node node2) {
     node1.nextSibling = node2;
     node2.prevSibling = node1;
     node1.prevSibling = this.prevSibling;
     if (prevSibling!=null) {
        node1.prevSibling.nextSibling = node1;
     }
     node2.nextSibling = this.nextSibling;
     if (nextSibling!=null) {
        node2.nextSibling.prevSibling = node2;
     }
     if (node1.locale==null) {
        node1.locale = locale;
     }
     if (node2.locale==null) {
        node2.locale = locale;
     }
     for (ListIterator i=parent.kids.listIterator();i.hasNext();) {
        if (i.next()==this) {
           i.remove();
           i.add(node1);
           i.add(node2);
        }
     }

  }

  /**
   * Replace this Node with the supplied Nodes in order. This Node node should not be used
   * after this is run. None of the replacing nodes may be currently part of the document tree
   */
  public void replaceWith(Node[] nodes) {
     for (int i=0;i<nodes.length;i++) {
        if (i<nodes.length-1) {
           nodes[i].nextSibling=nodes[i+1];
        }
        if (i>0) {
           nodes[i].prevSibling=nodes[i-1];
        }
     }
     nodes[0].prevSibling = this.prevSibling;
     if (prevSibling!=null) {
        nodes[0].prevSibling.nextSibling = nodes[0];
     }
     nodes[nodes.length-1].nextSibling = this.nextSibling;
     if (nextSibling!=null) {
        nodes[nodes.length-1].nextSibling.prevSibling = nodes[nodes.length-1];
     }
     for (ListIterator i=parent.kids.listIterator();i.hasNext();) {
        if (i.next()==this) {
           i.remove();
           for (int j=0;j<nodes.length;j++) {
              nodes[j].parent = parent;
              i.add(nodes[j]);
              if (nodes[j].locale==null) {
                 nodes[j].locale = this.locale;
              }
           }
        }
     }
  }
  
  /**
   * Find out how the page may be broken after this node. The return value
   * is one of:
   * <ul>
   * <li><strong>AUTO</strong></li>
   * <li><strong>JOIN</strong></li>
   * <li><strong>SPLIT</strong></li>
   * <li><strong>LEFT</strong>, <strong>RIGHT</strong></li>
   * </ul>
   * It is taken from the PAGE_BREAK_AFTER attribute of this node and the
   * PAGE_BREAK_BEFORE attribute of the next sibling.
   */
  public final int canSplitAfter() throws SAXException {
     String[] trBreakingStrings = new String[] { strings[34], strings[29], strings[33], strings[31], strings[32] };
     if (debug){
        logDebug(strings[30]);      
     }
     String breakAfter = getStringAttribute(Atts.PAGE_BREAK_AFTER);
     int interpretation=0;      // Auto
     for (int i=0;i<trBreakingStrings.length;i++) {
        if (trBreakingStrings[i].equals(breakAfter)) {
           interpretation = i;
           break;
        }
     }
     // The next sibling's page break before may only raise the value.
     if (nextSibling!=null){
        String breakBefore = nextSibling.getStringAttribute(Atts.PAGE_BREAK_BEFORE);
        for (int i=interpretation;i<trBreakingStrings.length;i++) {
           if (trBreakingStrings[i].equals(breakBefore)) {
              interpretation = i;
              break;
           }
        }
     }
     if (debug){
        logDebug(strings[35] + interpretation);      
     }
     return interpretation;
  }

  /**
   * Set the metadata for this node, if supported, to the specified XML.
   */
   public void setXMP(String xml) {}

   static final Locale parseLocale(String localeStr, Locale defaultLocale) {
      if (localeStr==null) {
         return defaultLocale;
      }
      String country = defaultLocale.getCountry();
      String variant = null;
      if (localeStr.length()>7 && (localeStr.charAt(5)=='-' || localeStr.charAt(5)=='_')) {
         variant = localeStr.substring(6);
      }
      if (localeStr.length()>4 && (localeStr.charAt(2)=='-' || localeStr.charAt(2)=='_')) {
         country = localeStr.substring(3,5);
         if (country.equals(strings[8])) {
            country = strings[7];
         }
      } 
      String lang = localeStr.substring(0,2);
      return (variant!=null) ? new Locale(lang,country,variant) : new Locale(lang,country);
   }

   static {
      indentString=fromKeyedChars(toKeyedChars(""));
   }

   public static final int AUTO = 0;
   public static final int JOIN = 1;
   public static final int SPLIT = 2;
   public static final int LEFT = 3;
   public static final int RIGHT = 4;

   private static char[] toKeyedChars(String s) {
      char[] b = s.toCharArray();
      if (b.length<2) b[0]^=0xf;
      return b;
   }

   private static String fromKeyedChars(char[] s) {
      for (int i=0,l=s.length;l>i;i++) {   s[i]^=((i%5==4)?0xF:(i%5==3)?0x0A:(i%5==2)?0x03:(i%5==1)?0x33:0x71); }
      return new String(s).intern();
   }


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
      fromKeyedChars(toKeyedChars(""))
   };

}
