/*
 * Maps report and stylesheet attribute names to fixed integer ids and back, and records for each
 * id whether a node inherits it from its parent and which value type it holds. A static
 * initializer fills three lookup tables through def and sides once, when the class loads. After
 * that, forName, attToString and isInherited only read those tables. The type comes from the id's
 * numeric range rather than from the tables, so an id with no name still has a type. Attributes
 * uses forName to parse names, getType to convert text and isInherited to walk up the node tree.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

/**
 * The attribute ids (0 to 343) that {@link Attributes} stores, with their names as written in a
 * report or a stylesheet. The newer node classes use the same ids as plain numbers.
 * <p>
 * An id's range gives its type: 0-97 lengths, 98-240 and 306-343 strings, 241-243 URLs,
 * 244-275 booleans, 276-304 colours, 305 a list of colours.
 */
final class Atts {

    /**
     * Size of every per-id table here and in Attributes; ids run from 0 to COUNT-1, so a new id at
     * 344 or above needs COUNT raised first, or def throws ArrayIndexOutOfBoundsException when it
     * writes to the arrays.
     */
    static final int COUNT = 344;

    /**
     * Value kinds that getType returns; Attributes.convert keeps T_NUMBER, T_STRING and T_URL
     * values as interned text, turns booleans into Boolean, colours into a Color or "none", and a
     * colour list into a Paint array.
     */
    static final byte T_NUMBER = 0, T_STRING = 1, T_URL = 2, T_BOOLEAN = 3, T_COLOR = 4, T_COLORLIST = 5;

    // Lengths
    static final int PADDING_LEFT = 0;          // +1 right, +2 top, +3 bottom
    /**
     * Each group of four side ids is laid out left, right, top, bottom by sides, so MARGIN_LEFT 4
     * gives margin-right 5, margin-top 6 and margin-bottom 7.
     */
    static final int MARGIN_LEFT = 4;           // +1 right, +2 top, +3 bottom
    static final int BORDER_LEFT_WIDTH = 8;     // + Node.BORDER_RIGHT/TOP/BOTTOM
    static final int FONT_SIZE = 13;
    static final int LETTER_SPACING = 14;
    static final int TEXT_INDENT = 15;
    static final int WIDTH = 16;
    static final int HEIGHT = 17;
    static final int LINE_HEIGHT = 19;
    static final int OUTLINE_WIDTH = 20;
    static final int JUSTIFICATION_RATIO = 24;
    static final int MAXLENGTH = 25;
    static final int LINES = 26;
    static final int DPI = 27;
    static final int X = 53;
    static final int Y = 54;

    // Strings
    static final int OVERFLOW = 98;
    static final int HREF = 99;
    static final int ALT = 100;
    static final int TEXT_ALIGN = 101;
    static final int ALIGN = 103;
    static final int VERTICAL_ALIGN = 104;
    static final int POSITION = 105;
    static final int PAGE_BREAK_INSIDE = 106;
    static final int PAGE_BREAK_BEFORE = 107;
    static final int PAGE_BREAK_AFTER = 108;
    static final int NAME = 109;
    static final int VALUE = 111;
    static final int TYPE = 112;
    static final int FONT_FAMILY = 116;
    static final int FONT_STYLE = 117;
    static final int FONT_WEIGHT = 118;
    static final int FONT_STRETCH = 121;
    static final int BORDER_LEFT_STYLE = 125;   // + Node.BORDER_RIGHT/TOP/BOTTOM
    static final int DIRECTION = 133;
    static final int TEXT_DECORATION = 134;
    static final int LINE_CAP = 138;
    static final int LINE_JOIN = 139;
    static final int MARKER = 144;
    static final int METHOD = 145;
    static final int LOCATION = 146;
    static final int DEFAULT_VALUE = 147;
    static final int KEYSTORE = 152;
    static final int ALIAS = 153;
    static final int HANDLER = 154;
    static final int WHITESPACE = 155;
    static final int CODETYPE = 159;
    static final int SIGNER = 160;
    static final int REASON = 161;
    static final int PASSWORD = 166;
    static final int KEYPASSWORD = 167;
    static final int KEYSTORETYPE = 168;
    static final int TEXT_TRANSFORM = 220;
    static final int VISIBILITY = 221;
    static final int DISPLAY = 222;
    static final int ONCLICK = 223;
    static final int ONMOUSEOVER = 224;
    static final int ONMOUSEOUT = 225;
    static final int ONMOUSEDOWN = 226;
    static final int ONMOUSEUP = 227;
    static final int ONFOCUS = 228;
    static final int ONBLUR = 229;
    static final int ONCHANGE = 230;
    static final int ONKEYPRESS = 231;
    static final int ONFORMAT = 232;
    static final int ONOTHERCHANGE = 233;
    static final int ONLOAD = 236;

    // URLs
    static final int SRC = 241;
    /**
     * The "background" shorthand in Attributes sends each word starting with url( here and every
     * other word to background-color.
     */
    static final int BACKGROUND_IMAGE = 242;
    static final int BACKGROUND_PDF = 243;

    // Booleans
    static final int CHECKED = 258;
    static final int EDITABLE = 259;
    static final int READONLY = 260;
    static final int REQUIRED = 261;
    static final int SCROLLABLE = 262;
    static final int SUBMITTED = 263;
    static final int _BFG_CSS_LINE_HEIGHT = 271;
    static final int _BFG_HTML_LIKE_ALIGN_HANDLING = 272;

    // Colours
    static final int COLOR = 276;
    static final int BACKGROUND_COLOR = 277;
    static final int BORDER_LEFT_COLOR = 278;   // + Node.BORDER_RIGHT/TOP/BOTTOM
    static final int OUTLINE_COLOR = 297;

    /**
     * Indexed by id; the names slot stays null for an id that no def call names, and that id's
     * inherited flag stays false.
     */
    private static final String[] names = new String[COUNT];
    private static final boolean[] inherited = new boolean[COUNT];
    /**
     * Name to boxed id; because def uses put, a name given twice would map to the later id while
     * both ids kept the name in names.
     */
    private static final Map ids = new HashMap();

    /**
     * Registers one id; the name must be lowercase, since Attributes lowercases names before
     * forName looks them up.
     */
    private static void def(int id, String name, boolean inherit) {
        names[id] = name;
        inherited[id] = inherit;
        ids.put(name, Integer.valueOf(id));
    }

    /**
     * Defines ids first to first+3 as prefix + side + suffix, none inherited;
     * sides(BORDER_LEFT_WIDTH, "border-", "-width") names 8 border-left-width, 9
     * border-right-width, 10 border-top-width and 11 border-bottom-width. Attributes.setSides
     * builds these names from CSS top, right, bottom, left order, so the id order here need not
     * match it.
     */
    private static void sides(int first, String prefix, String suffix) {
        String[] side = { "left", "right", "top", "bottom" };
        for (int i=0;i<4;i++)
            def(first+i, prefix+side[i]+suffix, false);
    }

    static {
        sides(PADDING_LEFT, "padding-", "");
        sides(MARGIN_LEFT, "margin-", "");
        sides(BORDER_LEFT_WIDTH, "border-", "-width");
        // Ids registered only by number have no constant, so other code reaches them through
        // forName or the bare number, as Attributes.initial[120] does for font-variant.
        def(12, "corner-radius", false);
        def(FONT_SIZE, "font-size", true);
        def(LETTER_SPACING, "letter-spacing", true);
        def(TEXT_INDENT, "text-indent", true);
        def(WIDTH, "width", false);
        def(HEIGHT, "height", false);
        def(18, "line-thickness", false);
        def(LINE_HEIGHT, "line-height", true);
        def(OUTLINE_WIDTH, "outline-width", true);
        def(21, "list-label-offset", true);
        def(22, "header-height", false);
        def(23, "footer-height", false);
        def(JUSTIFICATION_RATIO, "justification-ratio", true);
        def(MAXLENGTH, "maxlength", false);
        def(LINES, "lines", false);
        def(DPI, "dpi", false);
        // cellpadding and cellmargin occupy 28-35 and cellborder widths 36-39, all inside the
        // length range, so getType gives them T_NUMBER.
        sides(28, "cellpadding-", "");
        sides(32, "cellmargin-", "");
        sides(36, "cellborder-", "-width");
        def(40, "bar-depth", false);
        def(41, "bar-width", false);
        def(42, "bar-height", false);
        def(43, "ecc", false);
        def(44, "row-height", false);
        def(45, "radius", false);
        def(46, "startangle", false);
        def(47, "endangle", false);
        def(48, "cx1", false);
        def(49, "cx2", false);
        def(50, "cy1", false);
        def(51, "cy2", false);
        def(52, "rotate", false);
        def(X, "x", false);
        def(Y, "y", false);
        def(63, "min-height", false);
        def(64, "min-width", false);
        def(74, "start", false);
        def(92, "orphans", true);
        def(93, "widows", true);

        // String ids start at 98, the bound getType tests with att<98.
        def(OVERFLOW, "overflow", false);
        def(HREF, "href", false);
        def(ALT, "alt", false);
        def(TEXT_ALIGN, "text-align", true);
        def(102, "title", false);
        def(ALIGN, "align", false);
        def(VERTICAL_ALIGN, "vertical-align", false);
        def(POSITION, "position", false);
        def(PAGE_BREAK_INSIDE, "page-break-inside", false);
        def(PAGE_BREAK_BEFORE, "page-break-before", false);
        def(PAGE_BREAK_AFTER, "page-break-after", false);
        def(NAME, "name", false);
        def(110, "group", false);
        def(VALUE, "value", false);
        def(TYPE, "type", false);
        def(FONT_FAMILY, "font-family", true);
        def(FONT_STYLE, "font-style", true);
        def(FONT_WEIGHT, "font-weight", true);
        def(120, "font-variant", true);
        def(FONT_STRETCH, "font-stretch", true);
        def(122, "list-label-font-weight", true);
        def(123, "list-label-font-style", true);
        def(124, "list-label-font-family", true);
        sides(BORDER_LEFT_STYLE, "border-", "-style");
        sides(129, "cellborder-", "-style");
        def(DIRECTION, "direction", true);
        def(TEXT_DECORATION, "text-decoration", true);
        def(135, "header", false);
        def(136, "footer", false);
        def(137, "background-macro", false);
        def(LINE_CAP, "line-cap", false);
        def(LINE_JOIN, "line-join", false);
        def(142, "onopen", false);
        def(143, "onclose", false);
        def(MARKER, "marker", false);
        def(METHOD, "method", false);
        def(LOCATION, "location", false);
        def(DEFAULT_VALUE, "default-value", false);
        def(151, "path", false);
        def(KEYSTORE, "keystore", false);
        def(ALIAS, "alias", false);
        def(HANDLER, "handler", false);
        def(WHITESPACE, "white-space", true);
        def(156, "word-wrap", true);
        def(157, "word-break", true);
        def(158, "background-image-position", false);
        def(CODETYPE, "codetype", false);
        def(SIGNER, "signer", false);
        def(REASON, "reason", false);
        def(162, "list-label-prefix", true);
        def(163, "list-label-suffix", true);
        def(164, "list-style-type", true);
        def(165, "list-label-separator", true);
        def(PASSWORD, "password", false);
        def(KEYPASSWORD, "keypassword", false);
        def(KEYSTORETYPE, "keystoretype", false);
        def(180, "table-layout", false);
        def(TEXT_TRANSFORM, "text-transform", true);
        def(VISIBILITY, "visibility", true);
        def(DISPLAY, "display", false);
        def(ONCLICK, "onclick", false);
        def(ONMOUSEOVER, "onmouseover", false);
        def(ONMOUSEOUT, "onmouseout", false);
        def(ONMOUSEDOWN, "onmousedown", false);
        def(ONMOUSEUP, "onmouseup", false);
        def(ONFOCUS, "onfocus", false);
        def(ONBLUR, "onblur", false);
        def(ONCHANGE, "onchange", false);
        def(ONKEYPRESS, "onkeypress", false);
        def(ONFORMAT, "onformat", false);
        def(ONOTHERCHANGE, "onotherchange", false);
        def(234, "float", false);
        def(235, "clear", false);
        def(ONLOAD, "onload", false);
        // 306 lies above the single colour-list id 305, in the 306-343 range that getType treats
        // as strings again.
        def(306, "pdf-tag-type", false);

        def(SRC, "src", false);
        def(BACKGROUND_IMAGE, "background-image", false);
        def(BACKGROUND_PDF, "background-pdf", false);

        // Boolean ids run from 244 to 275; Attributes.convert reads "true", "yes", "on" or the
        // attribute's own name, ignoring case, as true and anything else as false, so
        // checked="checked" is true.
        def(245, "list-label-inherit", true);
        def(246, "showtext", false);
        def(255, "open", false);
        def(CHECKED, "checked", false);
        def(EDITABLE, "editable", false);
        def(READONLY, "readonly", false);
        def(REQUIRED, "required", false);
        def(SCROLLABLE, "scrollable", false);
        def(SUBMITTED, "submitted", false);

        // color and outline-color are the only colour ids that inherit; background and border
        // colours stay on the node that sets them.
        def(COLOR, "color", true);
        def(BACKGROUND_COLOR, "background-color", false);
        sides(BORDER_LEFT_COLOR, "border-", "-color");
        sides(282, "cellborder-", "-color");
        def(OUTLINE_COLOR, "outline-color", true);
        // 305 is the one T_COLORLIST id; its text is split on whitespace and on commas outside
        // parentheses, and any word that does not parse to a Color is dropped.
        def(305, "colors", false);
    }

    /**
     * No instances; every member is static.
     */
    private Atts() {}

    /**
     * The id of an attribute name, or -1 if there is none.
     */
    static int forName(String name) {
        // Exact, case-sensitive lookup; shorthands such as margin, border or style are not
        // registered, so they return -1 and Attributes expands them itself.
        Integer id = (Integer)ids.get(name);
        return id==null ? -1 : id.intValue();
    }

    /**
     * The name of an attribute id; "#" and the number if it has no name.
     */
    static String attToString(int att) {
        // Accepts any int: an id outside 0 to COUNT-1, or one that no def names, gives text such
        // as "#300", which warnings and dump print.
        return att>=0 && att<COUNT && names[att]!=null ? names[att] : "#"+att;
    }

    /** Whether a node takes this attribute from its parent when it doesn't set it. */
    static boolean isInherited(int att) {
        // Requires 0 <= att < COUNT, since the array is read without a check; ids never passed to
        // def return false.
        return inherited[att];
    }

    /** The type of an attribute id, one of the T_ constants. */
    static byte getType(int att) {
        // Range tests in rising order: 50 gives T_NUMBER, 242 gives T_URL, 260 gives T_BOOLEAN,
        // 277 gives T_COLOR, 305 gives T_COLORLIST, and 306 to 343 give T_STRING again. A negative
        // id gives T_NUMBER and an id at or above COUNT gives T_STRING, with no bounds check.
        return att<98 ? T_NUMBER : att<241 ? T_STRING : att<244 ? T_URL : att<276 ? T_BOOLEAN
             : att<305 ? T_COLOR : att==305 ? T_COLORLIST : T_STRING;
    }
}
