/*
 * Supplies empty default bodies for the content-stream listener callbacks, so a subclass overrides
 * only the operators and state notifications it needs. The engine passed to setEngine is kept, and
 * getState reads the current graphics state from it, so setEngine must run before getState. The
 * text operators T*, ' and " are the only defaults with behaviour: they are rewritten as calls on
 * this to Td, Tc, Tw and Tj, so a subclass that overrides those also sees the combined operators.
 * DoFormBegin answers true and isFeatureSet answers false by default.
 */
package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.List;

/**
 * Abstract although it declares no abstract methods; an instance does nothing on its own beyond
 * holding the engine.
 */
abstract class ContentProcessorAdapter implements ContentStreamListener {

	/**
	 * Null until setEngine is called; nothing else here assigns it, so getState throws
	 * NullPointerException before then.
	 */
	private ContentEngine engine;

	@Override
	public void setEngine(ContentEngine engine) {
		this.engine = engine;
	}
	
	public ContentEngine getEngine() {
		return engine;
	}
	
	/**
	 * Final, so every subclass reads state the same way: straight from the engine's current
	 * graphics state rather than from anything stored in this class.
	 */
	public final ContentEngine.GraphicsState getState() {
		return engine.getCurrentState();
	}

	/**
	 * This and the per-operator callbacks below have empty bodies, so an operator that reaches a
	 * method a subclass did not override is ignored without error.
	 */
	@Override
	public void finishPage() throws IOException {
	}
	
	// Path Construction
	
	@Override
	public void re(float x, float y, float w, float h) throws IOException, InterruptedException {
	}

	@Override
	public void m(float x, float y) throws IOException, InterruptedException {
	}

	@Override
	public void l(float x, float y) throws IOException, InterruptedException {
	}

	@Override
	public void c(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException, InterruptedException {
	}

	@Override
	public void v(float x2, float y2, float x3, float y3) throws IOException, InterruptedException {
	}

	@Override
	public void y(float x1, float y1, float x3, float y3) throws IOException, InterruptedException {
	}
	
	/**
	 * No construction default forwards to another, so a subclass tracking paths must override each
	 * construction operator it needs.
	 */
	@Override
	public void h() throws IOException, InterruptedException {
	}
	
	// Color Operators
	
	@Override
	public void rg(float[] f, boolean stroke) throws IOException, InterruptedException {
	}

	@Override
	public void g(float[] f, boolean stroke) throws IOException, InterruptedException {
	}

	@Override
	public void k(float[] f, boolean stroke) throws IOException, InterruptedException {
	}

	@Override
	public void sc(float[] f, boolean stroke) throws IOException, InterruptedException {
	}

	@Override
	public void scn(String name, PdfObject pdfobj, float[] f, boolean stroke) throws IOException, InterruptedException {
	}

	@Override
	public void sh(String name, PdfObject pdfobj) throws IOException, InterruptedException {
	}

	/**
	 * Both the resource name and the ColorSpace2 object are passed; stroke separates stroking from
	 * non-stroking, as with the other color operators.
	 */
	@Override
	public void cs(String csname, ColorSpace2 cs, boolean stroke) throws IOException, InterruptedException {
	}
	
	// Path Painting
	
	@Override
	public void s(boolean fill) throws IOException, InterruptedException {
	}

	@Override
	public void f(boolean evenodd) throws IOException, InterruptedException {
	}

	@Override
	public void b(boolean fill, boolean evenodd) throws IOException, InterruptedException {
	}

	@Override
	public void n() throws IOException, InterruptedException {
	}

	/**
	 * Clipping is reported separately from painting; evenodd carries the winding rule.
	 */
	@Override
	public void W(boolean evenodd) throws IOException, InterruptedException {
	}
	
	// Form/Image Handling
	
	@Override
	public boolean DoFormBegin(String name, PDFStream form) throws IOException, InterruptedException {
		// The default answer is true; GlyphFilterWriter gives the same answer after pushing its
		// own font level, which DoFormEnd then pops.
		return true;
	}

	@Override
	public void BI(PDFImage im) throws IOException, InterruptedException {
	}

	/**
	 * The interrupted flag is ignored here, as ET ignores its own flag.
	 */
	@Override
	public void DoFormEnd(String name, PDFStream form, boolean interrupted) throws IOException, InterruptedException {
	}

	@Override
	public void DoOther(String name, PDFStream other) throws IOException, InterruptedException {
	}
	
	// BT/ET
	
	@Override
	public void BT() throws IOException, InterruptedException {
	}

	@Override
	public void ET(boolean interrupted) throws IOException, InterruptedException {
	}
	
	// Text Positioning
	
	@Override
	public void Td(float x, float y) throws IOException, InterruptedException {
	}

	@Override
	public void TD(float x, float y) throws IOException, InterruptedException {
	}

	@Override
	public void Tm(AffineTransform at) throws IOException, InterruptedException {
	}

	/**
	 * T* is expressed as a relative move so that a subclass overriding only Td gets it too: with a
	 * leading of 12 this becomes Td(0, -12).
	 */
	@Override
	public void Tstar(float leading) throws IOException, InterruptedException {
		this.Td(0, -leading);
	}
	
	// Font
	
	@Override
	public void Tf(String fontname, float size, PDFFont font) throws IOException, InterruptedException {
	}

	@Override
	public void Tc(float charSpacing) throws IOException, InterruptedException {
	}

	@Override
	public void Tw(float wordSpacing) throws IOException, InterruptedException {
	}

	@Override
	public void Tz(float scale) throws IOException, InterruptedException {
	}

	@Override
	public void TL(float leading) throws IOException, InterruptedException {
	}

	@Override
	public void Tr(int rendermode) throws IOException, InterruptedException {
	}

	@Override
	public void Ts(float rise) throws IOException, InterruptedException {
	}
	
	// Show Text
	
	@Override
	public void Tj(PDFString str) throws IOException, InterruptedException {
	}

	@Override
	public void TJ(PdfArray arr) throws IOException, InterruptedException {
	}

	/**
	 * Runs the " operator as its parts, setting the spacings before the text is shown: word
	 * spacing from a_w, character spacing from a_c, a move down by a_t, then Tj.
	 */
	@Override
	public void dquote(float a_t, float a_c, float a_w, PDFString str) throws IOException, InterruptedException {
		this.Tw(a_w);
		this.Tc(a_c);
		// Moves through Td directly rather than Tstar, so a subclass overriding only Tstar does
		// not affect this path; with a_t of 10 the move is Td(0, -10).
		this.Td(0, -a_t);
		this.Tj(str);
	}

	@Override
	public void squote(float a_t, PDFString str) throws IOException, InterruptedException {
		// The same line move as dquote without the spacing changes, also bypassing Tstar.
		this.Td(0, -a_t);
		this.Tj(str);
	}
	
	// Type 3 Glyphs
	
	@Override
	public void d0(float wx, float wy) throws IOException, InterruptedException {
	}
	
	@Override
	public void d1(float wx, float wy, float llx, float lly, float urx, float ury) throws IOException, InterruptedException {
	}

	// Graphics State
	
	@Override
	public void q() throws IOException, InterruptedException {
	}

	/**
	 * q and Q hold no state in this class; a subclass that keeps its own stack, as
	 * GlyphFilterWriter does, overrides both, and statePush and statePop below receive the new and
	 * previous state.
	 */
	@Override
	public void Q() throws IOException, InterruptedException {
	}
	
	@Override
	public void w(float w) throws IOException, InterruptedException {
	}

	@Override
	public void d(float array[], float offset) throws IOException, InterruptedException {
	}
	
	@Override
	public void j(int lj) throws IOException, InterruptedException {
	}

	@Override
	public void J(int lc) throws IOException, InterruptedException {
	}

	@Override
	public void M(float lm) throws IOException, InterruptedException {
	}

	/**
	 * The matrix arrives as an AffineTransform; stateTransform below is a separate notification
	 * and also defaults to nothing.
	 */
	@Override
	public void cm(AffineTransform t) throws IOException, InterruptedException {
	}

	@Override
	public void i(float flatness) throws IOException, InterruptedException {
	}

	@Override
	public void ri(String ri) throws IOException, InterruptedException {
	}
	
	// Marked Content
	
	@Override
	public void BMC(String tag) throws IOException, InterruptedException {
	}

	@Override
	public void MP(String tag) throws IOException, InterruptedException {
	}

	@Override
	public void DP(String tag, String propreference, TypedDictionary prop) throws IOException, InterruptedException {
	}

	@Override
	public void BDC(String tag, String propreference, TypedDictionary prop) throws IOException, InterruptedException {
	}

	@Override
	public void EMC() throws IOException, InterruptedException {
	}
	
	// PostScript Compatibility
	
	@Override
	public void BX() throws IOException, InterruptedException {
	}

	@Override
	public void EX() throws IOException, InterruptedException {
	}

	@Override
	public void PS() throws IOException, InterruptedException {
	}

	/**
	 * Operators reported as unknown arrive by name; the default ignores them and throws nothing.
	 */
	@Override
	public void unknown(String operator) throws IOException, InterruptedException {
	}
	
	@Override
	public void feature(OutputProfile.Feature feature) {
	}

	@Override
	public void clearFeature(OutputProfile.Feature feature) {
	}

	/**
	 * Since the default feature and clearFeature record nothing, this reports false for any
	 * feature; a subclass tracking features must override all three together.
	 */
	@Override
	public boolean isFeatureSet(OutputProfile.Feature feature) {
		return false;
	}

	/**
	 * begin receives the context, standard fonts, jobs and defaults for a content stream of the
	 * given type; end and endInterrupted take the same type, and none of the three does anything
	 * here.
	 */
	@Override
	public void begin(int type, ContentEngine.ContentContext context, PdfDictionary stdfonts, List<TypedDictionary> jobs, TypedDictionary defaults) throws IOException {
	}
	
	@Override
	public void end(int type) throws IOException {
	}
	
	@Override
	public void endInterrupted(int type) throws IOException {
	}
	
	/**
	 * The state callbacks from here on report individual graphics-state values, one per method;
	 * they are separate from the operators above, so overriding w does not catch a value delivered
	 * through stateLineWidth.
	 */
	@Override
	public void stateBlendMode(String b_mode, boolean set) throws IOException, InterruptedException {
	}
	
	@Override
	public void statePattern(boolean patternIsStroking, String name, PdfObject pdfobj) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateFont(String fonName, float fonSize, PDFFont font) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateColorComponents(float c[], boolean isStroking) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateAlpha(float alpha, boolean isStroking) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateColorSpace(ColorSpace2 cs, boolean isStroking, boolean set) throws IOException, InterruptedException {
	}

	@Override
	public void stateCharSpacing(float char_spacing) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateWordSpacing(float word_spacing) throws IOException, InterruptedException {
	}

	@Override
	public void stateTextHorizontalScaling(float horz_scaling) throws IOException, InterruptedException {
	}

	@Override
	public void stateTextLeading(float text_leading) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateTextKnockout(boolean val) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateTextRenderMode(int render_mode) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateTextRise(float text_rise) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateTextMatrix(AffineTransform textTransform) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateTransform(AffineTransform tx) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateLineWidth(float line_width) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateClip() throws IOException, InterruptedException {
	}
	
	@Override
	public void stateLineCap(int line_cap) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateLineJoin(int line_join) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateMiterLimit(float miter_limit) throws IOException, InterruptedException {
	}

	@Override
	public void stateLineDash(float array[], float offset) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateOverprint(boolean value, boolean isStroking) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateOverprintMode(int mode) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateFlatness(float flatness) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateFlatnessTolerance(float flatness) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateRenderingIntent(String intent) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateUnderColorRemovalFunction(PdfObject pdfobj, boolean isStroke) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateBlackGenerationFunction(PdfObject pdfobj, boolean isStroke) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateHalftoneDictionary(PdfObject pdfobj) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateHalftoneOrigin(float x, float y) throws IOException, InterruptedException {
	}

	@Override
	public void stateBlackPointCompensation(String bpc) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateTransferFunction(PdfObject pdfobj, boolean isStroke) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateStrokeAdjustment(boolean strokeadj) throws IOException, InterruptedException {
	}

	@Override
	public void stateAlphaIsSource(boolean alphaissource) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateSmoothnessTolerance(float tolerance) throws IOException, InterruptedException {
	}
	
	@Override
	public void gsKeyUnknown(String key, TypedDictionary dictionary, String spec) throws IOException, InterruptedException {
	}
	
	@Override
	public void gs(String gsName, TypedDictionary dictionary) throws IOException, InterruptedException {
	}
	
	/**
	 * Both states are passed, so a subclass can compare them without keeping its own copy;
	 * statePop below receives the same pair.
	 */
	@Override
	public void statePush(ContentEngine.GraphicsState newstate, ContentEngine.GraphicsState prevstate) throws IOException, InterruptedException {
	}
	
	@Override
	public void statePop(ContentEngine.GraphicsState newstate, ContentEngine.GraphicsState prevstate) throws IOException, InterruptedException {
	}
	
	@Override
	public void stateSoftMask(TypedDictionary mask) throws IOException, InterruptedException {
	}
}
