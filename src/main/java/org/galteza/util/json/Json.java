package org.galteza.util.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.Base64;

/**
 * A node of a JSON tree: null, a boolean, a number, a string, a buffer of bytes, a list or a
 * map with string keys. Trees are read from JSON text with {@link #read} or from CBOR with
 * {@link #readCbor}, built from Java objects with {@link #Json(Object,JsonFactory)}, and written
 * as JSON text by {@link #toString}. Buffers, which JSON text lacks, are written as Base64
 * strings, and {@link #bufferValue} reads such a string back.
 */
public class Json {

    private Object value;       // null, Boolean, Number, String, ByteBuffer, List<Json> or Map<String,Json>
    private JsonFactory factory;

    private Json() {
    }

    /**
     * Create a tree from a Java object. The factory, if not null, is asked first for every
     * object other than a plain JSON value; otherwise maps become maps, collections and arrays
     * become lists, a byte[] or ByteBuffer becomes a buffer, a CharSequence or Character a string
     * and numbers and booleans stay as they are.
     * @param o the object
     * @param factory the factory to convert with and to keep on the tree, or null
     */
    public Json(Object o, JsonFactory factory) {
        this.factory = factory;
        if (o instanceof Json) {
            value = ((Json)o).value;
            return;
        }
        if (factory != null && o != null && !(o instanceof String || o instanceof Number || o instanceof Boolean)) {
            Json j = factory.toJson(o);
            if (j != null) {
                value = j.value;
                setFactory(factory);
                return;
            }
        }
        if (o == null || o instanceof Boolean || o instanceof Number || o instanceof String) {
            value = o;
        } else if (o instanceof CharSequence || o instanceof Character) {
            value = o.toString();
        } else if (o instanceof byte[]) {
            value = ByteBuffer.wrap((byte[])o);
        } else if (o instanceof ByteBuffer) {
            value = o;
        } else if (o instanceof Map) {
            Map<String,Json> m = new LinkedHashMap<String,Json>();
            for (Map.Entry<?,?> e : ((Map<?,?>)o).entrySet()) {
                m.put(String.valueOf(e.getKey()), new Json(e.getValue(), factory));
            }
            value = m;
        } else if (o instanceof Collection) {
            List<Json> l = new ArrayList<Json>();
            for (Object v : (Collection<?>)o) {
                l.add(new Json(v, factory));
            }
            value = l;
        } else if (o.getClass().isArray()) {
            int len = Array.getLength(o);
            List<Json> l = new ArrayList<Json>(len);
            for (int i = 0; i < len; i++) {
                l.add(new Json(Array.get(o, i), factory));
            }
            value = l;
        } else {
            throw new IllegalArgumentException("Cannot convert " + o.getClass().getName() + " to Json");
        }
    }

    /**
     * Set the factory used by {@link #objectValue} on this node and every node below it.
     */
    public void setFactory(JsonFactory factory) {
        this.factory = factory;
        if (value instanceof Map) {
            for (Json j : map().values()) j.setFactory(factory);
        } else if (value instanceof List) {
            for (Json j : list()) j.setFactory(factory);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String,Json> map() {
        return (Map<String,Json>)value;
    }

    @SuppressWarnings("unchecked")
    private List<Json> list() {
        return (List<Json>)value;
    }

    /** Return true if this node is a map */
    public boolean isMap() {
        return value instanceof Map;
    }

    /** Return true if this node is null */
    public boolean isNull() {
        return value == null;
    }

    /** Return true if this node is a map holding the key */
    public boolean has(String key) {
        return isMap() && map().containsKey(key);
    }

    /** Return the number of entries of a map or list, or 0 for any other node */
    public int size() {
        return value instanceof Map ? map().size() : value instanceof List ? list().size() : 0;
    }

    /** Return the value of the key in this map, or null if it is no map or lacks the key */
    public Json get(String key) {
        return isMap() ? map().get(key) : null;
    }

    /** Return the item at the index of this list */
    public Json get(int i) {
        if (!(value instanceof List)) throw new IllegalStateException("Not a list");
        return list().get(i);
    }

    /**
     * Set the key of this map to a value, converted as by {@link #Json(Object,JsonFactory)} with
     * this node's factory unless it is a Json already.
     */
    public void put(String key, Object v) {
        if (!isMap()) throw new IllegalStateException("Not a map");
        map().put(key, v instanceof Json ? (Json)v : new Json(v, factory));
    }

    private Number number() {
        if (value instanceof Number) return (Number)value;
        if (value instanceof Boolean) return ((Boolean)value).booleanValue() ? 1 : 0;
        if (value instanceof String) return Double.valueOf((String)value);
        throw new IllegalStateException("Not a number: " + this);
    }

    /** Return this node as an int */
    public int intValue() { return number().intValue(); }
    /** Return this node as a long */
    public long longValue() { return number().longValue(); }
    /** Return this node as a float */
    public float floatValue() { return number().floatValue(); }
    /** Return this node as a double */
    public double doubleValue() { return number().doubleValue(); }
    /** Return this node as a boolean: a boolean, or a number that is not zero */
    public boolean booleanValue() {
        return value instanceof Boolean ? ((Boolean)value).booleanValue() : number().doubleValue() != 0;
    }

    /** Return item i of this list as an int */
    public int intValue(int i) { return get(i).intValue(); }
    /** Return item i of this list as a long */
    public long longValue(int i) { return get(i).longValue(); }
    /** Return item i of this list as a float */
    public float floatValue(int i) { return get(i).floatValue(); }
    /** Return item i of this list as a double */
    public double doubleValue(int i) { return get(i).doubleValue(); }
    /** Return item i of this list as a boolean */
    public boolean booleanValue(int i) { return get(i).booleanValue(); }

    /**
     * Return the value of the key in this map as a string, or null if the key is missing or
     * its value is null. A value that is no string gives its JSON text.
     */
    public String stringValue(String key) {
        Json j = get(key);
        return j == null || j.value == null ? null : j.value instanceof String ? (String)j.value : j.toString();
    }

    /**
     * Return this node as a buffer: a buffer, a Base64 string or a list of byte values.
     */
    public ByteBuffer bufferValue() {
        if (value instanceof ByteBuffer) return (ByteBuffer)value;
        if (value instanceof String) return ByteBuffer.wrap(Base64.decode((String)value));
        if (value instanceof List) {
            byte[] b = new byte[size()];
            for (int i = 0; i < b.length; i++) b[i] = (byte)intValue(i);
            return ByteBuffer.wrap(b);
        }
        throw new IllegalStateException("Not a buffer: " + this);
    }

    /**
     * Return this node as a Java object. A map is first given to the factory, if any; what it
     * returns, if not null, is the result. Otherwise a map gives a Map, a list a List, and
     * other nodes their Boolean, Number, String or ByteBuffer (null for null).
     */
    public Object objectValue() {
        if (value instanceof Map) {
            if (factory != null) {
                Object o = factory.fromJson(this);
                if (o != null) return o;
            }
            Map<String,Object> m = new LinkedHashMap<String,Object>();
            for (Map.Entry<String,Json> e : map().entrySet()) {
                m.put(e.getKey(), e.getValue().objectValue());
            }
            return m;
        } else if (value instanceof List) {
            List<Object> l = new ArrayList<Object>(size());
            for (Json j : list()) l.add(j.objectValue());
            return l;
        }
        return value;
    }

    /** Return this tree as JSON text */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String,Json> e : map().entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeString(e.getKey(), sb);
                sb.append(':');
                e.getValue().write(sb);
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            for (int i = 0; i < size(); i++) {
                if (i > 0) sb.append(',');
                list().get(i).write(sb);
            }
            sb.append(']');
        } else if (value instanceof String) {
            writeString((String)value, sb);
        } else if (value instanceof ByteBuffer) {
            ByteBuffer b = ((ByteBuffer)value).duplicate();
            byte[] a = new byte[b.remaining()];
            b.get(a);
            writeString(Base64.encode(a), sb);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number)value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                sb.append("null");
            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                sb.append((long)d);
            } else {
                sb.append(value);
            }
        } else {
            sb.append(value);
        }
    }

    private static void writeString(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int)c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    //------------------------------------------------------------------------------
    // JSON text

    /**
     * Read a tree from JSON text.
     * @throws IllegalArgumentException if the text is not valid JSON
     */
    public static Json read(String s) {
        int[] pos = new int[1];
        Json j = parse(s, pos);
        skipSpace(s, pos);
        if (pos[0] != s.length()) throw error(s, pos, "trailing text");
        return j;
    }

    private static IllegalArgumentException error(String s, int[] pos, String msg) {
        return new IllegalArgumentException("Invalid JSON at " + pos[0] + ": " + msg);
    }

    private static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    private static Json parse(String s, int[] pos) {
        skipSpace(s, pos);
        if (pos[0] >= s.length()) throw error(s, pos, "unexpected end");
        Json j = new Json();
        char c = s.charAt(pos[0]);
        if (c == '{') {
            pos[0]++;
            Map<String,Json> m = new LinkedHashMap<String,Json>();
            skipSpace(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == '}') {
                pos[0]++;
            } else {
                while (true) {
                    skipSpace(s, pos);
                    if (pos[0] >= s.length() || s.charAt(pos[0]) != '"') throw error(s, pos, "key expected");
                    String key = parseString(s, pos);
                    skipSpace(s, pos);
                    expect(s, pos, ':');
                    m.put(key, parse(s, pos));
                    skipSpace(s, pos);
                    if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                        pos[0]++;
                    } else {
                        expect(s, pos, '}');
                        break;
                    }
                }
            }
            j.value = m;
        } else if (c == '[') {
            pos[0]++;
            List<Json> l = new ArrayList<Json>();
            skipSpace(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ']') {
                pos[0]++;
            } else {
                while (true) {
                    l.add(parse(s, pos));
                    skipSpace(s, pos);
                    if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                        pos[0]++;
                    } else {
                        expect(s, pos, ']');
                        break;
                    }
                }
            }
            j.value = l;
        } else if (c == '"') {
            j.value = parseString(s, pos);
        } else if (s.startsWith("true", pos[0])) {
            pos[0] += 4;
            j.value = Boolean.TRUE;
        } else if (s.startsWith("false", pos[0])) {
            pos[0] += 5;
            j.value = Boolean.FALSE;
        } else if (s.startsWith("null", pos[0])) {
            pos[0] += 4;
        } else if (c == '-' || (c >= '0' && c <= '9')) {
            int start = pos[0];
            boolean real = false;
            while (pos[0] < s.length() && "+-0123456789.eE".indexOf(c = s.charAt(pos[0])) >= 0) {
                real |= c == '.' || c == 'e' || c == 'E';
                pos[0]++;
            }
            String n = s.substring(start, pos[0]);
            try {
                j.value = real ? (Object)Double.valueOf(n) : (Object)Long.valueOf(n);
            } catch (NumberFormatException e) {
                try {
                    j.value = Double.valueOf(n);
                } catch (NumberFormatException e2) {
                    throw error(s, pos, "bad number \"" + n + "\"");
                }
            }
        } else {
            throw error(s, pos, "unexpected '" + c + "'");
        }
        return j;
    }

    private static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) throw error(s, pos, "'" + c + "' expected");
        pos[0]++;
    }

    private static String parseString(String s, int[] pos) {
        StringBuilder sb = new StringBuilder();
        pos[0]++;
        while (true) {
            if (pos[0] >= s.length()) throw error(s, pos, "unterminated string");
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return sb.toString();
            } else if (c == '\\') {
                if (pos[0] >= s.length()) throw error(s, pos, "unterminated string");
                c = s.charAt(pos[0]++);
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos[0] + 4 > s.length()) throw error(s, pos, "bad escape");
                        sb.append((char)Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                        pos[0] += 4;
                        break;
                    default: sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
    }

    //------------------------------------------------------------------------------
    // CBOR (RFC 8949)

    /**
     * Read one CBOR item from the stream as a tree. Tags are skipped (their content is kept),
     * "undefined" reads as null. The stream is not closed.
     * @param in the stream
     * @param factory the factory to set on the tree, or null
     */
    public static Json readCbor(InputStream in, JsonFactory factory) throws IOException {
        Json j = readCborItem(in, in.read());
        if (j == BREAK) throw new IOException("Unexpected CBOR break");
        if (factory != null) j.setFactory(factory);
        return j;
    }

    private static final Json BREAK = new Json();

    private static int readByte(InputStream in) throws IOException {
        int c = in.read();
        if (c < 0) throw new EOFException();
        return c;
    }

    private static long readArgument(InputStream in, int info) throws IOException {
        if (info < 24) return info;
        int n = info == 24 ? 1 : info == 25 ? 2 : info == 26 ? 4 : info == 27 ? 8 : -1;
        if (n < 0) throw new IOException("Invalid CBOR length " + info);
        long v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | readByte(in);
        return v;
    }

    private static byte[] readBytes(InputStream in, long len) throws IOException {
        if (len < 0 || len > Integer.MAX_VALUE) throw new IOException("CBOR item too long");
        byte[] b = new byte[(int)len];
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
        return b;
    }

    private static Json readCborItem(InputStream in, int head) throws IOException {
        if (head < 0) throw new EOFException();
        int type = head >> 5, info = head & 31;
        Json j = new Json();
        if (info == 31) {
            // Indefinite length
            switch (type) {
                case 2: case 3: {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    int h;
                    while ((h = readByte(in)) != 0xFF) {
                        out.write(readBytes(in, readArgument(in, h & 31)));
                    }
                    j.value = type == 2 ? (Object)ByteBuffer.wrap(out.toByteArray()) : new String(out.toByteArray(), StandardCharsets.UTF_8);
                    return j;
                }
                case 4: {
                    List<Json> l = new ArrayList<Json>();
                    Json v;
                    while ((v = readCborItem(in, readByte(in))) != BREAK) l.add(v);
                    j.value = l;
                    return j;
                }
                case 5: {
                    Map<String,Json> m = new LinkedHashMap<String,Json>();
                    Json k;
                    while ((k = readCborItem(in, readByte(in))) != BREAK) {
                        m.put(k.value instanceof String ? (String)k.value : k.toString(), readCborItem(in, readByte(in)));
                    }
                    j.value = m;
                    return j;
                }
                case 7:
                    return BREAK;
                default:
                    throw new IOException("Invalid CBOR item " + head);
            }
        }
        long arg = type == 7 ? info : readArgument(in, info);
        switch (type) {
            case 0:
                j.value = Long.valueOf(arg);
                break;
            case 1:
                j.value = Long.valueOf(-1 - arg);
                break;
            case 2:
                j.value = ByteBuffer.wrap(readBytes(in, arg));
                break;
            case 3:
                j.value = new String(readBytes(in, arg), StandardCharsets.UTF_8);
                break;
            case 4: {
                List<Json> l = new ArrayList<Json>((int)Math.min(arg, 65536));
                for (long i = 0; i < arg; i++) l.add(readCborItem(in, readByte(in)));
                j.value = l;
                break;
            }
            case 5: {
                Map<String,Json> m = new LinkedHashMap<String,Json>();
                for (long i = 0; i < arg; i++) {
                    Json k = readCborItem(in, readByte(in));
                    m.put(k.value instanceof String ? (String)k.value : k.toString(), readCborItem(in, readByte(in)));
                }
                j.value = m;
                break;
            }
            case 6:
                return readCborItem(in, readByte(in));
            default:
                switch (info) {
                    case 20: j.value = Boolean.FALSE; break;
                    case 21: j.value = Boolean.TRUE; break;
                    case 22: case 23: break;
                    case 25: j.value = Double.valueOf(halfToFloat((int)readArgument(in, 25))); break;
                    case 26: j.value = Double.valueOf(Float.intBitsToFloat((int)readArgument(in, 26))); break;
                    case 27: j.value = Double.valueOf(Double.longBitsToDouble(readArgument(in, 27))); break;
                    case 24: readByte(in); break;
                    default:
                        if (info >= 24) throw new IOException("Invalid CBOR item " + head);
                }
        }
        return j;
    }

    private static float halfToFloat(int h) {
        int exp = (h >> 10) & 0x1F, mant = h & 0x3FF;
        float v = exp == 0 ? mant * 0x1p-24f : exp == 31 ? (mant == 0 ? Float.POSITIVE_INFINITY : Float.NaN) : (1 + mant / 1024f) * (float)Math.pow(2, exp - 15);
        return (h & 0x8000) != 0 ? -v : v;
    }

}
