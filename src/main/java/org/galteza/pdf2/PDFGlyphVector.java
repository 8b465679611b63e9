package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import org.galteza.util.Unicode;

/**
 * A run of text in one style, laid out as glyphs on one line. LayoutBox measures it, splits
 * it where a line is too short, trims the spaces that end a line and justifies it by adding
 * space after every glyph (char spacing) and after every space (word spacing). The widths are
 * in points and include the justification.
 */
final class PDFGlyphVector {

    /**
     * What justifying a line needs: the space to fill, the share of it that goes between
     * glyphs, and the number of gaps between glyphs and of spaces on the line.
     */
    static final class Justification {
        /** the space to fill, in points */
        float extra;
        /** the share of the space that goes between glyphs, from 0 to 1 */
        float ratio;
        /** the number of gaps between glyphs */
        int gaps;
        /** the number of spaces */
        int spaces;
    }

    private final PDFStyle style;
    private final Locale locale;
    private final byte bidiLevel;
    private char[] chars;
    private float naturalWidth;
    private float charSpacing, wordSpacing;

    /**
     * @param str the text
     * @param offset the index of the run's first char in str
     * @param style the style of the run
     * @param locale the locale of the run, or null
     * @param bidiLevel the Unicode bidi level of the run: odd levels are right to left
     * @param buffer a buffer to build the text in
     */
    PDFGlyphVector(String str, int offset, PDFStyle style, Locale locale, byte bidiLevel, StringBuilder buffer) {
        this.style = style;
        this.locale = locale;
        this.bidiLevel = bidiLevel;
        buffer.setLength(0);
        buffer.append(str, offset, str.length());
        chars = new char[buffer.length()];
        buffer.getChars(0, chars.length, chars, 0);
        measure();
    }

    private PDFGlyphVector(PDFGlyphVector other, char[] chars) {
        this.style = other.style;
        this.locale = other.locale;
        this.bidiLevel = other.bidiLevel;
        this.chars = chars;
        this.charSpacing = other.charSpacing;
        this.wordSpacing = other.wordSpacing;
        measure();
    }

    private void measure() {
        naturalWidth = style.getTextLength(chars, 0, chars.length);
    }

    PDFStyle getStyle() {
        return style;
    }

    /** Return the text of the glyphs */
    String getActualText() {
        return new String(chars);
    }

    /** Return the number of glyphs: surrogate pairs count once, invisible format chars not at all */
    int getNumGlyphs() {
        int n = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (!Character.isLowSurrogate(c) && !PDFFont.isIgnorable(c)) {
                n++;
            }
        }
        return n;
    }

    /** Return the number of spaces, which word spacing widens */
    int getNumSpaces() {
        return countSpaces(chars.length);
    }

    /** Return the width in points, with the justification */
    float getWidth() {
        return naturalWidth + charSpacing * getNumGlyphs() + wordSpacing * getNumSpaces();
    }

    /** Return the width the run needs on a line: its width less any spaces that end it */
    float getLayoutWidth() {
        int end = chars.length;
        while (end > 0 && chars[end - 1] == ' ') {
            end--;
        }
        if (end == chars.length) {
            return getWidth();
        }
        int spaces = chars.length - end;
        return getWidth() - spaces * (style.getTextLength(new char[] { ' ' }, 0, 1) + charSpacing + wordSpacing);
    }

    /** Return the space added after every glyph, in points */
    float getCharSpacing() {
        return charSpacing;
    }

    /** Return the space added after every space, in points */
    float getWordSpacing() {
        return wordSpacing;
    }

    /** Set the space added after every glyph and after every space, in points */
    void justify(float charSpacing, float wordSpacing) {
        this.charSpacing = charSpacing;
        this.wordSpacing = wordSpacing;
    }

    /** Remove the spaces that end the run, as a line doesn't show the spaces it ends with */
    void trimTrailingSpaces() {
        int end = chars.length;
        while (end > 0 && chars[end - 1] == ' ') {
            end--;
        }
        if (end < chars.length) {
            char[] c = new char[end];
            System.arraycopy(chars, 0, c, 0, end);
            chars = c;
            measure();
        }
    }

    /**
     * Keep the glyphs that fit in the width, and return the rest as a new run, or null if the
     * run can't be split: it fits already, or not even its first glyph fits.
     * @param maxWidth the width available, in points
     * @param preferEarlierBreak if true, split at the last place a line may break within the
     *        glyphs that fit, if there is one, rather than after the last glyph that fits
     */
    PDFGlyphVector split(float maxWidth, boolean preferEarlierBreak) {
        if (getLayoutWidth() <= maxWidth) {
            return null;
        }
        int fit = 0;
        for (int i = 1; i < chars.length; i++) {
            if (Character.isLowSurrogate(chars[i])) {
                continue;
            }
            float w = style.getTextLength(chars, 0, i) + charSpacing * i + wordSpacing * countSpaces(i);
            if (w > maxWidth) {
                break;
            }
            fit = i;
        }
        if (fit == 0) {
            return null;
        }
        // Text that may break between any two letters breaks after the last glyph that fits
        int behaviour = style.getLineBreakBehaviour();
        if (preferEarlierBreak && behaviour != -2 && (behaviour < 0 || (behaviour & 1) == 0)) {
            for (int i = fit; i > 1; i--) {
                if (Unicode.canBreakBetween(chars[i - 2], chars[i - 1], chars[i], i + 1 < chars.length ? chars[i + 1] : -1)) {
                    fit = i;
                    break;
                }
            }
        }
        char[] head = new char[fit], tail = new char[chars.length - fit];
        System.arraycopy(chars, 0, head, 0, fit);
        System.arraycopy(chars, fit, tail, 0, tail.length);
        chars = head;
        measure();
        return new PDFGlyphVector(this, tail);
    }

    private int countSpaces(int end) {
        int n = 0;
        for (int i = 0; i < end; i++) {
            if (chars[i] == ' ') {
                n++;
            }
        }
        return n;
    }

    /**
     * Prepare the runs of a line to be justified: any justification they have from an earlier
     * layout is taken off and its width added back to the space to fill.
     * @return true if the width of any run changed
     */
    static boolean resetJustification(List<PDFGlyphVector> runs, Justification info) {
        boolean changed = false;
        for (PDFGlyphVector g : runs) {
            if (g.charSpacing != 0 || g.wordSpacing != 0) {
                float w = g.getWidth();
                g.justify(0, 0);
                info.extra += w - g.getWidth();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Write the glyphs as a text-showing operation. Right-to-left runs are written in visual
     * order, last char first.
     * @param out the content stream
     * @param basefont the font the surrounding text is set in
     * @param wordAdjust space to add after every space, in points, on top of what the content
     *        stream sets
     * @param charAdjust space to add after every glyph, in points, on top of what the content
     *        stream sets
     * @param style the style to write in
     * @param canvas the canvas written to, which the font is registered with, or null
     * @param inpage true if the canvas is a page's content
     * @throws GlyphWriteException if the style has no font
     */
    void write(OutputStream out, PDFFont basefont, float wordAdjust, float charAdjust, PDFStyle style, PDFCanvas canvas, boolean inpage) throws GlyphWriteException, IOException {
        PDFFont font = style.getFont();
        if (font == null) {
            throw new GlyphWriteException("No font set for \"" + getActualText() + "\"");
        }
        if (chars.length == 0) {
            return;
        }
        if (canvas != null && font != basefont) {
            canvas.resourceName(font);
        }
        char[] text = chars;
        if ((bidiLevel & 1) == 1) {
            text = new char[chars.length];
            for (int i = 0, j = chars.length; i < chars.length; i++) {
                char c = chars[i];
                if (Character.isHighSurrogate(c) && i + 1 < chars.length) {
                    text[j - 2] = c;
                    text[j - 1] = chars[++i];
                    j -= 2;
                } else {
                    text[--j] = c;
                }
            }
        }
        float scale = 1000f / (style.getFontSize() * style.getTextStretch());
        font.writeTextArray(text, 0, text.length, style.getTrackKerning() + charAdjust * scale, wordAdjust * scale, out);
    }

    @Override
    public String toString() {
        return "\"" + getActualText() + "\"";
    }
}
