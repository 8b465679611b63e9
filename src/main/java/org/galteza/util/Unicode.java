package org.galteza.util;

/**
 * Unicode helpers for text layout: UTF-16 decoding, private-use code points and line-break
 * opportunities. The line-break rules are a compact reading of the Unicode line breaking
 * algorithm (UAX #14): breaks come after spaces and hyphens, around ideographs, and never
 * before closing punctuation, marks or joiners, nor after opening punctuation.
 */
public class Unicode {

    private Unicode() {
    }

    /** Return the code point of a UTF-16 surrogate pair */
    public static int fromUTF16(int high, char low) {
        return Character.toCodePoint((char) high, low);
    }

    /** Return true if the code point is in one of the private use areas */
    public static boolean isPrivateUse(int c) {
        return (c >= 0xE000 && c <= 0xF8FF) || (c >= 0xF0000 && c <= 0xFFFFD) || (c >= 0x100000 && c <= 0x10FFFD);
    }

    /**
     * Return true if a line may be broken between the chars c1 and c2.
     * @param before the char before c1, or 0 if none is known
     * @param c1 the char before the break
     * @param c2 the char after the break
     * @param after the char after c2, or -1 if none is known
     */
    public static boolean canBreakBetween(int before, char c1, char c2, int after) {
        if (c1 == '\n' || c1 == '\r' || c1 == 0x2028 || c1 == 0x2029) {
            return c1 != '\r' || c2 != '\n';
        }
        if (c1 == 0x200B) {                     // zero width space
            return true;
        }
        if (isGlue(c1) || isGlue(c2) || isCombining(c2)) {
            return false;
        }
        if (isSpace(c2) || isClosing(c2) || isOpening(c1)) {
            return false;
        }
        if (isSpace(c1)) {
            return true;
        }
        if (isHyphen(c1)) {
            // "-1" stays together, as does a hyphen that follows a space
            return !Character.isDigit(c2) && !(before > 0 && isSpace((char) before));
        }
        if (isClosing(c1) && (isIdeographic(c2) || isOpening(c2))) {
            return true;
        }
        return isIdeographic(c1) || isIdeographic(c2);
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == 0x3000 || (c >= 0x2000 && c <= 0x200A && c != 0x2007);
    }

    /** No break either side: no-break spaces, word joiner, zero width joiner */
    private static boolean isGlue(char c) {
        return c == 0xA0 || c == 0x202F || c == 0x2007 || c == 0x2060 || c == 0xFEFF || c == 0x200D || c == 0x2011;
    }

    private static boolean isHyphen(char c) {
        return c == '-' || c == 0xAD || c == 0x2010 || c == 0x2012 || c == 0x2013 || c == 0x058A;
    }

    private static boolean isCombining(char c) {
        int t = Character.getType(c);
        return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK || t == Character.ENCLOSING_MARK
            || (c >= 0xFE00 && c <= 0xFE0F) || Character.isLowSurrogate(c);
    }

    private static boolean isOpening(char c) {
        int t = Character.getType(c);
        return t == Character.START_PUNCTUATION || t == Character.INITIAL_QUOTE_PUNCTUATION;
    }

    /** Closing punctuation and the marks that may not start a line */
    private static boolean isClosing(char c) {
        int t = Character.getType(c);
        if (t == Character.END_PUNCTUATION || t == Character.FINAL_QUOTE_PUNCTUATION) {
            return true;
        }
        switch (c) {
            case '.': case ',': case ';': case ':': case '!': case '?': case '%': case '/':
            case 0x3001: case 0x3002: case 0xFF0C: case 0xFF0E: case 0xFF1A: case 0xFF1B:
            case 0xFF01: case 0xFF1F: case 0x30FC: case 0x3005: case 0x309D: case 0x309E:
            case 0x30FD: case 0x30FE:
                return true;
            default:
                // small kana
                return (c >= 0x3041 && c <= 0x3049 && (c & 1) == 1) || c == 0x3063 || c == 0x30C3
                    || (c >= 0x30A1 && c <= 0x30A9 && (c & 1) == 1);
        }
    }

    private static boolean isIdeographic(char c) {
        return (c >= 0x2E80 && c <= 0x9FFF) || (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xF900 && c <= 0xFAFF)
            || (c >= 0xFF01 && c <= 0xFF60) || Character.isHighSurrogate(c);
    }
}
