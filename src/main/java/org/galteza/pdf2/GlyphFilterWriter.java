/*
 * Rewrites a content stream so that text operators reach ContentWriter while path, painting,
 * color, line-style, image and graphics-state-dictionary operators are swallowed, and render mode
 * is forwarded only for mode 3. A stack of FontState levels follows q/Q and form nesting, and Tf
 * records the font on the top level. TJ walks each string with that font's GlyphLookup, drops the
 * codes whose glyph is not kept, reports the rest to the font through useGlyph and writes the
 * rebuilt array. Tj, ' and " all funnel into TJ.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.galteza.util.FastByteArrayOutputStream;

/**
 * Writes only the text of a content stream, removing glyphs that the
 * current font does not keep.
 */
class GlyphFilterWriter extends ContentWriter {
	
	/**
	 * One level per save; only the font is tracked, and it stays null until a Tf sets it.
	 */
	static class FontState {
		PDFFont font;
	}
	private OutputProfile profile2;
	/**
	 * Starts with one level; pushState and popState keep its depth in step with q/Q and form
	 * nesting, and currentState reads the last level.
	 */
	private ArrayList<FontState> states;
	
	/**
	 * Builds its own ContentEngine over dr with one PageProcessor, active from the start, then
	 * passes engine and profile to init; mainr becomes usedResources.
	 */
	GlyphFilterWriter(OutputProfiler profiler, OutputStream out, TypedDictionary mainr, DocumentResources dr, PDFPage page) {
		setOutput(out);
		this.usedResources = mainr;
		states = new ArrayList<FontState>();
		states.add(new FontState());
		ContentEngine engine = new ContentEngine(dr);
		// The filtered content gets its own profile, carrying over only the RealOverflow14 restriction
		profile2 = new OutputProfile(OutputProfile.Default);
		if (profiler.getTargetProfile().isDenied(OutputProfile.Feature.RealOverflow14))
			profile2.denyFeature(OutputProfile.Feature.RealOverflow14);
		PageProcessor proc2 = new PageProcessor(profile2, page);
		engine.addProcessor(proc2);
		proc2.setActive(true);
		init(engine, profile2);
	}
	
	OutputProfile getProfile() {
		return profile2;
	}
	
	FontState currentState() {
		return states.get(states.size()-1);
	}
	
	/**
	 * The new level inherits the enclosing font, so text after q without a Tf still uses the font
	 * that was current.
	 */
	void pushState() {
		FontState state = new FontState();
		state.font = currentState().font;
		states.add(state);
	}

	/**
	 * Discards the top level, which brings back the enclosing font; a pop on the only remaining
	 * level empties the list, and currentState then throws.
	 */
	void popState() {
		states.remove(states.size()-1);
	}

	@Override
	public void q() throws IOException, InterruptedException {
		pushState();
		super.q();
	}

	@Override
	public void Q() throws IOException, InterruptedException {
		popState();
		super.Q();
	}

	// Overridden graphics functions to allow nothing through. Well, we do need Tr, but
	// only then to pass mode 3
	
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
	
	@Override
	public void h() throws IOException, InterruptedException {
	}
	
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

	@Override
	public void cs(String csname, ColorSpace2 cs, boolean stroke) throws IOException, InterruptedException {
	}
	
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

	@Override
	public void W(boolean evenodd) throws IOException, InterruptedException {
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

	@Override
	public void gs(String gsName, TypedDictionary dictionary) throws IOException, InterruptedException {
	}

	@Override
	public void gsKeyUnknown(String key, TypedDictionary dictionary, String spec) throws IOException, InterruptedException {
	}

	@Override
	public void Tr(int rendermode)  throws IOException, InterruptedException {
		try {
	  		// Only render mode 3 is passed on to ContentWriter; any other value, such as 0 or 2,
	  		// writes nothing.
	  		switch(rendermode) {
				case 3:
					super.Tr(rendermode);
					break;
			}
		}
		catch(IOException ioe) {
			throw wrapException(ioe);
  		}
	}
	
	@Override
	public void i(float flatness) throws IOException, InterruptedException {
	}

	@Override
	public void ri(String ri) throws IOException, InterruptedException {
	}
	
	@Override
	public void PS() throws IOException, InterruptedException {
	}
	
	@Override
	public void BI(PDFImage im) throws IOException, InterruptedException {
	}

	@Override
	public void DoOther(String name, PDFStream stream) throws IOException, InterruptedException {
	}

	// A form saves and restores the font state, as q and Q do.
	
	@Override
	public boolean DoFormBegin(String name, PDFStream stream) throws IOException, InterruptedException {
		// Returns true after pushing; DoFormEnd pops whatever its flag says, so the depth stays
		// matched.
		pushState();
		return true;
	}

	@Override
	public void DoFormEnd(String name, PDFStream stream, boolean ok) throws IOException, InterruptedException {
		popState();
	}
	
	// Track the current font so the glyphs shown by TJ can be checked against it.

	@Override
	public void Tf(String name, float a_fontSize, PDFFont font) throws IOException, InterruptedException {
		// Stored before writing, so later TJ calls on this level use it; levels pushed earlier and
		// still open below keep their own font.
		currentState().font = font;
		super.Tf(name, a_fontSize, font);
	}
	
	// Remove the glyphs that the font drops from the shown text.

	@Override
	public void TJ(PdfArray array) throws IOException, InterruptedException {
		PDFFont font = currentState().font;
		// With no font set, the whole TJ is dropped and nothing is written.
		if (font == null)
			return;
		GlyphLookup lookup = font.getGlyphLookup();
	
		PdfArray newarray = new PdfArray(array.length());
		for (int k = 0 ; k < array.length(); k++) { 
			PdfObject o1 = array.get(k);
			// Kerning numbers are copied unchanged, so spacing adjustments stay even when the
			// glyphs around them are removed.
			if (o1 instanceof PdfNumber) {
				newarray.add(o1);
				continue;
			}
			PDFString cdata = (PDFString) o1;
			FastByteArrayOutputStream out2 = new FastByteArrayOutputStream();
			byte[] newbuf = cdata.getBytes();
			int newlen = newbuf.length;
			int n2;
			for (int off2 = 0; off2 < newlen; off2 += n2) {
				int code = 0;
				n2 = 0;
				boolean ok = false;
				int oldsize = out2.size();
				// Read bytes until they make up a complete character code
				do {
					out2.write(newbuf[off2+n2]);
					code = (code<<8) + (newbuf[off2+n2] & 0xff);
					// isCompleteCode gets the code so far and its byte count; for bytes 0x01 then
					// 0x02, code goes 1 then (1<<8)+2 = 258, with n2 = 2 if the lookup completes
					// there.
					ok = lookup.isCompleteCode(code, ++n2);
				} while(!ok && off2+n2<newlen);
				// When the string ends before a complete code, the code becomes 0 and the step
				// length comes from getCodeLength instead of the bytes read.
				if (!ok) {
					code = 0;
					n2 = lookup.getCodeLength(newbuf, off2);
				}
				
				int gid = lookup.getGlyph(code);
				if (isGlyphDropped(gid, font)) {
					// Shrinking out2 back to oldsize erases exactly the bytes written for this
					// code.
					out2.setSize(oldsize);
					continue;
				}
				font.useGlyph(gid);
			}
			// A string whose glyphs were all dropped is left out instead of being written empty.
			if (out2.size()>0) 
				newarray.add(new PDFString(out2.toByteArray()));
		}
		super.TJ(newarray);
	}

	private static boolean isGlyphDropped(int gid, PDFFont font) {
		// Embedded fonts decide by their retained set; for any other font only a negative glyph id
		// counts as dropped.
		return (font instanceof EmbeddedFont) ?
			(! ((EmbeddedFont)font).isGlyphRetained(gid)) :
			(gid < 0);
	}

	@Override
	public void Tj(PDFString str)  throws IOException, InterruptedException {
		PdfArray arr = new PdfArray(1);
		arr.add(str);
		TJ(arr);
	}

	@Override
	public void squote(float a_t, PDFString str) throws IOException, InterruptedException {
		// Goes through Tstar rather than Td, so whatever Tstar does in this writer applies to ' as
		// well.
		this.Tstar(a_t);
		this.Tj(str);		
	}

	@Override
	public void dquote(float a_t, float a_w, float a_c, PDFString str) throws IOException, InterruptedException {
		// Sets spacing with Tw and Tc from the values received under those names, before the line
		// move and the filtered text.
		this.Tw(a_w);	
		this.Tc(a_c);
		this.Tstar(a_t);
		this.Tj(str);
	}
	
	private static IOException wrapException(IOException ioe) {
		return ioe;
	}
}
