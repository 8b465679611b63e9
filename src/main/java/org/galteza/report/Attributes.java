package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFFont;
import org.xml.sax.SAXException;

/**
 * The attributes of one node, by the ids in {@link Atts}. A value comes from, in rising order of
 * weight: the stylesheet rules that match the node (by their score), the node's own XML
 * attributes (and its <code>style</code> attribute), important stylesheet rules, and values the
 * program sets. A node without a value takes an inherited attribute from its parent, and else
 * the attribute's initial value.
 * <p>
 * Lengths are kept as written ("12pt", "50%", "1.5em") and read with {@link #getNumber}.
 * Strings are interned, so callers may compare them with <code>==</code>.
 */
final class Attributes {

    /** Weight of the node's own XML attributes: above any normal rule, below important ones. */
    private static final int INLINE = 0x3F000000;
    /** Weight of values the program sets. */
    private static final int PROGRAM = Integer.MAX_VALUE;

    /** Number types returned by getNumberType. */
    static final byte PLAIN = 0, POINTS = 1, PERCENT = 2;

    private static final Map colors = new HashMap();
    private static final Object[] initial = new Object[Atts.COUNT];
    static {
        String[] c = { "black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000",
          "blue", "0000ff", "yellow", "ffff00", "gray", "808080", "grey", "808080", "silver", "c0c0c0",
          "maroon", "800000", "purple", "800080", "fuchsia", "ff00ff", "magenta", "ff00ff", "lime", "00ff00",
          "olive", "808000", "navy", "000080", "teal", "008080", "aqua", "00ffff", "cyan", "00ffff", "orange", "ffa500" };
        for (int i=0;i<c.length;i+=2)
            colors.put(c[i], new Color(Integer.parseInt(c[i+1], 16)));
        initial[Atts.FONT_FAMILY] = "Helvetica";
        initial[Atts.FONT_STYLE] = "normal";
        initial[Atts.FONT_WEIGHT] = "normal";
        initial[120] = "normal";
        initial[Atts.FONT_STRETCH] = "normal";
        initial[Atts.TEXT_ALIGN] = "left";
        initial[Atts.VERTICAL_ALIGN] = "baseline";
        initial[Atts.WHITESPACE] = "normal";
        initial[Atts.DIRECTION] = "ltr";
        initial[Atts.VISIBILITY] = "visible";
        initial[Atts.DISPLAY] = "inline";
        initial[Atts.POSITION] = "static";
        initial[Atts.PAGE_BREAK_BEFORE] = "auto";
        initial[Atts.PAGE_BREAK_AFTER] = "auto";
        initial[Atts.PAGE_BREAK_INSIDE] = "auto";
        initial[Atts.LINE_HEIGHT] = "normal";
        initial[Atts.FONT_SIZE] = "100%";
        initial[Atts.COLOR] = Color.black;
    }

    private final Node node;
    private final CSS css;
    private AttHolder direct;          // inline and program values
    private AttHolder holder;          // direct plus the matching rules; null until needed
    private BitSet fromTransient;      // ids whose value came from a rule that depends on position
    private Map inline;                // the XML attributes as given

    Attributes(Node node, CSS css) {
        this.node = node;
        this.css = css;
        this.direct = new AttHolder();
        this.inline = new LinkedHashMap();
    }

    /**
     * A copy for a clone of the node. Rules are matched again for the clone.
     */
    Attributes clone(Node n) {
        Attributes a = new Attributes(n, css);
        a.direct = (AttHolder)direct.clone();
        a.inline = inline;
        return a;
    }

    /**
     * Set the node's XML attributes. Those with no id are kept only as text, for
     * {@link #getInline} and attribute selectors.
     */
    void setInline(Map atts) throws SAXException {
        for (Iterator i=atts.entrySet().iterator();i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            if (e.getKey() instanceof String && e.getValue() instanceof String) {
                inline.put(e.getKey(), e.getValue());
                set((String)e.getKey(), (String)e.getValue(), INLINE, direct);
            }
        }
        holder = null;
    }

    /**
     * The node's XML attributes as given, by name.
     */
    Map getInline() {
        return inline;
    }

    /**
     * Forget the matched rules, so they are matched again, for example once the node has its
     * place in the tree.
     */
    void reset() {
        holder = null;
    }

    private AttHolder resolved() throws SAXException {
        if (holder==null) {
            AttHolder h = (AttHolder)direct.clone();
            BitSet trans = new BitSet();
            if (css!=null && node.getTag()!=null) {
                List entries = css.getEntries(node);
                for (int i=0;i<entries.size();i++) {
                    CSSEntry e = (CSSEntry)entries.get(i);
                    for (Iterator j=e.getAttributes().entrySet().iterator();j.hasNext();) {
                        Map.Entry d = (Map.Entry)j.next();
                        BitSet ids = set((String)d.getKey(), (String)d.getValue(), e.score()+1, h);
                        if (ids!=null && !e.isPermEntry())
                            trans.or(ids);
                    }
                }
            }
            holder = h;
            fromTransient = trans;
        }
        return holder;
    }

    /** The node whose value of att this node uses: itself, an ancestor, or null. */
    private Node owner(int att) throws SAXException {
        if (resolved().get(att)!=null)
            return node;
        if (Atts.isInherited(att)) {
            for (Node n = node.getParent(); n!=null; n = n.getParent()) {
                if (n.attributes!=null && n.attributes.resolved().get(att)!=null)
                    return n;
            }
        }
        return null;
    }

    Object getDirectObject(int att) {
        try {
            return resolved().get(att);
        } catch (SAXException e) {
            return direct.get(att);
        }
    }

    boolean hasKey(int att) throws SAXException {
        return owner(att)!=null;
    }

    Object getObject(int att) throws SAXException {
        Node n = owner(att);
        return n==null ? initial[att] : n.attributes.holder.get(att);
    }

    int getObjectWeight(int att) throws SAXException {
        Node n = owner(att);
        return n==null ? 0 : n.attributes.holder.getWeight(att);
    }

    boolean isInherited(int att) {
        try {
            Node n = owner(att);
            return n!=null && n!=node;
        } catch (SAXException e) {
            return false;
        }
    }

    boolean isDirect(int att) {
        return getDirectObject(att)!=null;
    }

    boolean isTransient(int att) {
        try {
            resolved();
        } catch (SAXException e) {
            return false;
        }
        return fromTransient.get(att);
    }

    String getString(int att) throws SAXException {
        Object o = getObject(att);
        return o==null ? null : o instanceof String ? (String)o : o.toString();
    }

    boolean getBoolean(int att) throws SAXException {
        Object o = getObject(att);
        return o instanceof Boolean && ((Boolean)o).booleanValue();
    }

    Paint getColor(int att) throws SAXException {
        Object o = getObject(att);
        return o instanceof Paint ? (Paint)o : null;
    }

    /**
     * The URL of a URL attribute, resolved against the document's base URL.
     */
    MyURL getURL(int att) throws SAXException {
        return node.toMyURL(getString(att));
    }

    /**
     * The value of a length attribute in points, or 0 if it has none. A percentage is of
     * relative; an em or ex is of the node's font size (of its parent's for font-size itself).
     * A plain number is returned as it is.
     */
    float getNumber(int att, float relative) throws SAXException {
        Node n = owner(att);
        Object o = n==null ? initial[att] : n.attributes.holder.get(att);
        if (n!=null && n!=node)
            return n.attributes.getNumber(att, relative);
        if (o instanceof Number)
            return ((Number)o).floatValue();
        if (!(o instanceof String))
            return 0;
        String s = (String)o;
        if (att==Atts.FONT_SIZE) {
            float parentSize = fontSize(node.getParent(), relative);
            Float k = fontSizeKeyword(s, parentSize);
            if (k!=null)
                return k.floatValue();
            if (s.endsWith("%"))
                relative = parentSize;
            return toPoints(s, relative, parentSize, null);
        }
        if (s.endsWith("em") || s.endsWith("ex"))
            return toPoints(s, relative, fontSize(node, 12), null);
        return toPoints(s, relative, 12, null);
    }

    /** The font size of a node in points; fallback when neither it nor its ancestors set one. */
    private static float fontSize(Node n, float fallback) throws SAXException {
        if (n==null || n.attributes==null)
            return fallback;
        float f = n.attributes.getNumber(Atts.FONT_SIZE, fallback);
        return f==0 ? fallback : f;
    }

    private static Float fontSizeKeyword(String s, float parentSize) {
        String[] k = { "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large" };
        float[] v = { 7, 7.5f, 10, 12, 14, 18, 24 };
        for (int i=0;i<k.length;i++)
            if (k[i].equals(s))
                return Float.valueOf(v[i]);
        if (s.equals("larger"))
            return Float.valueOf(parentSize*1.2f);
        if (s.equals("smaller"))
            return Float.valueOf(parentSize/1.2f);
        return null;
    }

    /**
     * The unit of a length attribute: PLAIN for a bare number (or none), PERCENT for a
     * percentage and POINTS for any length with a unit.
     */
    byte getNumberType(int att) throws SAXException {
        Node n = owner(att);
        Object o = n==null ? initial[att] : n.attributes.holder.get(att);
        if (o instanceof Number)
            return POINTS;
        if (!(o instanceof String))
            return PLAIN;
        String s = ((String)o).trim();
        if (s.endsWith("%"))
            return PERCENT;
        if (s.equals("normal") || fontSizeKeyword(s, 0)!=null)
            return POINTS;
        return s.length()>0 && Character.isLetter(s.charAt(s.length()-1)) ? POINTS : PLAIN;
    }

    /**
     * Convert a length to points: pt, px (0.75pt), in, cm, mm, pc, em (of fontsize), ex (half an
     * em), a percentage of relative, or a plain number as it is. "normal" gives -98145, which a
     * line height reads as the font's own leading. Anything else gives 0.
     */
    static float toPoints(String s, float relative, float fontsize, PDFFont font) {
        s = s.trim().toLowerCase();
        if (s.equals("normal"))
            return -98145f;
        int i = 0;
        while (i<s.length() && ("+-.0123456789".indexOf(s.charAt(i))>=0 || (s.charAt(i)=='e' && i+1<s.length() && Character.isDigit(s.charAt(i+1)))))
            i++;
        float v;
        try {
            v = Float.parseFloat(s.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
        String unit = s.substring(i).trim();
        if (unit.length()==0) return v;
        if (unit.equals("%")) return v*relative/100;
        if (unit.equals("pt")) return v;
        if (unit.equals("px")) return v*0.75f;
        if (unit.equals("in")) return v*72;
        if (unit.equals("cm")) return v*72/2.54f;
        if (unit.equals("mm")) return v*72/25.4f;
        if (unit.equals("pc")) return v*12;
        if (unit.equals("em")) return v*fontsize;
        if (unit.equals("ex")) return v*fontsize/2;
        return 0;
    }

    /**
     * Set a value with a weight; it replaces the current value only if the weight is at least
     * the current one.
     */
    void set(int att, Object value, int weight) {
        direct.set(att, value, weight);
        if (holder!=null)
            holder.set(att, value, weight);
    }

    void set(int att, Object value) {
        set(att, value, PROGRAM);
    }

    void set(int att, float value) {
        set(att, Float.valueOf(value), PROGRAM);
    }

    /**
     * Set an attribute by name, as if the node had it as an XML attribute.
     */
    void set(String name, String value) throws SAXException {
        set(name, value, INLINE, direct);
        if (holder!=null)
            set(name, value, INLINE, holder);
    }

    /**
     * Set a named attribute or shorthand, converting the text to the attribute's type. Returns
     * the ids set, or null if the name is not an attribute.
     */
    private BitSet set(String name, String value, int weight, AttHolder h) throws SAXException {
        BitSet ids = new BitSet();
        value = value.trim();
        name = name.toLowerCase();
        int att = Atts.forName(name);
        if (att>=0) {
            Object o = convert(att, value);
            if (o!=null) {
                h.set(att, o, weight);
                ids.set(att);
            }
        } else if (name.equals("style")) {
            Map decls = new LinkedHashMap();
            CSS.parseDeclarations(value, decls, decls);
            for (Iterator i=decls.entrySet().iterator();i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                BitSet s = set((String)e.getKey(), (String)e.getValue(), weight, h);
                if (s!=null)
                    ids.or(s);
            }
        } else if (name.equals("margin") || name.equals("padding") || name.equals("cellpadding") || name.equals("cellmargin")) {
            setSides(name+"-", "", value, weight, h, ids);
        } else if (name.equals("border-width") || name.equals("border-style") || name.equals("border-color")) {
            setSides("border-", name.substring(6), value, weight, h, ids);
        } else if (name.equals("border")) {
            String[] side = { "left", "right", "top", "bottom" };
            for (int i=0;i<4;i++)
                setBorder("border-"+side[i], value, weight, h, ids);
        } else if (name.startsWith("border-") && Atts.forName(name+"-width")>=0) {
            setBorder(name, value, weight, h, ids);
        } else if (name.equals("background")) {
            for (Iterator i=split(value).iterator();i.hasNext();) {
                String v = (String)i.next();
                ids.or(set(v.startsWith("url(") ? "background-image" : "background-color", v, weight, h));
            }
        } else {
            return null;
        }
        return ids;
    }

    /** Words of a value, keeping "rgb(1, 2, 3)" and quoted text whole. */
    private static List split(String value) {
        List l = new ArrayList();
        int depth = 0, start = -1;
        for (int i=0;i<=value.length();i++) {
            char c = i<value.length() ? value.charAt(i) : ' ';
            if (c=='(') depth++;
            if (c==')') depth--;
            if (Character.isWhitespace(c) && depth==0) {
                if (start>=0)
                    l.add(value.substring(start, i));
                start = -1;
            } else if (start<0) {
                start = i;
            }
        }
        return l;
    }

    /** One to four values, in CSS order top, right, bottom, left. */
    private void setSides(String prefix, String suffix, String value, int weight, AttHolder h, BitSet ids) throws SAXException {
        List v = split(value);
        if (v.isEmpty() || v.size()>4)
            return;
        String top = (String)v.get(0);
        String right = v.size()>1 ? (String)v.get(1) : top;
        String bottom = v.size()>2 ? (String)v.get(2) : top;
        String left = v.size()>3 ? (String)v.get(3) : right;
        String[] side = { "top", "right", "bottom", "left" };
        String[] val = { top, right, bottom, left };
        for (int i=0;i<4;i++)
            ids.or(set(prefix+side[i]+suffix, val[i], weight, h));
    }

    /** "1pt solid red" in any order, for one side. */
    private void setBorder(String prefix, String value, int weight, AttHolder h, BitSet ids) throws SAXException {
        String styles = " none hidden solid dashed dotted double groove ridge inset outset ";
        for (Iterator i=split(value).iterator();i.hasNext();) {
            String v = (String)i.next();
            String part = styles.indexOf(" "+v.toLowerCase()+" ")>=0 ? "-style"
                        : (Character.isDigit(v.charAt(0)) || v.charAt(0)=='.' || v.equals("thin") || v.equals("medium") || v.equals("thick")) ? "-width"
                        : "-color";
            if (part.equals("-width"))
                v = v.equals("thin") ? "0.5pt" : v.equals("medium") ? "1pt" : v.equals("thick") ? "2pt" : v;
            ids.or(set(prefix+part, v, weight, h));
        }
    }

    /** The stored form of a value for an attribute, or null (with a warning) if it is invalid. */
    private Object convert(int att, String value) throws SAXException {
        switch (Atts.getType(att)) {
          case Atts.T_BOOLEAN:
            String b = value.toLowerCase();
            return Boolean.valueOf(b.equals("true") || b.equals("yes") || b.equals("on") || b.equals(Atts.attToString(att)));
          case Atts.T_COLOR:
            Object c = parseColor(value);
            if (c==null)
                node.getDocument().warning("Invalid color \""+value+"\" for "+Atts.attToString(att));
            return c;
          case Atts.T_COLORLIST:
            List l = split(value.replaceAll(",(?![^(]*\\))", " "));   // commas outside rgb(...) separate
            List paints = new ArrayList();
            for (int i=0;i<l.size();i++) {
                Object p = parseColor((String)l.get(i));
                if (p instanceof Paint)
                    paints.add(p);
            }
            return paints.toArray(new Paint[paints.size()]);
          case Atts.T_URL:
            if (value.startsWith("url(") && value.endsWith(")"))
                value = CSS.unquote(value.substring(4, value.length()-1));
            return value.intern();
          default:
            return value.intern();
        }
    }

    /**
     * A Color for "#rgb", "#rrggbb", "rgb(r,g,b)" (numbers or percentages) or a colour name;
     * the string "none" for "none" and "transparent"; null if it is none of these.
     */
    static Object parseColor(String s) {
        s = s.trim().toLowerCase();
        if (s.equals("none") || s.equals("transparent"))
            return "none";
        try {
            if (s.startsWith("#") && s.length()==4) {
                return new Color(Integer.parseInt(s.substring(1,2), 16)*17, Integer.parseInt(s.substring(2,3), 16)*17, Integer.parseInt(s.substring(3,4), 16)*17);
            } else if (s.startsWith("#") && s.length()==7) {
                return new Color(Integer.parseInt(s.substring(1), 16));
            } else if (s.startsWith("rgb(") && s.endsWith(")")) {
                String[] p = s.substring(4, s.length()-1).split(",");
                int[] v = new int[3];
                for (int i=0;i<3;i++) {
                    String t = p[i].trim();
                    v[i] = t.endsWith("%") ? Math.round(Float.parseFloat(t.substring(0, t.length()-1))*2.55f) : Integer.parseInt(t);
                }
                return new Color(v[0], v[1], v[2]);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return colors.get(s);
    }

    /**
     * Copy the inherited values this node uses into the node itself, so it keeps them when moved
     * to another parent. Lengths in em or ex are fixed in points first.
     */
    void squash() throws SAXException {
        AttHolder inherited = new AttHolder();
        resolved();
        for (int att=0;att<Atts.COUNT;att++) {
            Node n = owner(att);
            if (n!=null && n!=node) {
                Object o = n.attributes.holder.get(att);
                if (o instanceof String && Atts.getType(att)==Atts.T_NUMBER && (((String)o).endsWith("em") || ((String)o).endsWith("ex")))
                    o = Float.valueOf(n.attributes.getNumber(att, 0));
                inherited.set(att, o, Math.max(1, n.attributes.holder.getWeight(att)));
            }
        }
        AttHolder copy = (AttHolder)inherited.clone();
        direct.squash(inherited);
        holder.squash(copy);
    }

    /**
     * The values set on this node, as " name=value" pairs.
     */
    String dump() {
        StringBuilder sb = new StringBuilder();
        for (int att=0;att<Atts.COUNT;att++) {
            Object o = getDirectObject(att);
            if (o!=null)
                sb.append(' ').append(Atts.attToString(att)).append('=').append(o instanceof Object[] ? java.util.Arrays.asList((Object[])o) : o);
        }
        return sb.toString();
    }
}
