/*
 * Builds a PDF Type 1 font dictionary from AFM metrics, and can embed a PFB or PFA font program as
 * a compressed FontFile stream. The constructor first parses the AFM. That fills the
 * FontDescriptor and the per-glyph arrays, which are indexed by a CID assigned from each line's
 * position. It also fills the kerning table, keyed by a packed CID pair, and sets the font
 * encoding. The font file is embedded only after that. The metric getters read the arrays and
 * fields filled during parsing. loadFontFile later parses the embedded stream at most once,
 * caching either the result or a failure marker.
 */
package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.SparseArrayInt;

/**
 * <p>A Type 1 font, read from an AFM metrics file and optionally embedding
 * a PFB or PFA font file.</p>
 */

public final class Type1Font extends PDFFont {

    /**
     * Uses the Adobe glyph list (AGL) as the glyph-name-to-Unicode mapping.
     */
    public Type1Font(InputStream afm, InputStream pfb) throws IOException {
        this(afm,pfb,AGL);
    }
    
    /**
     * parseMetrics must run before the BaseFont put, because it stores the FontName that BaseFont
     * copies. kerningPairs must exist before parsing, because KPX lines are written into it. When
     * pfb is null no FontFile entry is added, so isEmbedded returns false.
     */
    public Type1Font(InputStream afm, InputStream pfb, Map<?,?> encoding) throws IOException {
        kerningPairs = new SparseArrayInt(512, 0.75f);
        TypedDictionary td = new TypedDictionary("FontDescriptor");
        td.prepareForWrite();
        // Starts empty; a later Notice or EncodingScheme line in the AFM replaces it.
        notice = "";

        parseMetrics(afm, td, encoding);
        put("Subtype", PdfName.valueOf("Type1"));
        put("BaseFont", td.get("FontName"));
        put("FontDescriptor", td);
        if (pfb != null)
            td.put("FontFile", readFontFile(pfb));
        finishInit();
    }

    /*
     * Glyph metrics, indexed by CID
     */
    @Override int getCIDBottom(int cid) { return bottoms[cid]; }
    /**
     * The arrays have glyphCount entries. CID 0, and the CID of any metric line that was skipped,
     * keep zero metrics.
     */
    @Override int getCIDTop(int cid) { return tops[cid]; }
    @Override int getCIDWidth(int cid) { return widths[cid]; }
    /**
     * The bounds check comes before the lookup so a CID outside the font cannot form a key
     * belonging to another pair. The key is cid1 shifted left by 16 plus cid2; for example CIDs 3
     * and 7 give 3*65536+7 = 196615, the same packing parseMetrics uses when storing KPX values.
     */
    @Override int getCIDKerning(int cid1, int cid2) {
        if (cid1<0 || cid1>=glyphCount || cid2<0 || cid2>=glyphCount)
            throw new ArrayIndexOutOfBoundsException("CID "+cid1+" or "+cid2+" outside range 0-"+(glyphCount-1));
        return kerningPairs.get((cid1<<16)+cid2); 
    }

    /**
     * Returns a good default leading value for this font.
     */
    @Override
    public float getDefaultLeading() { return 1.2f; }

    /**
     * Returns the subscript offset (below baseline) for this font.
     */
    @Override
    public float getSubscriptPosition() { return -0.22f; }

    /**
     * Returns the superscript offset (above baseline) for this font.
     */
    @Override
    public float getSuperscriptPosition() { return 0.7f; }

    /**
     * Returns the subscript size for this font relative to the base size.
     */
    @Override
    public float getSubscriptSize() { return 0.7f; }

    /**
     * Returns the strikeout thickness for this font.
     */
    @Override
    public float getStrikeoutThickness() { return strikeoutThickness; }

    /**
     * Returns the strikeout position for this font.
     */
    @Override
    public float getStrikeoutPosition() { return 0.26f; }

    /**
     * Returns the underline thickness for this font.
     */
    @Override
    public float getUnderlineThickness() { return strikeoutThickness; }

    /**
     * Returns the underline position for this font.
     */
    @Override
    public float getUnderlinePosition() { return underlinePosition; }

    /**
     * Returns the ascender for this font.
     */
    @Override
    public float getAscender() { return ascender /1000f; }

    /**
     * Returns the descender for this font.
     */
    @Override
    public float getDescender() { return descender /1000f; }

    /**
     * Returns the xheight for this font.
     */
    @Override
    public float getXHeight() { return xHeight /1000f; }

    /**
     * Returns the capheight for this font.
     */
    @Override
    public float getCapHeight() { return capHeight /1000f; }

    /**
     * Returns true if this font is a monospace font
     */
    @Override
    public boolean isMonospace() { return monospace; }

    /**
     * Returns true if this font is an italic or oblique font,
     * i.e. its ItalicAngle is not zero.
     */
    @Override
    public boolean isItalic() { return getDictionary("FontDescriptor").getNumber("ItalicAngle").floatValue()!=0; }

    /**
     * Returns true if this is a bold font
     */
    @Override
    public boolean isBold() { return bold; }

    /**
     * Returns true if this is a serif font
     */
    @Override
    public boolean isSerif() { return true; }

    /**
     * Returns true if this font is embedded in the PDF file.
     * A Type1 font is embedded if it contains a FontFile entry.
     */
    @Override
    public boolean isEmbedded() { return getDictionary("FontDescriptor").containsKey("FontFile"); }
    
   /*
    * Private stuff
    */
    private short[] widths, tops, rights, bottoms, lefts; 
    /**
     * Glyph names by CID; an entry is null where the metric line at that position was skipped.
     */
    private String[] glyphNames;
    /**
     * Maps a packed CID pair to its KPX kerning amount in AFM units (thousandths of an em).
     */
    private SparseArrayInt kerningPairs;
    private BitSet definedCodepoints;
    /**
     * Metric values are in AFM units; the public getters divide by 1000 to return fractions of an
     * em. glyphCount is one more than the highest CID given to a named glyph.
     */
    private int ascender, descender, xHeight, capHeight, glyphCount;
    /**
     * Held as a fraction of an em; parsing replaces it with UnderlineThickness/1000. The underline
     * getter returns it as well.
     */
    private float strikeoutThickness = 0.05f;
    private float underlinePosition = -0.1f;
    private boolean monospace, bold;
    private String notice;
    /**
     * Null until loadFontFile runs. It then holds a Type1FontFile, or Boolean.FALSE if parsing
     * failed. It is volatile so the unlocked first check in loadFontFile sees the value published
     * inside the lock.
     */
    private volatile Object fontFile;

    /*
     * Read a FontFile (a PFB or PFA file)
     */
    private PDFStream readFontFile(InputStream pfb) throws IOException,IllegalArgumentException {
        int i,first,second;
        FastByteArrayOutputStream ffdata = new FastByteArrayOutputStream();
        // A PFB segment starts with byte 128 (0x80); any other first byte means the input is
        // treated as PFA text.
        if ((first=pfb.read())==128) {
            second=pfb.read();
            // Segment type 3 marks the end of the file. Types 1 (ASCII) and 2 (binary) carry data.
            while(second!=3) {
                if (first!=128 || (second!=1 && second!=2))
                    throw new IllegalArgumentException("PFB Block marker is not 0x80 ("+first+") or blocktype is not 1 or 2 ("+second+")");
                // The segment length is four bytes, least significant first. For example, bytes
                // 0x10 0x02 0x00 0x00 give 0x210 = 528.
                int bits = pfb.read();
                bits += pfb.read() << 8;
                bits += pfb.read() << 16;
                bits += pfb.read() << 24;
                if (bits<0)
                    throw new IOException("Not a valid PFB/PFA file");
                // Both segment types are copied raw, so the output is the cleartext and binary
                // encrypted parts joined together.
                if (second==1 || second==2) {
                    for(i=0;i<bits;i++) {
                        int c = pfb.read();
                        if (c<0)
                            throw new IOException("Not a valid PFB/PFA file");
                        ffdata.write(c);
                    }
                }
                // Reads the header of the next segment. The loop then checks its marker and type
                // again.
                first = pfb.read();
                second = pfb.read();
            }
        } else {
            // The byte read to test for the PFB marker is kept as the first byte of the text.
            ffdata.write(first); // Treat as a PFA file
            // ISO-8859-1 maps each byte to exactly one char, so the text lines convert back to the
            // same bytes.
            BufferedReader r = new BufferedReader(new InputStreamReader(pfb, "ISO-8859-1"));
            String line;
            boolean inHex = false;
            while((line=r.readLine())!=null) {
                // A non-empty line made up only of '0' characters ends the hex section. From then
                // on, lines (including that one) are copied as text.
                boolean hex = line.length()>0;
                for(int p=0;hex && p<line.length();p++)
                    hex= line.charAt(p)=='0'; // A line of only zeros ends the hex section
                if (hex)
                    inHex = false;
                // Inside the hex section, each pair of hex digits becomes one binary byte, so a
                // PFA produces the same binary layout as a PFB. For example, "D9A3" writes 0xD9
                // and then 0xA3.
                if (inHex) {
                    for(int p=0;p<line.length();p+=2)
                        ffdata.write((byte)Integer.parseInt(line.substring(p,p+2),16));
                } else {
                    // Text lines are written back with a single LF terminator, whatever line
                    // ending the source used.
                    ffdata.write(asciiBytes(line));
                    ffdata.write(0x0A);
                }
                // Hex decoding starts on the line after one ending in "eexec".
                if (line.length()>5 && line.substring(line.length()-5).equals("eexec"))
                    inHex = true;
            }
        }
        
        /*
         * Create the new stream, and compress it. Also work out the 3 length values
         */
        ffdata.close();
        pfb.close();
        // The complete decoded font program. It is compressed into the stream and also scanned
        // below for the section boundaries.
        byte[] stream = ffdata.toByteArray();
        PDFStream ffile = new PDFStream();
        // The encoder writes the Flate-compressed bytes into ffile; closing it in finally runs
        // even if writing fails.
        FlateEncoder fe = new FlateEncoder(ffile);
        try {
            fe.write(stream);
            fe.complete();
        } finally {
            fe.close();
        }

        /*
         * Work out where the "eexec" sections are..
         */
        int length1 = -1;
        // Length1 covers the cleartext part: the offset of "eexec" plus its five letters and one
        // separator byte. For example, "eexec" at offset 1000 gives Length1 = 1006. The loop stops
        // right after the first match.
        for(i=0;i<stream.length;i++) {
            if (length1<0 && bytesToString(stream,i,5).equals("eexec") && stream[i-1]<33)
                length1 = i+6;
            else if (length1>=0)
                break;
        }
        if (length1<0)
            throw new IOException("Not a valid PFB/PFA file");
        int length2 = -1;
        // The encrypted part ends where a run of at least 512 '0' or whitespace bytes begins,
        // which is the trailer. The scan stops 512 bytes before the end, so a shorter trailer is
        // never found.
        for(i=length1;i<stream.length-512;i++) {
            int ff=i;
            while(ff<stream.length && (stream[ff]=='0' || Character.isWhitespace((char)stream[ff])))
                ff++;
            if (ff-i>=512) {
                length2 = i;
                break;
            }
        }
        if (length2<0)
            throw new IOException("Not a valid PFB/PFA file");
        // Example: a stream of 20000 bytes, with Length1 = 1006 and the zero run at 19400, gives
        // Length2 = 18394 and Length3 = 600.
        ffile.put("Length1", PdfNumber.valueOf(length1));
        ffile.put("Length2", PdfNumber.valueOf(length2-length1));
        ffile.put("Length3", PdfNumber.valueOf(stream.length-length2));
        return ffile;
    }

    /*
     * Read an AFM file and create all the metrics
     */
    private void parseMetrics(InputStream afm, TypedDictionary td, Map encoding) throws IOException {
        String line;
        BufferedReader r = new BufferedReader(new InputStreamReader(afm, "ISO-8859-1"));
        // In PDF font descriptor flags, 32 is the Nonsymbolic bit; the Italic bit (64) is added
        // after parsing.
        int flags = 32;
        td.put("Flags", PdfNumber.valueOf(flags));
        td.put("StemV", PdfNumber.valueOf(80));
        td.put("ItalicAngle", PdfNumber.valueOf(0));
        boolean useAdobeStandard = false;
        Map<String,Integer> nameToCode = new HashMap();
        while((line=r.readLine())!=null) {
            if (line.startsWith("FontName ")) {
                td.put("FontName", PdfName.valueOf(line.substring("FontName ".length())));
            } else if (line.startsWith("ItalicAngle ")) {
                td.put("ItalicAngle", PdfNumber.valueOf(Float.parseFloat(line.substring("ItalicAngle ".length()))));
            } else if (line.startsWith("Notice ")) {
                notice = line.substring(7);
            } else if (line.startsWith("EncodingScheme ")) {
                notice = line.substring(15);
                useAdobeStandard = notice.equals("AdobeStandardEncoding");
            } else if (line.startsWith("Weight ")) {
                // Any Weight value containing "Bold", such as "SemiBold", marks the font bold.
                bold = line.indexOf("Bold")>=0;
            } else if (line.startsWith("CapHeight ")) {
                // AFM values may be fractional; they are truncated to int before being stored and
                // written to the descriptor.
                capHeight = (int)Float.parseFloat(line.substring("CapHeight ".length()));
                td.put("CapHeight", PdfNumber.valueOf(capHeight));
            } else if (line.startsWith("XHeight ")) {
                xHeight = (int)Float.parseFloat(line.substring("XHeight ".length()));
                td.put("XHeight", PdfNumber.valueOf(xHeight));
            } else if (line.startsWith("Ascender ")) {
                ascender = (int)Float.parseFloat(line.substring("Ascender ".length()));
                td.put("Ascent", PdfNumber.valueOf(ascender));
            } else if (line.startsWith("Descender ")) {
                descender = (int)Float.parseFloat(line.substring("Descender ".length()));
                td.put("Descent", PdfNumber.valueOf(descender));
            } else if (line.startsWith("StdVW ")) {
                td.put("StemV", PdfNumber.valueOf(Float.parseFloat(line.substring("StdVW ".length()))));
            } else if (line.startsWith("UnderlineThickness ")) {
                // Thickness and position are converted from AFM units to fractions of an em; for
                // example, -100 becomes -0.1.
                strikeoutThickness = Float.parseFloat(line.substring("UnderlineThickness ".length()))/1000f;
            } else if (line.startsWith("UnderlinePosition ")) {
                underlinePosition = Float.parseFloat(line.substring("UnderlinePosition ".length()))/1000f;
            } else if (line.startsWith("FontBBox ")) {
                // The first token is the FontBBox keyword and is skipped. The next four numbers
                // are llx, lly, urx and ury, in that order.
                StringTokenizer st = new StringTokenizer(line, " ");
                st.nextToken();
                float[] bbox = new float[4];
                bbox[0] = Float.parseFloat(st.nextToken());
                bbox[1] = Float.parseFloat(st.nextToken());
                bbox[2] = Float.parseFloat(st.nextToken());
                bbox[3] = Float.parseFloat(st.nextToken());
                td.put("FontBBox", new PdfArray(bbox[0],bbox[1],bbox[2],bbox[3]));
            } else if (line.startsWith("StartCharMetrics")) {
                List<GlyphMetric> metrics = new ArrayList();
                int p;
                // p counts every metric line, including skipped ones, so a skipped line leaves a
                // gap in the CID numbering.
                for(p=1;(line=r.readLine())!=null;p++) {
                    if (line.equals("EndCharMetrics"))
                        break;
                    int code = -1;
                    String nam = null;
                    short width=0,top=0,left=0,bottom=0,right=0;
                    StringTokenizer st = new StringTokenizer(line, ";");
                    while(st.hasMoreTokens()) {
                        StringTokenizer st2 = new StringTokenizer(st.nextToken(), " ");
                        if (st2.hasMoreTokens()) {
                            String cmd = st2.nextToken();
                            if ("C".equals(cmd)) {
                                code = Integer.parseInt(st2.nextToken());
                            } else if ("CH".equals(cmd)) {
                                // Hex Code
                                code = Integer.parseInt(st2.nextToken(),16);
                            } else if ("WX".equals(cmd) || "W0X".equals(cmd) ||
                                    "W".equals(cmd) || "W0".equals(cmd)) {
                                // Any of the four width keys sets the width, truncated to a short.
                                width = (short)Float.parseFloat(st2.nextToken());
                            } else if ("N".equals(cmd)) {
                                nam = st2.nextToken();
                            } else if ("B".equals(cmd)) {
                                // The B item lists llx, lly, urx and ury.
                                left = (short)Float.parseFloat(st2.nextToken());
                                bottom = (short)Float.parseFloat(st2.nextToken());
                                right = (short)Float.parseFloat(st2.nextToken());
                                top = (short)Float.parseFloat(st2.nextToken());
                            }
                        }
                    }
                    // Lines with no N item, or named .notdef, add no glyph, but they still use up
                    // their p value.
                    if (nam!=null && !nam.equals(".notdef")) {
                        GlyphMetric gm = new GlyphMetric();
                        gm.code = (short)p;
                        gm.name = nam;
                        gm.width = width;
                        gm.top = top;
                        gm.right = right;
                        gm.bottom = bottom;
                        gm.left = left;
                        metrics.add(gm);
                        // p only increases, so after the loop this is the highest stored CID plus
                        // one.
                        glyphCount = p+1;
                        // Used to resolve kerning pairs and the CapHeight fallback; if a name
                        // repeats, its later line's CID wins.
                        nameToCode.put(nam, p);
                    }
                }
                // The arrays are sized only once glyphCount is known. Gap entries stay zero, or
                // null in glyphNames.
                glyphNames = new String[glyphCount];
                widths = new short[glyphCount];
                tops = new short[glyphCount];
                lefts = new short[glyphCount];
                bottoms = new short[glyphCount];
                rights = new short[glyphCount];
                for(GlyphMetric gm: metrics) {
                    int code = gm.code;
                    glyphNames[code] = gm.name;
                    widths[code] = gm.width;
                    tops[code] = gm.top;
                    rights[code] = gm.right;
                    lefts[code] = gm.left;
                    bottoms[code] = gm.bottom;
                }
            } else if (line.startsWith("StartKernPairs")) {
                // The pair count follows the first space; for example, "StartKernPairs 250" reads
                // at most 250 lines, or fewer if the input ends. Lines that are not KPX still
                // count toward that number.
                int n = Integer.parseInt(line.substring(line.indexOf(' ')+1));
                for(int p=0;p<n;p++) {
                    if ((line=r.readLine())==null)
                        break;
                    StringTokenizer st = new StringTokenizer(line, " ");
                    if (st.hasMoreTokens() && "KPX".equals(st.nextToken())) {
                        String n1 = st.nextToken(), n2 = st.nextToken();
                        // The kern value is truncated to int. A pair naming a glyph that is
                        // missing from nameToCode is dropped. A repeated pair overwrites the
                        // earlier value.
                        int k = (int)Float.parseFloat(st.nextToken());
                        Integer idx1 = nameToCode.get(n1), idx2=nameToCode.get(n2);
                        if (idx1!=null && idx2!=null) {
                            int i12 = (idx1<<16)+(int)idx2;
                            kerningPairs.put(i12, k);
                        }
                    }
                }
            }
        }
        // Checked after the whole file has been read, because the ItalicAngle line may come
        // anywhere.
        if (td.getNumber("ItalicAngle").floatValue()!=0)
            td.put("Flags", PdfNumber.valueOf(flags|64));

        Map unicodes;
        // The AGL and dingbats maps are compared by identity and used as they are. Any other map
        // is normalised into glyph name to a one-code-point string.
        if (encoding == AGL) {
            unicodes = AGL;
        } else if (encoding == StandardEncodings.dingbatsGlyphToUnicode) {
            unicodes = StandardEncodings.dingbatsGlyphToUnicode;
        } else {
            unicodes = new HashMap();
            // Accepts char or number to name, name to char or number, and name to a
            // single-code-point string; the map's own types decide which form applies.
            for(Map.Entry entry : ((Set<Map.Entry>)encoding.entrySet())) {
                int c = 0;
                String g = null;
                if (entry.getKey() instanceof Character) {
                    c = ((Character)entry.getKey()).charValue();
                    g = (String)entry.getValue();
                } else if (entry.getKey() instanceof Number) {
                    c = (char)((Number)entry.getKey()).intValue();
                    g = (String)entry.getValue();
                } else if (entry.getKey() instanceof String && entry.getValue() instanceof Character) {
                    g = (String)entry.getKey();
                    c = ((Character)entry.getValue()).charValue();
                } else if (entry.getKey() instanceof String && entry.getValue() instanceof Number) {
                    g = (String)entry.getKey();
                    c = ((Number)entry.getValue()).intValue();
                } else if (entry.getKey() instanceof String && entry.getValue() instanceof String && ((String)entry.getValue()).codePointCount(0, ((String)entry.getValue()).length())==1) {
                    g = (String)entry.getKey();
                    c = ((String)entry.getValue()).codePointAt(0);
                }
                // Entries in any other shape leave c at zero or g null and are skipped, as is code
                // point 0.
                if (c==0||g==null)
                    continue;
                // When several code points name the same glyph, the lowest is kept. For example,
                // 0x41 and 0xFF21 both mapped to "A" keep "A".
                String name = (String)unicodes.get(g);
                if (name==null) {
                    unicodes.put(g, new String(Character.toChars(c)));
                } else if (name.codePointAt(0)>c) {
                    unicodes.put(g, new String(Character.toChars(c)));
                }
            }
        }
        
        // Combines the standard code names, the CID-indexed glyph names and the Unicode map into
        // the font's encoding.
        FontEncoding fe = FontEncoding.create(StandardEncodings.standardCodeNames, glyphNames, unicodes);
        setEncoding(fe);

        /*
         * Add anything missing (or sanity check existing values)
         */ 
        if (!td.hasNumber("CapHeight")) {
            // Without a CapHeight line, the top of glyph "A"'s bounding box is used, if the font
            // has that glyph.
            Integer idx= (Integer)nameToCode.get("A");
            if (idx!=null)
                td.put("CapHeight", PdfNumber.valueOf(getCIDTop(idx)));
        }
        // Without an Ascender line, Ascent defaults to 800 units and a warning is logged.
        if (!td.hasNumber("Ascent")) {
        	td.put("Ascent", PdfNumber.valueOf(800));
            PDF.LOGGER.warning("T14", "No Ascent specified, using "+td.getNumber("Ascent").getValue(), td.getContext());
        }
        String missing = "";
	    if (!td.hasNumber("Ascent"))
	    	missing += "Ascent ";
		if (!td.hasNumber("CapHeight"))
			missing += "CapHeight ";
		if (!td.hasNumber("Flags"))
			missing += "Flags ";
		if (!td.hasArray("FontBBox"))
		    missing += "FontBBox ";
		if (!td.hasName("FontName"))
		    missing += "FontName ";
		if (!td.hasNumber("ItalicAngle"))
			missing += "ItalicAngle ";
		if (!td.hasNumber("StemV"))
			missing += "StemV ";
		if (missing.length()>0) {
		}
		
		// Holds the first code point of each glyph's Unicode string. Gap entries in glyphNames are
		// null and add nothing.
		BitSet set = new BitSet();
		// Built only from the glyphs named in this font that have an entry in unicodes.
		for(String g : glyphNames) {
		    String u = g==null ? null : (String)unicodes.get(g);
		    if (u!=null)
		        set.set(u.codePointAt(0));
		}
		definedCodepoints = new ReadOnlyBitSet(set);
        
    }

    /**
     * Holds one parsed metric line until glyphCount is known and the arrays can be allocated.
     */
    private static class GlyphMetric {
        String name;
        short code, width, top, right, bottom, left;
    }
    
    /**
     * Returns the FontFile stream the constructor placed in the descriptor when a PFB or PFA was
     * supplied.
     */
    @Override PDFStream getFontFile() {
        return getDictionary("FontDescriptor").getStream("FontFile");
    }
    
    /**
     * Double-checked locking, so the stream is parsed at most once even with concurrent callers. A
     * failure is stored as Boolean.FALSE, so later calls neither retry nor log again. If there is
     * no stream, the field stays null and the check runs again on the next call.
     */
    Type1FontFile loadFontFile() {
        if (fontFile==null) {
            synchronized(this) {
                if (fontFile==null) {
                    PDFStream s = getFontFile();
                    if (s!=null) {
                        InputStream is = null;
                        try {
                            is = s.getInputStream();
                            fontFile = new Type1FontFile(is, null);
                        } catch (Exception e) {
                            fontFile = Boolean.FALSE;
                            StringBuilder sb = new StringBuilder();
                            sb.append("Unable to read Type1 FontFile ").append(this);
                            // For PostScript errors, the message is extended, and up to two levels
                            // of cause are unwrapped to find a location. Once a location source is
                            // found, e becomes null, so the warning gets the text alone instead of
                            // the exception.
                            if (e instanceof PostScript.PostScriptFailure || e instanceof PostScript.PostScriptException) {
                                sb.append(e instanceof PostScript.PostScriptFailure ? ": PostScript " : ": unhandled PostScript ").append(e.getMessage());
                                if (e.getCause() instanceof Exception)
                                    e = (Exception)e.getCause();
                                if (!(e instanceof LocatedIOException) && (e.getCause() instanceof Exception))
                                    e = (Exception)e.getCause();
                                if (e instanceof LocatedIOException) {
                                    if (((LocatedIOException)e).hasLocation()) {
                                        sb.append(" ");
                                        ((LocatedIOException)e).addLocation(sb);
                                    }
                                    e = null;
                                } else if (e instanceof PostScript.PostScriptException) {
                                    String location = ((PostScript.PostScriptException)e).getLocation();
                                    if (location!=null) {
                                        sb.append(" at ").append(location);
                                    }
                                    e = null;
                                }
                            }
                            PDF.LOGGER.warning("T13", sb.toString(), e);
                        } finally {
                            // Closes the stream even after a failure; errors from close are
                            // ignored.
                            if (is!=null) {
                                try {
                                    is.close();
                                } catch (IOException e) {}
                            }
                        }
                    }
                }
            }
        }
        // Returns null both when there is no embedded stream and when parsing failed.
        return fontFile instanceof Type1FontFile ? (Type1FontFile)fontFile : null;
    }
    
    @Override
    PDFFont forProfile(OutputProfile profile) {
        // The copy is given this font's own FontEncoding instance, not a copy of it, after writeTo
        // is called on that instance.
        Type1Font font = (Type1Font)deepCopy(new IdentityHashMap<Object,Object>());
        FontEncoding fe = (FontEncoding)getEncoding();
        try {
            fe.writeTo(0, (OutputStream)null);
        } catch (IOException never) {}
        font.setEncoding(fe);
        return font;
    }
 
    /**
     * Return the codepoints defined in this font
     */
    @Override
    public BitSet getDefinedCodepoints() {
        // The read-only set built at the end of parseMetrics; it is shared by every caller.
        return definedCodepoints;
    }
    
    /*
     * All of the Adobe glyph names with their corresponding Unicodes
     */
    public static final Map<String,String> AGL = StandardEncodings.glyphToUnicode;
}
