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
     * a hex digit. Any other character is kept, so "\'" gives "'". A trailing backslash is kept as it
     * is.
     */
    public String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        int len = s.length();
        for (int i=0;i<len;i++) {
            char c = s.charAt(i);
            if (c=='\\' && i+1<len) {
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
     * Returns 1 for a plain character or a backslash that is the last available character; for
     * any other backslash, returns 2, or 1 plus the number of hex
     * digits (up to four) that follow it, as unescape reads them, so an escape is matched as one
     * symbol. count is the number of characters available from offset.
     */
    public int firstSymbolLength(char[] array, int offset, int count) {
        if (array[offset]!='\\') {
            return 1;
        }
        int i=count>1 ? 2 : 1;
        if (count>1 && isHexDigit(array[offset+1])) {
            while (i<5 && i<count && isHexDigit(array[offset+i])) {
                i++;
            }
        }
        return i;
    }
}
