package org.galteza.lexer;

/**
 * A very simple escaper supporting basic escaping rules.
 *
 */

public class SimpleEscaper implements Escaper {

    private char parseHex(String s) {
        return (char)Integer.parseInt(s,16);
    }

    private boolean isHexDigit(char c) {
        return (c>='0' && c<='9' || c>='A' && c<='F' || c>='a' && c<='f');
    }

    /**
     * Drops a backslash and decodes the next character. n, t and r become control characters. One
     * to four hex digits give a code point: "\41" gives 'A', and "\b" gives char 0x0B because b is
     * a hex digit. Any other character is kept, so "\'" gives "'". A trailing backslash throws
     * StringIndexOutOfBoundsException.
     */
    public String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        int len = s.length();
        for (int i=0;i<len;i++) {
            char c = s.charAt(i);
            if (c=='\\') {
                c = s.charAt(++i);
                if (c=='n') { 
                    c='\n';
                } else if (c=='t') { 
                    c='\t'; 
                } else if (c=='r') {
                    c='\r';
                } else if (isHexDigit(c)) {
                    int p0 = i;
                    if (i+1<len && isHexDigit(s.charAt(i+1))) i++;
                    if (i+1<len && isHexDigit(s.charAt(i+1))) i++;
                    if (i+1<len && isHexDigit(s.charAt(i+1))) i++;
                    c = parseHex(s.substring(p0,i+1));
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns 1 for a plain character; for a backslash, returns 2 to 5 depending on which later
     * position holds a hex digit, so an escape is matched as one symbol.
     */
    public int firstSymbolLength(char[] array, int offset, int count) {
        int available = count-offset;
        int i;
        if (array[offset]!='\\') {
            i=1;
        } else if (available>5 && isHexDigit(array[offset+4])) {
            i=5;
        } else if (available>4 && isHexDigit(array[offset+3])) {
            i=4;
        } else if (available>3 && isHexDigit(array[offset+2])) {
            i=3;
        } else {
            i=2;
        }
        return i;
    }
}
