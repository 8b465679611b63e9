package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Content Processor that writes itself to an OutputStream.
 */
abstract class ContentWriter extends ContentProcessorAdapter {

    /**
     * Destination for all operator bytes. It must be set before any operator is written while skip
     * is off.
     */
    private OutputStream output;

    void setOutput(OutputStream output) {
        this.output = output;
    }

    OutputStream getOutput() {
        return output;
    }

    /**
     * While set, every operator and every low-level write does nothing, including listener
     * notification for most operators.
     */
    private boolean skip;

    protected boolean isSkip() {
        return skip;
    }

    protected void setSkip(boolean skip) {
        this.skip = skip;
    }

    // Optional engine that is notified of every operator written

    private ContentEngine listener;
    /**
     * Resources referenced by the written stream, keyed by type and then by name. Created lazily
     * and kept across init calls.
     */
    protected TypedDictionary usedResources;
    private OutputProfile profile;

    /**
     * An existing usedResources dictionary is kept, so resources collected earlier survive
     * re-initialisation.
     */
    void init(ContentEngine engine, OutputProfile profile) {
        this.listener = engine;
        this.profile = profile;
        if (usedResources == null)
            usedResources = new TypedDictionary();
    }

    /**
     * Set whenever the output differs from a verbatim copy of the input, such as a renamed
     * resource or a rounded number.
     */
    private boolean modified;

    void setModified(boolean modified) {
        this.modified = modified;
    }

    boolean isModified() {
        return modified;
    }

    /**
     * The name is encoded and prefixed with '/', so it self-delimits against a preceding token.
     */
    protected void writeName(String n) throws IOException {
        if (isSkip())
            return;
        output.write('/');
        PdfName.writeName(n, output);
    }

    protected void writeNumber(int i) throws IOException {
        if (isSkip())
            return;
        PdfNumber.writeNumber(i, output);
    }

    protected void writeNumber(final float f) throws IOException {
        if (isSkip())
            return;
        // Values within ±32767 are always written as reals. Beyond that range, and only when a
        // profile is set, the profile decides whether the value is rounded to an integer. With a
        // null profile every float is written unchanged.
        if ((f < -32767 || f > 32767) && profile != null) {
            // Rounding is done in double to a long, so values far beyond the int range can still
            // be compared before clamping. Math.round rounds halves up: 40000.5 becomes 40001.
            final long round = Math.round((double) f);
            final boolean useInteger;
            // An integer is chosen in two cases. The first is when the rounded value fits the int
            // range and the profile denies RealOverflow14. The second is when it does not fit and
            // the profile denies IntegerOverflow. If it does not fit but IntegerOverflow is
            // allowed, RealOverflow14 alone decides.
            if (round > -2147483648 && round < 2147483647 || !profile.isDenied(OutputProfile.Feature.IntegerOverflow)) {
                if (profile.isDenied(OutputProfile.Feature.RealOverflow14)) {
                    useInteger = true;
                } else {
                    useInteger = false;
                }
            } else {
                useInteger = true;
            }
            if (useInteger) {
                // The result is clamped to the int range whichever branch chose it. For example,
                // 3.0e9 is written as 2147483647.
                PdfNumber.writeNumber((int) Math.max(-2147483648, Math.min(2147483647, round)), output);
                // Rounding changes the stream's content, so the writer is marked as modified.
                setModified(true);
                return;
            }
        }
        PdfNumber.writeNumber(f, output);
    }

    protected void writeSpace() throws IOException {
        if (isSkip())
            return;
        output.write(' ');
    }

    protected void writeLiteral(char c) throws IOException {
        if (isSkip())
            return;
        output.write(c);
    }

    protected void writeLiteral(final String c) throws IOException {
        if (isSkip())
            return;
        for (int i = 0, l = c.length(); i < l; i++) {
            final char d = c.charAt(i);
            // Only the low 8 bits of each char are written, so only characters up to U+00FF come
            // out intact. Operator literals are plain ASCII.
            output.write(d & 0xff);
        }
    }

    protected void writeObject(PdfObject o) throws IOException {
        if (isSkip())
            return;
        // Numbers inside objects go through writeNumber, so profile rounding also applies to array
        // entries such as TJ spacing values.
        if (o instanceof PdfNumber) {
            PdfNumber pn = (PdfNumber) o;
            if (pn.isInteger()) {
                writeNumber(pn.intValue());
            } else {
                writeNumber(pn.floatValue());
            }
        } else if (o instanceof PdfArray) {
            PdfArray pa = (PdfArray) o;
            output.write('[');
            PdfObject prev = null;
            for (int i = 0; i < pa.length(); i++) {
                PdfObject ob = pa.get(i);
                // A separator is written only where the object says it needs one after its
                // predecessor. Delimited tokens such as strings can then sit directly next to each
                // other.
                if (i > 0 && ob.canContain(prev)) {
                    output.write(' ');
                }
                writeObject(ob);
                prev = ob;
            }
            output.write(']');
        } else {
            // Everything that is not a number or array is written by the object itself, with no
            // surrounding spaces added here.
            o.write(null, output, null, 0, 0);
        }
    }

    @Override
    public void begin(int type, ContentEngine.ContentContext context, PdfDictionary resources, List<TypedDictionary> tags, TypedDictionary attrs) throws IOException {
        if (listener != null) {
            // The context must be set on the listener before beginContent so the engine sees the
            // right resources.
            listener.setContext(context, resources);
            listener.beginContent(type, context, resources, tags, attrs);
        }
    }

    @Override
    public void end(int type) throws IOException {
        if (listener != null) {
            listener.endContent(type);
            // complete() is called only when the content type is non-zero. Type 0 ends content
            // without completing the engine.
            if (type != 0)
                listener.complete();
        }
        // The render cache entry is released on every end, whether or not a listener is attached.
        getEngine().getRenderCache().release(getEngine().getRenderKey());
    }

    /**
     * Specify a rectangle that starts at (x,y) with the given width and height
     * @param x the x coordinate of the rectangle
     * @param y the y coordinate of the rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     */
    @Override
    public void re(float x, float y, float width, float height) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(x);
        writeSpace();
        writeNumber(y);
        writeSpace();
        writeNumber(width);
        writeSpace();
        writeNumber(height);
        writeLiteral(" re\n");
        if (listener != null)
            listener.rectangle(x, y, width, height);
    }

    /**
     * Move the "pen" to this position
     * @param x the x coordinate to move to
     * @param y the y coordinate to move to
     */
    @Override
    public void m(float x, float y) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(x);
        writeSpace();
        writeNumber(y);
        writeLiteral(" m\n");
        if (listener != null)
            listener.moveTo(x, y);
    }


    /**
     * Draw a line from the current pen position to the specified position.
     * @param x the x coordinate to draw to
     * @param y the y coordinate to draw to
     */
    @Override
    public void l(float x, float y) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(x);
        writeSpace();
        writeNumber(y);
        writeLiteral(" l\n");
        if (listener != null)
            listener.lineTo(x, y);
    }


    /**
     * Draw a cubic bezier curve from the start position to (x3,y3)
     * with control points (x1,y1) and (x2,y2)
     * @param x1 the x coordinate of the first control point
     * @param y1 the y coordinate of the first control point
     * @param x2 the x coordinate of the second control point
     * @param y2 the y coordinate of the second control point
     * @param x3 the x coordinate of the end position
     * @param y3 the y coordinate of the end position
     */
    @Override
    public void c(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(x1);
        writeSpace();
        writeNumber(y1);
        writeSpace();
        writeNumber(x2);
        writeSpace();
        writeNumber(y2);
        writeSpace();
        writeNumber(x3);
        writeSpace();
        writeNumber(y3);
        writeLiteral(" c\n");
        if (listener != null)
            listener.curveTo(x1, y1, x2, y2, x3, y3);
    }


    /**
     * Draw a cubic bezier curve from the start position to (x3,y3)
     * with the start position as the first control point and (x2,y2) as the second
     * @param x2 the x coordinate of the second control point
     * @param y2 the y coordinate of the second control point
     * @param x3 the x coordinate of the end position
     * @param y3 the y coordinate of the end position
     */
    @Override
    public void v(float x2, float y2, float x3, float y3) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(x2);
        writeSpace();
        writeNumber(y2);
        writeSpace();
        writeNumber(x3);
        writeSpace();
        writeNumber(y3);
        writeLiteral(" v\n");
        if (listener != null)
            listener.curveToV(x2, y2, x3, y3);
    }


    /**
     * Draw a cubic bezier curve from the start position to (x3,y3)
     * with control point (x1,y1)
     * @param x1 the x coordinate of the first control point
     * @param y1 the y coordinate of the first control point
     * @param x3 the x coordinate of the end position
     * @param y3 the y coordinate of the end position
     */
    @Override
    public void y(float x1, float y1, float x3, float y3) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(x1);
        writeSpace();
        writeNumber(y1);
        writeSpace();
        writeNumber(x3);
        writeSpace();
        writeNumber(y3);
        writeLiteral(" y\n");
        if (listener != null)
            listener.curveToY(x1, y1, x3, y3);
    }


    /**
     * Close the path
     */
    @Override
    public void h() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("h\n");
        if (listener != null)
            listener.closePath();
    }


    /**
     * Specify the red, green and blue values from the colour
     * @param c the red, green and blue values
     * @param fill true for fill colour, false for stroking colour
     */
    @Override
    public void rg(float[] c, boolean fill) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // Every component is followed by a space, so the operator can follow directly. An empty
        // array writes just the operator.
        for (int i = 0; i < c.length; i++) {
            writeNumber(c[i]);
            writeSpace();
        }
        writeLiteral(fill ? "rg\n" : "RG\n");
        if (listener != null)
            listener.setRGBColor(c, fill);
    }


    /**
     * Specify the gray value of a colour
     * @param c the gray value
     * @param fill true for fill colour, false for stroking colour
     */
    @Override
    public void g(float[] c, boolean fill) throws IOException, InterruptedException {
        if (isSkip())
            return;
        for (int i = 0; i < c.length; i++) {
            writeNumber(c[i]);
            writeSpace();
        }
        writeLiteral(fill ? "g\n" : "G\n");
        if (listener != null)
            listener.setGrayColor(c, fill);
    }


    /**
     * Specify CMYK values for a colour
     * @param c the CMYK values
     * @param fill true for fill colour, false for stroking colour
     */
    @Override
    public void k(float[] c, boolean fill) throws IOException, InterruptedException {
        if (isSkip())
            return;
        for (int i = 0; i < c.length; i++) {
            writeNumber(c[i]);
            writeSpace();
        }
        writeLiteral(fill ? "k\n" : "K\n");
        if (listener != null)
            listener.setCMYKColor(c, fill);
    }


    /**
     * Specify a colour value in the active ColorSpace.
     * @param c the colour components
     * @param fill true for fill colour, false for stroking colour
     */
    @Override
    public void sc(float[] c, boolean fill) throws IOException, InterruptedException {
        if (isSkip())
            return;
        for (int i = 0; i < c.length; i++) {
            writeNumber(c[i]);
            writeSpace();
        }
        writeLiteral(fill  ? "sc\n" : "SC\n");
        if (listener != null)
            listener.setColor(c, fill);
    }

    @Override
    public void scn(String patname, PdfObject pat, float[] c, boolean fill) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // At least one colour component or a pattern name is required.
        if (c.length == 0 && patname == null)
            throw new IllegalArgumentException("No color or name");
        // When a pattern name is given without its pattern object, nothing is written and the
        // listener is not notified. The operator is dropped entirely.
        if (patname == null || pat != null) {
            // Components are written before the pattern name, matching the scn operand order.
            for (int i = 0; i < c.length; i++) {
                writeNumber(c[i]);
                writeSpace();
            }
            if (patname != null) {
                // The pattern may be renamed to avoid a clash. The new name is what gets written
                // and passed to the listener.
                String name = useResource("Pattern", patname, pat);
                if (!name.equals(patname)) {
                    patname = name;
                    setModified(true);
                }
                writeName(patname);
                writeSpace();
            }
            writeLiteral(fill ? "scn\n" : "SCN\n");
            if (listener != null)
                listener.setColorN(patname, pat, c, fill);
        }
    }

    @Override
    public void sh(String name, PdfObject ob) throws IOException, InterruptedException {
        if (isSkip())
            return;
        if (ob != null) {
            // A renamed shading marks the stream modified, and the new name is used both in the
            // stream and for the listener.
            String newname = useResource("Shading", name, ob);
            if (!newname.equals(name)) {
                name = newname;
                setModified(true);
            }
            writeName(name);
            writeLiteral(" sh\n");
            if (listener != null)
                listener.shade(name, ob);
        }
    }

    @Override
    public void cs(String name, ColorSpace cs, boolean fill) throws IOException, InterruptedException {
        if (isSkip())
            return;
        if (cs != null) {
            // The colour space is written by resource name. A clash with an existing name of any
            // type forces a new name and marks the stream modified.
            String newname = useResource("ColorSpace", name, cs);
            if (!newname.equals(name)) {
                name = newname;
                setModified(true);
            }
            writeName(name);
            writeLiteral(fill ? " cs\n" : " CS\n");
            if (listener != null)
                listener.setColorSpace(name, cs, fill);
        }
    }

    /**
     * Stroke the path
     * @param closep if true, the path is closed before the stroke occurs
     */
    @Override
    public void s(boolean closep) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral(closep ? "s\n" : "S\n");
        if (listener != null)
            listener.stroke(closep);
    }


    /**
     * Fill the path
     * @param evenodd if true, then the even-odd fill rule is used, otherwise the nonzero winding rule is used
     */
    @Override
    public void f(boolean evenodd) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral(evenodd ? "f*\n" : "f\n");
        if (listener != null)
            listener.fill(evenodd);
    }


    /**
     * Fill and stroke the path
     * @param closep if true, the path is closed before the stroke occurs
     * @param evenodd if true, then the even-odd fill rule is used, otherwise the nonzero winding rule is used
     */
    @Override
    public void b(boolean closep, boolean evenodd) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral(closep ? evenodd ? "b*\n" : "b\n" : evenodd ? "B*\n" : "B\n");
        if (listener != null)
            listener.fillAndStroke(closep, evenodd);
    }


    /**
     * End the path without filling or stroking it
     */
    @Override
    public void n() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("n\n");
        if (listener != null)
            listener.endPath();
    }


    /**
     * Use the path as the clipping region for the current graphics state
     */
    @Override
    public void W(boolean evenodd) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral(evenodd ? "W*\n" : "W\n");
        if (listener != null)
            listener.clip(evenodd);
    }


    /**
     * Set the width of the current line
     */
    @Override
    public void w(float width) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(width);
        writeLiteral(" w\n");
        if (listener != null)
            listener.setLineWidth(width);
    }


    /**
     * Set the dash array of the current path
     */
    @Override
    public void d(float[] dasharray, float phase) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // The dash array is written without a trailing space. The ']' delimits it from the phase
        // that follows, for example "[3 2]0 d".
        writeLiteral('[');
        for (int i = 0; i < dasharray.length; i++) {
            if (i > 0)
                writeLiteral(' ');
            writeNumber(dasharray[i]);
        }
        writeLiteral("]");
        writeNumber(phase);
        writeLiteral(" d\n");
        if (listener != null)
            listener.setDash(dasharray, phase);
    }

    /**
     * Push the graphics state onto the stack
     */
    @Override
    public void q() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("q\n");
        if (listener != null)
            listener.save();
    }


    /**
     * Pop the graphics state from the stack
     */
    @Override
    public void Q() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("Q\n");
        if (listener != null)
            listener.restore();
    }


    /**
     * Set the line join style.
     * @param style the join style
     */
    @Override
    public void j(int style) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(style);
        writeLiteral(" j\n");
        if (listener != null)
            listener.setLineJoin(style);
    }


    /**
     * Set the line cap style.
     * @param style the cap style
     */
    @Override
    public void J(int style) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(style);
        writeLiteral(" J\n");
        if (listener != null)
            listener.setLineCap(style);
    }


    /**
     * Set the miter limit of a joint
     * @param limit the limit
     */
    @Override
    public void M(float limit) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(limit);
        writeLiteral(" M\n");
        if (listener != null)
            listener.setMiterLimit(limit);
    }


    /**
     * Concatenate the specified transform to the current transformation matrix
     * @param af the AffineTransform to concatenate
     */
    @Override
    public void cm(final AffineTransform af) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // getMatrix fills m00, m10, m01, m11, m02, m12, which is the a b c d e f order PDF
        // expects. For example, a translation by (10,20) gives operands 1 0 0 1 10 20.
        final double[] m = new double[6];
        af.getMatrix(m);
        for (int i = 0; i < m.length; i++) {
            writeNumber((float) m[i]);
            writeLiteral(' ');
        }
        writeLiteral("cm\n");
        if (listener != null)
            listener.concatenate(af);
    }


    /**
     * Begin a text object
     */
    @Override
    public void BT() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("BT\n");
        if (listener != null)
            listener.beginText();
    }


    /**
     * End a text object
     */
    @Override
    public void ET(final boolean showing) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("ET\n");
        if (listener != null)
            listener.endText(showing);
    }


    /**
     * Set the text matrix
     * @param af a transform that converts the current text space to page space
     */
    @Override
    public void Tm(final AffineTransform af) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // Same operand order as cm: the six matrix entries a to f, each followed by a space.
        final double[] m = new double[6];
        af.getMatrix(m);
        for (int i = 0; i < m.length; i++) {
            writeNumber((float) m[i]);
            writeLiteral(' ');
        }
        writeLiteral("Tm\n");
        if (listener != null)
            listener.setTextMatrix(af);
    }


    /**
     * Set the current font from the specified Resource.
     * @param name the resource name for the Font
     * @param size the size at which to render the font, in text spaces
     * @param font the <tt>PDFFont</tt> representation of the font to render the text in
     */
    @Override
    public void Tf(String name, float size, PDFFont font) throws IOException, InterruptedException {
        if (isSkip())
            return;
        if (font != null) {
            // A null font writes nothing and is not passed to the listener.
            String newname = useResource("Font", name, font);
            if (!newname.equals(name)) {
                name = newname;
                setModified(true);
            }
            writeName(name);
            writeSpace();
            writeNumber(size);
            writeLiteral(" Tf\n");
            if (listener != null)
                listener.setFont(name, size, font);
        }
    }


    /**
     * Draw the supplied text string
     */
    @Override
    public void Tj(PDFString text) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeObject(text);
        writeLiteral("Tj\n");
        if (listener != null)
            listener.showText(text);
    }


    /**
     * Draw the supplied strings interleaved with spacing adjustments
     * @param textInfo the strings and spacing adjustments
     */
    @Override
    public void TJ(PdfArray textInfo) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeObject(textInfo);
        writeLiteral("TJ\n");
        if (listener != null)
            listener.showTextArray(textInfo);
    }


    /**
     * Draw the specified XObject.
     * @param name the name of the resource to draw, or null if the XObject did
     * not appear as a resource
     * @param xobj the XObject
     */
    @Override
    public void DoOther(String name, PDFStream xobj) throws IOException, InterruptedException {
        // The skip flag is checked only inside writeXObject. The listener is still notified of the
        // XObject while output is skipped.
        writeXObject(name, xobj);
        if (listener != null)
            listener.doOther(name, xobj);
    }


    /**
     * Begin drawing the specified Form XObject. Always returns false.
     * @param name the name of the resource to draw, or null if the XObject did
     * not appear as a resource
     * @param xobj the XObject
     */
    @Override
    public boolean DoFormBegin(String name, PDFStream xobj) throws IOException, InterruptedException {
        writeXObject(name, xobj);
        if (listener != null)
            listener.doFormBegin(name, xobj);
        // Returning false means the form's own content is not processed by this writer. Only the
        // Do operator referencing it is written.
        return false;
    }

    private void writeXObject(String name, PDFStream xobj) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // A null XObject writes nothing.
        if (xobj != null) {
            String newname = useResource("XObject", name, xobj);
            if (!newname.equals(name)) {
                name = newname;
                setModified(true);
            }
            writeName(name);
            writeLiteral(" Do\n");
        }
    }

    @Override
    public void gs(String name, TypedDictionary egs) throws IOException, InterruptedException {
        if (isSkip())
            return;
        if (egs != null) {
            // A null graphics state dictionary writes nothing.
            String newname = useResource("ExtGState", name, egs);
            if (!newname.equals(name)) {
                name = newname;
                setModified(true);
            }
            writeName(name);
            writeLiteral(" gs\n");
            if (listener != null)
                listener.setExtGState(name, egs);
        }
    }


    /**
     * Set the character spacing.
     * @param charSpace the spacing, in text units, to insert after each character
     */
    @Override
    public void Tc(float charSpace) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(charSpace);
        writeLiteral(" Tc\n");
        if (listener != null)
            listener.setCharSpacing(charSpace);
    }


    /**
     * Set the word spacing.
     * @param wordSpace the spacing, in text units, to insert after each word
     */
    @Override
    public void Tw(float wordSpace) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(wordSpace);
        writeLiteral(" Tw\n");
        if (listener != null)
            listener.setWordSpacing(wordSpace);
    }


    /**
     * Set the horizontal text stretch
     * @param percent the percentage to stretch
     */
    @Override
    public void Tz(float percent) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(percent);
        writeLiteral(" Tz\n");
        if (listener != null)
            listener.setHorizontalScaling(percent);
    }


    /**
     * Set the leading (vertical space between lines of text)
     * @param leading the line spacing, in text units
     */
    @Override
    public void TL(float leading) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(leading);
        writeLiteral(" TL\n");
        if (listener != null)
            listener.setLeading(leading);
    }


    /**
     * Set the text rendering mode
     * @param trmode the rendering mode
     */
    @Override
    public void Tr(int trmode) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(trmode);
        writeLiteral(" Tr\n");
        if (listener != null)
            listener.setTextRenderingMode(trmode);
    }


    /**
     * Set the raise of text
     * @param rise the amount to raise(+ve) or lower(-ve)
     */
    @Override
    public void Ts(float rise) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(rise);
        writeLiteral(" Ts\n");
        if (listener != null)
            listener.setTextRise(rise);
    }


    /**
     * Set the glyph width for a glyph of a Type3 Font.
     * @param wx the x width of the glyph
     * @param wy the y width of the glyph
     */
    @Override
    public void d0(float wx, float wy) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(wx);
        writeSpace();
        writeNumber(wy);
        writeLiteral(" d0\n");
        if (listener != null)
            listener.setGlyphWidth(wx, wy);
    }


    /**
     * Set the glyph width and bounding box for a glyph of a Type3 Font.
     * @param wx the x width of the glyph
     * @param wy the y width of the glyph
     * @param llx the lower-left x coordinate of the bounding box
     * @param lly the lower-left y coordinate of the bounding box
     * @param urx the upper-right x coordinate of the bounding box
     * @param ury the upper-right y coordinate of the bounding box
     */
    @Override
    public void d1(float wx, float wy, float llx, float lly, float urx, float ury) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(wx);
        writeSpace();
        writeNumber(wy);
        writeSpace();
        writeNumber(llx);
        writeSpace();
        writeNumber(lly);
        writeSpace();
        writeNumber(urx);
        writeSpace();
        writeNumber(ury);
        writeLiteral(" d1\n");
        if (listener != null)
            listener.setGlyphWidthAndBounds(wx, wy, llx, lly, urx, ury);
    }


    /**
     * Move to the start of the next line, offset by (x,y)
     */
    @Override
    public void Td(float x, float y) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(x);
        writeSpace();
        writeNumber(y);
        writeLiteral(" Td\n");
        if (listener != null)
            listener.moveText(x, y);
    }


    /**
     * Move to the start of the next line, setting the leading to -y
     */
    @Override
    public void TD(float x, float y) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(x);
        writeSpace();
        writeNumber(y);
        writeLiteral(" TD\n");
        if (listener != null)
            listener.moveTextSetLeading(x, y);
    }


    /**
     * Begin a marked content reference. The tag is some arbitrary string.
     * It is closed by a matching <tt>EMC</tt>.
     * @param tag marks this part of the content stream as a certain kind of tag
     */
    @Override
    public void BMC(String tag) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeName(tag);
        writeLiteral(" BMC\n");
        if (listener != null)
            listener.beginMarkedContent(tag);
    }


    /**
     * Insert a Marked Point. The tag is an arbitrary string identifying the
     * point.
     * @param tag marks this part of the content stream as a certain kind of tag
     */
    @Override
    public void MP(String tag) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeName(tag);
        writeLiteral(" MP\n");
        if (listener != null)
            listener.markPoint(tag);
    }


    /**
     * Insert a Marked Point with a Property List. The tag is an arbitrary
     * string identifying the point.
     * @param tag marks this part of the content stream as a certain kind of tag
     * @param resource the name of the Property List resource, or null if not
     * specified.
     * @param properties the properties, as a TypedDictionary.
     */
    @Override
    public void DP(String tag, String resource, TypedDictionary properties) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // The tag and resource names are each written with a leading '/', so no space is needed
        // between them.
        writeName(tag);
        // Unlike BDC, the resource name here is written as given and not registered with
        // useResource.
        if (resource != null) {
            writeName(resource);
            writeSpace();
        } else {
            writeObject(properties);
        }
        writeLiteral("DP\n");
        if (listener != null)
            listener.markPointWithProperties(tag, resource, properties);
    }


    /**
     * Begin a marked content reference by specifying a tag and a Property
     * List dictionary to get more information about it from. If the resource
     * name is given it is written, otherwise the properties dictionary itself
     * is written. If "properties" is null, then <tt>BMC(tag)</tt> is called
     * instead. It is closed by a matching <tt>EMC</tt>.
     * @param tag the tag type
     * @param resource the name of the Property List resource, or null if not
     * specified.
     * @param properties the properties, as a TypedDictionary.
     */
    @Override
    public void BDC(final String tag, String resource, TypedDictionary properties) throws IOException, InterruptedException {
        // Without properties this degrades to a plain BMC. The skip check then happens inside BMC.
        if (properties == null) {
            BMC(tag);
        } else {
            if (isSkip())
                return;
            writeName(tag);
            if (resource != null) {
                // Only a named property list is registered as a resource. Inline property
                // dictionaries are written as they are.
                String newname = useResource("Properties", resource, properties);
                if (!newname.equals(resource)) {
                    resource = newname;
                    setModified(true);
                }
                writeName(resource);
                writeSpace();
            } else {
                writeObject(properties);
            }
            writeLiteral("BDC\n");
            if (listener != null)
                listener.beginMarkedContentWithProperties(tag, resource, properties);
        }
    }


    /**
     * Close a block of marked content.
     */
    @Override
    public void EMC() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("EMC\n");
        if (listener != null)
            listener.endMarkedContent();
    }


    /**
     * Mark the begining of a "compatibility section". Unknown operators
     * will be ignored until the closing EX is seen.
     */
    @Override
    public void BX() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("BX\n");
        if (listener != null)
            listener.beginCompatibility();
    }


    /**
     * Mark the end of a "compatibility section".
     */
    @Override
    public void EX() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("EX\n");
        if (listener != null)
            listener.endCompatibility();
    }


    /**
     * Set the device flatness.
     */
    @Override
    public void i(float flatness) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeNumber(flatness);
        writeLiteral(" i\n");
        if (listener != null)
            listener.setFlatness(flatness);
    }


    /**
     * Set the rendering intent
     */
    @Override
    public void ri(String intent) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeName(intent);
        writeLiteral(" ri\n");
        if (listener != null)
            listener.setRenderingIntent(intent);
    }


    /**
     * Write the PS operator.
     */
    @Override
    public void PS() throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeLiteral("PS\n");
        if (listener != null)
            listener.postscript();
    }


    /**
     * Insert an inline image
     */
    @Override
    public void BI(PDFImage image) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // Images that cannot be inlined are rejected before any bytes are written.
        if (!image.isInlineable())
            throw new IllegalStateException("Can't write inline image " + image);
        ColorSpace cs = image.getColorSpaceInternal();
        // A colour space whose definition is a plain name can be written directly in the inline
        // image. Any other colour space must be referred to by a resource name.
        if (cs != null && !(cs.getDefinition() instanceof PdfName)) {
            // The engine's existing name for this colour space is tried first. A new resource is
            // registered only when the engine has none, which changes the resource set, so the
            // stream is marked modified.
            String resname = getEngine().getColorSpaceResourceName(cs);
            if (resname == null) {
                resname = useResource("ColorSpace", null, cs);
                setModified(true);
            }
            if (resname == null) {
                throw new IllegalStateException("Can't write inline image " + image + " (no ColorSpace resource)");
            }
            // Records the colour space under the chosen name in the used resources, including when
            // the name came from the engine rather than from useResource.
            String newname = useResource("ColorSpace", resname, cs);
            if (!newname.equals(resname)) {
                resname = newname;
                setModified(true);
            }
            // The image's ColorSpace parameter is swapped for the name only while the inline image
            // is written. It is put back to the ColorSpace object straight after.
            image.setParameter("ColorSpace", PdfName.valueOf(resname));
        }
        image.writeInline(output, true);
        if (cs != null) {
            image.setParameter("ColorSpace", cs);
        }
        if (listener != null)
            listener.inlineImage(image);
    }

    @Override
    public void Tstar(float leading) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // T* takes no operands. The leading is passed only to the listener.
        writeLiteral("T*\n");
        if (listener != null)
            listener.nextLine(leading);
    }

    @Override
    public void squote(float leading, PDFString text) throws IOException, InterruptedException {
        if (isSkip())
            return;
        writeObject(text);
        // The text is written before the operator. The leading is used only by the listener.
        writeLiteral("'\n");
        if (listener != null)
            listener.nextLineShowText(leading, text);
    }

    @Override
    public void dquote(float leading, float charSpace, float wordSpace, PDFString text) throws IOException, InterruptedException {
        if (isSkip())
            return;
        // Word spacing comes before character spacing, the operand order of the " operator. The
        // leading argument is not written and only reaches the listener.
        writeNumber(wordSpace);
        writeSpace();
        writeNumber(charSpace);
        writeObject(text);
        writeLiteral("\"\n");
        if (listener != null)
            listener.nextLineShowTextSpaced(leading, charSpace, wordSpace, text);
    }

    /**
     * Return a resource name that can be used to refer to the object. If
     * the object has been added before, the same name will be returned. Otherwise
     * the requested name is used if no resource of any type has it, else a new
     * one is generated, and the object is added to the list of used resources.
     */
    protected String useResource(final String type, String name, final PdfObject ob) {
        // Lookup is by object identity (==), not equals. Passing the same object again returns the
        // name it was first given. An equal but distinct object is added as a new entry.
        if (ob == null)
            throw new NullPointerException("Object " + type+ "/" + name + " is null");
        // Covers use before init, which is the other place usedResources is created.
        if (usedResources == null)
            usedResources = new TypedDictionary();
        TypedDictionary typeresources = usedResources.getDictionary(type);
        if (typeresources == null)
            usedResources.put(type, typeresources = new TypedDictionary());
        for (Iterator i = typeresources.entryIterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() == ob)
                return (String) entry.getKey();
        }
        // A requested name is kept only if no resource of any type already uses it. Names must be
        // unique across Font, XObject, ColorSpace and the other types, not just within one type.
        for (Iterator i = usedResources.entryIterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() instanceof TypedDictionary) {
                TypedDictionary dict = (TypedDictionary) entry.getValue();
                if (dict.containsKey(name)) {
                    name = null;
                    break;
                }
            }
        }
        // A generated name is the first of R1, R2, R3, … that no type uses. For example, if R1 and
        // R2 are taken (in any type), R3 is returned.
        if (name == null) {
            int index = 1;
            boolean exists;
            do {
                exists = false;
                name = "R" + index;
                for (Iterator i = usedResources.entryIterator(); i.hasNext(); ) {
                    final Map.Entry entry = (Map.Entry) i.next();
                    if (entry.getValue() instanceof TypedDictionary) {
                        TypedDictionary dict = (TypedDictionary) entry.getValue();
                        if (dict.containsKey(name)) {
                            exists = true;
                            break;
                        }
                    }
                }
                index++;
            } while (exists);
        }
        // The object is registered under the returned name, so later writes of the same object
        // reuse it.
        typeresources.put(name, ob);
        return name;
    }


    /**
     * Unlike useResource, stored PDFReference values are resolved before the identity comparison.
     * Returns null when nothing of this type has been recorded.
     */
    String findResourceName(final String type, final PdfObject ob) {
        if (usedResources == null)
            return null;
        final TypedDictionary typeresources = usedResources.getDictionary(type);
        if (typeresources == null)
            return null;
        for (Iterator i = typeresources.entryIterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            PdfObject obj = (PdfObject) entry.getValue();
            if (obj instanceof PDFReference)
                obj = ((PDFReference)obj).resolve();
            if (obj == ob)
                return (String) entry.getKey();
        }
        return null;
    }

}
