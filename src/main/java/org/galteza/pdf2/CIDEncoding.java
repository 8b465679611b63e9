package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * The encoding of a CID-keyed font. A {@link Writer}, made once by {@link #createWriter()},
 * gives the CID of each character and the two-byte code written for each CID. The CIDs written
 * are collected, for the ToUnicode map and the Supplement of the character collection.
 */
abstract class CIDEncoding extends CJKFontData {

    private final GlyphNameMap cmap;
    private final String name;
    private Writer writer;
    private final BitSet used = new BitSet();

    /**
     * @param cmap the map from written codes to CIDs
     * @param name the name of the CMap the text is written with, or null to use the writer's
     */
    CIDEncoding(GlyphNameMap cmap, String name) {
        this.cmap = cmap;
        this.name = name;
    }

    /**
     * Writes text in the font: converts characters to CIDs and CIDs to codes.
     */
    abstract class Writer {

        /**
         * Return the CID of a code point, or -1 if the font has none.
         */
        abstract int uni2cid(int cp);

        /**
         * Return the two-byte code written for a CID.
         */
        abstract int cid2code(int cid);

        /**
         * The name of the CMap that maps the written codes to CIDs.
         */
        String getCMapName() {
            return "Identity-H";
        }

        /**
         * Return the Unicode text of the used CIDs, or null to write no ToUnicode map.
         */
        GlyphNameMap getToUnicode(BitSet usedcharacters) {
            return null;
        }

        /**
         * The highest CID of each Supplement of the character collection, in order, or null.
         */
        int[] getCIDRange() {
            return null;
        }
    }

    /**
     * Make the writer for this encoding.
     */
    protected abstract Writer createWriter();

    final synchronized Writer getWriter() {
        if (writer == null) {
            writer = createWriter();
        }
        return writer;
    }

    @Override
    String getEncodingName() {
        return name != null ? name : getWriter().getCMapName();
    }

    @Override
    boolean isExtended() {
        return getEncodingName().indexOf("UTF16") >= 0;
    }

    @Override
    int getCodeLength() {
        return 2;
    }

    @Override
    int encode(int unicode) {
        return getWriter().uni2cid(unicode);
    }

    @Override
    synchronized int writeTo(int unicode, OutputStream out) throws IOException {
        int cid = getWriter().uni2cid(unicode);
        if (cid <= 0) {
            return 0;
        }
        used.set(cid);
        if (out != null) {
            int code = getWriter().cid2code(cid);
            out.write(code >> 8);
            out.write(code);
        }
        return 2;
    }

    @Override
    String decode(byte[] buf, int off) {
        int cid = cmap.getCID(((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff));
        GlyphNameMap map = getWriter().getToUnicode(getUsed());
        return map == null ? null : map.getUnicode(cid);
    }

    /**
     * Return the CIDs written so far.
     */
    synchronized BitSet getUsed() {
        return (BitSet)used.clone();
    }

    /**
     * Return the Supplement of the character collection that holds every CID written so far.
     */
    int getSupplement() {
        int[] range = getWriter().getCIDRange();
        int max = getUsed().length() - 1;
        if (range == null) {
            return 0;
        }
        for (int i = 0; i < range.length; i++) {
            if (max <= range[i]) {
                return i;
            }
        }
        return range.length - 1;
    }
}
