package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces the letter sequences ffi, ffl, ff, fi and fl by their typographic ligatures
 * (U+FB00 to U+FB04) where the font has the ligature glyph. Turkish and Azeri text keeps "fi"
 * and "ffi", whose ligatures would hide the dot of the i.
 */
final class LatinLigaturizer {

    private static final String[] SEQUENCES = { "ffi", "ffl", "ff", "fi", "fl" };
    private static final char[] LIGATURES = { '\ufb03', '\ufb04', '\ufb00', '\ufb01', '\ufb02' };

    private LatinLigaturizer() {
    }

    /**
     * Ligaturize text[offset] to text[offset+length-1] in place.
     * @return the new length of the text
     */
    static int ligaturize(char[] text, int offset, int length, PDFFont font, Locale locale) {
        String lang = locale == null ? "" : locale.getLanguage();
        boolean dotted = lang.equals("tr") || lang.equals("az");
        int out = offset;
        int end = offset + length;
        for (int i = offset; i < end; ) {
            int match = -1;
            if (text[i] == 'f') {
                for (int s = 0; s < SEQUENCES.length && match < 0; s++) {
                    String seq = SEQUENCES[s];
                    if (i + seq.length() <= end && new String(text, i, seq.length()).equals(seq)
                            && !(dotted && seq.endsWith("i")) && font.isDefined(LIGATURES[s])) {
                        match = s;
                    }
                }
            }
            if (match >= 0) {
                text[out++] = LIGATURES[match];
                i += SEQUENCES[match].length();
            } else {
                text[out++] = text[i++];
            }
        }
        return out - offset;
    }
}
