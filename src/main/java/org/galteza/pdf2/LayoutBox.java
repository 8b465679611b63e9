package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.UUID;

import org.galteza.util.TinyOrderedMap;
import org.galteza.util.Unicode;

/**
 * <p>A class for wrapping text and other content into a box of a given width.</p>
 *
 * <p>Content is added with the <code>addText</code> and <code>addBox</code> methods,
 * after which {@link #flush} is called and the resulting height can be retrieved
 * with {@link #getHeight()}.</p>
 *
 * <h4>Placing Floating Elements</h4>
 *
 * <p>Boxes added with {@link #addBoxLeft} and {@link #addBoxRight} float to the left or
 * right hand side, and the following content is wrapped around them until the cursor
 * has moved below them.</p>
 *
 * <h4>Wrapping</h4>
 *
 * <p>Lines are broken between words where possible. If no break point can be found,
 * long breakable text may be split within a word.</p>
 *
 * @see PDFCanvas
 */
public final class LayoutBox {

    /**
     * Read once, when the class loads. Any non-null value lets lines end on overflow even while
     * word breaks are disallowed.
     */
    private static final boolean breaksOnOverflow = PDF.getPropertyManager().getProperty("LayoutBoxBreaksOnOverflow") != null;
    private final boolean rtl;
    
    private boolean wordBreaksAllowed;
    private Line currentLine;
    private FloatStack leftFloatBottoms;
    private FloatStack rightFloatBottoms;
    private FloatStack leftFloatWidths;
    private FloatStack rightFloatWidths;
    private ArrayList<Box> boxes;
    private PDFStyle style;
    private float cursorY;
    private float ascent;
    private final float width;
    private Queue<Box> leftFloats;
    private Queue<Box> rightFloats;
    private final Locale locale;
    private int tagDepth;
    private List<Tag2> tags;
    private boolean tagsStarted;
    private boolean overflowed;
    private StringBuilder buffer;

    public static final int CLEAR_NONE = 0;
    public static final int CLEAR_LEFT = 1;
    public static final int CLEAR_RIGHT = 2;

    /**
     * Create a LayoutBox of the given width. Contents will wrap as necessary 
     * to fit into the box.
     * @param width the width of the box, in points
     */
    public LayoutBox(float width) {
        this(width, null);
    }

    /**
     * Create a LayoutBox of the given width. Contents will wrap as necessary 
     * to fit into the box.
     * @param width the width of the box, in points
     * @param locale the locale of the content in this <code>LayoutBox</code>, or <code>null</code> for the default
     */
    public LayoutBox(float width, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        this.locale = locale;
        final String language = locale.getLanguage();
        // Locale.getLanguage may report the older codes iw and ji for Hebrew and Yiddish, so both
        // forms are listed.
        rtl = ("ar".equals(language) || "he".equals(language) || "iw".equals(language) || "ur".equals(language) || "yi".equals(language) || "ji".equals(language));
        // NaN until the first line with width is ended or a line leading is added. getAscent
        // reports 0 while it is NaN.
        ascent = Float.NaN;
        this.width = width;
        wordBreaksAllowed = true;
        currentLine = new Line(width, rtl);
        boxes = new ArrayList<Box>();
        tags = new ArrayList<Tag2>(4);
        // reset must run before any float can be added, since setStyle may add an indent float.
        reset();
    }

    /**
     * Every stack is seeded with a sentinel: width 0 and bottom Integer.MIN_VALUE. peek therefore
     * never meets an empty stack, and placeFloats never pops the sentinel because the cursor never
     * gets that low. Callers skip it by starting at index 1 or by testing size() > 1.
     */
    private void reset() {
        leftFloatBottoms = new FloatStack();
        rightFloatBottoms = new FloatStack();
        leftFloatWidths = new FloatStack();
        rightFloatWidths = new FloatStack();
        leftFloatWidths.push(0F);
        rightFloatWidths.push(0F);
        leftFloatBottoms.push(Integer.MIN_VALUE);
        rightFloatBottoms.push(Integer.MIN_VALUE);
        leftFloats = new LinkedList<Box>();
        rightFloats = new LinkedList<Box>();
        buffer = new StringBuilder();
    }

    /**
     * Set the style used for the alignment and text indent of this
     * <code>LayoutBox</code>.
     * 
     * <p>Note this style cannot be changed once set
     * 
     * @param style the PDFStyle
     */
    public void setStyle(PDFStyle style) {
        // The style can be set only once, and later calls are ignored. A text indent is a float
        // with zero clearance. Its bottom equals the cursor Y, so it is released as soon as the
        // first line ends and narrows only that line.
        if (this.style == null && style != null) {
            this.style = style;
            if (style.getTextIndent() != 0) {
                // Masking with 0x8f keeps the horizontal alignment values 1, 2, 4, 8 and 128 that
                // endLine uses.
                int align = style.getTextAlign() & 0x8f;
                // indent on the right for right alignment, or for justified text that is right-to-left
                if (align == 2 || ((align == 8 || align == 128) && rtl)) {
                    addBoxRight(style.getTextIndent(),0,0);
                } else {
                    addBoxLeft(style.getTextIndent(),0,0);
                }
            }
        }
    }

    /**
     * Get the actual width of the current line in the LayoutBox, or zero
     * if the line is empty
     * @return the width
     */
    float getCurrentLineWidth() {
        return currentLine.getWidth();
    }    

    /**
     * Add text to the LayoutBox. Newlines in the text cause line breaks.
     * @param str the text, which can be any length and contain newlines
     * @param style the style to format it in
     * @param locale the locale of the text, or <code>null</code> to use the locale of the <code>LayoutBox</code>
     * @return the first <code>Text</code> in the <code>Text</code> objects added to the <code>LayoutBox</code>
     */
    public Text addText(String str, PDFStyle style, Locale locale) {
        return addTextRuns(str, style, locale, wordBreaksAllowed && str != null && str.length() > 0);
    }

    /**
     * Add text to the LayoutBox. Newlines in the text cause line breaks.
     * @param text the text, which can be any length and contain newlines
     * @param offset the offset in <code>text</code> to start
     * @param length the number of characters in <code>text</code> to use
     * @param style the style to format it in
     * @param locale the locale of the text, or <code>null</code> to use the locale of the <code>LayoutBox</code>
     * @return the first <code>Text</code> in the <code>Text</code> elements added to the <code>LayoutBox</code>
     */
    public Text addText(char[] text, int offset, int length, PDFStyle style, Locale locale) {
        return addText(new String(text,offset,length), style, locale);
    }

    /**
     * Specify whether the text content added after this call will be allowed to wrap on words.
     * @param bool <code>true</code> if wrapping is allowed
     */
    public void setWordBreaksAllowed(boolean bool) {
        wordBreaksAllowed = bool;
    }

    /**
     * Add text without allowing it to break between words.
     * @param str the text to add
     * @param style the style to use
     * @param locale the locale of the text, or <code>null</code> to use the locale of the <code>LayoutBox</code>
     * @return the first <code>Text</code> in the <code>Text</code> objects added to the <code>LayoutBox</code>
     */
    public Text addTextNoBreak(String str, PDFStyle style, Locale locale) {
        return addTextRuns(str, style, locale, false);
    }

    /**
     * Add text without allowing it to break between words.
     * @param text the text, which can be any length and contain newlines
     * @param offset the offset in <code>text</code> to start
     * @param length the number of characters in <code>text</code> to use
     * @param style the style to use
     * @param locale the locale of the text, or <code>null</code> to use the locale of the <code>LayoutBox</code>
     * @return the first <code>Text</code> in the <code>Text</code> objects added to the <code>LayoutBox</code>
     */
    public Text addTextNoBreak(char[] text, int offset, int length, PDFStyle style, Locale locale) {
        return addTextNoBreak(new String(text,offset,length), style, locale);
    }

    /**
     * Each newline ends the current line with the style's leading. A trailing newline creates no
     * empty segment after it, so "a\n" makes one Text and one line break, and "\n\n" makes two
     * empty Texts and two breaks. An empty string still creates one empty Text.
     */
    private Text addTextRuns(String str, PDFStyle style, Locale locale, boolean breaks) {
        if (str == null) {
            return null;
        }
        if (style == null || style.getFont() == null) {
            throw new NullPointerException("style is null or has null font");
        }
        if (locale == null) {
            locale = this.locale;
        }
        setStyle(style);
        int from = 0;
        Text twins = null;
        Text lasttwin = null;
        do {
            int to = str.indexOf('\n',from);
            if (to < 0) {
                to = str.length();
            }
            String segment = str.substring(from,to);
            // Only chars in U+0590..U+06FF (Hebrew and Arabic) turn on bidi processing for a box
            // that is not right-to-left.
            boolean disovered = rtl;
            if (!disovered) {
                for (int i=from;i<to;i++) {
                    char c = str.charAt(i);
                    if (c >= 0x590 && c < 0x700) {
                        disovered = true;
                        break;
                    }
                }
            }
            if (disovered) {
                // Each bidi run becomes its own Text carrying its run level. Line.reorderBidi
                // later uses those levels to reorder the line.
                Bidi bidilinesegment = new Bidi(segment,rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
                for (int i=0;i<bidilinesegment.getRunCount();i++) {
                    final Text t = createText(segment.substring(bidilinesegment.getRunStart(i), bidilinesegment.getRunLimit(i)), style, locale, breaks, (byte)bidilinesegment.getRunLevel(i));
                    if (twins == null) {
                        lasttwin = twins = t;
                    } else {
                        // The receiver is evaluated before the argument, so the previous last twin
                        // receives t, and only then does lasttwin become t.
                        lasttwin.addTwin(lasttwin = t);
                    }
                }
            } else {
                final Text t = createText(segment, style, locale, breaks, (byte)0);
                if (twins == null) {
                    lasttwin = twins = t;
                } else {
                    lasttwin.addTwin(lasttwin = t);
                }
            }
            if (to < str.length()) {
                addLineLeading(style);
            }
            from = to + 1;
        } while (from < str.length());
        // Tags begun since the last text are attached to the first Text. A null str returns
        // earlier, leaving the tags pending for later text.
        attachTags(twins, locale);
        return twins;
    }

    /**
     * The Text constructor may split the string into parts for backup fonts. Every part is
     * appended in order, and the first part is returned.
     */
    private Text createText(String str, PDFStyle style, Locale locale, boolean breaks, byte bl) {
        Text head = null;
        Text last = null;
        final PDFFont basefont = style.getFont();
        Text firstpart = new Text(str,style,locale,breaks,bl);
        Text part = firstpart;
        while (part != null) {
            appendBox(part);
            part = part.nextPart;
        }
        return firstpart;
    }

    /**
     * <p>Add a horizontal tab, moving the cursor forwards to the next tab stop.
     * If the tab stop is beyond the end of the line, a line break happens instead.
     * 
     * <p>This method must be called on a <code>LayoutBox</code> that is using
     * <i>left</i> alignment.
     *  
     * @param tabstops an array of X positions for tabstops on this line, from left
     * to right. If the <code>LayoutBox</code> passes the last tab stop, the spacing between the
     * last two stops (or the only stop) is repeated as many times as necessary.
     * @return the new X position at which subsequent instructions will be added,
     * or 0 if a line break happened instead
     */
    public float addTab(float[] tabstops) {
        if (tabstops.length == 0) {
            return 0;
        }
        // The check applies only once a style is set. Without a style, endLine treats the box as
        // left-aligned.
        if (style != null && (style.getTextAlign() & 0x8f) != 1) {
            throw new IllegalStateException("LayoutBox must be left-aligned to use tab stops");
        }
        float linewidth = currentLine.getWidth();
        float nextx = 0;
        // Past the last stop, the last gap repeats. For stops {50,100} and a line width of 130,
        // the next stop is 100 + (1 + 0) * 50 = 150. For a single stop {40} and width 90, it is 40
        // + (1 + 1) * 40 = 120. A width exactly on a stop moves on to the next one.
        if (linewidth >= tabstops[tabstops.length-1]) {
            float stopsize = (tabstops.length == 1 ? tabstops[0] : tabstops[tabstops.length-1] - tabstops[tabstops.length-2]);
            nextx = tabstops[tabstops.length-1];
            if (nextx <= linewidth) {
                nextx += (1 + (int)((linewidth - nextx) / stopsize)) * stopsize;
            }
        } else {
            for (int i=0;i<tabstops.length;i++) {
                if (tabstops[i] > linewidth) {
                    nextx = tabstops[i];
                    break;
                }
            }
        }
        // The tab is a spacer box with no height. If the stop lies at or beyond the line's maximum
        // width, the line is ended instead and 0 is returned.
        if (nextx < currentLine.getMaxWidth()) {
            appendBox(new Box(nextx - linewidth,0,0.8f,0));
        } else {
            nextx = 0F;
            if (!currentLine.isEmpty()) {
                endLine(false, 0);
            }
        }
        return nextx;
    }

    /**
     * Forces a line break using the leading of the given style. The style
     * becomes the style of this LayoutBox if none has been set yet.
     * @param style the style
     */
    public void addLineBreak(PDFStyle style) {
        setStyle(style);
        addLineLeading(style);
    }

    /**
     * If no ascent is known yet, it is estimated from the style. Leading 14 and size 12 give (14 -
     * 12) / 2 + 12 * 0.8 = 10.6. The leading itself is added only when the line being ended has no
     * width.
     */
    private void addLineLeading(PDFStyle style) {
        final float fontleading = style.getFontLeading();
        if (Float.isNaN(ascent)) {
            ascent = (fontleading-style.getFontSize())/2 + style.getFontSize() * 0.8f;
        }
        endLine(false, fontleading);
    }

    /**
     * Embed an empty <code>Box</code> inline, where it acts as a single character.
     * @param width the width of the box
     * @param height the height of the box (ascent + descent)
     * @param alignment the vertical alignment of the box
     * @return the new empty box.
     */
    public Box addBoxInline(float width, float height, int alignment) {
        // The baseline fraction 0.8 puts 80% of the height above the baseline: height 10 gives top
        // 8 and bottom 2.
        Box box = new Box(width,height,0.8f,alignment);
        appendBox(box);
        return box;
    }

    /**
     * <p>End the current line if it's not empty, then embed an empty <code>Box</code>
     * as wide as the line.
     * @param height the height of the box (ascent + descent)
     * @return the newly added <code>Box</code>
     */
    public Box addBoxFullWidth(float height) {
        if (!currentLine.isEmpty()) {
            endLine(false, 0);
        }
        // maxWidth has already been reduced by active floats, so the box fills only the space
        // between them.
        Box box = new Box(currentLine.getMaxWidth(),height,0.8f,0);
        appendBox(box);
        return box;
    }

    /**
     * <p>Embed an empty <code>Box</code> into the current LayoutBox which will float to the left hand side.
     * @param width the width of the box
     * @param clearance the vertical space taken by the box
     * @param breaks flags to indicate whether the Box should break before itself or after itself or both, or neither
     * @see #CLEAR_RIGHT
     * @see #CLEAR_LEFT
     * @see #CLEAR_NONE
     * @return the newly added <code>Box</code>
     */
    public Box addBoxLeft(float width, float clearance, int breaks) {
        // With baseline fraction 0 the top is 0 and the bottom is -clearance. placeFloats then
        // adds the cursor Y, so a cursor at -20 and clearance 30 give a bottom of -50.
        Box box = new Box(width,-clearance,0f,0);
        box.setBreakFlags(breaks);
        leftFloats.add(box);
        placeFloats();
        return box;
    }

    /**
     * <p>Embed an empty <code>Box</code> into the current LayoutBox which will float to the right hand side.
     * @param width the width of the box
     * @param clearance the vertical space taken by the box
     * @param breaks flags to indicate whether the Box should break before itself or after itself or both, or neither
     * @see #CLEAR_RIGHT
     * @see #CLEAR_LEFT
     * @see #CLEAR_NONE
     * @return the newly added <code>Box</code>
     */
    public Box addBoxRight(float width, float clearance, int breaks) {
        Box box = new Box(width,-clearance,0f,0);
        box.setBreakFlags(breaks);
        rightFloats.add(box);
        placeFloats();
        return box;
    }

    /**
     * Start a tag
     *
     * @param type the type of tag to start
     * @param attr the attributes of the tag, or <code>null</code>
     */
    public void beginTag(String type, Map<String,Object> attr) {
        Tag2 tag = Tag2.begin(type,attr);
        tags.add(tag);
        tagDepth++;
        tagsStarted = true;
    }

    /**
     * Stop a tag
     */
    public void endTag() {
        // An end marker is recorded only when a begin is open. Tags stay pending until the next
        // text is added.
        if (--tagDepth < 0) {
            throw new IllegalStateException("endTag without matching beginTag");
        }
        tags.add(Tag2.end());
    }

    /**
     * Attach currently stored tags to a given <code>Text</code> object.
     */
    private void attachTags(Text text, Locale locale) {
        if (text != null) {
            text.addTags(tags);
            tags.clear();
        }
    }

    List<Tag2> getTags() {
        return tags;
    }

    /**
     * Returns true if nothing has been added to the LayoutBox.
     * @return true if the LayoutBox is empty.
     */
    public boolean isEmpty() {
        return cursorY == 0 && boxes.isEmpty() && (currentLine == null || currentLine.isEmpty());
    }

    /**
     * Returns the distance from the top of the LayoutBox to the current
     * vertical position of the internal cursor.
     * @return the current height, in points, of the cursor
     */
    public float getHeight() {
        // cursorY starts at 0 and only decreases as lines are added, so the height is its
        // negation.
        return -cursorY;
    }

    /**
     * Returns true if the <code>LayoutBox</code> has been "flushed" by a call to {@link #flush} (or
     * {@link #splitAt}) so new content will be appended to the start of the next line.
     *
     * @return true if the content added to this <code>LayoutBox</code> next will appear at the start of the next line.
     */
     public boolean isFlushed() {
        return (currentLine == null || currentLine.isEmpty());
     }

    /**
     * Tell the LayoutBox that no more content is to be added, and calculates the 
     * dimensions of the layout.
     */
    public void flush() {
        if (leftFloats == null) {
            return;
        }
        // Every beginTag must be matched by endTag before flushing.
        if (tagDepth != 0) {
            throw new IllegalStateException("beginTag without endTag");
        }
        if (!currentLine.isEmpty()) {
            endLine(false, 0);
        }
        // Each pass moves the cursor below the most recent float on each side so that queued
        // floats can be placed. Passes repeat until both queues are empty.
        while (true) {
            if (rightFloatBottoms != null && rightFloatBottoms.size() > 1 && rightFloatBottoms.peek() < cursorY) {
                cursorY = rightFloatBottoms.peek();
            }
            if (leftFloatBottoms != null && leftFloatBottoms.size() > 1 && leftFloatBottoms.peek() < cursorY) {
                cursorY = leftFloatBottoms.peek();
            }
            placeFloats();
            // repeat until all pending floats have been placed
            if ((leftFloats != null && ! leftFloats.isEmpty()) || (rightFloats != null && ! rightFloats.isEmpty())) {
                continue;
            }
            // The cursor then drops to the lowest float bottom on either side, skipping the
            // sentinel at index 0, so the height includes every float.
            for (int i=1;rightFloatBottoms != null && i<rightFloatBottoms.size();i++) {
                if (rightFloatBottoms.peek(i) < cursorY) {
                    cursorY = rightFloatBottoms.peek(i);
                }
            }
            for (int i=1;leftFloatBottoms != null && i<leftFloatBottoms.size();i++) {
                if (leftFloatBottoms.peek(i) < cursorY) {
                    cursorY = leftFloatBottoms.peek(i);
                }
            }
            // Float state is discarded after flushing, so content added afterwards sees no floats.
            reset();
            return;
        }
    }

    /**
     * Return all the <code>Boxes</code> that have been placed so far on the 
     * <code>LayoutBox</code>. If this method is called before <code>flush</code>,
     * only some of the boxes are likely to be returned. 
     * @return the <code>Boxes</code> on the surface of the <code>LayoutBox</code>
     */
    public Box[] getBoxes() {
        // Before flush, the boxes of the current line are included in the array but have not been
        // positioned yet.
        List<Box> boxes1;
        if (currentLine.isEmpty()) {
            boxes1 = boxes;
        } else {
            boxes1 = new ArrayList<Box>(this.boxes.size() + 5);
            boxes1.addAll(boxes);
            currentLine.copyInto(boxes1);
        }
        return boxes1.toArray(new Box[0]);
    }

    /**
     * Return the <code>PDFStyle</code> set on the <code>LayoutBox</code>
     * @return the <code>PDFStyle</code> which may be null
     */
    public PDFStyle getStyle() {
        return style;
    }

    /**
     * <p>Split the current LayoutBox at a given Y position, and return the
     * portion after that position. The returned LayoutBox will be unflushed.
     * @param y the position to split at
     * @return a newly created LayoutBox containing the split part of this one
     */
    public LayoutBox splitAt(float y) {
        final float ay = -y;
        LayoutBox box2 = new LayoutBox(width, locale);
        box2.setStyle(style);
        ArrayList box1boxes = new ArrayList(),box2boxes = box2.boxes;
        ArrayList todo = box1boxes;
        int todolinenum = 0;
        float starty = Float.NEGATIVE_INFINITY;
        float endy = Float.POSITIVE_INFINITY;

        /* Locate the lowest top of the boxes ending above ay, and pass everything
         * above that to box1 and everything from there on to box2.
         */
        for (int i=0;i<boxes.size();i++) {
            final Box box = boxes.get(i);
            if (box.getBottom() < ay) {
                starty = Math.max(starty, box.getTop());
            } else {
                endy = Math.min(endy, box.getBottom());
            }
        }
        for (int i=0;i<boxes.size();i++) {
            final Box box = boxes.get(i);
            // Boxes are in layout order. From the first box whose top is at or above starty
            // onwards, every box moves to box2.
            if (todo == box1boxes && box.getTop() <= starty) {
                todo = box2boxes;
                // box2 keeps the height below starty, so cursorY -300 with starty -120 gives box2
                // a height of 180. This box ends at endy.
                box2.cursorY = cursorY - starty;
                cursorY = endy;
                todolinenum = box.getLineNumber();
            }
            if (todo == box2boxes) {
                // Moved boxes are shifted up by starty, so box2's coordinates start from zero: a
                // top of -130 becomes -10.
                box.setTop(box.getTop() - starty);
                box.setBottom(box.getBottom() - starty);
                box.setLineCoords(box.getLineTop() - starty, box.getLineBottom() - starty, box.getLineNumber() - todolinenum);
                if (box instanceof Text) {
                    ((Text)box).setBaseline(((Text)box).getBaseline() - starty);
                }
            }
            todo.add(box);
        }
        // The first moved box gets the tags of every box staying here, put in front of its own
        // tags. box2 takes over this box's pending tags. This box's pending list becomes the tags
        // of the moved boxes followed by the old pending ones.
        if (!box2boxes.isEmpty()) {
            // The tags of the boxes staying in this LayoutBox are also put on the
            // first box of box2
            List<Tag2> t1 = new ArrayList<Tag2>(),t2 = new ArrayList();
            for (Object b : box1boxes) {
                t1.addAll(((Box)b).getTags());
            }
            for (Object b : box2boxes) {
                t2.addAll(((Box)b).getTags());
            }
            t2.addAll(tags);
            box2.tags = tags;
            tags = t2;
            Box box = (Box)box2boxes.get(0);
            List bt = box.getTags();
            if (bt.size() == 0) {
                box.addTags(t1);
            } else {
                bt.addAll(0, t1);
            }
        }

        boxes = box1boxes;
        // The unfinished line moves to box2, and box2's line numbers are counted from the first
        // moved line.
        box2.currentLine = currentLine;
        currentLine = new Line(rtl);
        currentLine.lineNumber = todolinenum - 1;
        box2.currentLine.lineNumber -= todolinenum;
        reset();
        return box2;
    }

    /**
     * Returns the number of lines the LayoutBox spans.
     * @return the number of lines the LayoutBox spans.
     */
    public int getNumberOfLines() {
        return currentLine.lineNumber;
    }

    /**
     * get the ascent of the first line in the LayoutBox
     *
     * @return the ascent, in points
     */
    float getAscent() {
        return Float.isNaN(ascent) ? 0F : ascent;
    }

    /**
     * Return the space below the lowest box down to the cursor: the leading of the lines
     * added after the last text, such as blank lines.
     *
     * @return the space, in points
     */
    float getTrailingSpace() {
        if (boxes.isEmpty()) {
            return getHeight();
        }
        float bottom = 0;
        for (Box box : boxes) {
            bottom = Math.min(bottom, box.getBottom());
        }
        return Math.max(0, bottom - cursorY);
    }

    /**
     * get the ascent+descent of the current line in the LayoutBox
     *
     * @return the extent, in points
     */
    float getLineExtent() {
        return currentLine.getMaxTop() + currentLine.getMaxBottom();
    }

    /**
     * Get the distance between the top of the LayoutBox and the baseline of the first
     * bit of text printed as a positive number.
     * @return the distance
     */
    float getFirstBaselineOffset() {
        // If the first box is not a Text, as with an indent float, the second box is used. Leading
        // 14, size 12 and an ascender of 0.75 give 14 - 9 = 5.
        Text t;
        try {
            t = (Text)boxes.get(0);
        } catch (ClassCastException e) {
            t = (Text)boxes.get(1);
        }
        PDFStyle s = t.getStyle();
        return s.getFontLeading()-s.getFontSize()*s.getFont().getAscender();
    }

    /**
     * Get the bottom Y coordinate of the first text in the LayoutBox
     * @return the bottom coordinate
     */
    float getFirstTextBottom() {
        Text t;
        try {
            t = (Text)boxes.get(0);
        } catch (ClassCastException e) {
            t = (Text)boxes.get(1);
        }
        return t.getBottom();
    }

    /**
     * Boxes are measured by getLayoutWidth, which for Text can differ from getWidth. A line
     * already full is ended before adding, but only when word breaks are allowed or
     * breaksOnOverflow is set. Otherwise the box goes onto the full line.
     */
    private void appendBox(Box thisbox) {
        thisbox.setParent(this);
        final float size = thisbox.getLayoutWidth();
        float maxwid = currentLine.getMaxWidth();
        float rem = maxwid - currentLine.getWidth();
        if (rem <= 0 && (wordBreaksAllowed || breaksOnOverflow)) {
            endLine(true,0);
            maxwid = currentLine.getMaxWidth();
            rem = maxwid - currentLine.getWidth();
        }
        currentLine.addBox(thisbox);
        // Boxes are peeled off the end into a stack. Popping the stack returns them in their
        // original order, so re-appending keeps the text order. Each re-append goes through
        // appendBox again and may wrap again.
        if (size > rem) {
            // The box doesn't fit, so take boxes off the end of the line until
            // a break point is found or a Text can be split
            Stack<Box> backup = new Stack();
            Box nextbox = null;
            while (!currentLine.isEmpty()) {
                Box lastbox = currentLine.removeLastBox();
                if (canBreakBetween(lastbox,nextbox)) {
                    currentLine.restoreBox(lastbox);
                    endLine(true,0);
                    // The box that now starts the new line loses its leading whitespace, so a
                    // wrapped line does not begin with the space it was broken at.
                    if (nextbox instanceof Text && ((Text)nextbox).getText().length() > 0) {
                        String rightstr = ((Text)nextbox).getText();
                        while (rightstr.length() > 0 && Character.isWhitespace(rightstr.charAt(0))) {
                            rightstr = rightstr.substring(1);
                        }
                        ((Text)nextbox).setText(rightstr);
                    }
                    while (!backup.isEmpty()) {
                        appendBox(backup.pop());
                    }
                    return;
                }
                if (lastbox instanceof Text) {
                    Text leftbox = (Text)lastbox;
                    if (leftbox.canSplit()) {
                        // preferEarlierBreak is true only when the Text being split is alone on
                        // the line. The part that fits stays here, and the returned remainder is
                        // appended on the next line.
                        leftbox = leftbox.splitGlyphs(maxwid - currentLine.getWidth(), currentLine.isEmpty());
                        if (leftbox != null) {
                            backup.push(leftbox);
                            currentLine.restoreBox(lastbox);
                            endLine(true, 0);                            
                            while (!backup.isEmpty()) {
                                appendBox(backup.pop());
                            }
                            return;
                        }
                    }
                }
                backup.push(lastbox);
                nextbox = lastbox;
            }
            // Then re-add the Boxes we couldn't fit
            while (!backup.isEmpty()) {
                currentLine.restoreBox(backup.pop());
            }
            if (wordBreaksAllowed || breaksOnOverflow) {
                endLine(true, 0); // give up, guess we'll overflow
            }
            overflowed = true;
        }
    }

    /**
     * A null b means there is nothing after a, so no break. A box that is not a Text counts as the
     * letter 'A' and as unbreakable, so a break next to it needs the Text on the other side to be
     * breakable. A high surrogate at the end of a means a pair is split across two boxes, so no
     * break is allowed there.
     */
    private boolean canBreakBetween(Box a, Box b) {
        if (b == null) {
            return false;
        }
        char c1,c2;
        boolean canbreaka;
        if (a instanceof Text) {
            String astr = ((Text)a).getText();
            // Empty text is tested as char 0.
            c1 = astr.length() == 0 ? 0 : astr.charAt(astr.length()-1);
            canbreaka = ((Text)a).isBreakable();
        } else {
            c1 = 'A';
            canbreaka = false;
        }
        boolean canbreakb;
        if (b instanceof Text) {
            String bstr = ((Text)b).getText();
            c2 = bstr.length() == 0 ? 0 : bstr.charAt(0);
            canbreakb = ((Text)b).isBreakable();
        } else {
            c2 = 'A';
            canbreakb = false;
        }
        return (canbreaka || canbreakb) && (!Character.isHighSurrogate(c1)) && Unicode.canBreakBetween(0, c1, c2, -1);
    }
    
    /**
     * Floats are released first. Any float whose bottom is at or above the cursor is popped, and
     * its width is given back to the line. Floats still queued are placed afterwards, at the
     * cursor's current Y.
     */
    private void placeFloats() {
        float margin;
        float ftopLF = leftFloatBottoms.peek();
        float ftopRF = rightFloatBottoms.peek();
        while (cursorY <= ftopLF) {
            leftFloatBottoms.pop();
            margin = leftFloatWidths.pop();
            currentLine.setCursorX(currentLine.getCursorX() - margin);
            currentLine.setMaxWidth(currentLine.getMaxWidth() + margin);
            ftopLF = leftFloatBottoms.peek();
        }
        while (cursorY <= ftopRF) {
            rightFloatBottoms.pop();
            margin = rightFloatWidths.pop();
            currentLine.setMaxWidth(currentLine.getMaxWidth() + margin);
            ftopRF = rightFloatBottoms.peek();
        }
        if (! leftFloats.isEmpty()) {
            Box box = leftFloats.peek();
            // A queued float is placed only while both sides allow it. A side allows it if it has
            // no active float there, or if the box fits strictly inside the remaining line width
            // and does not ask to clear that side. Bit 1 (CLEAR_LEFT) waits for the left side, and
            // bit 2 (CLEAR_RIGHT) waits for the right.
            while ((leftFloatWidths.peek() == 0 || (!box.isBreakBefore() && box.getWidth() < currentLine.getMaxWidth() - currentLine.getWidth())) &&
                   (rightFloatWidths.peek() == 0 || (!box.isBreakAfter() && box.getWidth() < currentLine.getMaxWidth() - currentLine.getWidth()))) {
                box = leftFloats.remove();
                boxes.add(box);
                box.setLeft(currentLine.getCursorX());
                box.setTop(cursorY);
                box.setBottom(box.getBottom() + cursorY);
                box.setLineCoords(box.getTop(), box.getBottom(), currentLine.lineNumber);
                currentLine.setCursorX(currentLine.getCursorX() + box.getWidth());
                currentLine.setMaxWidth(currentLine.getMaxWidth() - box.getWidth());
                leftFloatWidths.push(box.getWidth());
                leftFloatBottoms.push(box.getBottom());
                if (leftFloats.isEmpty()) {
                    break;
                }
                box = leftFloats.peek();
            }
        }
        if (! rightFloats.isEmpty()) {
            Box box = rightFloats.peek();
            while ((leftFloatWidths.peek() == 0 || (!box.isBreakBefore() && box.getWidth() < currentLine.getMaxWidth() - currentLine.getWidth())) &&
                   (rightFloatWidths.peek() == 0 || (!box.isBreakAfter() && box.getWidth() < currentLine.getMaxWidth() - currentLine.getWidth()))) {
                box = rightFloats.remove();
                boxes.add(box);
                box.setTop(cursorY);
                box.setBottom(box.getBottom() + cursorY);
                box.setLineCoords(box.getTop(), box.getBottom(), currentLine.lineNumber);
                currentLine.setMaxWidth(currentLine.getMaxWidth() - box.getWidth());
                // A right float sits against the right edge of what remains, so the width is taken
                // off before computing its left edge.
                box.setLeft(currentLine.getCursorX() + currentLine.getMaxWidth());
                rightFloatWidths.push(box.getWidth());
                rightFloatBottoms.push(box.getBottom());
                if (rightFloats.isEmpty()) {
                    break;
                }
                box = rightFloats.peek();
            }
        }
        // and finally, if the current line no longer fits, lay its boxes out again
        if (currentLine.getMaxWidth() - currentLine.getWidth() <= 0) {
            ArrayList boxes = new ArrayList(currentLine);
            currentLine.reset();
            for (int i=0;i<boxes.size();i++) {
                appendBox((Box)boxes.get(i));
            }
        }
    }

    private void endLine(boolean wasword, float lineleading) {
        // appendBox sets overflowed after ending a line it could not break. If the next request to
        // end a line finds it empty, that request is dropped, so a newline straight after an
        // overflowing line does not leave an extra blank line.
        if (overflowed) {
            overflowed = false;
            if (currentLine.isEmpty()) {
                return;
            }
        }
        float hyphenchange = 0F;
        if (!currentLine.isEmpty() && currentLine.getLastBox() instanceof Text && ((Text)currentLine.getLastBox()).getText().endsWith("\u00AD")) {
            // if this line ends in a soft hyphen, replace it with a real hyphen
            Text hyphen = (Text)currentLine.getLastBox();
            float width = hyphen.getWidth();
            String c = hyphen.getText();
            hyphen.setText(c.substring(0,c.length()-1) + '-');
            hyphenchange = hyphen.getWidth() - width;
        }
        currentLine.reorderBidi();
        float linetop = 0F,cursorX;
        // The cursor first drops by the line's tallest ascent to reach the baseline, and the boxes
        // are placed against it. Only then, at the end of the branch, does it drop by the deepest
        // descent. For example, a cursor at -20 with maxTop 10.6 and maxBottom 3.4 puts the
        // baseline at -30.6 and the next line at -34.
        cursorY -= currentLine.getMaxTop();
        cursorX = currentLine.getCursorX();
        linetop = currentLine.getMaxTop();
        float linebot = currentLine.getMaxBottom();

        float yadjust = 0F;
        float xadjust = 0F;
        float width = currentLine.getWidth();
        if (width > 0) {
            // we have a line to output
            if (Float.isNaN(this.ascent)) {
                this.ascent = -cursorY;
            }
            final float extraspace = currentLine.getMaxWidth() - width;
            // alignment: 1 left, 2 right, 4 centre, 8 and 128 justified
            int align = style == null ? 1 : style.getTextAlign() & 0x8f;
            // With mode 8, a line ended by a newline or flush instead of by wrapping keeps its
            // natural start edge. Mode 128 is left alone and so justifies every line, including
            // the last.
            if (align == 8 && ! wasword) {
                // a line that wasn't ended by wrapping isn't justified
                align = rtl ? 2 : 1;
            }
            if (align == 1) {
                // no need to do anything
            } else if (align == 2) {
                cursorX += extraspace;
            } else if (align == 4) {
                cursorX += extraspace/2;
            } else if (align == 8 || align == 128) {
                PDFGlyphVector.Justification info = new PDFGlyphVector.Justification();
                info.extra = extraspace;
                info.ratio = style.getTextJustificationRatio();
                int l = currentLine.size();
                List<PDFGlyphVector> glyphs = new ArrayList<PDFGlyphVector>();
                for (int i=0;i<l;i++) {
                    Box b = currentLine.get(i);
                    if (b instanceof Text) {
                        Text t = (Text)b;
                        PDFGlyphVector g = t.glyphs;
                        glyphs.add(g);
                        info.spaces += g.getNumSpaces();
                        info.gaps += g.getNumGlyphs();
                    }
                }
                info.gaps--;
                if (PDFGlyphVector.resetJustification(glyphs,info)) {
                    for (int i=0;i<l;i++) {
                        Box b = currentLine.get(i);
                        if (b instanceof Text) {
                            Text t = (Text)b;
                            PDFGlyphVector g = t.glyphs;
                            t.setWidth(g.getWidth());
                            t.adjustedWidth = g.getLayoutWidth();
                        }
                    }
                }
                // When neither branch applies there is nothing to stretch. Right-to-left lines are
                // shifted right, and all others fall back to left alignment.
                if (info.spaces > 0 && info.gaps > 0) {
                    xadjust += info.extra / info.spaces * (1 - info.ratio);
                    yadjust += info.extra / info.gaps * info.ratio;
                } else if (info.ratio > 0 && info.gaps > 0){
                    yadjust += info.extra / info.gaps;
                } else if (rtl) {
                    align = 2;
                    cursorX += info.extra;
                } else {
                    align = 1;
                }
            }
            Box last = null;
            while (!currentLine.isEmpty()) {
                Box box = currentLine.removeFirstBox();
                if (last != null) {
                    if (align == 2) {
                        // On right-aligned lines boxes are linked right to left. Text.setText
                        // starts from itself when right-justified and walks these links, so a
                        // change in width moves the boxes on its left and the right edge stays
                        // fixed.
                        box.setNext(last);
                    } else {
                        last.setNext(box);
                    }
                }
                last = box;
                boxes.add(box);
                box.setLeft(cursorX);
                int balign = box.getAlignment();
                float yoffset = 0;
                if (balign == 32) {
                    // centre
                    yoffset = linetop - (linetop + linebot)/2 + (box.getTop() + box.getBottom())/2 - box.getTop();
                } else if (balign == 16) {
                    // top
                    yoffset = linetop - box.getTop();
                } else if (balign == 64) {
                    // bottom
                    yoffset = -linebot + box.getBottom();
                }
                yoffset += cursorY;
                box.setLineCoords(linetop+yoffset,-linebot+yoffset,currentLine.lineNumber);
                // Until this point a box's top and bottom are distances above and below the
                // baseline, both positive. From here on they are absolute Y values, which go below
                // zero as the cursor moves down, so the bottom is negated before the offset is
                // added.
                box.setTop(box.getTop()+yoffset);
                box.setBottom(-box.getBottom()+yoffset);
                if (box instanceof Text) {
                    ((Text)box).setBaseline(yoffset);
                    boolean rightjust = align == 2;
                    if (yadjust != 0 || xadjust != 0 || rightjust) {
                        Text text = (Text)box;
                        text.justify(yadjust, xadjust, rightjust);
                    }
                }
                cursorX += box.getWidth();
            }
            this.currentLine.lineNumber++;
            cursorY -= linebot;
            placeFloats();
        } else {
            currentLine.reset();
            // This branch only adds the leading. A line with no content, or whose content
            // reorderBidi reset for being under 0.1 wide, has maxTop and maxBottom of zero here.
            // So a blank line with a 14 point leading moves the cursor down exactly 14.
            cursorY -= lineleading;
            cursorY -= linebot;
            placeFloats();
        }
    }

    private static class FloatStack {
        private float[] values;
        private int size;
        public FloatStack() {
            values = new float[8];
        }
        public void push(float value) {
            // The array grows by half each time it fills: 8, then 12, then 18.
            if (size == values.length) {
                float[] old = values;
                values = new float[old.length + (old.length>>1)];
                System.arraycopy(old,0,values,0,size);
            }
            values[size++] = value;
        }
        /**
         * i counts from the bottom of the stack, so index 0 is the sentinel.
         */
        public float peek(int i) { return values[i]; }
        public float peek() {
            if (size == 0) {
                throw new ArrayIndexOutOfBoundsException("Can't peek an empty stack");
            }
            return values[size-1];
        }
        public float pop() {
            if (size == 0) {
                throw new ArrayIndexOutOfBoundsException("Can't pop an empty stack");
            }
            return values[--size];
        }
        public int size() {
            return size;
        }
        @Override
        public String toString() {
            if (size == 0) {
                return "[]";
            }
            StringBuilder buf = new StringBuilder();
            for (int i=0;i<size;i++) {
                buf.append(i == 0 ? '[' : ' ');
                buf.append(values[i]);
            }
            return buf.append(']').toString();
        }
    }

    private static final class Line extends ArrayList<Box> {

        /**
         * NaN marks the cached width as stale. Every change to the box list must set it back to
         * NaN.
         */
        float cachedWidth = Float.NaN;
        private float cursorX;
        private float maxTop;
        private float maxBottom;
        private float maxWidth;
        int lineNumber; // number of lines started
        private final boolean wrapEnabled;
        
        Line(boolean wrapEnabled) {
            this.wrapEnabled = wrapEnabled;
            this.lineNumber =  0;
        }

        Line(float w, boolean wrapEnabled) {
            this(wrapEnabled);
            maxWidth = w;
        }

        float getWidth() {
            if (Float.isNaN(cachedWidth)) {
                cachedWidth = 0F;
                int l = size();
                for (int i=0;i<l;i++) {
                    cachedWidth += get(i).getWidth();
                }
            }
            return cachedWidth;
        }

        float getCursorX() {
            return cursorX;
        }

        float getMaxWidth() {
            return maxWidth;
        }

        float getMaxTop() {
            return maxTop;
        }

        float getMaxBottom() {
            return maxBottom;
        }

        void setMaxWidth(float f) {
            maxWidth = f;
        }

        void setCursorX(float f) {
            cursorX = f;
        }

        void addBox(Box box) {
            if (box != null) {
                add(box);
                maxTop = Math.max(maxTop, box.getTop());
                maxBottom = Math.max(maxBottom, box.getBottom());
                cachedWidth = Float.NaN;
            }
        }

        /**
         * Emptying the line through here also clears maxTop and maxBottom, so the next line starts
         * its height from zero.
         */
        Box removeFirstBox() {
            Box box = remove(0);
            if (isEmpty()) {
                reset();
            }
            cachedWidth = Float.NaN;
            return box;
        }

        Box removeLastBox() {
            cachedWidth = Float.NaN;
            int l = size();
            return l == 0 ? null : remove(l - 1);
        }

        // Puts a box that was taken off the line back on it
        void restoreBox(Box box) {
            cachedWidth = Float.NaN;
            add(box);
            maxTop = Math.max(maxTop, box.getTop());
            maxBottom = Math.max(maxBottom, box.getBottom());
        }

        void copyInto(Collection<Box> collection) {
            collection.addAll(this);
        }

        void reset() {
            clear();
            maxTop = maxBottom = 0F;
            cachedWidth = Float.NaN;
        }

        Box getLastBox() {
            int l = size();
            return l == 0 ? null : get(l-1);
        }

        /**
         * The last Text is recalculated, and the cached width is recomputed if it was stale or
         * that Text changed width. Boxes are reordered visually only if some box has a non-zero
         * bidi level. A line narrower than 0.1 is reset and then counts as empty.
         */
        void reorderBidi() {
            boolean recache = Float.isNaN(cachedWidth);
            int l = size();
            if (l > 0) {
                // recalculate the last text, and the line width if it changed
                Box box = getLastBox();
                if (box instanceof Text) {
                    Text t = (Text)box;
                    float f = t.getWidth();
                    t.recalculate();
                    if (t.getWidth() != f) {
                        recache = true;
                    }
                }
            }
            byte[] levels = null;
            if (recache) {
                cachedWidth = 0;
            }
            for (int i=0;i<l;i++) {
                Box box = get(i);
                byte level = box.getBidiLevel();
                if (level != 0) {
                    if (levels == null) {
                        levels = new byte[l];
                    }
                    levels[i] = level;
                }
                if (recache) {
                    cachedWidth += box.getWidth();
                }
            }
            if (levels != null) {
                Object[] temp = new Object[l];
                for (int i=0;i<l;i++) {
                    temp[i] = get(i);
                }
                Bidi.reorderVisually(levels, 0, temp, 0, l);
                clear();
                for (int i=0;i<l;i++) {
                    add((Box)temp[i]);
                }
            }
            if (cachedWidth < 0.1f) {
                reset();
            }
        }
    }

    /**
     * Represents a rectangular Box displayed in the LayoutBox.
     * @see #addBoxLeft
     * @see #addBoxFullWidth
     * @see #addBoxInline
     */
    public class Box {

        private float left;
        private float top;
        private float bottom;
        private float width;
        private float lineTop;
        private float lineBottom;
        private int lineNumber = -1;
        private PDFImage image;
        private LayoutBox parent;
        private Object linkedObject;
        private int breakFlags;
        private int alignment;
        private List<Tag2> tags;
        private byte bidiLevel;
        private Box next;

        /**
         * Create a Box with a given width and height.
         * @param width the width of this Box
         * @param height      the extent of this Box (i.e. top plus bottom)
         * @param baseline    fraction of the height on the positive Y axis
         * @param alignment   the vertical alignment of this Box
         */
        protected Box(float width, float height, float baseline, int alignment) {
            // Alignment keeps only bits 0x70, the vertical values 16, 32 and 64. A width of 10
            // with baseline 0.8 gives top 8 and bottom 2.
            this.width = width;
            // vertical alignment: 16 top, 32 centre, 64 bottom
            this.alignment = alignment & 0x70;
            this.top = height * baseline;
            this.bottom = height * (1 - baseline);
        }

        /**
         * Create a Box with a given top and bottom. Width is unset, and will remain zero unless
         * subclasses set it.
         * @param alignment the vertical alignment of this Box
         * @param top        the number of points above the line
         * @param bottom      the number of points below the line
         */
        protected Box(int alignment, float top, float bottom) {
            this.alignment = alignment;
            this.top = top;
            this.bottom = bottom;
        }

        final void setParent(LayoutBox parent) {
            this.parent = parent;
        }

        void setNext(Box next) {
            this.next = next;
        }

        Box getNext() {
            return next;
        }

        boolean isBreakBefore() {
            return (breakFlags & 1) != 0;
        }

        boolean isBreakAfter() {
            return (breakFlags & 2) != 0;
        }

        void setBreakFlags(int flags) {
            breakFlags = flags;
        }

        /**
         * set the X position of the Box on the line.
         *
         * @param v the new position
         */
        protected void setLeft(float v) {
            left = v;
        }

        /**
         * Set the width of this Box
         * @param val the width
         */
        protected void setWidth(float val) {
            width = val;
        }

        protected void setTop(float v) {
            this.top = v;
        }

        protected void setBottom(float v) {
            this.bottom = v;
        }

        float getWidth() {
            return this.width;
        }

        float getLayoutWidth() {
            return this.width;
        }

        int getAlignment() {
            return alignment;
        }

        /**
         * Set the position of the Box relative to its line - primarily used by LayoutBox to track
         * the top and bottom of the line.
         * @param top the top of the line
         * @param bottom the bottom of the line
         * @param linenumber the line number
         */
        protected void setLineCoords(float top, float bottom, int linenumber) {
            this.lineTop = top;
            this.lineBottom = bottom;
            this.lineNumber = linenumber;
        }

        /**
         * Set the BiDi level of the Box
         * @param level the level to set it to
         */
        void setBidiLevel(byte level) {
            bidiLevel = level;
        }

        /**
         * Get the BIDI level of the Box
         * @return the bidi level of the box that was set with <code>setBidiLevel</code>
         */
        byte getBidiLevel() {
            return bidiLevel;
        }

        /**
         * Return the line this Box is part of.
         *
         * @return the line number
         */
        public final int getLineNumber() {
            return lineNumber;
        }

        /**
         * Get the position of the left edge of this Box, relative to the parent LayoutBox
         * @return the left
         */
        public final float getLeft() {
            return left;
        }

        /**
         * Get the position of the right edge of this Box, relative to the parent LayoutBox
         * @return the right
         */
        public final float getRight() {
            return left + getWidth();
        }

        /**
         * Get the position of the top edge of this Box, relative to the parent LayoutBox
         * @return the top
         */
        public final float getTop() {
            return top;
        }

        /**
         * Get the position of the bottom edge of this Box, relative to the parent LayoutBox
         * @return the bottom
         */
        public final float getBottom() {
            return bottom;
        }

        /**
         * Get the position of the top edge of this Box's line, relative to the parent LayoutBox
         * @return the top
         */
        public final float getLineTop() {
            return lineTop;
        }

        /**
         * Get the position of the bottom edge of this Box's line, relative to the parent LayoutBox
         * @return the bottom
         */
        public final float getLineBottom() {
            return lineBottom;
        }

        /**
         * Return an array of the corner coordinates of this Box and each Box linked after it, as
         * [bottomleft-x, bottomleft-y, topleft-x, topleft-y, topright-x, topright-y,
         * bottomright-x, bottomright-y, ...]
         */
        public final float[] getCorners(float xshift, float yshift) {
            // The chain follows the next links set when a line ends. On right-aligned lines it
            // therefore runs right to left.
            int c = 0;
            for (Box box = this; box != null; box = box.next) {
                c++;
            }
            float[] corners = new float[c * 8];
            int pos = 0;
            for (Box box = this; box != null; box = box.next) {
                corners[pos++] = box.getLeft() + xshift; // bottom left
                corners[pos++] = box.getBottom() + yshift;
                corners[pos++] = box.getLeft()+ xshift; // top left
                corners[pos++] = box.getTop() + yshift;
                corners[pos++] = box.getRight() + xshift; // top right
                corners[pos++] = box.getTop() + yshift;
                corners[pos++] = box.getRight() + xshift; // bottom right
                corners[pos++] = box.getBottom() + yshift;
            }
            return corners;
        }

        @Override
        public String toString() {
            return "[l=" + getLeft() + " r=" + getRight() + " t=" + getTop() + " b=" + getBottom() + " lt=" + getLineTop() + " lb=" + getLineBottom() + " #" + getLineNumber() + "]";
        }

        /**
         * Set an image for this box
         *
         * @param img the image
         */
        public void setImage(PDFImage img) {
            this.image = img;
        }

        /**
         * Returns the image set by a <code>setImage</code> call, or null if there wasn't one
         * @return the image
         */
        public PDFImage getImage() {
            return image;
        }

        /**
         * Return the parent LayoutBox
         *
         * @return the parent
         */
        public LayoutBox getParent() {
            return parent;
        }

        /**
         * Return the object linked to this box, or null if none was set.
         *
         * @return the Object
         */
        public final Object getLinkedObject() {
            return linkedObject;
        }

        /**
         * Assign a linked object to this Box.
         *
         * @param object the Object
         */
        public final void setLinkedObject(Object object) {
            this.linkedObject = object;
        }

        void addTags(List<Tag2> newtags) {
            if (tags == null) {
                tags = new ArrayList<Tag2>(newtags.size()+1);
            }
            tags.addAll(newtags);
        }

        List<Tag2> getTags() {
            return tags == null ? Collections.<Tag2>emptyList() : tags;
        }
    }

    /**
     * An actual piece of text written to a block. This is the only Box class that
     * can be split up.
     */
    public final class Text extends Box {

        private String text;
        private PDFGlyphVector glyphs;
        private float adjustedWidth;
        private float baseline;
        private final PDFStyle style;
        private final boolean breakable;
        private final Locale locale;
        Text nextPart, lastPart;
        private boolean rightJustified;

        Text(String str, PDFStyle style, Locale locale, boolean breakable, byte bidilevel) {
            this(str, style, locale, breakable, bidilevel, false);
        }

        Text(String str, PDFStyle style, Locale locale, boolean breakable, byte bidilevel, boolean ignorebackups) {
            // The Box constructor takes the whole text-align value and keeps only bits 0x70 for
            // vertical alignment. The horizontal bits (0x8f) do not overlap them, so one value
            // carries both. With leading 14 and size 12 the baseline fraction is (1 + 9.6) / 14,
            // giving top 10.6 and bottom 3.4. A zero leading gives fraction 0 and avoids dividing
            // by zero.
            super(0/*not set yet*/, style.getFontLeading(), style.getFontLeading() == 0 ? 0f:((style.getFontLeading()-style.getFontSize())/2 + style.getFontSize() * 0.8f) / style.getFontLeading(), style.getTextAlign());
            setBidiLevel(bidilevel);
            // Rise is scaled by font size and lifts the box: the top grows and the bottom shrinks
            // by the same amount.
            float rise = style.getTextRise() * style.getFontSize();
            if (rise != 0) {
                setBottom(getBottom() - rise);
                setTop(getTop() + rise);
            }
            this.breakable = breakable;
            this.style = (PDFStyle)style.clone();
            this.locale = locale;
            // -1 until glyphs are built. Layout reads this through getLayoutWidth.
            this.adjustedWidth = -1;
            if (ignorebackups) {
                setText(str);
            } else {
                int l = str.length();
                // Per-char codes are as follows. 0 means the base font, k+1 means backup font k,
                // -1 means no font has the char, and -2 marks a char that belongs to the char
                // before it.
                int[] backups = new int[l];
                PDFFont basefont = style.getFont();
                for (int i=0;i<l;i++) {
                    backups[i] = 0;
                    int j = i;
                    int c = str.charAt(i);
                    char vs;
                    if (c >= 0xD800 && c <= 0xDBFF) { // high surrogate
                        backups[++i] = -2;
                        c = Unicode.fromUTF16(c, str.charAt(i));
                    }
                    // U+FE00..FE0F and U+180B..180D are variation selectors and stay with their
                    // base char. 0xDB40 starts a supplementary variation selector, whose two chars
                    // are both marked -2.
                    if (i+1 < l && ((vs = str.charAt(i+1)) == 0xDB40 || (vs >= 0xFE00 && vs <= 0xFE0F) || (vs >= 0x180B && vs <= 0x180D))) {
                        // Is a Unicode variation sequence
                        backups[++i] = -2;
                        if (vs == 0xDB40) {
                            backups[++i] = -2;
                            Unicode.fromUTF16(vs, str.charAt(i));
                        }
                    }
                    if (!PDFFont.isIgnorable(c) && !basefont.isDefined(c)) {
                        backups[j] = -1;
                        // Backup fonts are tried in order until getBackupFont returns null. The
                        // warning is given only if none of them defines the char.
                        for (int k=0;;k++) {
                            PDFFont backup = style.getBackupFont(k);
                            if (backup != null) {
                                if (!backup.isDefined(c)) {
                                    continue;
                                }
                                if (PDF.isDebugEnabled("WriteFont")) {
                                    PDF.LOGGER.debug("WriteFont", "Using backup font "+backup.getBaseName()+" for U+"+Integer.toHexString(c));
                                }
                                backups[j] = k+1;
                            }
                            if (backups[j] < 0) {
                                PDF.LOGGER.warning("LB1", "No encoding for U+" + Integer.toHexString(c) + " in " + basefont.getBaseName(), basefont.getContext());
                            }
                            break;
                        }
                    }
                }

                int lasti = 0;
                Text prev = this;
                // Runs are cut where the code changes, ignoring -2. A leading base-font run
                // becomes this Text's own text. Every other run becomes a Text on the nextPart
                // chain, and -1 runs are dropped. For example, codes [0,0,1,1,-1] keep chars 0-1
                // here, put chars 2-3 in backup font 0, and drop char 4.
                for (int i=1; i<=l; i++) {
                    if (i == l || (backups[i] != backups[lasti]) && backups[i] != -2) {
                        // once we hit a run of chars that all share the same backup, wrap it in a gv and keep going
                        if (lasti == 0 && backups[lasti] == 0) {
                            setText(str.substring(lasti, i));
                        } else if (backups[lasti] == -1) {
                            // can't be displayed at all
                        } else {
                            if (lasti == 0) {
                                setText("");
                            }
                            PDFStyle backupstyle = style;
                            if (backups[lasti] > 0) {
                                PDFFont font = style.getBackupFont(backups[lasti]-1);
                                backupstyle = (PDFStyle)style.clone();
                                backupstyle.setFont(font,style.getFontSize());
                            }
                            prev.nextPart = new Text(str.substring(lasti, i), backupstyle, locale, breakable, getBidiLevel(), true);
                            prev = prev.nextPart;
                        }
                        lasti = i;
                    }
                }
                // If the first run was not on the base font, this Text is left with empty text, so
                // glyphs are always built.
                if (glyphs == null) {
                    setText("");
                }
            }
        } 

        private Text(int alignment, float top, float bottom, PDFGlyphVector glyphs, boolean breakable, byte bidilevel, Locale locale) {
            super(alignment, top, bottom);
            this.glyphs = glyphs;
            this.breakable = breakable;
            this.locale = locale;
            this.style = glyphs.getStyle();
            setWidth(glyphs.getWidth());
            setBidiLevel(bidilevel);
            this.adjustedWidth = glyphs.getLayoutWidth();
            this.text = null;
        }

        boolean isBreakable() {
            return breakable;
        }

        /**
         * Only breakable text longer than four chars may be split inside a word.
         */
        boolean canSplit() {
            return breakable && getText().length() > 4;
        }

        /**
         * This Text keeps the glyphs that fit in maxwidth and returns a new Text with the
         * remainder, or null if nothing can be split off. The remainder becomes lastPart at the
         * end of the nextPart chain, so getNextTwin reaches it.
         */
        Text splitGlyphs(float maxwidth, boolean preferEarlierBreak) {
            PDFGlyphVector split = glyphs.split(maxwidth, preferEarlierBreak);
            if (split != null) {
                setWidth(glyphs.getWidth());
                this.adjustedWidth = glyphs.getLayoutWidth();
                this.text = null;
                Text other = new Text(getAlignment(), getTop(), getBottom(), split, breakable, getBidiLevel(), locale);
                Text twin = this;
                while (twin.nextPart != null) {
                    twin = twin.nextPart;
                }
                other.lastPart = twin.lastPart;
                twin.lastPart = other;
                return other;
            }
            return null;
        }

        float getBaseline() {
            return baseline;
        }

        float getWordSpacing() {
            return this.glyphs == null ? 0f : this.glyphs.getWordSpacing();
        }

        float getCharSpacing() {
            return this.glyphs == null ? 0f : this.glyphs.getCharSpacing();
        }

        void setBaseline(float baseline) {
            this.baseline = baseline;
        }

        @Override
        float getLayoutWidth() {
            return adjustedWidth;
        }

        // Add a twin to this text
        void addTwin(Text twin) {
            if (nextPart != null) {
                nextPart.addTwin(twin);
            } else if (lastPart != null) {
                lastPart.addTwin(twin);
            } else {
                lastPart = twin;
            }
        }

        /**
         * Returns the <code>PDFStyle</code> that was used to format the Text in layoutBox
         * @return the <code>PDFStyle</code>
         */
        public PDFStyle getStyle() {
            return style;
        }

        /**
         * Returns the text that was used to initialise the <code>Text</code> object, minus any text
         * that was split off onto a following line.
         * @return the text that was used to create the Text
         */
        public String getText() {
            // text is cleared after splitting or recalculating and is rebuilt from the glyphs on
            // demand.
            if (text == null) {
                text = glyphs.getActualText();
            }
            return text;
        }

        /**
         * If the text from this <code>Text</code> element was split into separate parts,
         * this method will return a reference to the next part. Subsequent calls to that
         * object's <code>getNextTwin</code> method should iterate over all the splits.
         * @return the other twin, or null if this is the last.
         */
        public Text getNextTwin() {
            return nextPart != null ? nextPart : lastPart;
        }

        /**
         * Allows the content of the <code>Text</code> to be changed. If the content is changed such
         * that the width changes, the coordinates of all subsequent boxes are adjusted - this means
         * that <code>setText</code> should only be called while it is still unflushed, as once
         * flushed other objects would need to be recalculated.
         * @param str the new text
         */
        public void setText(String str) {
            if (text == null || !text.equals(str)) {
                text = str;
                float oldwidth = getWidth();
                float oldcharspacing = getCharSpacing();
                float oldwordspacing = getWordSpacing();
                glyphs = new PDFGlyphVector(str, 0, style, locale, getBidiLevel(), buffer);
                glyphs.justify(oldcharspacing, oldwordspacing);
                float newwidth = glyphs.getWidth();
                setWidth(newwidth);
                this.adjustedWidth = glyphs.getLayoutWidth();
                float change = newwidth - oldwidth;
                // A change in width moves every box linked after this one. For right-justified
                // text the change is negated and this box moves too, because the links then run
                // leftwards.
                if (change != 0) {
                    if (rightJustified) {
                        change = -change;
                    }
                    Box box = rightJustified ? this : getNext();
                    while (box != null) {
                        box.setLeft(box.getLeft() + change);
                        box = box.getNext();
                    }
                }
            }
        }

        @Override
        public String toString() {
            String a = super.toString();
            return "["+glyphs.toString() + " " + a.substring(1);
        }

        /**
         * Return the number of glyphs in the text
         *
         * @return the glyph count
         */
        int getGlyphCount() {
            return this.glyphs.getNumGlyphs();
        }

        int getSpaceCount() {
            return this.glyphs.getNumSpaces();
        }

        /**
         * Both adjustments are scaled by the style's text stretch. rightjust is kept so a later
         * setText moves boxes leftwards.
         */
        void justify(float yadjust, float xadjust, boolean rightjust) {
            float stretchX = style.getTextStretch();
            glyphs.justify(yadjust*stretchX, xadjust*stretchX);
            setWidth(glyphs.getWidth());
            adjustedWidth = glyphs.getLayoutWidth();
            rightJustified = rightjust;
        }

        void recalculate() {
            glyphs.trimTrailingSpaces();
            setWidth(glyphs.getWidth());
            text = null;
        }

        void render(OutputStream out, PDFFont basefont, float xadjust, float yadjust, PDFStyle style, PDFCanvas canvas, boolean inpage) throws GlyphWriteException {
            try {
                glyphs.write(out, basefont, xadjust, yadjust, style, canvas, inpage);
            } catch (GlyphWriteException e) {
                throw e;
            } catch (IOException e) {
                PDF.LOGGER.warning("LB2", e.toString(), basefont.getContext());
            }
        }

        // A canvas writes a Text as a sequence of runs, each in one style and locale: rewind,
        // then next() for each run. A Text holds a single run, as the Text constructor gives
        // each backup-font part a Text of its own.
        private boolean current;

        /** Go back to before the first run */
        void rewind() {
            current = false;
        }

        /** Move to the next run, returning false if there is none */
        boolean next() {
            if (current || glyphs == null) {
                current = false;
                return false;
            }
            return current = true;
        }

        PDFStyle currentStyle() {
            return style;
        }

        Locale currentLocale() {
            return locale;
        }

        /**
         * Write the current run as a text-showing operation. The char and word spacing of the
         * justification are left to the content stream's Tc and Tw.
         */
        void writeCurrent(OutputStream out) {
            try {
                render(out, style.getFont(), 0, 0, style, null, true);
            } catch (GlyphWriteException e) {
                PDF.LOGGER.warning("LB2", e.getMessage());
            }
        }
    }

    /**
     * A begin or end tag marker, to be applied to a <code>PDFCanvas</code>.
     */
    static final class Tag2 {

        final static int BEGIN = 0;
        final static int END = 2;

        private final int type;
        private final String name;
        private Map<String,Object> attrs;
        private final Locale locale;

        private Tag2(int type, String name, Map<String,Object> attrs, Locale locale) {
            this.type = type;
            this.name = name;
            Map<String,Object> map;
            // Every tag, including end tags, gets a bfo:uuid attribute unless attrs already has
            // one. With no attrs the map is an immutable singleton.
            if (attrs == null) {
                map = Collections.singletonMap("bfo:uuid", UUID.randomUUID().toString());
            } else {
                map = new TinyOrderedMap<String,Object>(attrs);    
                if (!map.containsKey("bfo:uuid")) {
                    map.put("bfo:uuid", UUID.randomUUID().toString());
                }
            }
            this.attrs = map;
            this.locale = locale;
        }

        static Tag2 begin(String name, Map<String,Object> attrs) {
            return new Tag2(BEGIN, name, attrs, null);
        }

        static Tag2 end() {
            return new Tag2(END, null, null, null);
        }

        boolean isBegin() {
            return type == BEGIN;
        }

        boolean isEnd() {
            return type == END;
        }

        void apply(PDFCanvas canvas) {
            if (isBegin()) {
                canvas.beginTag(getName(), getAttributes());
            } else if (isEnd()) {
                canvas.endTag();
            }
        }

        /**
         * Return the name of this tag, or <code>null</code> if the tag has
         * no name.
         *
         * @return the name
         */
        String getName() {
            return name;
        }

        Map<String,Object> getAttributes() {
            return attrs;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            switch (type) {
                case BEGIN:
                    b.append("BEGIN ");
                    break;
                case END:
                    b.append("END ");
                    break;
            }
            b.append(name);
            return b.toString();
        }
    }
}
