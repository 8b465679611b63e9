package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Represents a collection of stylistic effects that can be applied when painting things onto
 * a {@link PDFCanvas}, including colors, line widths, line dashing, fonts and text effects.
 * <p>
 * To create a PDFStyle, simply make a new one. The initial settings are: lineWeighting=1,
 * textLineSpacing=1, textStretch=1, textJustificationRatio=0.5, a circle for radio buttons and
 * a check mark for checkboxes, and all other values default to 0, null or false as applicable.
 */
public final class PDFStyle implements Cloneable {
    
    /**
     * Specifies that text be left aligned
     */
    public static final int TEXTALIGN_LEFT = 1;

    /**
     * Specifies that text be right aligned
     */
    public static final int TEXTALIGN_RIGHT = 2;

    /**
     * Specifies that text be centered
     */
    public static final int TEXTALIGN_CENTER = 4;

    /**
     * Specifies that text be justified.
     * @see #setTextJustificationRatio(float)
     */
    public static final int TEXTALIGN_JUSTIFY = 8;

    /**
     * Specifies that text be justified, including the last line of paragraphs.
     * @see #setTextJustificationRatio(float)
     */
    public static final int TEXTALIGN_JUSTIFY_ALL = 128;

    /**
     * Specifies that vertical text be placed on the baseline
     */
    public static final int TEXTALIGN_BASELINE = 0;

    /**
     * Specifies that vertical text be placed on the top
     */
    public static final int TEXTALIGN_TOP = 16;

    /**
     * Specifies that vertical text be placed in the middle
     */
    public static final int TEXTALIGN_MIDDLE = 32;

    /**
     * Specifies that vertical text be placed on the bottom
     */
    public static final int TEXTALIGN_BOTTOM = 64;

    /**
     * Uses a square buttcap (the default)
     */
    public static final int LINECAP_BUTT = 0;
    /**
     * Uses a square rounded cap
     */
    public static final int LINECAP_ROUND = 1;
    /**
     * Uses a square projecting cap
     */
    public static final int LINECAP_SQUARE = 2;

    /**
     * Uses a mitered line join (the default)
     */
    public static final int LINEJOIN_MITER = 0;
    /**
     * Uses a rounded line join
     */
    public static final int LINEJOIN_ROUND = 1;
    /**
     * Uses a beveled line join
     */
    public static final int LINEJOIN_BEVEL = 2;
    
    /**
     * Specifies normal text
     */
    public static final int FONTSTYLE_FILLED = 0;
    
    /**
     * Specifies outline text
     */
    public static final int FONTSTYLE_OUTLINE = 1;
    
    /**
     * Specifies filled outline text
     */
    public static final int FONTSTYLE_FILLEDOUTLINE = 2;
    
    /**
     * Specifies invisible text
     */
    public static final int FONTSTYLE_INVISIBLE = 3;

    /**
     * Indicates that non-zero winding number should be used
     */
    public static final int PAINTMETHOD_NONZEROWINDING = 0;

    /**
     * Indicates that even-odd winding number should be used
     */
    public static final int PAINTMETHOD_EVENODD = 1;

    /**
     * Indicates a solid field
     */
    public static final int FORMSTYLE_SOLID = 0;

    /**
     * Indicates an inset field
     */
    public static final int FORMSTYLE_INSET = 1;

    /**
     * Indicates a beveled field
     */
    public static final int FORMSTYLE_BEVEL = 2;

    /**
     * Indicates an underline field
     */
    public static final int FORMSTYLE_UNDERLINE = 3;

    /**
     * Indicates an field with inverted colours
     */
    public static final int FORMSTYLE_INVERT = 4;

    /**
     * Indicates an outlined field
     */
    public static final int FORMSTYLE_OUTLINE = 5;
    
    /**
     * The check mark symbol, used for radio buttons and checkboxes
     */
    public static final char FORMRADIOBUTTONSTYLE_CHECK = 0x2714;
    
    /**
     * The circle symbol, used for radio buttons and checkboxes
     */
    public static final char FORMRADIOBUTTONSTYLE_CIRCLE = 0x25CF;    
     
    /**
     * The cross symbol, used for radio buttons and checkboxes
     */
    public static final char FORMRADIOBUTTONSTYLE_CROSS = 0x2718;
    
    /**
     * The square symbol, used for radio buttons and checkboxes
     */
    public static final char FORMRADIOBUTTONSTYLE_SQUARE = 0x25A0;    
    
    /**
     * The diamond symbol, used for radio buttons and checkboxes
     */
    public static final char FORMRADIOBUTTONSTYLE_DIAMOND = 0x25C6;    
    
    /**
     * The star symbol, used for radio buttons and checkboxes
     */
    public static final char FORMRADIOBUTTONSTYLE_STAR = 0x2605;

    private char paintMethod;
    
    private Paint fillColor, lineColor;
    private int textAlign, fontStyle, lineCap, lineJoin, rotation;
    private byte formStyle;
    private float trackKerning, textIndent, textJustificationRatio;
    private float textRise, textLineSpacing;
    private float fontSize, lineWeighting;
    private float lineDashPhase, lineDashOn, lineDashOff;
    private float textStretch;
    private boolean textUnderline, textStrikeOut;
    private ArrayList backupFonts;
    private PDFFont font;
    private char formRadioButtonStyle, formCheckboxStyle;
    private boolean overprint;
    private int lineBreakBehaviour;

    public static final PDFStyle LINKSTYLE;
    static {
        LINKSTYLE = new PDFStyle();
        LINKSTYLE.setTextUnderline(true);
    }

    /**
     * Create a new PDFStyle with the default settings.
     */    
    public PDFStyle() {
        textLineSpacing = 1.0f;
        textStretch = 1.0f;
        textJustificationRatio = 0.50f;
        lineWeighting = 1.0f;
        paintMethod = ' ';
        formRadioButtonStyle = FORMRADIOBUTTONSTYLE_CIRCLE;
        formCheckboxStyle = FORMRADIOBUTTONSTYLE_CHECK;
        lineBreakBehaviour = -1;
    }

    /**
     * Create a PDFStyle from an existing {@link PDFStyle} object, so all settings
     * of the new PDFStyle will the same as the old one.
     * @param style the PDFStyle to clone the settings of
     */
    public PDFStyle(PDFStyle style) {
        paintMethod = style.paintMethod;
        fillColor = style.fillColor;
        lineColor = style.lineColor;
        textAlign = style.textAlign;
        fontStyle = style.fontStyle;
        lineCap = style.lineCap;
        lineJoin = style.lineJoin;
        rotation = style.rotation;
        formStyle = style.formStyle;
        trackKerning = style.trackKerning;
        textIndent = style.textIndent;
        textJustificationRatio = style.textJustificationRatio;
        textRise = style.textRise;
        textLineSpacing = style.textLineSpacing;
        fontSize = style.fontSize;
        lineWeighting = style.lineWeighting;
        lineDashPhase = style.lineDashPhase;
        lineDashOn = style.lineDashOn;
        lineDashOff = style.lineDashOff;
        textStretch = style.textStretch;
        textUnderline = style.textUnderline;
        textStrikeOut = style.textStrikeOut;
        backupFonts = style.backupFonts == null ? null : new ArrayList(style.backupFonts);
        font = style.font;
        formRadioButtonStyle = style.formRadioButtonStyle;
        formCheckboxStyle = style.formCheckboxStyle;
        overprint = style.overprint;
        lineBreakBehaviour = style.lineBreakBehaviour;
    }
    
    void setTextAlignFromString(String s) {
        boolean right = (s==strings[7]||s==strings[6]||s==strings[9]||s==strings[1]||s==strings[2]||s==strings[5]);
        boolean left = (s==strings[4]||s==strings[8]||s==strings[3]);
        setTextAlign(right?TEXTALIGN_RIGHT:left?TEXTALIGN_LEFT:TEXTALIGN_JUSTIFY);
    }
    
    /**
     * Set the fill color. A {@link Color} with an alpha of zero is stored as null.
     * @param p the fill color - a Color, GradientPaint or PDFPattern, or null
     * @throws IllegalArgumentException if any other type of Paint is given
     */
    public void setFillColor(Paint p) {
        if(p==null) { 
            fillColor = p;
        } else {
            if(p instanceof Color) {
                fillColor = ((Color)p).getAlpha()==0?null:p;
            } else if(p instanceof GradientPaint || p instanceof PDFPattern) {
                fillColor = p;
            } else {
                throw new IllegalArgumentException(strings[0]);
            }
        }
    }

    /**
     * Set the line color. A {@link Color} with an alpha of zero is stored as null.
     * @param p the line color - a Color, GradientPaint or PDFPattern, or null
     * @throws IllegalArgumentException if any other type of Paint is given
     */
    public void setLineColor(Paint p) {
        if(p==null) {
            lineColor = p;
        } else {
            if(p instanceof Color) {
                lineColor = ((Color)p).getAlpha()==0?null:p;
            } else if(p instanceof GradientPaint || p instanceof PDFPattern) {
                lineColor = p;
            } else {
                throw new IllegalArgumentException(strings[65]);
            }
        }
    }

    /**
     * Set the line width - eg 2.0f is 2pt.
     * @param w the line width in points
     */
    public void setLineWeighting(float w) {
        lineWeighting = w;
    }
    
    /**
     * Sets the line to be dashed - this is specified as the length in units of drawn line, the length
     * of space between the lines, and the offset before drawing the first line. 
     * If the ON length or OFF length is zero or negative, the line will be drawn
     * solid - this is also the default.
     * @param on the length of the drawn line
     * @param off the length of the gap between the lines
     * @param phase the offset before the first line is drawn
     */
    public void setLineDash(float on, float off, float phase) {
        if (on <= 0 || off <= 0) {
            lineDashPhase = lineDashOn = lineDashOff = 0;
        } else {
            lineDashOn = on;
            lineDashOff = off;
            lineDashPhase = (phase < 0) ? 0 : phase % (on + off);
        }
    }
    
    /**
     * Set the line dash from a dash array as PDF writes it: the first two entries are the on
     * and off lengths, a single entry is both; null or an empty array draws the line solid.
     */
    void setLineDash(float[] pattern, float phase) {
        if (pattern == null || pattern.length == 0) {
            setLineDash(0, 0, 0);
        } else {
            setLineDash(pattern[0], pattern.length > 1 ? pattern[1] : pattern[0], phase);
        }
    }

    /** Return the line dash as a PDF dash array {on, off}, or null if lines are drawn solid */
    float[] getLineDashPattern() {
        return lineDashOn == 0 ? null : new float[] { lineDashOn, lineDashOff };
    }

    /** Return the blend mode drawn with: always "Normal", as a style sets no other */
    String getBlendMode() {
        return "Normal";
    }

    /**
     * Set the font and font size of text when drawn.
     * @param font the font
     * @param fontSize the font size, in points
     */
    public void setFont(PDFFont font, float fontSize) {
        this.font = font;
        this.fontSize = fontSize;
    }
    
    /**
     * Set the alignment of text. This is a bitmask of one horizontal alignment
     * ({@link #TEXTALIGN_LEFT}, {@link #TEXTALIGN_CENTER}, {@link #TEXTALIGN_RIGHT},
     * {@link #TEXTALIGN_JUSTIFY} or {@link #TEXTALIGN_JUSTIFY_ALL}) and one vertical alignment
     * ({@link #TEXTALIGN_BASELINE}, {@link #TEXTALIGN_TOP}, {@link #TEXTALIGN_MIDDLE} or
     * {@link #TEXTALIGN_BOTTOM}).
     * @param align the alignment
     */
    public void setTextAlign(int align) {
        textAlign = align;
    }
    
    /**
     * Set the interline spacing, as a multiple of the normal spacing (eg setting
     * lineSpacing=1.5f will result in 1.5 times the default spacing between lines). 
     * @param lineSpacing the line spacing as a multiple of the normal spacing for this font size
     */
    public void setTextLineSpacing(float lineSpacing) {
        textLineSpacing = lineSpacing;
    }
    
    /**
     * Set the text indent.
     * @param indent the indent value
     */
    public void setTextIndent(float indent) {
        textIndent = indent;
    }
    
    /**
     * Set the <b>justification ratio</b> used to justify text. Values less than 0
     * are treated as 0 and values greater than 1 as 1. The default ratio is 0.5.
     * @param ratio the justification ratio
     */
    public void setTextJustificationRatio(float ratio) {
        if (ratio < 0) ratio = 0;
        if (ratio > 1) ratio = 1;
        this.textJustificationRatio = ratio;
    }
    
    /**
     * Set the <b>fontstyle</b> used to draw text. This controls whether the font is 
     * drawn normally ({@link #FONTSTYLE_FILLED}), in outline ({@link #FONTSTYLE_OUTLINE}
     * or {@link #FONTSTYLE_FILLEDOUTLINE}), or invisibly ({@link #FONTSTYLE_INVISIBLE}).
     * Any other value is treated as {@link #FONTSTYLE_FILLED}.
     * @param fontstyle the fontstyle for this font
     */
    public void setFontStyle(int fontstyle) {
        if (fontstyle<FONTSTYLE_FILLED || fontstyle>FONTSTYLE_INVISIBLE) fontstyle = FONTSTYLE_FILLED;
        this.fontStyle = fontstyle;
    }
    
    /**
     * Set this style to underline text
     * @param underline true, to underline, the default is not to
     */
    public void setTextUnderline(boolean underline) {
        this.textUnderline = underline;
    }

    /**
     * Set this style to strike out the text
     * @param strikeout true, to strikeout, the default is not to
     */
    public void setTextStrikeOut(boolean strikeout) {
        this.textStrikeOut = strikeout;
    }
    
    /**
     * Set the amount to change the spacing between letters by. The default value is 0.
     * @param trackKerning the amount to change the inter-character spacing
     */
    public void setTrackKerning(float trackKerning) {
        this.trackKerning = trackKerning;
    }

    /** 
     * Set the offset to raise text above the baseline, or lower if the offset
     * is negative.
     * @param rise the text rise, as a multiple of the font size
     */
    public void setTextRise(float rise) {
        this.textRise = rise;
    }

    /**
     * Set whether painting overprints, rather than knocks out, the colours beneath in other
     * separations: the OP and op entries of the graphics state. The default is not to.
     */
    public void setOverprint(boolean overprint) {
        this.overprint = overprint;
    }

    /**
     * Set how text in this style may be broken across lines: -1 (the default) breaks
     * at the last place a line may break and splits a long word only when it's alone on
     * the line; -2, or any other value with bit 1 set, may break between any two letters.
     */
    public void setLineBreakBehaviour(int behaviour) {
        this.lineBreakBehaviour = behaviour;
    }

    int getLineBreakBehaviour() {
        return lineBreakBehaviour;
    }

    /**
     * Add the specified font to the back of the list of "backup" fonts, which are
     * used for characters that are not defined in the main font.
     * @param backupFont the <code>PDFFont</code> to add
     * @throws NullPointerException if backupFont is null
     */
    public void addBackupFont(PDFFont backupFont) {
        if (backupFonts==null) {
        	backupFonts = new ArrayList(5);
        }
        if (backupFont==null) {
            throw new NullPointerException(strings[10]);
        }
        backupFonts.add(backupFont);
    }

    void setBackupFont(int index, PDFFont backupFont) {
        backupFonts.set(index, backupFont);
    }
    
    /**
     * Set the style of a form field, that is how it will be presented on the page.
     * @param formstyle one of {@link #FORMSTYLE_SOLID}, {@link #FORMSTYLE_BEVEL}, {@link #FORMSTYLE_INSET},
     * {@link #FORMSTYLE_INVERT}, {@link #FORMSTYLE_UNDERLINE} or {@link #FORMSTYLE_OUTLINE}
     */
    public void setFormStyle(int formstyle) {
        this.formStyle = (byte)formstyle;
    }
    
    /**
     * Set the style of the symbol to use for form Radio Buttons.
     * @param buttonstyle one of {@link #FORMRADIOBUTTONSTYLE_CHECK}, {@link #FORMRADIOBUTTONSTYLE_CIRCLE}, {@link #FORMRADIOBUTTONSTYLE_CROSS},
     * {@link #FORMRADIOBUTTONSTYLE_SQUARE}, {@link #FORMRADIOBUTTONSTYLE_DIAMOND} or {@link #FORMRADIOBUTTONSTYLE_STAR}
     */
    public void setFormRadioButtonStyle(char buttonstyle) {
        this.formRadioButtonStyle = buttonstyle;
    }

    /**
     * Set the style of the symbol to use for form Checkboxes.
     * @param buttonstyle one of {@link #FORMRADIOBUTTONSTYLE_CHECK}, {@link #FORMRADIOBUTTONSTYLE_CIRCLE}, {@link #FORMRADIOBUTTONSTYLE_CROSS},
     * {@link #FORMRADIOBUTTONSTYLE_SQUARE}, {@link #FORMRADIOBUTTONSTYLE_DIAMOND} or {@link #FORMRADIOBUTTONSTYLE_STAR}
     */
    public void setFormCheckboxStyle(char buttonstyle) {
        this.formCheckboxStyle = buttonstyle;
    }

    /**
     * Set the paint method - this can either be
     * {@link #PAINTMETHOD_NONZEROWINDING} or {@link #PAINTMETHOD_EVENODD}. Any value other than
     * <code>PAINTMETHOD_NONZEROWINDING</code> selects even-odd. Default is 
     * <code>PAINTMETHOD_NONZEROWINDING</code>
     * @param paintmethod the paint method
     */
    public void setPaintMethod(int paintmethod) {
        this.paintMethod = (paintmethod==PAINTMETHOD_NONZEROWINDING) ? ' ' : '*';
    }

    /**
     * Set the linecap - this will be one of {@link #LINECAP_BUTT}, {@link #LINECAP_ROUND} or {@link #LINECAP_SQUARE}.
     * @param option the line cap style for the start and end of lines
     */
    public void setLineCap(int option) {
        lineCap = option;
    }

    /**
     * Set the line join - this will be one of {@link #LINEJOIN_MITER}, {@link #LINEJOIN_ROUND} or {@link #LINEJOIN_BEVEL}.
     * @param option the line join style
     */
    public void setLineJoin(int option) {
        lineJoin = option;
    }
    
    private int fillAlpha() {
        return fillColor==null || !(fillColor instanceof Color) ? 255 : ((Color)fillColor).getAlpha();
    }

    private int lineAlpha() {
        return lineColor==null || !(lineColor instanceof Color) ? 255 : ((Color)lineColor).getAlpha();
    }

    /**
     * Return the line cap option - this will be one of {@link #LINECAP_BUTT}, {@link #LINECAP_ROUND} or {@link #LINECAP_SQUARE}
     */
    public int getLineCap() {
        return lineCap;
    }

    /**
     * Return the line join option - this will be one of {@link #LINEJOIN_MITER}, {@link #LINEJOIN_ROUND} or {@link #LINEJOIN_BEVEL}
     */
    public int getLineJoin() {
        return lineJoin;
    }
    
    /**
     * Return the current line color - may be null for no line color.
     */
    public Paint getLineColor() {
        return lineColor;
    }
    
    /**
     * Return the current fill color - may be null for no fill color.
     */
    public Paint getFillColor() {
        return fillColor;
    }
    
    /**
     * Return the paint method character - a space for non-zero winding, or '*' for even-odd
     */
    char getPaintMethod() {
        return paintMethod;
    }
    
    /**
     * Return the current font size
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * returns true if text is to be underlined
     */
    boolean isTextUnderline() {
        return textUnderline;
    }

    /**
     * returns true if text is to be struck out
     */
    boolean isTextStrikeOut() {
        return textStrikeOut;
    }

    /**
     * Return the multiple of the default line spacing - this will be 1.0 for single
     * spacing, and (say) 2.0 for double spacing.
     */
    public float getTextLineSpacing() {
        return textLineSpacing;
    }

    /**
     * Return the line weighting in points
     */
    public float getLineWeighting() {
        return lineWeighting;
    }

    /**
     * Return the track kerning
     *
     * @see #setTrackKerning
     */
    float getTrackKerning() {
        return trackKerning;
    }

    /**
     * Return the text align
     *
     * @see #setTextAlign
     */
    int getTextAlign() {
        return textAlign;
    }

    /**
     * Return the text indent
     *
     * @see #setTextIndent
     */
    public float getTextIndent() {
        return textIndent;
    }

    /**
     * Returns the default text leading for this style, based on the font's default
     * leading, the font size and {@link #setTextLineSpacing}. Returns 0 if no font is set.
     * @return the default line leading
     */
    public float getFontLeading() {
        return getFont()==null ? 0f : getFont().getDefaultLeading() * fontSize * getTextLineSpacing();
    }
    
    /**
     * Returns the current font style
     *
     * @see #setFontStyle
     */
    public int getFontStyle() {
        return fontStyle;
    }

    /**
     * Returns the current text rise
     *
     * @see #setTextRise(float)
     */
    float getTextRise() {
        return textRise;
    }

    /**
     * Set the font stretch - the text will be horizontally stretched to this ratio.
     * A ratio of 1.0 will have no change in the text, while a ratio of 2.0 will double the
     * width.
     * @param stretch the text stretch ratio
     * @throws IllegalArgumentException if stretch is less than or equal to 0
     */
    public void setTextStretch(float stretch) {
        if (stretch <= 0) {
            throw new IllegalArgumentException(strings[12]);
        }
        this.textStretch = stretch;
    }

    /**
     * Returns the current text stretch ratio
     *
     * @see #setTextStretch(float)
     */
    float getTextStretch() {
        return textStretch;
    }

    /**
     * Returns the current length of the drawn portion when drawing dashed lines
     *
     * @see #setLineDash
     */
    public float getLineDashOn() {
        return lineDashOn;
    }

    /**
     * Returns the current length of the space between drawn portions when
     * drawing dashed lines
     *
     * @see #setLineDash
     */
    public float getLineDashOff() {
        return lineDashOff;
    }

    /**
     * Returns the current line drawing offset when drawing dashed lines.
     * Note that this will always be returned as a <em>positive</em>
     * number, with the constraint 0 <= value < LineDashOn + LineDashOff
     *
     * @see #setLineDash
     */
    public float getLineDashPhase() {
        return lineDashPhase;
    }

    /**
     * Return the font currently in use, or null if none is set.
     */
    public PDFFont getFont() {
        return this.font;
    }

    /**
     * Return the backup font at the specified index, or null if there is none.
     */
    public PDFFont getBackupFont(int index) {
    	if (backupFonts == null || index < 0 || index >= backupFonts.size())
    		return null;
    	else
    		return (PDFFont)backupFonts.get(index);
    }

    /**
     * Get the word justification ratio
     */
    float getTextJustificationRatio() {
        return textJustificationRatio;
    }

    /**
     * Return the form style, as set by {@link #setFormStyle}
     */
    public int getFormStyle() {
        return (int)formStyle;
    }

    /**
     * Return the radio button style, as set by {@link #setFormRadioButtonStyle}
     */
    public char getFormRadioButtonStyle() {
        return formRadioButtonStyle;
    }

    /**
     * Return the checkbox style, as set by {@link #setFormCheckboxStyle}
     */
    public char getFormCheckboxStyle() {
        return formCheckboxStyle;
    }

    /**
     * Return the rotation in degrees - one of 0, 90, 180 or 270
     */
    int getRotation() {
        return rotation;
    }

    /**
     * Set the rotation in degrees. Values that are not a multiple of 90 are ignored.
     */
    void setRotation(int mod) {
        mod = (mod+3600)%360;
        if (mod==0 || mod == 90 || mod == 180 || mod == 270) {
            rotation = mod;
        }
    }
                                  
    /**
     * Get the length of this string in points, after ligatures have been applied.
     * @param s the string
     * @return the string length in points
     */
    public float getTextLength(String s) {
        char[] c = s.toCharArray();
        getFont().ligaturize(c, 0, c.length, null);
        return getTextLength(c, 0, c.length);
    }

    /**
     * Always returns 0
     */
    public float getTextLeft(String s) {
        return 0;
    }

    /**
     * Returns the length of the string
     */
    public float getTextRight(String s) {
        return getTextLength(s);
    }

    public float getTextTop(String s) {
        return getFont().getTop(s) * fontSize;
    }
    
    public float getTextBottom(String s) {
        return getFont().getBottom(s) * fontSize;
    }

    float getScaledCharWidth(int unicode) {
        return getFont().getCharWidth(unicode) * textStretch * fontSize / 1000;
    }

    /**
     * Measure the specified characters, falling back to the backup fonts for characters
     * not defined in the main font. If <code>widths</code> is not null, the width and
     * kerning of each character are stored in <code>widths</code> and <code>kerns</code>.
     * @return the total width
     */
    float measureGlyphs(final char[] text, final int offset, final int length, float[] widths, float[] kerns) {
        int j = 0;
        final PDFFont reqfont = getFont();
        
        int k = offset + length;
        float totalsize = 0;
        final float csize = fontSize * textStretch / 1000;
        for(int i=offset;i<k;i++) {
            int ch = text[i];
            if (ch >= 0xd800 && ch <= 0xdbff) {
                ch = PDFFont.combineSurrogates(ch, text[++i]);
            }
            float width;
            float kern;
            PDFFont f = reqfont;
            if (!PDFFont.isIgnorable(PDFFont.normalizeChar(ch))) {
                width = f.getCharWidth(ch) * csize;
                int num = 0;
                while(width==0 && f.isDefined(ch)==false) {
                    f = getBackupFont(num);
                    if(f==null) {
                        f = reqfont;
                        break;
                    }
                    width = f.getCharWidth(ch) * csize;
                    num++;
                }
                if (i<k-1) {
                    int ch2 = text[i+1];
                    if (ch2 >= 0xd800 && ch2 <= 0xdbff) {
                        ch2 = PDFFont.combineSurrogates(ch2, text[i+2]);
                    }
                    kern = f.kerningWithSpace(ch, ch2, 0f, trackKerning) * csize;
                } else {
                    kern = 0;
                }
            } else {
                width = 0;
                kern = 0;
            }
            totalsize += width - kern;
            if(widths!=null) {
                widths[j] = width;
                kerns[j] = kern;
                if (ch > 0xffff) {
                    j++; // Surrogate pairs take two slots
                }
                j++;
            }
        }
        return totalsize;
    }

    /**
     * Get the length of the specified characters in points. Returns 0 if no font is set.
     * @param text the characters
     * @param offset the offset of the first character
     * @param length the number of characters
     * @return the length in points
     * @throws RuntimeException if the font is not horizontal
     */
    public float getTextLength(char[] text, int offset, int length) {
        float size;
        if (getFont()==null) {
            size = 0;
        } else if(getFont().isHorizontal()==false) {
            throw new RuntimeException(strings[13]);
        } else if(backupFonts!=null) {
            return measureGlyphs(text, offset, length, null, null);
        } else {
            size = (getFont().measureText(text, offset, length) + (trackKerning * (length-1))/1000.0f) * fontSize * textStretch;
        }
        return size<0?-size:size;
    }
    
    /**
     * Return a copy of this PDFStyle, with its own copy of the list of backup fonts.
     */
    public Object clone() {
        PDFStyle style = null;
        try {
            style = (PDFStyle)super.clone();
            style.backupFonts = this.backupFonts==null ? null : new ArrayList(style.backupFonts);
        } catch(CloneNotSupportedException e) {
        }
        return style;
    }

    /**
     * Return a copy of this PDFStyle, which has been resized to be smaller and
     * raised, for use with superscript text.
     */
    public PDFStyle superscriptClone() {
        PDFStyle style = new PDFStyle(this);
        if (font != null) {
            style.fontSize *= font.getSubscriptSize();
            style.textRise = font.getSuperscriptPosition();
        }
        return style;
    }

    /**
     * Return a copy of this PDFStyle, which has been resized to be smaller and
     * lowered, for use with subscript text.
     */
    public PDFStyle subscriptClone() {
        PDFStyle style = new PDFStyle(this);
        if (font != null) {
            style.fontSize *= font.getSubscriptSize();
            style.textRise = font.getSubscriptPosition();
        }
        return style;
    }

    /**
     * Write a paint change to a canvas, if the new paint differs from the old one.
     * @param canvas the canvas to write to
     * @param p the new Paint
     * @param oldp the old Paint, or null if there isn't one
     * @param text true to set the fill paint, false to set the stroke paint
     * @return true if anything was written
     */
    private boolean writePaintChange(PDFCanvas canvas, Paint p, Paint oldp, boolean text) {
        boolean eq = p.equals(oldp);
        if(eq && p instanceof Color) {
            eq = ((Color)p).getColorSpace()==((Color)oldp).getColorSpace();
        }
        if(eq==false) {
            if(p instanceof Color) {
                writeColorChange(canvas, (Color)p, oldp instanceof Color ? (Color)oldp : null, text);
            } else if(p instanceof GradientPaint) {
                PDFShading shading = PDFShading.fromGradient((GradientPaint)p);
                canvas.writeOperator(text ? strings[88] : "/Pattern CS");
                canvas.writeObject(shading);
                canvas.writeOperator(text ? strings[89] : "SCN");
            } else if(p instanceof PDFPattern) {
                PDFCanvas c = ((PDFPattern)p).getCanvas();
                canvas.writeOperator(text ? strings[88] : "/Pattern CS");
                canvas.writeObject(c);
                canvas.writeOperator(text ? strings[89] : "SCN");
            }
            return true;
        } else {
            return false;
        }
    }
    
    private void writeColorChange(PDFCanvas canvas, Color c, Color oldc, boolean text) {
        ColorSpace2 cs = ColorSpace2.fromColorSpace(c.getColorSpace());
        if(cs==ColorSpace2.RGB) {
            canvas.getOutputProfile().addFeature(12);
            canvas.writeFloat(c.getRed()/255f);
            canvas.writeSpace();
            canvas.writeFloat(c.getGreen()/255f);
            canvas.writeSpace();
            canvas.writeFloat(c.getBlue()/255f);
            canvas.writeOperator(text ? strings[87] : strings[83]);
            canvas.resourceName(ColorSpace2.DEFAULT);
        } else if(cs==ColorSpace2.GRAY) {
            canvas.getOutputProfile().addFeature(10);
            canvas.writeFloat(c.getRed()/255f);
            canvas.writeOperator(text ? strings[80] : strings[84]);
        } else if(cs==ColorSpace2.CMYK) {
            canvas.getOutputProfile().addFeature(13);
            float[] cs2 = new float[4];
            c.getColorComponents(cs2);
            if(cs2[0]==0 && cs2[1]==0 && cs2[2]==0) {
                canvas.writeFloat(1-cs2[3]);
                canvas.writeOperator(text ? strings[80] : strings[84]);
            } else {
                canvas.writeFloat(cs2[0]);
                canvas.writeSpace();
                canvas.writeFloat(cs2[1]);
                canvas.writeSpace();
                canvas.writeFloat(cs2[2]);
                canvas.writeSpace();
                canvas.writeFloat(cs2[3]);
                canvas.writeOperator(text ? strings[86] : strings[85]);
            }
        } else {
            if(c.getColorSpace().equals(oldc==null ? null : oldc.getColorSpace())==false) {
                canvas.writeObject(cs);
                canvas.writeOperator(text ? strings[81] : strings[79]);
            }
            float[] cs2 = c.getColorComponents(null);
            for(int i=0;i<cs2.length;i++) {
                canvas.writeFloat(cs2[i]);
                canvas.writeSpace();
            }
            canvas.writeOperator(text ? strings[82] : strings[78]);
        }            
    }    
    
    static final TypedDictionary createAlphaState(int strokealpha, int fillalpha) {
        if(strokealpha<0) strokealpha=0;
        if(strokealpha>255) strokealpha=255;
        if(fillalpha<0) fillalpha=0;
        if(fillalpha>255) fillalpha=255;
        TypedDictionary stategroup = new TypedDictionary(strings[90]);
        stategroup.put(strings[92], new PdfNumber(strokealpha/255f));
        stategroup.put(strings[93], new PdfNumber(fillalpha/255f));
        stategroup.put(strings[91], PdfBoolean.FALSE);
        return stategroup;
    }
    
    void writeDifferences(PDFStyle oldstyle, PDFCanvas canvas) {
        boolean changed = false;
        if(oldstyle==this) {
            return;
        }
        if(lineAlpha()!=oldstyle.lineAlpha() || fillAlpha()!=oldstyle.fillAlpha()) {
            canvas.writeObject(createAlphaState(lineAlpha(), fillAlpha()));
            canvas.writeOperator(strings[22]);
        }
        if(overprint!=oldstyle.overprint) {
            TypedDictionary state = new TypedDictionary("ExtGState");
            state.put("OP", PdfBoolean.valueOf(overprint));
            state.put("op", PdfBoolean.valueOf(overprint));
            canvas.writeObject(state);
            canvas.writeOperator(strings[22]);
            oldstyle.overprint = overprint;
        }
        if(getFillColor()!=null && writePaintChange(canvas, getFillColor(), oldstyle.getFillColor(), true)) {
            oldstyle.setFillColor(getFillColor());
            changed = true;
        }
        if(getLineColor()!=null && writePaintChange(canvas, getLineColor(), oldstyle.getLineColor(), false)) {
            oldstyle.setLineColor(getLineColor());
            changed = true;
        }
        if(font!=null) {
	        if(font!=oldstyle.getFont() || fontSize!=oldstyle.fontSize) {
	            canvas.writeObject(font);
	            canvas.writeFloat(fontSize);
	            canvas.writeOperator(strings[16]);
	            changed = true;
	            oldstyle.setFont(font, fontSize);
	        }
	        if(textStretch!=oldstyle.textStretch) {
	            canvas.writeFloat(textStretch*100);
	            canvas.writeOperator(strings[14]);
	            oldstyle.textStretch = textStretch;
	            changed = true;
	        }
	        if(textRise!=oldstyle.textRise) {
	            canvas.writeFloat(textRise*fontSize);
	            canvas.writeOperator(strings[20]);
	            oldstyle.textRise = textRise;
	            changed = true;
	        }
	        if(fontStyle!=oldstyle.fontStyle) {
	            canvas.writeInt(fontStyle);
	            canvas.writeOperator(strings[17]);
	            oldstyle.fontStyle = fontStyle;
	            changed = true;
	        }
        }
        if(lineDashPhase!=oldstyle.lineDashPhase || lineDashOn!=oldstyle.lineDashOn || lineDashOff!=oldstyle.lineDashOff) {
            PdfArray rarr = new PdfArray(2);
            if(lineDashOn!=0 && lineDashOff!=0) {
                rarr.add(new PdfNumber(lineDashOn));
                rarr.add(new PdfNumber(lineDashOff));
            }
            canvas.writeObject(rarr);
            canvas.writeFloat(lineDashPhase);
            canvas.writeOperator(strings[15]);
            oldstyle.lineDashOn = lineDashOn;
            oldstyle.lineDashOff = lineDashOff;
            oldstyle.lineDashPhase = lineDashPhase;
            changed = true;
        }
        if(lineCap!=oldstyle.lineCap) {
            canvas.writeInt(lineCap);
            canvas.writeOperator(strings[19]);
            oldstyle.lineCap = lineCap;
            changed = true;
        }
        if(lineJoin!=oldstyle.lineJoin) {
            canvas.writeInt(lineJoin);
            canvas.writeOperator(strings[18]);
            oldstyle.lineJoin = lineJoin;
            changed = true;
        }
        if(lineWeighting!=oldstyle.lineWeighting) {
            canvas.writeFloat(lineWeighting);
            canvas.writeOperator(strings[21]);
            oldstyle.lineWeighting = lineWeighting;
            changed = true;
        }
        if(changed) {
            canvas.writeOperator("\n");
        }
    }
    
    /** 
     * Outputs a summary of the differences between this PDFStyle and the default settings 
     */
    public String toString() {
        String s;
        String[] ali = {strings[35], strings[37], strings[56], "", strings[58], "", "", "", strings[64]};
        String[] alv = {"", strings[55], strings[27], "", strings[50]};
        String[] lce = {"", strings[46], strings[43]};
        String[] lje = {"", strings[46], strings[24]};
        String[] fjs = {"", strings[28], strings[41], strings[23]};
        String[] zjs = {strings[48], strings[52], strings[25], strings[53], strings[32], strings[31], strings[28]};
        s = strings[54]+Integer.toHexString(System.identityHashCode(this))+" ";        
        if(lineColor!=null)
            s += strings[45]+colorToHexString(lineColor)+" ";
        if(fillColor!=null)
            s += strings[57]+colorToHexString(fillColor)+" ";
        if(font!=null)
            s += strings[49]+font+" ";
        if((textAlign&(PDFStyle.TEXTALIGN_LEFT|PDFStyle.TEXTALIGN_CENTER|PDFStyle.TEXTALIGN_RIGHT|PDFStyle.TEXTALIGN_JUSTIFY|PDFStyle.TEXTALIGN_JUSTIFY_ALL))!=0 && font!=null) {
            int i = textAlign&(PDFStyle.TEXTALIGN_LEFT|PDFStyle.TEXTALIGN_CENTER|PDFStyle.TEXTALIGN_RIGHT|PDFStyle.TEXTALIGN_JUSTIFY|PDFStyle.TEXTALIGN_JUSTIFY_ALL);
            if (i==PDFStyle.TEXTALIGN_JUSTIFY_ALL) i=0;
            s+=strings[63]+ali[i]+" ";
        }
        if((textAlign&(PDFStyle.TEXTALIGN_TOP|PDFStyle.TEXTALIGN_MIDDLE|PDFStyle.TEXTALIGN_BOTTOM))!=0 && font!=null)
            s+=strings[59]+alv[(textAlign&(PDFStyle.TEXTALIGN_TOP|PDFStyle.TEXTALIGN_MIDDLE|PDFStyle.TEXTALIGN_BOTTOM))>>4]+" ";
        if(textLineSpacing!=1.0)
            s += strings[42]+textLineSpacing+" ";
        if(textJustificationRatio!=0.5)
            s += strings[51]+textJustificationRatio+" ";
        if(lineCap!=0)
            s += strings[34]+lce[lineCap]+" ";
        if(lineJoin!=0)
            s += strings[30]+lje[lineJoin]+" ";
        if(fontStyle!=0)
            s += strings[61]+fjs[fontStyle]+" ";
        if(textUnderline)
            s += strings[33];
        if(textStrikeOut)
            s += strings[47];
        if(textRise!=0)
            s += strings[26]+textRise+" ";
        if(textStretch != 1.0f)
            s += strings[40] + textStretch + " ";
        if(formRadioButtonStyle!=FORMRADIOBUTTONSTYLE_CIRCLE)
            s += strings[62]+Integer.toHexString(formRadioButtonStyle)+" ";
        if(formCheckboxStyle!=FORMRADIOBUTTONSTYLE_CHECK)
            s += strings[60]+Integer.toHexString(formCheckboxStyle)+" ";
        if(formStyle!=FORMSTYLE_SOLID)
            s += strings[38]+zjs[formStyle]+" ";
        if (lineWeighting!=1.0f)
            s += strings[39]+lineWeighting+" ";
        if( lineDashOn != 0 && lineDashOn != 0)
            s += strings[44] + lineDashOn + " " + lineDashOff + strings[36] + lineDashPhase + strings[29];
        return s.substring(0,s.length()-1)+"";
    }
    
    private final static String colorToHexString(Paint c) {
        char[] hextable = {};
        if(c instanceof Color)
            return (c==null?strings[11]:(""+
                                   hextable[((Color)c).getRed()>>4]+hextable[((Color)c).getRed()&15]+
                                   hextable[((Color)c).getGreen()>>4]+hextable[((Color)c).getGreen()&15]+
                                   hextable[((Color)c).getBlue()>>4]+hextable[((Color)c).getBlue()&15]));
        else
            return c.toString();
    }

    /**
     * Read the default appearance of a field - this returns a PDFStyle with
     * fillColor and Font set, or null if no default appearance can be found.
     */
    static PDFStyle readDefaultAppearance(final TypedDictionary dict) {
        PDFStyle s = null;
        PDFString defstr = dict.getString(strings[66]);
        if(defstr==null && dict instanceof FormToggleField) {
            TypedDictionary field;
            // follow the chain until a dictionary containing the key is found
            for(field=dict.getDictionary(strings[75]);
                    field!=null&&field.containsKey(strings[66])==false;
                    field=field.getDictionary(strings[75]));
                
            defstr = field==null?new PDFString(strings[74], TextEncoding.PDFDocEncoding):field.getString(strings[66]);
        }
        if(defstr!=null) {
            String fontname = null;
            float fontarg = 0;
            Color fillColor = CMYKColorSpace.BLACK;
            s = new PDFStyle();
            ArrayList list = new ArrayList();
            StringTokenizer st = new StringTokenizer(defstr.getText(TextEncoding.PDFDocEncoding), " ");
            while(st.hasMoreTokens()) {
                list.add(st.nextToken());
            }
            String[] ss = (String[])list.toArray(new String[0]);
            for(int i=0;i<ss.length;i++) {
                if(ss[i].equals(strings[71])) {
                    fontarg = Float.parseFloat(ss[i-1]);
                    fontname = PdfName.decode(ss[i-2]);
                } else if(ss[i].equals("")) {
                    float f = Float.parseFloat(ss[i-1]);
                    if(f==0) {
                        fillColor = CMYKColorSpace.BLACK;
                    } else {
                        fillColor = CMYKColorSpace.getColor(0,0,0,1-f);
                    }
                } else if(ss[i].equals(strings[69])) {
                    float r = Float.parseFloat(ss[i-3]);
                    float g = Float.parseFloat(ss[i-2]);
                    float b = Float.parseFloat(ss[i-1]);
                    if(r+g+b==0) {
                        fillColor = Color.black;
                    } else {
                        fillColor = new Color(r, g, b);
                    }
                }
            }
            if(dict instanceof FormToggleField) {
                fontname = strings[72];
            }
            TypedDictionary fontdict = (TypedDictionary)dict.findResource(strings[70], fontname);
            PDFFont font = PDFFontFinder.find(fontdict, dict.getDocument().getFontCache(), true);
            if(font==null) {
                PDFFont stdfont = StandardFont.forName(fontname);
                if (stdfont == null) {
                    stdfont = StandardCJKFont.findByName(fontname);
                    if (stdfont == null) {
                        PDF.warning(strings[77], strings[76]+fontname+strings[73]);
                        stdfont = new StandardFont(4);
                    }
                }
                font = Form.getCachedFont(stdfont);
            }
            dict.getDocument().getFontCache().put(fontdict, font);
            s.setFillColor(fillColor);
            s.setFont(font, fontarg);
            if((dict instanceof FormText || (dict instanceof WidgetAnnotation && ((WidgetAnnotation)dict).getField() instanceof FormText)) && dict.getNumber("")!=null) {
                int i = dict.getNumber("").intValue();
                s.setTextAlign(i==2?TEXTALIGN_RIGHT:i==1?TEXTALIGN_CENTER:TEXTALIGN_LEFT);
            }
        }
        return s;
    }
    
    static void writeDefaultAppearance(TypedDictionary dict, PDFStyle style) {
        if(style!=null) {
            Color color = (Color)style.getFillColor();
            ByteArrayOutputStream b = new ByteArrayOutputStream(30);
            try {
                PdfName.writeName(style.getFont().getFontName(), b);
                b.write(' ');
                PdfNumber.writeNumber(style.getFontSize(), b);
                PdfObject.writeString(strings[16], b);
                if(color.getColorSpace().getNumComponents()==1) {
                    PdfNumber.writeNumber(color.getColorComponents(null)[0], b);
                    PdfObject.writeString(strings[68], b);
                } else {
                    PdfNumber.writeNumber(color.getRed()/255f, b);
                    b.write(' ');
                    PdfNumber.writeNumber(color.getGreen()/255f, b);
                    b.write(' ');
                    PdfNumber.writeNumber(color.getBlue()/255f, b);
                    PdfObject.writeString(strings[67], b);
                }
            } catch(IOException e) {
            }
            dict.put(strings[66], new PDFString(b.toByteArray()));
            dict.remove("");
            if(dict instanceof FormText || (dict instanceof WidgetAnnotation && ((WidgetAnnotation)dict).getField() instanceof FormText)) {
                int i = style.getTextAlign()&(TEXTALIGN_LEFT|TEXTALIGN_CENTER|TEXTALIGN_RIGHT|TEXTALIGN_JUSTIFY|TEXTALIGN_JUSTIFY_ALL);
                if(i==TEXTALIGN_RIGHT) {
                    dict.put("", new PdfNumber(2));
                } else if(i==TEXTALIGN_CENTER) {
                    dict.put("", new PdfNumber(1));
                }
            }
        }
    }

    static final boolean isColor(Paint p) {
        return p instanceof Color;
    }

    /**
     * Return the PDF object a Paint is written as: the pattern dictionary of a MeshGradient, the
     * canvas of a PDFPattern or the components of a Color
     */
    static PdfObject toObject(Paint p) {
        if (p instanceof MeshGradient) return ((MeshGradient)p).getPattern();
        if (p instanceof PDFPattern) return ((PDFPattern)p).getCanvas();
        if (p instanceof Color) return new PdfArray((Color)p);
        throw new IllegalArgumentException("Can't write Paint " + p);
    }

    /**
     * Return the Color in the form SVG and CSS use, "#rrggbb"
     */
    static String formatColor(Color c) {
        return String.format("#%06x", c.getRGB() & 0xffffff);
    }

    private static String[] strings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    private static char[] decodeChars(String string) { char[] chars = string.toCharArray(); if (chars.length < 2) chars[0] ^= 0x22; return chars; }
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 41; break;
                case 1: key = 105; break;
                case 2: key = 52; break;
                case 3: key = 52; break;
                default: key = 34; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
