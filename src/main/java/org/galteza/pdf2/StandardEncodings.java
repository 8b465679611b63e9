/*
 * Static lookup tables that other classes index by number. The four code tables turn a byte 0–255
 * into a glyph name. The three glyph tables turn a font's glyph code into a glyph name. The two
 * maps turn a glyph name into its Unicode text; they are filled from text resources when the class
 * is first initialized, after the arrays, because static initializers run in textual order.
 * TextEncoding passes a code table, a glyph table and a Unicode map together to
 * FontEncoding.create to build the Symbol, ZapfDingbats and form-font encodings, and Type1FontFile
 * copies standardCodeNames when a font program declares StandardEncoding.
 */
package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The encodings of the standard fonts and the glyph-name-to-Unicode lists. The code tables give
 * the glyph name at each of the 256 codes (null where no glyph is encoded): StandardEncoding and
 * WinAnsiEncoding from the PDF reference, and the built-in encodings of Symbol and ZapfDingbats.
 * The glyph tables list the glyphs of each standard font; their index is the glyph code used by
 * the font metrics, and index 0 is left unused.
 */
final class StandardEncodings {

    /**
     * Holds only static members, so no instance is ever made.
     */
    private StandardEncodings() {
    }

    /**
     * Indexed by byte: entry b is the glyph name selected by code b, so code 65 gives "A", code 39
     * gives "quoteright" and code 96 gives "quoteleft". Null means the code selects no glyph; that
     * is the case for codes 0–31, for 127–160 and for scattered upper codes such as 240 and
     * 242–244. Type1FontFile.readClearText copies all 256 entries into a font's encoding when the
     * font program says StandardEncoding, so this array must keep exactly 256 entries or that copy
     * throws.
     */
    static final String[] standardCodeNames = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quoteright",
        "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "at", "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W",
        "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum", "underscore",
        "quoteleft", "a", "b", "c", "d", "e", "f", "g",
        "h", "i", "j", "k", "l", "m", "n", "o",
        "p", "q", "r", "s", "t", "u", "v", "w",
        "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde", null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, "exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section",
        "currency", "quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl",
        null, "endash", "dagger", "daggerdbl", "periodcentered", null, "paragraph", "bullet",
        "quotesinglbase", "quotedblbase", "quotedblright", "guillemotright", "ellipsis", "perthousand", null, "questiondown",
        null, "grave", "acute", "circumflex", "tilde", "macron", "breve", "dotaccent",
        "dieresis", null, "ring", "cedilla", null, "hungarumlaut", "ogonek", "caron",
        "emdash", null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, "AE", null, "ordfeminine", null, null, null, null,
        "Lslash", "Oslash", "OE", "ordmasculine", null, null, null, null,
        null, "ae", null, null, null, "dotlessi", null, null,
        "lslash", "oslash", "oe", "germandbls", null, null, null, null,
    };

    /**
     * Same byte-indexed layout as standardCodeNames, but for WinAnsiEncoding;
     * TextEncoding.FORM_FONT pairs it with standardGlyphNames. Unlike the standard table, codes 39
     * and 96 name "quotesingle" and "grave", and every code from 127 to 255 names a glyph. Some
     * glyphs sit at more than one code: "bullet" at 127, 129, 141, 143, 144, 149 and 157, "space"
     * at 32 and 160, and "hyphen" at 45 and 173. TextEncoding.codeOf builds its reverse table by
     * walking bytes from 255 down to 0, so when two bytes carry the same glyph code, the lower
     * byte is the one written.
     */
    static final String[] winAnsiCodeNames = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quotesingle",
        "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "at", "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W",
        "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum", "underscore",
        "grave", "a", "b", "c", "d", "e", "f", "g",
        "h", "i", "j", "k", "l", "m", "n", "o",
        "p", "q", "r", "s", "t", "u", "v", "w",
        "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde", "bullet",
        "Euro", "bullet", "quotesinglbase", "florin", "quotedblbase", "ellipsis", "dagger", "daggerdbl",
        "circumflex", "perthousand", "Scaron", "guilsinglleft", "OE", "bullet", "Zcaron", "bullet",
        "bullet", "quoteleft", "quoteright", "quotedblleft", "quotedblright", "bullet", "endash", "emdash",
        "tilde", "trademark", "scaron", "guilsinglright", "oe", "bullet", "zcaron", "Ydieresis",
        "space", "exclamdown", "cent", "sterling", "currency", "yen", "brokenbar", "section",
        "dieresis", "copyright", "ordfeminine", "guillemotleft", "logicalnot", "hyphen", "registered", "macron",
        "degree", "plusminus", "twosuperior", "threesuperior", "acute", "mu", "paragraph", "periodcentered",
        "cedilla", "onesuperior", "ordmasculine", "guillemotright", "onequarter", "onehalf", "threequarters", "questiondown",
        "Agrave", "Aacute", "Acircumflex", "Atilde", "Adieresis", "Aring", "AE", "Ccedilla",
        "Egrave", "Eacute", "Ecircumflex", "Edieresis", "Igrave", "Iacute", "Icircumflex", "Idieresis",
        "Eth", "Ntilde", "Ograve", "Oacute", "Ocircumflex", "Otilde", "Odieresis", "multiply",
        "Oslash", "Ugrave", "Uacute", "Ucircumflex", "Udieresis", "Yacute", "Thorn", "germandbls",
        "agrave", "aacute", "acircumflex", "atilde", "adieresis", "aring", "ae", "ccedilla",
        "egrave", "eacute", "ecircumflex", "edieresis", "igrave", "iacute", "icircumflex", "idieresis",
        "eth", "ntilde", "ograve", "oacute", "ocircumflex", "otilde", "odieresis", "divide",
        "oslash", "ugrave", "uacute", "ucircumflex", "udieresis", "yacute", "thorn", "ydieresis",
    };

    /**
     * The Symbol font's built-in encoding, in the same layout: Greek letters take the Latin letter
     * positions (65 is "Alpha", 97 is "alpha"). Codes 127–159 are null, and the upper half starts
     * at 160 with "Euro". Codes 240 and 255 are also null. Together with symbolGlyphNames and
     * glyphToUnicode it forms TextEncoding.SYMBOL.
     */
    static final String[] symbolCodeNames = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "exclam", "universal", "numbersign", "existential", "percent", "ampersand", "suchthat",
        "parenleft", "parenright", "asteriskmath", "plus", "comma", "minus", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "congruent", "Alpha", "Beta", "Chi", "Delta", "Epsilon", "Phi", "Gamma",
        "Eta", "Iota", "theta1", "Kappa", "Lambda", "Mu", "Nu", "Omicron",
        "Pi", "Theta", "Rho", "Sigma", "Tau", "Upsilon", "sigma1", "Omega",
        "Xi", "Psi", "Zeta", "bracketleft", "therefore", "bracketright", "perpendicular", "underscore",
        "radicalex", "alpha", "beta", "chi", "delta", "epsilon", "phi", "gamma",
        "eta", "iota", "phi1", "kappa", "lambda", "mu", "nu", "omicron",
        "pi", "theta", "rho", "sigma", "tau", "upsilon", "omega1", "omega",
        "xi", "psi", "zeta", "braceleft", "bar", "braceright", "similar", null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "Euro", "Upsilon1", "minute", "lessequal", "fraction", "infinity", "florin", "club",
        "diamond", "heart", "spade", "arrowboth", "arrowleft", "arrowup", "arrowright", "arrowdown",
        "degree", "plusminus", "second", "greaterequal", "multiply", "proportional", "partialdiff", "bullet",
        "divide", "notequal", "equivalence", "approxequal", "ellipsis", "arrowvertex", "arrowhorizex", "carriagereturn",
        "aleph", "Ifraktur", "Rfraktur", "weierstrass", "circlemultiply", "circleplus", "emptyset", "intersection",
        "union", "propersuperset", "reflexsuperset", "notsubset", "propersubset", "reflexsubset", "element", "notelement",
        "angle", "gradient", "registerserif", "copyrightserif", "trademarkserif", "product", "radical", "dotmath",
        "logicalnot", "logicaland", "logicalor", "arrowdblboth", "arrowdblleft", "arrowdblup", "arrowdblright", "arrowdbldown",
        "lozenge", "angleleft", "registersans", "copyrightsans", "trademarksans", "summation", "parenlefttp", "parenleftex",
        "parenleftbt", "bracketlefttp", "bracketleftex", "bracketleftbt", "bracelefttp", "braceleftmid", "braceleftbt", "braceex",
        null, "angleright", "integral", "integraltp", "integralex", "integralbt", "parenrighttp", "parenrightex",
        "parenrightbt", "bracketrighttp", "bracketrightex", "bracketrightbt", "bracerighttp", "bracerightmid", "bracerightbt", null,
    };

    /**
     * The ZapfDingbats built-in encoding. The names are the font's own glyph names (a1, a2, ...),
     * not character names, so their text comes from dingbatsGlyphToUnicode rather than
     * glyphToUnicode; TextEncoding.DINGBATS is built from exactly that pairing. Codes 0–31, 127,
     * 142–160, 240 and 255 are null.
     */
    static final String[] dingbatsCodeNames = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "a1", "a2", "a202", "a3", "a4", "a5", "a119",
        "a118", "a117", "a11", "a12", "a13", "a14", "a15", "a16",
        "a105", "a17", "a18", "a19", "a20", "a21", "a22", "a23",
        "a24", "a25", "a26", "a27", "a28", "a6", "a7", "a8",
        "a9", "a10", "a29", "a30", "a31", "a32", "a33", "a34",
        "a35", "a36", "a37", "a38", "a39", "a40", "a41", "a42",
        "a43", "a44", "a45", "a46", "a47", "a48", "a49", "a50",
        "a51", "a52", "a53", "a54", "a55", "a56", "a57", "a58",
        "a59", "a60", "a61", "a62", "a63", "a64", "a65", "a66",
        "a67", "a68", "a69", "a70", "a71", "a72", "a73", "a74",
        "a203", "a75", "a204", "a76", "a77", "a78", "a79", "a81",
        "a82", "a83", "a84", "a97", "a98", "a99", "a100", null,
        "a89", "a90", "a93", "a94", "a91", "a92", "a205", "a85",
        "a206", "a86", "a87", "a88", "a95", "a96", null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, "a101", "a102", "a103", "a104", "a106", "a107", "a108",
        "a112", "a111", "a110", "a109", "a120", "a121", "a122", "a123",
        "a124", "a125", "a126", "a127", "a128", "a129", "a130", "a131",
        "a132", "a133", "a134", "a135", "a136", "a137", "a138", "a139",
        "a140", "a141", "a142", "a143", "a144", "a145", "a146", "a147",
        "a148", "a149", "a150", "a151", "a152", "a153", "a154", "a155",
        "a156", "a157", "a158", "a159", "a160", "a161", "a163", "a164",
        "a196", "a165", "a192", "a166", "a167", "a168", "a169", "a170",
        "a171", "a172", "a173", "a162", "a174", "a175", "a176", "a177",
        "a178", "a179", "a193", "a180", "a199", "a181", "a200", "a182",
        null, "a201", "a183", "a184", "a197", "a185", "a194", "a198",
        "a186", "a195", "a187", "a188", "a189", "a190", "a191", null,
    };

    /**
     * Glyph code to glyph name for the text standard fonts. The index, not the byte, is the code
     * the font metrics use, and index 0 is null, so no glyph has code 0. FORM_FONT is built from
     * this list and winAnsiCodeNames. A name here that no WinAnsi code selects, such as "Abreve",
     * can still be written: TextEncoding.codeOf gives it a free byte from 33 upward on first use,
     * provided one is left, and records it in Differences.
     */
    static final String[] standardGlyphNames = {
        null, "A", "AE", "Aacute", "Abreve", "Acircumflex", "Adieresis", "Agrave",
        "Amacron", "Aogonek", "Aring", "Atilde", "B", "C", "Cacute", "Ccaron",
        "Ccedilla", "D", "Dcaron", "Dcroat", "Delta", "E", "Eacute", "Ecaron",
        "Ecircumflex", "Edieresis", "Edotaccent", "Egrave", "Emacron", "Eogonek", "Eth", "Euro",
        "F", "G", "Gbreve", "Gcommaaccent", "H", "I", "Iacute", "Icircumflex",
        "Idieresis", "Idotaccent", "Igrave", "Imacron", "Iogonek", "J", "K", "Kcommaaccent",
        "L", "Lacute", "Lcaron", "Lcommaaccent", "Lslash", "M", "N", "Nacute",
        "Ncaron", "Ncommaaccent", "Ntilde", "O", "OE", "Oacute", "Ocircumflex", "Odieresis",
        "Ograve", "Ohungarumlaut", "Omacron", "Oslash", "Otilde", "P", "Q", "R",
        "Racute", "Rcaron", "Rcommaaccent", "S", "Sacute", "Scaron", "Scedilla", "Scommaaccent",
        "T", "Tcaron", "Tcommaaccent", "Thorn", "U", "Uacute", "Ucircumflex", "Udieresis",
        "Ugrave", "Uhungarumlaut", "Umacron", "Uogonek", "Uring", "V", "W", "X",
        "Y", "Yacute", "Ydieresis", "Z", "Zacute", "Zcaron", "Zdotaccent", "a",
        "aacute", "abreve", "acircumflex", "acute", "adieresis", "ae", "agrave", "amacron",
        "ampersand", "aogonek", "aring", "asciicircum", "asciitilde", "asterisk", "at", "atilde",
        "b", "backslash", "bar", "braceleft", "braceright", "bracketleft", "bracketright", "breve",
        "brokenbar", "bullet", "c", "cacute", "caron", "ccaron", "ccedilla", "cedilla",
        "cent", "circumflex", "colon", "comma", "commaaccent", "copyright", "currency", "d",
        "dagger", "daggerdbl", "dcaron", "dcroat", "degree", "dieresis", "divide", "dollar",
        "dotaccent", "dotlessi", "e", "eacute", "ecaron", "ecircumflex", "edieresis", "edotaccent",
        "egrave", "eight", "ellipsis", "emacron", "emdash", "endash", "eogonek", "equal",
        "eth", "exclam", "exclamdown", "f", "fi", "five", "fl", "florin",
        "four", "fraction", "g", "gbreve", "gcommaaccent", "germandbls", "grave", "greater",
        "greaterequal", "guillemotleft", "guillemotright", "guilsinglleft", "guilsinglright", "h", "hungarumlaut", "hyphen",
        "i", "iacute", "icircumflex", "idieresis", "igrave", "imacron", "iogonek", "j",
        "k", "kcommaaccent", "l", "lacute", "lcaron", "lcommaaccent", "less", "lessequal",
        "logicalnot", "lozenge", "lslash", "m", "macron", "minus", "mu", "multiply",
        "n", "nacute", "ncaron", "ncommaaccent", "nine", "notequal", "ntilde", "numbersign",
        "o", "oacute", "ocircumflex", "odieresis", "oe", "ogonek", "ograve", "ohungarumlaut",
        "omacron", "one", "onehalf", "onequarter", "onesuperior", "ordfeminine", "ordmasculine", "oslash",
        "otilde", "p", "paragraph", "parenleft", "parenright", "partialdiff", "percent", "period",
        "periodcentered", "perthousand", "plus", "plusminus", "q", "question", "questiondown", "quotedbl",
        "quotedblbase", "quotedblleft", "quotedblright", "quoteleft", "quoteright", "quotesinglbase", "quotesingle", "r",
        "racute", "radical", "rcaron", "rcommaaccent", "registered", "ring", "s", "sacute",
        "scaron", "scedilla", "scommaaccent", "section", "semicolon", "seven", "six", "slash",
        "space", "sterling", "summation", "t", "tcaron", "tcommaaccent", "thorn", "three",
        "threequarters", "threesuperior", "tilde", "trademark", "two", "twosuperior", "u", "uacute",
        "ucircumflex", "udieresis", "ugrave", "uhungarumlaut", "umacron", "underscore", "uogonek", "uring",
        "v", "w", "x", "y", "yacute", "ydieresis", "yen", "z",
        "zacute", "zcaron", "zdotaccent", "zero",
    };

    /**
     * Glyph codes of the Symbol font: the non-null names of symbolCodeNames in code order,
     * starting at index 1, then "apple", which no code of the built-in encoding selects. So
     * "space" (code 32) is glyph 1 and "exclam" (code 33) is glyph 2. Writing "apple" therefore
     * goes through the free-byte path of TextEncoding.codeOf.
     */
    static final String[] symbolGlyphNames = {
        null, "space", "exclam", "universal", "numbersign", "existential", "percent", "ampersand",
        "suchthat", "parenleft", "parenright", "asteriskmath", "plus", "comma", "minus", "period",
        "slash", "zero", "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "colon", "semicolon", "less", "equal", "greater",
        "question", "congruent", "Alpha", "Beta", "Chi", "Delta", "Epsilon", "Phi",
        "Gamma", "Eta", "Iota", "theta1", "Kappa", "Lambda", "Mu", "Nu",
        "Omicron", "Pi", "Theta", "Rho", "Sigma", "Tau", "Upsilon", "sigma1",
        "Omega", "Xi", "Psi", "Zeta", "bracketleft", "therefore", "bracketright", "perpendicular",
        "underscore", "radicalex", "alpha", "beta", "chi", "delta", "epsilon", "phi",
        "gamma", "eta", "iota", "phi1", "kappa", "lambda", "mu", "nu",
        "omicron", "pi", "theta", "rho", "sigma", "tau", "upsilon", "omega1",
        "omega", "xi", "psi", "zeta", "braceleft", "bar", "braceright", "similar",
        "Euro", "Upsilon1", "minute", "lessequal", "fraction", "infinity", "florin", "club",
        "diamond", "heart", "spade", "arrowboth", "arrowleft", "arrowup", "arrowright", "arrowdown",
        "degree", "plusminus", "second", "greaterequal", "multiply", "proportional", "partialdiff", "bullet",
        "divide", "notequal", "equivalence", "approxequal", "ellipsis", "arrowvertex", "arrowhorizex", "carriagereturn",
        "aleph", "Ifraktur", "Rfraktur", "weierstrass", "circlemultiply", "circleplus", "emptyset", "intersection",
        "union", "propersuperset", "reflexsuperset", "notsubset", "propersubset", "reflexsubset", "element", "notelement",
        "angle", "gradient", "registerserif", "copyrightserif", "trademarkserif", "product", "radical", "dotmath",
        "logicalnot", "logicaland", "logicalor", "arrowdblboth", "arrowdblleft", "arrowdblup", "arrowdblright", "arrowdbldown",
        "lozenge", "angleleft", "registersans", "copyrightsans", "trademarksans", "summation", "parenlefttp", "parenleftex",
        "parenleftbt", "bracketlefttp", "bracketleftex", "bracketleftbt", "bracelefttp", "braceleftmid", "braceleftbt", "braceex",
        "angleright", "integral", "integraltp", "integralex", "integralbt", "parenrighttp", "parenrightex", "parenrightbt",
        "bracketrighttp", "bracketrightex", "bracketrightbt", "bracerighttp", "bracerightmid", "bracerightbt", "apple",
    };

    /**
     * Built the same way for ZapfDingbats: the non-null names of dingbatsCodeNames in code order
     * from index 1. "space" is glyph 1 and "a1" is glyph 2. Unlike the Symbol list, nothing
     * follows "a191", the last coded glyph, so every glyph here has a byte in the built-in
     * encoding.
     */
    static final String[] dingbatsGlyphNames = {
        null, "space", "a1", "a2", "a202", "a3", "a4", "a5",
        "a119", "a118", "a117", "a11", "a12", "a13", "a14", "a15",
        "a16", "a105", "a17", "a18", "a19", "a20", "a21", "a22",
        "a23", "a24", "a25", "a26", "a27", "a28", "a6", "a7",
        "a8", "a9", "a10", "a29", "a30", "a31", "a32", "a33",
        "a34", "a35", "a36", "a37", "a38", "a39", "a40", "a41",
        "a42", "a43", "a44", "a45", "a46", "a47", "a48", "a49",
        "a50", "a51", "a52", "a53", "a54", "a55", "a56", "a57",
        "a58", "a59", "a60", "a61", "a62", "a63", "a64", "a65",
        "a66", "a67", "a68", "a69", "a70", "a71", "a72", "a73",
        "a74", "a203", "a75", "a204", "a76", "a77", "a78", "a79",
        "a81", "a82", "a83", "a84", "a97", "a98", "a99", "a100",
        "a89", "a90", "a93", "a94", "a91", "a92", "a205", "a85",
        "a206", "a86", "a87", "a88", "a95", "a96", "a101", "a102",
        "a103", "a104", "a106", "a107", "a108", "a112", "a111", "a110",
        "a109", "a120", "a121", "a122", "a123", "a124", "a125", "a126",
        "a127", "a128", "a129", "a130", "a131", "a132", "a133", "a134",
        "a135", "a136", "a137", "a138", "a139", "a140", "a141", "a142",
        "a143", "a144", "a145", "a146", "a147", "a148", "a149", "a150",
        "a151", "a152", "a153", "a154", "a155", "a156", "a157", "a158",
        "a159", "a160", "a161", "a163", "a164", "a196", "a165", "a192",
        "a166", "a167", "a168", "a169", "a170", "a171", "a172", "a173",
        "a162", "a174", "a175", "a176", "a177", "a178", "a179", "a193",
        "a180", "a199", "a181", "a200", "a182", "a201", "a183", "a184",
        "a197", "a185", "a194", "a198", "a186", "a195", "a187", "a188",
        "a189", "a190", "a191",
    };

    /**
     * The Adobe glyph list: glyph name to Unicode text.
     */
    static final Map<String,String> glyphToUnicode = readList("resources/glyphlist.txt");

    /**
     * The ZapfDingbats glyph names (a1 to a191) to Unicode text.
     */
    static final Map<String,String> dingbatsGlyphToUnicode = readList("resources/zapfdingbats.txt");

    /**
     * Read a list of "name;hex hex ..." lines; lines starting with '#' are comments.
     */
    private static Map<String,String> readList(String name) {
        // The capacity is only a starting size; the map grows as needed if a list is longer.
        Map<String,String> map = new HashMap<String,String>(5000);
        // A name without a leading slash is resolved relative to the package of PDF, so the files
        // are looked up as org/galteza/pdf2/resources/... on the class path. readList runs from
        // static field initializers, so the exception below makes initialization of
        // StandardEncodings fail, and later uses of the class fail as well.
        InputStream in = PDF.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("Missing resource " + name);
        }
        try {
            // Decoding as US-ASCII is enough here, because each line holds only a name, separators
            // and hex digits.
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
            String line;
            while ((line = r.readLine()) != null) {
                int i = line.indexOf(';');
                // Comment lines are skipped, and so are lines without a ';', which includes blank
                // lines.
                if (line.startsWith("#") || i < 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                // Each space-separated hex value is one code point. "A;0041" maps A to "A", and a
                // line with two values yields a two-character string. A value above FFFF becomes a
                // surrogate pair through appendCodePoint.
                for (String hex : line.substring(i + 1).trim().split(" ")) {
                    sb.appendCodePoint(Integer.parseInt(hex, 16));
                }
                // The key is everything before the first ';'; if a name appears twice, the later
                // line replaces the earlier value.
                map.put(line.substring(0, i), sb.toString());
            }
        } catch (IOException e) {
            // readList declares no checked exceptions, so PdfObject.wrap must build an unchecked
            // one; it carries the resource name and the cause.
            throw PdfObject.wrap("Can't read " + name, e);
        } finally {
            // The stream is closed whether reading succeeds or fails. A failure to close is
            // ignored, since by then the data has been read or the read has already failed.
            try {
                in.close();
            } catch (IOException e) { }
        }
        // Callers get a read-only view, so the shared tables can't be changed through these
        // fields.
        return Collections.unmodifiableMap(map);
    }
}
