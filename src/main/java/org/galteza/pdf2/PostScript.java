package org.galteza.pdf2;

import java.io.IOException;

/**
 * A tokenizer for the PostScript that a Type 1 font program is written in, with the exceptions
 * its readers throw.
 */
final class PostScript {

    /**
     * A construct that this reader doesn't handle.
     */
    static class PostScriptException extends IOException {
        private final String location;

        PostScriptException(String message, String location) {
            super(message);
            this.location = location;
        }

        /**
         * Where in the program the construct was found, or null.
         */
        String getLocation() {
            return location;
        }
    }

    /**
     * The program is not valid PostScript, or ends too early.
     */
    static class PostScriptFailure extends IOException {
        PostScriptFailure(String message) {
            super(message);
        }
    }

    private final byte[] data;
    private final int end;
    private int pos;

    /**
     * Tokenize data[start] to data[end-1].
     */
    PostScript(byte[] data, int start, int end) {
        this.data = data;
        this.pos = start;
        this.end = end;
    }

    String getLocation() {
        return "offset " + pos;
    }

    private static boolean isWhite(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0;
    }

    private static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    /**
     * Return the next token, or null at the end. Names keep their leading '/', strings their
     * parentheses and hex strings their angle brackets; '[', ']', '{' and '}' are tokens of
     * their own.
     */
    String next() throws PostScriptFailure {
        while (pos < end) {
            int c = data[pos] & 0xff;
            if (isWhite(c)) {
                pos++;
            } else if (c == '%') {
                while (pos < end && data[pos] != '\n' && data[pos] != '\r') {
                    pos++;
                }
            } else {
                break;
            }
        }
        if (pos >= end) {
            return null;
        }
        int start = pos;
        int c = data[pos++] & 0xff;
        if (c == '(') {
            int depth = 1;
            while (depth > 0) {
                if (pos >= end) {
                    throw new PostScriptFailure("Unterminated string at offset " + start);
                }
                int d = data[pos++] & 0xff;
                if (d == '\\') {
                    pos++;
                } else if (d == '(') {
                    depth++;
                } else if (d == ')') {
                    depth--;
                }
            }
        } else if (c == '<') {
            while (pos < end && data[pos] != '>') {
                pos++;
            }
            if (pos++ >= end) {
                throw new PostScriptFailure("Unterminated hex string at offset " + start);
            }
        } else if (c == '[' || c == ']' || c == '{' || c == '}') {
            // a token of its own
        } else {
            while (pos < end && !isWhite(data[pos] & 0xff) && !(isDelimiter(data[pos] & 0xff) && pos > start + (c == '/' ? 1 : 0))) {
                pos++;
            }
        }
        return new String(data, start, pos - start, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Read n bytes of binary data, which follow the token just read and one space.
     */
    byte[] readBinary(int n) throws PostScriptFailure {
        pos++;
        if (n < 0 || pos + n > end) {
            throw new PostScriptFailure("Binary data runs past the end at offset " + pos);
        }
        byte[] out = new byte[n];
        System.arraycopy(data, pos, out, 0, n);
        pos += n;
        return out;
    }

    /**
     * Parse a number token.
     */
    static double number(String token, PostScript ps) throws PostScriptException {
        try {
            int hash = token.indexOf('#');
            if (hash > 0) {
                return Integer.parseInt(token.substring(hash + 1), Integer.parseInt(token.substring(0, hash)));
            }
            return Double.parseDouble(token);
        } catch (RuntimeException e) {
            throw new PostScriptException("Expected a number, found \"" + token + "\"", ps.getLocation());
        }
    }
}
