/*
 * Declares the callbacks a content-stream processor makes: lifecycle calls around a stream and a
 * page, one method per PDF content operator named after that operator, feature flags, and state
 * methods that each carry one graphics-state parameter. The operator and state methods declare
 * InterruptedException as well as IOException, so an implementation can abandon processing
 * partway. The lifecycle calls declare IOException only, and the feature calls and setEngine
 * declare neither. Operands arrive as Java types: matrices as AffineTransform, text as PDFString
 * or PdfArray, and named resources as a name plus an object.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.List;

/**
 * A handler for the events occurring while a content stream is processed
 */
interface ContentStreamListener {

    public void setEngine(ContentEngine engine);
    public void begin(int mode, ContentEngine.ContentContext ctx, PdfDictionary resources, List<TypedDictionary> originalAnnotations, TypedDictionary pageDictionary) throws IOException;
    public void end(int mode) throws IOException;
    /**
     * Takes the same mode argument as end. Like end, it cannot throw InterruptedException, so
     * finishing a stream cannot itself be interrupted.
     */
    public void endInterrupted(int mode) throws IOException;
    public void finishPage() throws IOException;

    // Path and color ****************************************************************************************************

    public void re(float x, float y, float w, float h) throws IOException, InterruptedException;
    public void m(float x, float y) throws IOException, InterruptedException;
    public void l(float x, float y) throws IOException, InterruptedException;
    public void c(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException, InterruptedException;
    /**
     * PDF v takes its first control point from the current point, which is why only the second
     * control point and the end point are passed.
     */
    public void v(float x2, float y2, float x3, float y3) throws IOException, InterruptedException;
    /**
     * PDF y uses the end point as the second control point, so only the first control point and
     * the end point are passed.
     */
    public void y(float x1, float y1, float x3, float y3) throws IOException, InterruptedException;
    public void h() throws IOException, InterruptedException;
    /**
     * The strokeOp flag folds each stroking/nonstroking operator pair into one method, as with RG
     * and rg, G and g, K and k, SC and sc, SCN and scn, and CS and cs.
     */
    public void rg(float[] x, boolean strokeOp) throws IOException, InterruptedException;
    public void g(float[] x, boolean strokeOp) throws IOException, InterruptedException;
    public void k(float[] x, boolean strokeOp) throws IOException, InterruptedException;
    public void sc(float[] vals, boolean strokeOp) throws IOException, InterruptedException;
    public void scn(String s, PdfObject num, float[] vals, boolean strokeOp) throws IOException, InterruptedException;
    public void sh(String name, PdfObject shading) throws IOException, InterruptedException;
    public void cs(String name, ColorSpace2 newColorSpace, boolean strokeOp) throws IOException, InterruptedException;
    /**
     * The close flag tells PDF s (close, then stroke) apart from S. In the same way, f and W take
     * evenOdd for f* and W*, and b combines both flags for B, B*, b and b*.
     */
    public void s(boolean close) throws IOException, InterruptedException;
    public void f(boolean evenOdd) throws IOException, InterruptedException;
    public void b(boolean close, boolean evenOdd) throws IOException, InterruptedException;
    public void n() throws IOException, InterruptedException;
    /**
     * In PDF, a clip set by W takes effect only after the next path-painting operator, typically
     * n, so W alone does not yet change the clip.
     */
    public void W(boolean evenOdd) throws IOException, InterruptedException;

    // Line **************************************************************************************************************

    public void w(float width) throws IOException, InterruptedException;
    /**
     * A dash array of [3 2] with phase 0 draws 3 units on and 2 off. Phase 1 starts 1 unit into
     * that pattern, and an empty array gives a solid line.
     */
    public void d(float[] dotArray, float phase) throws IOException, InterruptedException;

    // Graphics **********************************************************************************************************

    public void q() throws IOException, InterruptedException;
    public void Q() throws IOException, InterruptedException;
    /**
     * PDF defines the values 0, 1 and 2 for miter, round and bevel joins here, and for butt, round
     * and projecting caps in J. The raw integer is passed on.
     */
    public void j(int t) throws IOException, InterruptedException;
    public void J(int t) throws IOException, InterruptedException;
    public void M(float m) throws IOException, InterruptedException;
    /**
     * A PDF matrix [a b c d e f] fits AffineTransform's six-value constructor in the same order.
     * For example, cm 1 0 0 1 10 20 is a translation by (10, 20).
     */
    public void cm(AffineTransform at) throws IOException, InterruptedException;

    // Text **************************************************************************************************************

    public void BT() throws IOException, InterruptedException;
    public void ET(boolean inEX) throws IOException, InterruptedException;
    public void Tm(AffineTransform at) throws IOException, InterruptedException;
    public void Tf(String fontname, float size, PDFFont font) throws IOException, InterruptedException;
    public void Tj(PDFString ps) throws IOException, InterruptedException;
    /**
     * TJ receives the whole array of strings and numbers. Each number shifts the next glyph by
     * -n/1000 of the font size, so -250 at size 12 adds 3 units of space.
     */
    public void TJ(PdfArray pa) throws IOException, InterruptedException;
    /**
     * PDF T* has no operands and moves down by the current leading, so the leading value is handed
     * over directly.
     */
    public void Tstar(float leading) throws IOException, InterruptedException;
    /**
     * PDF ' behaves as T* followed by Tj on the string.
     */
    public void squote(float horizontalScaling, PDFString ps) throws IOException, InterruptedException;
    /**
     * PDF " sets word spacing and character spacing, then behaves as '.
     */
    public void dquote(float spacing, float leading, float horizontalScaling, PDFString ps) throws IOException, InterruptedException;

    // XObject and graphics state ****************************************************************************************

    public void DoOther(String name, PDFStream stream) throws IOException, InterruptedException;
    /**
     * Form XObjects for PDF Do come here; any other XObject goes to DoOther. DoFormEnd later
     * receives the same name and form.
     */
    public boolean DoFormBegin(String name, PDFStream form) throws IOException, InterruptedException;
    public void DoFormEnd(String name, PDFStream form, boolean t3) throws IOException, InterruptedException;
    public void gs(String name, TypedDictionary newState) throws IOException, InterruptedException;
    /**
     * Differs from gs by also carrying the key string taken from newState.
     */
    public void gsKeyUnknown(String name, TypedDictionary newState, String key) throws IOException, InterruptedException;

    // TextState *********************************************************************************************************

    public void Tc(float spacing) throws IOException, InterruptedException;
    public void Tw(float spacing) throws IOException, InterruptedException;
    public void Tz(float scaling) throws IOException, InterruptedException;
    public void TL(float leading) throws IOException, InterruptedException;
    /**
     * PDF text rendering modes run from 0 to 7. Mode 3 draws nothing, and modes 4 to 7 also add
     * the text to the clip.
     */
    public void Tr(int mode) throws IOException, InterruptedException;
    public void Ts(float rise) throws IOException, InterruptedException;

    // Type3 **************************************************************************************************************

    public void d0(float wx, float wy) throws IOException, InterruptedException;
    /**
     * In a Type 3 glyph, PDF d1 gives the width plus a bounding box from (bx1, by1) to (bx2, by2),
     * while d0 gives the width only.
     */
    public void d1(float wx, float wy, float bx1, float by1, float bx2, float by2) throws IOException, InterruptedException;

    public void Td(float tx, float ty) throws IOException, InterruptedException;
    /**
     * PDF TD also sets the leading to -ty, so TD 0 -14 leaves a leading of 14.
     */
    public void TD(float tx, float ty) throws IOException, InterruptedException;
    public void BMC(String tag) throws IOException, InterruptedException;
    public void MP(String tag) throws IOException, InterruptedException;
    public void DP(String tag, String subtype, TypedDictionary propsDict) throws IOException, InterruptedException;
    /**
     * In PDF, the properties for BDC and DP may be an inline dictionary or a name looked up in the
     * Properties resources.
     */
    public void BDC(String tag, String subtype, TypedDictionary propsDict) throws IOException, InterruptedException;
    public void EMC() throws IOException, InterruptedException;
    /**
     * In PDF, BX and EX bracket a section whose unrecognized operators are to be ignored. unknown
     * receives the text of any operator not otherwise handled.
     */
    public void BX() throws IOException, InterruptedException;
    public void EX() throws IOException, InterruptedException;
    /**
     * PDF flatness ranges from 0 to 100, where 0 means the device default.
     */
    public void i(float flatness) throws IOException, InterruptedException;
    public void ri(String intent) throws IOException, InterruptedException;
    public void PS() throws IOException, InterruptedException;
    /**
     * A whole PDF inline image, written as BI, ID and EI, arrives as one PDFImage.
     */
    public void BI(PDFImage gii) throws IOException, InterruptedException;

    public void unknown(String op) throws IOException, InterruptedException;
    public void feature(OutputProfile.Feature f);
    public void clearFeature(OutputProfile.Feature f);
    /**
     * These set, clear and query one feature flag without declaring any checked exception.
     */
    public boolean isFeatureSet(OutputProfile.Feature f);

    // State *************************************************************************************************************

    public void stateBlendMode(String tag, boolean fillOp) throws IOException, InterruptedException;
    public void statePattern(boolean cs, String s, PdfObject pattern) throws IOException, InterruptedException;
    public void stateFont(String s, float size, PDFFont font) throws IOException, InterruptedException;
    public void stateColorComponents(float[] color, boolean fillOp) throws IOException, InterruptedException;
    public void stateAlpha(float alpha, boolean fillOp) throws IOException, InterruptedException;
    public void stateColorSpace(ColorSpace2 cs, boolean fillOp, boolean specifiedNumComponents) throws IOException, InterruptedException;
    public void stateCharSpacing(float value) throws IOException, InterruptedException;
    public void stateWordSpacing(float value) throws IOException, InterruptedException;
    public void stateTextHorizontalScaling(float value) throws IOException, InterruptedException;
    public void stateTextLeading(float value) throws IOException, InterruptedException;
    public void stateTextKnockout(boolean value) throws IOException, InterruptedException;
    public void stateTextRenderMode(int mode) throws IOException, InterruptedException;
    public void stateTextRise(float value) throws IOException, InterruptedException;
    public void stateTextMatrix(AffineTransform matrix) throws IOException, InterruptedException;
    public void stateTransform(AffineTransform matrix) throws IOException, InterruptedException;
    public void stateLineWidth(float value) throws IOException, InterruptedException;
    public void stateClip() throws IOException, InterruptedException;
    public void stateLineCap(int value) throws IOException, InterruptedException;
    public void stateLineJoin(int value) throws IOException, InterruptedException;
    public void stateMiterLimit(float value) throws IOException, InterruptedException;
    public void stateLineDash(float[] array, float phase) throws IOException, InterruptedException;
    public void stateOverprint(boolean combined, boolean fillOp) throws IOException, InterruptedException;
    /**
     * PDF overprint mode is 0 or 1.
     */
    public void stateOverprintMode(int value) throws IOException, InterruptedException;
    public void stateFlatness(float value) throws IOException, InterruptedException;
    public void stateFlatnessTolerance(float value) throws IOException, InterruptedException;
    public void stateRenderingIntent(String ri) throws IOException, InterruptedException;
    public void stateUnderColorRemovalFunction(PdfObject value, boolean exists) throws IOException, InterruptedException;
    public void stateBlackGenerationFunction(PdfObject value, boolean exists) throws IOException, InterruptedException;
    public void stateHalftoneDictionary(PdfObject value) throws IOException, InterruptedException;
    public void stateHalftoneOrigin(float x, float y) throws IOException, InterruptedException;
    public void stateBlackPointCompensation(String mode) throws IOException, InterruptedException;
    public void stateTransferFunction(PdfObject value, boolean rgb) throws IOException, InterruptedException;
    public void stateStrokeAdjustment(boolean mode) throws IOException, InterruptedException;
    public void stateAlphaIsSource(boolean mode) throws IOException, InterruptedException;
    public void stateSmoothnessTolerance(float value) throws IOException, InterruptedException;
    public void stateSoftMask(TypedDictionary sm) throws IOException, InterruptedException;
    /**
     * Each receives the state before the change and the state replacing it, so an implementation
     * sees both sides of a q or Q.
     */
    public void statePush(ContentEngine.GraphicsState state, ContentEngine.GraphicsState newState) throws IOException, InterruptedException;
    public void statePop(ContentEngine.GraphicsState state, ContentEngine.GraphicsState newState) throws IOException, InterruptedException;
}
