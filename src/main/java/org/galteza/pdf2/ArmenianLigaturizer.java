package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces Armenian letter pairs by their ligatures (ech yiwn U+0587, and men now, men ech,
 * men ini, vew now and men xeh, U+FB13 to U+FB17) where the font has the ligature glyph.
 */
final class ArmenianLigaturizer {

    private static final char[][] PAIRS = {
        { '\u0565', '\u0582', '\u0587' },
        { '\u0574', '\u0576', '\ufb13' },
        { '\u0574', '\u0565', '\ufb14' },
        { '\u0574', '\u056b', '\ufb15' },
        { '\u057e', '\u0576', '\ufb16' },
        { '\u0574', '\u056d', '\ufb17' },
    };

    private ArmenianLigaturizer() {
    }

    /**
     * Ligaturize text[offset] to text[offset+length-1] in place.
     * @return the new length of the text
     */
    static int ligaturize(char[] text, int offset, int length, PDFFont font, Locale locale) {
        return replacePairs(text, offset, length, font, PAIRS);
    }

    /**
     * Replace each pair {first, second, ligature} found in the text by its ligature, where the
     * font defines it.
     */
    static int replacePairs(char[] text, int offset, int length, PDFFont font, char[][] pairs) {
        int out = offset;
        int end = offset + length;
        for (int i = offset; i < end; ) {
            char lig = 0;
            if (i + 1 < end) {
                for (char[] p : pairs) {
                    if (text[i] == p[0] && text[i + 1] == p[1] && font.isDefined(p[2])) {
                        lig = p[2];
                        break;
                    }
                }
            }
            if (lig != 0) {
                text[out++] = lig;
                i += 2;
            } else {
                text[out++] = text[i++];
            }
        }
        return out - offset;
    }
}
