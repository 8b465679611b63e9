package org.galteza.pdf2;

import java.util.Locale;

/**
 * Shapes Arabic text: each letter is replaced by its isolated, final, initial or medial
 * presentation form (U+FE80 to U+FEF4) as its neighbours join it, and lam followed by alef by
 * the lam alef ligature (U+FEF5 to U+FEFC). The text stays in logical order. A form the font
 * doesn't have leaves the letter as it was. Marks (U+064B to U+065F, U+0670) don't break a join.
 */
final class ArabicLigaturizer {

    // For U+0621 to U+064A: the isolated form, 0 for none, and the number of forms: 1 joins
    // nothing, 2 joins only the letter before it, 4 joins on both sides (tatweel, U+0640, joins
    // on both sides but has no forms).
    private static final char[] FORMS = {
        '\ufe80', '\ufe81', '\ufe83', '\ufe85', '\ufe87', '\ufe89', '\ufe8d', '\ufe8f', // 0621-0628
        '\ufe93', '\ufe95', '\ufe99', '\ufe9d', '\ufea1', '\ufea5', '\ufea9', '\ufeab', // 0629-0630
        '\ufead', '\ufeaf', '\ufeb1', '\ufeb5', '\ufeb9', '\ufebd', '\ufec1', '\ufec5', // 0631-0638
        '\ufec9', '\ufecd', 0, 0, 0, 0, 0, 0,                                           // 0639-0640
        '\ufed1', '\ufed5', '\ufed9', '\ufedd', '\ufee1', '\ufee5', '\ufee9', '\ufeed', // 0641-0648
        '\ufeef', '\ufef1'                                                              // 0649-064A
    };
    private static final byte[] COUNT = {
        1, 2, 2, 2, 2, 4, 2, 4,
        2, 4, 4, 4, 4, 4, 2, 2,
        2, 2, 4, 4, 4, 4, 4, 4,
        4, 4, 0, 0, 0, 0, 0, 4,
        4, 4, 4, 4, 4, 4, 4, 2,
        2, 4
    };

    private ArabicLigaturizer() {
    }

    private static int count(char c) {
        return c >= 0x0621 && c <= 0x064a ? COUNT[c - 0x0621] : 0;
    }

    private static boolean isMark(char c) {
        return (c >= 0x064b && c <= 0x065f) || c == 0x0670;
    }

    private static int lamAlef(char alef) {
        switch (alef) {
            case '\u0622': return 0xfef5;
            case '\u0623': return 0xfef7;
            case '\u0625': return 0xfef9;
            case '\u0627': return 0xfefb;
            default: return 0;
        }
    }

    /**
     * Shape text[offset] to text[offset+length-1] in place.
     * @return the new length of the text
     */
    static int ligaturize(char[] text, int offset, int length, PDFFont font, Locale locale) {
        char[] in = new char[length];
        System.arraycopy(text, offset, in, 0, length);
        int out = offset;
        for (int i = 0; i < length; i++) {
            char c = in[i];
            int n = count(c);
            if (n == 0) {
                text[out++] = c;
                continue;
            }
            int p = i - 1;
            while (p >= 0 && isMark(in[p])) {
                p--;
            }
            boolean joinsPrev = p >= 0 && count(in[p]) == 4;
            if (c == '\u0644' && i + 1 < length && lamAlef(in[i + 1]) != 0) {
                char lig = (char)(lamAlef(in[i + 1]) + (joinsPrev ? 1 : 0));
                if (font.isDefined(lig)) {
                    text[out++] = lig;
                    i++;
                    continue;
                }
            }
            int q = i + 1;
            while (q < length && isMark(in[q])) {
                q++;
            }
            boolean joinsNext = n == 4 && q < length && count(in[q]) >= 2;
            int form = 0;
            if (n > 1 && joinsPrev) {
                form = joinsNext ? 3 : 1;
            } else if (joinsNext) {
                form = 2;
            }
            char shaped = (char)(FORMS[c - 0x0621] + form);
            text[out++] = FORMS[c - 0x0621] != 0 && font.isDefined(shaped) ? shaped : c;
        }
        return out - offset;
    }
}
