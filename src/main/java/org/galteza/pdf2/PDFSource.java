package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.galteza.util.ByteBuffer;

/**
 * The bytes of a PDF file, read whole into memory, with a position that can be moved freely
 * and a tokenizer for the PDF syntax. A string token keeps its delimiters, "(...)" with the
 * escapes resolved or "&lt;...&gt;" with the white space removed; "&lt;&lt;", "&gt;&gt;", "[" and "]"
 * are tokens of their own; comments are skipped.
 */
final class PDFSource {

    private byte[] data;
    private int length, pos;

    PDFSource(File file) throws IOException {
        data = Files.readAllBytes(file.toPath());
        length = data.length;
    }

    PDFSource(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfObject.copyStream(in, out);
        data = out.toByteArray();
        length = data.length;
    }

    int length() {
        return length;
    }

    int tell() {
        return pos;
    }

    void seek(int pos) {
        this.pos = Math.max(0, Math.min(pos, length));
    }

    int read() {
        return pos < length ? data[pos++] & 0xFF : -1;
    }

    int read(byte[] buf, int off, int len) {
        if (pos >= length) {
            return -1;
        }
        len = Math.min(len, length - pos);
        System.arraycopy(data, pos, buf, off, len);
        pos += len;
        return len;
    }

    /**
     * Step back over the last byte read
     */
    void unread() {
        if (pos > 0) {
            pos--;
        }
    }

    /**
     * Search forward from the position for the bytes. If found, the position is moved to the
     * start of them, otherwise to where the search ended.
     */
    boolean search(byte[] pattern) {
        return search(pattern, length);
    }

    /**
     * Search forward for the bytes, looking no further than <code>limit</code> bytes from the
     * position.
     */
    boolean search(byte[] pattern, int limit) {
        int end = (int)Math.min((long)pos + limit, length);
        for (int i = pos; i + pattern.length <= end; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                pos = i;
                return true;
            }
        }
        pos = end;
        return false;
    }

    /**
     * Read up to the end of the line, which is passed over. Return null at the end of the file
     */
    ByteBuffer readLine() {
        if (pos >= length) {
            return null;
        }
        int start = pos;
        while (pos < length && data[pos] != '\r' && data[pos] != '\n') {
            pos++;
        }
        ByteBuffer line = new ByteBuffer(data, start, pos - start);
        if (pos < length && data[pos] == '\r') {
            pos++;
        }
        if (pos < length && data[pos] == '\n') {
            pos++;
        }
        return line;
    }

    /**
     * Return the next token without moving past it
     */
    ByteBuffer peekToken() {
        int p = pos;
        ByteBuffer token = nextToken();
        pos = p;
        return token;
    }

    /**
     * Read the next token, or return null at the end of the file. The position is left just
     * after the token.
     */
    ByteBuffer nextToken() {
        int c;
        while (true) {
            c = read();
            if (c == '%') {
                while (c >= 0 && c != '\r' && c != '\n') {
                    c = read();
                }
            } else if (c < 0 || !isWhitespace(c)) {
                break;
            }
        }
        if (c < 0) {
            return null;
        }
        int start = pos - 1;
        if (c == '(') {
            return readString();
        } else if (c == '<' || c == '>') {
            if (pos < length && data[pos] == c) {
                pos++;
            } else if (c == '<') {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write('<');
                while ((c = read()) >= 0 && c != '>') {
                    if (!isWhitespace(c)) {
                        out.write(c);
                    }
                }
                out.write('>');
                byte[] b = out.toByteArray();
                return new ByteBuffer(b, 0, b.length);
            }
        } else if (c == '/') {
            while (pos < length && !isWhitespace(data[pos] & 0xFF) && !isDelimiter(data[pos] & 0xFF)) {
                pos++;
            }
        } else if (!isDelimiter(c)) {
            while (pos < length && !isWhitespace(data[pos] & 0xFF) && !isDelimiter(data[pos] & 0xFF)) {
                pos++;
            }
        }
        return new ByteBuffer(data, start, pos - start);
    }

    // Read a literal string, the "(" already read, resolving its escapes
    private ByteBuffer readString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('(');
        int depth = 1, c;
        while ((c = read()) >= 0) {
            if (c == '\\') {
                c = read();
                switch (c) {
                    case 'n': out.write('\n'); break;
                    case 'r': out.write('\r'); break;
                    case 't': out.write('\t'); break;
                    case 'b': out.write('\b'); break;
                    case 'f': out.write('\f'); break;
                    case '\r':
                        if (pos < length && data[pos] == '\n') {
                            pos++;
                        }
                        break;
                    case '\n':
                        break;
                    default:
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int i = 0; i < 2 && pos < length && data[pos] >= '0' && data[pos] <= '7'; i++) {
                                v = v * 8 + data[pos++] - '0';
                            }
                            out.write(v);
                        } else if (c >= 0) {
                            out.write(c);
                        }
                }
            } else {
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
                out.write(c);
            }
        }
        out.write(')');
        byte[] b = out.toByteArray();
        return new ByteBuffer(b, 0, b.length);
    }

    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    private static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    /**
     * Return a stream of the whole file, from its first byte
     */
    InputStream getBuffer() {
        return new ByteArrayInputStream(data, 0, length);
    }

    void close() throws IOException {
        data = null;
        length = pos = 0;
    }
}
