package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.SparseArray;

/**
 * A two-way map between the codes of a font (glyph codes or CIDs) and Unicode text. Named
 * instances are the CMaps of the standard CJK fonts: "Identity-H" maps every code point to
 * itself, "UniJIS-UCS2-H" and the other Uni*-UCS2-H maps go from Unicode to CID, and
 * "Adobe-Japan1-UCS2" and the other Adobe-*-UCS2 maps give the Unicode of each CID (the reverse
 * of the matching Uni*-UCS2-H map).
 */
final class GlyphNameMap {

    private static final Map<String,GlyphNameMap> named = new HashMap<String,GlyphNameMap>();
    private static final String[][] orderings = {
        { "Adobe-GB1-UCS2", "UniGB-UCS2-H" },
        { "Adobe-CNS1-UCS2", "UniCNS-UCS2-H" },
        { "Adobe-Japan1-UCS2", "UniJIS-UCS2-H" },
        { "Adobe-Korea1-UCS2", "UniKS-UCS2-H" },
    };

    private final SparseArray<String> toUnicode = new SparseArray<String>();
    private final SparseArray<Integer> toCID = new SparseArray<Integer>();
    private final boolean identity;

    /**
     * Create an empty map.
     */
    GlyphNameMap() {
        this(false);
    }

    private GlyphNameMap(boolean identity) {
        this.identity = identity;
    }

    /**
     * Return the named map, loading it the first time it is asked for.
     * @throws IllegalArgumentException if there is no map of that name
     */
    static GlyphNameMap getInstance(String name) {
        synchronized (named) {
            GlyphNameMap map = named.get(name);
            if (map == null) {
                if (name.equals("Identity-H") || name.equals("Identity-V")) {
                    map = new GlyphNameMap(true);
                } else {
                    String source = name;
                    boolean reverse = false;
                    for (String[] o : orderings) {
                        if (o[0].equals(name)) {
                            source = o[1];
                            reverse = true;
                        }
                    }
                    map = new GlyphNameMap();
                    map.load(source, reverse);
                }
                named.put(name, map);
            }
            return map;
        }
    }

    // Lines are "first last cid" or "code cid", the codes in hex; lines starting '%' are comments.
    private void load(String name, boolean reverse) {
        InputStream in = PDF.class.getResourceAsStream("resources/cmap/" + name);
        if (in == null) {
            throw new IllegalArgumentException("No CMap \"" + name + "\"");
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("%") || line.length() == 0) {
                    continue;
                }
                String[] f = line.split(" ");
                int first = Integer.parseInt(f[0], 16);
                int last = f.length == 3 ? Integer.parseInt(f[1], 16) : first;
                int cid = Integer.parseInt(f[f.length - 1]);
                for (int c = first; c <= last; c++, cid++) {
                    if (!reverse) {
                        toCID.put(c, Integer.valueOf(cid));
                    } else if (toUnicode.get(cid) == null || isSecondary(toUnicode.get(cid).charAt(0))) {
                        toUnicode.put(cid, String.valueOf((char)c));
                    }
                }
            }
        } catch (IOException e) {
            throw PdfObject.wrap("Can't read CMap " + name, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) { }
        }
    }

    // CJK radicals and compatibility ideographs, which share the CID of a unified ideograph
    private static boolean isSecondary(char c) {
        return (c >= 0x2e80 && c <= 0x2fdf) || (c >= 0xf900 && c <= 0xfaff);
    }

    /**
     * Return the code for a Unicode code point, or 0 if it has none.
     */
    int getCID(int unicode) {
        if (identity) {
            return unicode;
        }
        Integer cid = toCID.get(unicode);
        return cid == null ? 0 : cid.intValue();
    }

    /**
     * Return the Unicode text of a code, or null if it has none.
     */
    String getUnicode(int cid) {
        if (identity) {
            return new String(Character.toChars(cid));
        }
        return toUnicode.get(cid);
    }

    /**
     * Set the Unicode text of a code. A code for a single code point is also entered in the
     * reverse direction, unless that code point already has a code.
     */
    void setUnicode(int cid, String unicode) {
        if (unicode == null) {
            toUnicode.remove(cid);
            return;
        }
        toUnicode.put(cid, unicode);
        if (unicode.codePointCount(0, unicode.length()) == 1 && toCID.get(unicode.codePointAt(0)) == null) {
            toCID.put(unicode.codePointAt(0), Integer.valueOf(cid));
        }
    }

    /**
     * Return the codes that have Unicode text, in ascending order.
     */
    int[] getCodes() {
        int[] codes = toUnicode.keyArray();
        java.util.Arrays.sort(codes);
        return codes;
    }

    /**
     * Write this map as a ToUnicode CMap program, with codes of the given length in bytes.
     */
    String toCMap(int codeLength) {
        StringBuilder sb = new StringBuilder();
        String fmt = codeLength == 1 ? "%02X" : "%04X";
        sb.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
        sb.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        sb.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
        sb.append("1 begincodespacerange\n<").append(String.format(fmt, 0)).append("> <")
          .append(codeLength == 1 ? "FF" : "FFFF").append(">\nendcodespacerange\n");
        int[] codes = getCodes();
        for (int i = 0; i < codes.length; i += 100) {
            int n = Math.min(100, codes.length - i);
            sb.append(n).append(" beginbfchar\n");
            for (int j = i; j < i + n; j++) {
                sb.append('<').append(String.format(fmt, codes[j])).append("> <");
                String u = toUnicode.get(codes[j]);
                for (int k = 0; k < u.length(); k++) {
                    sb.append(String.format("%04X", (int)u.charAt(k)));
                }
                sb.append(">\n");
            }
            sb.append("endbfchar\n");
        }
        sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        return sb.toString();
    }
}
