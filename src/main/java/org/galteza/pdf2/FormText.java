package org.galteza.pdf2;

import java.util.List;
import java.util.StringTokenizer;

/**
 * A text field within a PDF Form.
 *
 * @see PDFForm
 */
public final class FormText extends FormElement {
   
    /**
     * Bit pattern to set the text field as a normal text field.
     */
    public static final int TYPE_NORMAL = 0;

    /**
     * Bit pattern to set the text field as a multiline text field. 
     */
    public static final int TYPE_MULTILINE = 4096;
    
    /**
     * Bit pattern to set the text field as a password field.
     * Password fields' values
     * are typically not visible.
     */
    public static final int TYPE_PASSWORD = 8192;

    /**
     * Bit pattern to set the text field as a file-select field.
     */
    public static final int TYPE_FILESELECT = 16384;
    
    private static String[] strings3 = {
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
    };

    /**
     * Create a new PDFForm Text Field
     */
    public FormText() {
        put(strings3[6],new PdfName(strings3[7]));
        setFlag(23,true);
    }
    
    /**
     * Create a new PDFForm Text Field and add it with a WidgetAnnotation
     * on the specified page, at the given coordinates.
     */
    public FormText(PDFPage page,float x1,float y1,float x2,float y2) {
        this();
        addAnnotation(page,x1,y1,x2,y2);
    }

    /**
     * Add a new annotation to the page, and associate
     * it with this field.
     *
     * @return the new annotation
     * @see WidgetAnnotation
     */
    public WidgetAnnotation addAnnotation(PDFPage page,float x1,float y1,float x2,float y2) {
        WidgetAnnotation annot = new WidgetAnnotation();
        annot.setField(this);
        annot.setRectangle(x1,y1,x2,y2);
        annot.setPage(page);
        getAnnotations().add(annot);
        return annot;
    }

    /**
     * Set the type of Text Field - either <a href="#TYPE_NORMAL">TYPE_NORMAL</a>,
     * <a href="#TYPE_MULTILINE">TYPE_MULTILINE</a>
     * or <a href="#TYPE_PASSWORD">TYPE_PASSWORD</a>.
     * @see #getType
     */
    public void setType(int type) {
        if (type != TYPE_NORMAL && getNumberOfCombs()>0) {
            throw new IllegalStateException(strings3[17]);
        }
        put(strings3[9], new PdfNumber((getNumber(strings3[9]).intValue()&~0x7000) | type));
    }
    
    /**
     * Get the type of Text Field - either <a href="#TYPE_NORMAL">TYPE_NORMAL</a>,
     * <a href="#TYPE_MULTILINE">TYPE_MULTILINE</a>
     * or <a href="#TYPE_PASSWORD">TYPE_PASSWORD</a>.
     * @see #setType
     */
    public int getType() {
        return getNumber(strings3[9]).intValue()&0x7000;
    }
    
    private void setFieldValue(String what,String str) {
        if (str==null || str.length()==0) {
            remove(what);
        } else {
            if (getType()==TYPE_PASSWORD) {
                throw new IllegalStateException(strings3[12]);
            }
            if (str.indexOf('\n')>=0 && getType()!=TYPE_MULTILINE) {
                throw new IllegalArgumentException(strings3[14]);
            }      
            str = str.replace('\n','\r');
            if (getMaxLength()!=0 && str.length()>getMaxLength()) {
                throw new IllegalArgumentException(strings3[13]+getMaxLength()+strings3[11]+str.length());
            }      
            put(what,new PDFString(str,getEncoding()));
        }
    }
    
    /**
     * Set the value of the field. If <code>val</code> is <code>null</code>,
     * remove the value.
     *
     * @see #getValue()
     */
    public void setValue(String val) {
        setFieldValue("",val);
    }

    /**
     * Set the value as a format script shows it, or remove it if <code>val</code> is null. The
     * appearance of the field shows the formatted value; the value itself is unchanged.
     */
    public void setFormattedValue(String val) {
        setAttribute("FormatValue", val==null ? null : new PDFString(val));
    }

    // The value to show: the formatted value if a format script set one
    private String getDisplayValue() {
        PdfObject formatted = getAttribute("FormatValue");
        return formatted instanceof PDFString ? ((PDFString)formatted).getText() : getValue();
    }

    /**
     * Set the default value of the field. If <code>val</code> is <code>null</code>,
     * remove the default value.
     *
     * @see #getDefaultValue()
     */
    public void setDefaultValue(String val) {
        setFieldValue(strings3[1],val);
    }

    /**
     * Get the value of the field.
     *
     * @see #setValue(String)
     */
    public String getValue() {
        return containsKey("") ?
            getString("").getText(getEncoding()).replace('\r','\n') : null;
    }

    /**
     * Get the default value of the field.
     *
     * @see #setDefaultValue(String)
     */
    public String getDefaultValue() {
        return containsKey(strings3[1]) ?
            getString(strings3[1]).getText(getEncoding()).replace('\r','\n') : null;
    }
    
    /**
     * Set whether the field may scroll to accept more text than fits in its
     * visible area. The default is <code>true</code>.
     *
     * @see #isScrollable()
     */
    public void setScrollable(boolean scrollable) {
        setFlag(24,!scrollable);
    }
    
    /**
     * Get the value of <code>scrollable</code>, as set by 
     * {@link #setScrollable(boolean) setScrollable}.
     */
    public boolean isScrollable() {
        return !getFlag(24);
    }
    
    /**
     * Set the number of comb characters, or set to <code>0</code> to turn off combs.
     * <b>Combs</b> are a series of boxes which represent fixed number of cells within
     * which only one character can appear. Setting this value to anything other
     * than <code>0</code> turns combs on and sets <i>maxLength</i> to the same value.
     * A maximum length must already be set before combs can be turned on.
     *
     * @throws IllegalStateException if the type of field is not {@link #TYPE_NORMAL normal},
     * or no maximum length is set
     * @throws IllegalArgumentException if &lt; 0
     * @see #setMaxLength(int)
     */
    public void setNumberOfCombs(int combs) {
        if (combs<0) {
            throw new IllegalArgumentException(strings3[16]);
        } else if (combs>0) {
            if (getMaxLength()==0 || getType()!=TYPE_NORMAL) {  
                throw new IllegalStateException(strings3[15]);
            }
            put(strings3[0],new PdfNumber(combs));
            setFlag(25,true); 
        } else {
            setFlag(25,false); 
            setMaxLength(0);
        }
    }
    
    /**
     * Get the number of comb characters.
     *
     * @see #setNumberOfCombs(int)
     */
    public int getNumberOfCombs() {
        return getFlag(25) ? getNumber(strings3[0]).intValue() : 0;
    }

    /**
     * Set the max number of characters permitted in the text field, or set to 
     * <code>0</code> to turn off the maximum.
     *
     * @throws IllegalStateException if {@link #getNumberOfCombs} is non-zero
     * @see #setNumberOfCombs(int)
     */
    public void setMaxLength(int length) {
        if (getNumberOfCombs()>0) {
            throw new IllegalStateException(strings3[10]);
        } else if (length>0) {
            put(strings3[0],new PdfNumber(length));
        } else {
            remove(strings3[0]);
        }
    }    

    /**
     * Get the max number of characters permitted in the text field.
     */
    public int getMaxLength() {
        PdfNumber num = getNumber(strings3[0]);
        return num == null ? 0 : num.intValue();
    }

    boolean isRichText() {
        return false;
    }

    private String getRichTextValue() {
        return containsKey(strings3[5]) ?
            getString(strings3[5]).getText(getEncoding()).replace('\r','\n') : null;
    }
    
    PdfArray getRichTextDefaults() {
        return getArray(strings3[8]);
    }
    
    void removeInvalidAnnotations() {
        super.removeInvalidAnnotations();
        if (isRichText()) {
            put(strings3[8],new PdfArray(2));
        }
        List<WidgetAnnotation> list = getAnnotations();
        for (int i=0;i<list.size();i++) {
            WidgetAnnotation annot = list.get(i);
            float[] rect = annot.getInnerRectangle();
            PDFCanvas appearance = annot.createAppearance("",null);
            drawText(appearance,new PDFStyle(annot.getTextStyle()),rect,isRichText() ? getRichTextValue() : getDisplayValue(),
                annot.getBackgroundStyle().getFillColor()!=null || annot.getBackgroundStyle().getLineColor()!=null);
            appearance.flush();
        }
        possibleMerge();
    }
    
    /**
     * Primitive to draw the contents of this field into some supplied
     * PDFCanvas, inside the given set of rectangle coordinates.
     *
     * <p>This method will either use the supplied font size, or calculate a
     * suitable font size if none is set.
     */
    private void drawText(PDFCanvas appearance,PDFStyle style,float[] rect,String value,boolean clip) {
        final float MAXFONTSIZE = 12;
        final float MINFONTSIZE = 4;
        final float PADDING = 1.0f;
        float x1 = rect[0];
        float y1 = rect[1];
        float x2 = rect[2];
        float y2 = rect[3];
        float w = x2-x1;
        float h = y2-y1;
        if (value==null) { 
            return; 
        } else {
            if (style.getFontSize()==0 && !isRichText()) {
                if (getType()==TYPE_MULTILINE) {
                    style.setFont(style.getFont(),1); // Lay out at size 1 to measure the text height per point
                    LayoutBox block = new LayoutBox(w/h);
                    StringTokenizer st=new StringTokenizer(value,strings3[4],true);
                    while (st.hasMoreTokens()) {
                        String word=st.nextToken();
                        if (word.equals("\r") || word.equals("\n")) {
                            block.addLineBreak(style);
                        } else {
                            block.addText(word.toCharArray(),0,word.length(),style,null);
                        }
                    }
                    block.flush();
                    float fontsize = (h-PADDING)/(block.getHeight()+(float)(PADDING*0.75));
                    if (fontsize>MAXFONTSIZE) {
                        fontsize = MAXFONTSIZE;
                    } 
                    if (fontsize<MINFONTSIZE) {
                        fontsize = MINFONTSIZE;
                    }
                    style.setFont(style.getFont(),fontsize);
                } else {
                    float lineheight = 0.865f;
                    style.setFont(style.getFont(),h*lineheight);
                    float actwidth = style.getTextLength(value);
                    if (actwidth>w) {
                        float fontsize = style.getFontSize();
                        fontsize = fontsize*(w/actwidth);
                        style.setFont(style.getFont(),fontsize);
                    }
                }
            }

            appearance.writeObject(PdfObject.createMarker(strings3[2]));
            if (clip) {
                appearance.save();
                appearance.clipRectangle(x1,y1,x2,y2);
            }
            appearance.setStyle(style);

            if (getNumberOfCombs()==0) {
                LayoutBox block = new LayoutBox(w);
                if (isRichText()) {
                    RichText.TextLayouter layouter = new RichText.TextLayouter();
                    layouter.layout(value,block,style,getRichTextDefaults());                
                } else if (getType()==TYPE_MULTILINE) {
                    StringTokenizer st=new StringTokenizer(value,strings3[4],true);
                    while (st.hasMoreTokens()) {
                        String word=st.nextToken();
                        if (word.equals("\r") || word.equals("\n")) {
                            block.addLineBreak(style);
                        } else {
                            block.addText(word.toCharArray(),0,word.length(),style,null);
                        }
                    }
                } else {
                    block.addTextNoBreak(value.toCharArray(),0,value.length(),style,null);
                }
                block.flush();
                float vpos = getType()==TYPE_MULTILINE ? y2-style.getFontSize()/3 : y2-((h-block.getHeight())/2);
                appearance.drawLayoutBox(block,style.getTextAlign()==2 ? 0 : x1*2,vpos-PADDING);
            } else {
                for (int i=0;i<Math.min(getNumberOfCombs(),value.length());i++) {
                    char[] cc=value.toCharArray();
                    LayoutBox block = new LayoutBox(w/getNumberOfCombs());
                    style.setTextAlign(4);
                    block.addTextNoBreak(cc,i,1,style,null);
                    block.flush();
                    float vpos = y2-((h-block.getHeight())/2);
                    appearance.drawLayoutBox(block,x1+(i * (w/getNumberOfCombs())),vpos-PADDING*2);
                }
            }
            if (clip) {
                appearance.restore();
            }
            appearance.writeObject(PdfObject.createMarker(strings3[3]));
        }
    }

    private static char[] scramble(String s) {
        char[] ret = s.toCharArray();
        if (ret.length<2) {
            ret[0] ^= 0x41;
        }
        return ret;
    }

    private static String unscramble(char[] ret) {
        for (int i=0;i<ret.length;i++) {
            switch (i%5) {
                case 0: ret[i] ^= '\''; break;
                case 1: ret[i] ^= 'w'; break;
                case 2: ret[i] ^= '&'; break;
                case 3: ret[i] ^= 'G'; break;
                case 4: ret[i] ^= 'A'; break;
            }
        }
        return new String(ret).intern();
    }
}
