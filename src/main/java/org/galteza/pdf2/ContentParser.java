package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.SeekableInputStream;

/**
 * The PDF tokenizer. {@link #nextType} reads the next token and returns its type; the
 * token's value is then read with {@link #readInt}, {@link #readFloat}, {@link #readName},
 * {@link #readString} or {@link #readKeyword}. Whitespace and comments are skipped. The same
 * tokenizer reads the objects of a file (through {@link PdfReader}) and content streams.
 */
class ContentParser {

    static final int TYPE_EOF = 0;
    /** A keyword or operator, for example <code>obj</code>, <code>R</code>, <code>true</code> or <code>Tj</code> */
    static final int TYPE_KEYWORD = 1;
    static final int TYPE_REAL = 2;
    static final int TYPE_INTEGER = 3;
    static final int TYPE_NAME = 4;
    /** A literal or hex string */
    static final int TYPE_STRING = 5;
    static final int TYPE_ARRAY_START = 6;
    static final int TYPE_ARRAY_END = 7;
    static final int TYPE_DICT_START = 8;
    static final int TYPE_DICT_END = 9;
    /** A '{' or '}' of a PostScript calculator function */
    static final int TYPE_BRACE = 10;

    private final SeekableInputStream in;
    private final boolean ignoreBadCommands;
    private final FastByteArrayOutputStream token = new FastByteArrayOutputStream(64);
    private OutputProfile profile;
    private int type;
    private boolean hex;
    private long intValue;
    private double realValue;
    private long tokenStart;

    /**
     * @param in the stream to read
     * @param ignoreBadCommands if true, characters that can't start a token are skipped rather
     * than reported as an error, as content streams need
     */
    ContentParser(SeekableInputStream in, boolean ignoreBadCommands) {
        this.in = in;
        this.ignoreBadCommands = ignoreBadCommands;
    }

    /** Record the features seen (for example numbers too large for PDF 1.4) in the profile */
    void setOutputProfile(OutputProfile profile) {
        this.profile = profile;
    }

    /** Called when the data uses a feature the profile may want to know about */
    void reportFeature(OutputProfile.Feature f) {
        if (profile != null) {
            profile.addFeature(f);
        }
    }

    SeekableInputStream getInputStream() {
        return in;
    }

    long tell() {
        return in.tell();
    }

    /** Return the position at which the current token started */
    long getTokenStart() {
        return tokenStart;
    }

    void seek(long pos) throws IOException {
        in.seek(pos);
    }

    void close() throws IOException {
        in.close();
    }

    static boolean isWhitespace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    /**
     * Read the next token and return its type, one of the TYPE_ constants.
     */
    int nextType() throws IOException {
        token.reset();
        hex = false;
        int c;
        while (true) {
            c = in.read();
            if (c == '%') {
                while (c >= 0 && c != '\n' && c != '\r') {
                    c = in.read();
                }
            } else if (!isWhitespace(c)) {
                break;
            }
        }
        tokenStart = in.tell() - 1;
        if (c < 0) {
            tokenStart++;
            return type = TYPE_EOF;
        }
        switch (c) {
            case '[':
                token.write(c);
                return type = TYPE_ARRAY_START;
            case ']':
                token.write(c);
                return type = TYPE_ARRAY_END;
            case '{':
            case '}':
                token.write(c);
                return type = TYPE_BRACE;
            case '/':
                readRegular();
                return type = TYPE_NAME;
            case '(':
                readLiteral();
                return type = TYPE_STRING;
            case '<': {
                int d = in.read();
                if (d == '<') {
                    return type = TYPE_DICT_START;
                }
                if (d >= 0) {
                    in.unread();
                }
                readHex();
                hex = true;
                return type = TYPE_STRING;
            }
            case '>': {
                int d = in.read();
                if (d == '>') {
                    return type = TYPE_DICT_END;
                }
                if (d >= 0) {
                    in.unread();
                }
                return bad(c);
            }
            case ')':
                return bad(c);
            default:
                token.write(c);
                readRegular();
                return type = classify();
        }
    }

    private int bad(int c) throws IOException {
        if (ignoreBadCommands) {
            return nextType();
        }
        throw new LocatedIOException("Unexpected '" + (char) c + "'", tokenStart);
    }

    /** Read regular characters up to whitespace or a delimiter */
    private void readRegular() throws IOException {
        int c;
        while ((c = in.read()) >= 0) {
            if (isWhitespace(c) || isDelimiter(c)) {
                in.unread();
                break;
            }
            token.write(c);
        }
    }

    /** Decide if a regular token is an integer, a real or a keyword, and read its value */
    private int classify() {
        byte[] b = token.toByteArray();
        int i = 0;
        boolean digits = false, dot = false;
        if (b[0] == '+' || b[0] == '-') {
            i++;
        }
        for (; i < b.length; i++) {
            if (b[i] >= '0' && b[i] <= '9') {
                digits = true;
            } else if (b[i] == '.' && !dot) {
                dot = true;
            } else {
                return TYPE_KEYWORD;
            }
        }
        if (!digits) {
            // "-" alone or "." alone: PDF readers take these as 0
            if (b.length > 2) {
                return TYPE_KEYWORD;
            }
            intValue = 0;
            realValue = 0;
            return dot ? TYPE_REAL : TYPE_INTEGER;
        }
        String s = PdfObject.bytesToString(b);
        if (dot) {
            realValue = Double.parseDouble(s.startsWith("+") ? s.substring(1) : s);
            if (Math.abs(realValue) > 32767) {
                reportFeature(OutputProfile.Feature.RealOverflow14);
            }
            return TYPE_REAL;
        }
        try {
            intValue = Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            realValue = Double.parseDouble(s);
            reportFeature(OutputProfile.Feature.IntegerOverflow);
            return TYPE_REAL;
        }
        if (intValue > Integer.MAX_VALUE || intValue < Integer.MIN_VALUE) {
            reportFeature(OutputProfile.Feature.IntegerOverflow);
        }
        realValue = intValue;
        return TYPE_INTEGER;
    }

    /** Read a literal string after its '(' into the token, undoing the escapes */
    private void readLiteral() throws IOException {
        int depth = 1;
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\\') {
                c = in.read();
                switch (c) {
                    case 'n': token.write('\n'); break;
                    case 'r': token.write('\r'); break;
                    case 't': token.write('\t'); break;
                    case 'b': token.write('\b'); break;
                    case 'f': token.write('\f'); break;
                    case '\r':
                        c = in.read();
                        if (c != '\n' && c >= 0) {
                            in.unread();
                        }
                        break;
                    case '\n':
                        break;
                    case -1:
                        break;
                    default:
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int i = 0; i < 2; i++) {
                                c = in.read();
                                if (c >= '0' && c <= '7') {
                                    v = v * 8 + c - '0';
                                } else {
                                    if (c >= 0) {
                                        in.unread();
                                    }
                                    break;
                                }
                            }
                            token.write(v);
                        } else {
                            token.write(c);
                        }
                }
            } else if (c == '\r') {
                // An end of line in a string is read as a single \n
                c = in.read();
                if (c != '\n' && c >= 0) {
                    in.unread();
                }
                token.write('\n');
            } else {
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    return;
                }
                token.write(c);
            }
        }
        throw new LocatedIOException("Unterminated string", tokenStart, 0, true);
    }

    /** Read a hex string after its '<' into the token */
    private void readHex() throws IOException {
        int c, hi = -1;
        while ((c = in.read()) >= 0 && c != '>') {
            int v = Character.digit(c, 16);
            if (v < 0) {
                if (isWhitespace(c)) {
                    continue;
                }
                if (ignoreBadCommands) {
                    continue;
                }
                throw new LocatedIOException("Invalid character '" + (char) c + "' in hex string", in.tell() - 1);
            }
            if (hi < 0) {
                hi = v;
            } else {
                token.write((hi << 4) | v);
                hi = -1;
            }
        }
        if (hi >= 0) {
            token.write(hi << 4);
        }
        if (c < 0) {
            throw new LocatedIOException("Unterminated hex string", tokenStart, 0, true);
        }
    }

    /** Return the value of the current integer or real token, as an int */
    int readInt() {
        return type == TYPE_INTEGER ? (int) intValue : (int) realValue;
    }

    long readLong() {
        return type == TYPE_INTEGER ? intValue : (long) realValue;
    }

    /** Return the value of the current integer or real token */
    double readFloat() {
        return type == TYPE_INTEGER ? intValue : realValue;
    }

    /** Return the current name token, decoded, without its slash */
    String readName() {
        return PdfName.decode(PdfObject.bytesToString(token.toByteArray()));
    }

    /** Return the bytes of the current string token */
    byte[] readString() {
        return token.toByteArray();
    }

    /** Return true if the current string token was written in hex */
    boolean isHex() {
        return hex;
    }

    /** Return the current keyword token */
    String readKeyword() {
        return PdfObject.bytesToString(token.toByteArray());
    }

    /** Return a description of the current token, for messages */
    String describeToken() {
        switch (type) {
            case TYPE_EOF: return "end of data";
            case TYPE_KEYWORD: return "keyword \"" + readKeyword() + "\" at " + tokenStart;
            case TYPE_REAL:
            case TYPE_INTEGER: return "number " + readKeyword() + " at " + tokenStart;
            case TYPE_NAME: return "name /" + readKeyword() + " at " + tokenStart;
            case TYPE_STRING: return "string at " + tokenStart;
            case TYPE_ARRAY_START: return "'[' at " + tokenStart;
            case TYPE_ARRAY_END: return "']' at " + tokenStart;
            case TYPE_DICT_START: return "'<<' at " + tokenStart;
            case TYPE_DICT_END: return "'>>' at " + tokenStart;
            default: return "'" + readKeyword() + "' at " + tokenStart;
        }
    }

    /**
     * Return true if the bytes are valid UTF-8.
     *
     * @param requireMultibyte if true, bytes that are all ASCII give false
     */
    static boolean isUtf8(byte[] buf, int off, int len, boolean requireMultibyte) {
        boolean multi = false;
        int end = off + len;
        for (int i = off; i < end; i++) {
            int c = buf[i] & 0xFF;
            int n;
            if (c < 0x80) {
                continue;
            } else if (c >= 0xC2 && c <= 0xDF) {
                n = 1;
            } else if (c >= 0xE0 && c <= 0xEF) {
                n = 2;
            } else if (c >= 0xF0 && c <= 0xF4) {
                n = 3;
            } else {
                return false;
            }
            if (i + n >= end) {
                return false;
            }
            for (int j = 1; j <= n; j++) {
                if ((buf[i + j] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += n;
            multi = true;
        }
        return multi || !requireMultibyte;
    }
}
