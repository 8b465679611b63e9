package org.galteza.lexer;

/**
 * A Terminal is a String or single character, or alternate characters as denoted by a regular expression
 * enclosed in brackets. It can implement <b>^</b> for negation by the usual means.
 * 
 */

class Terminal {

    private String text;
    private boolean isClass;
    /**
     * True means a character matches when it is in the set; a leading '^' sets it false.
     */
    private boolean negated=true;

    public Terminal(String text) {

        this.text="";

        /* A bracketed character class such as "[a-cx]" or "[^abc]" is expanded into
         * the list of characters it contains; any other text is matched literally.
         */

        if (text.length()>0 && text.charAt(0)=='[' && text.charAt(text.length()-1)==']') {
            // Both brackets are required, so "[" or "]" alone stays a literal one-character
            // terminal.
            isClass=true;
            int p=1;
            if (text.charAt(1)=='^') {
                p++;
                negated=false;
            }
            for (int i=p;i<text.length()-1;i++) {
                char c0 = text.charAt(i);
                // A range needs a character after the '-' and before the closing bracket. "[a-cx]"
                // expands to "abcx", and a '-' just before ']' is taken literally.
                if (text.charAt(i+1)=='-' && i<text.length()-3) {
                    char c1 = text.charAt(i+2);
                    for (;c0<=c1;c0++) {
                        this.text+=c0;
                    }
                    // Skips the '-' and the upper bound; the loop step then moves past them.
                    i++;
                    i++;
                } else {
                    this.text+=c0;
                }
            }
        } else {
            this.text=text;
        }
    }

    /**
     * Return a representation of this terminal
     */

    public String toString() {
        if (isClass) {
            return "["+(negated ? "" : "^")+text+"]";
        } else { 
            return text;
        }
    }

    /** 
     * Return the number of characters matched at the given offset
     * @param  arr the array to match
     * @param  offset offset of array
     * @param  count number of characters allowed to be matched
     * @return the number of characters matched, or -1 if no match
     */

    public int match(char[] arr,int offset,int count) {
        // With no input left, a class falls through to comparing its expanded set as literal text,
        // which fails for a non-empty set.
        if (isClass && count>0) {
            if ((text.indexOf(arr[offset])>=0) == negated) {
                return 1;
            } else {
                return -1;
            }
        } else {
            int len = text.length();
            // Literal text must fit entirely within the remaining count.
            if (count<len) return -1;
            for (int i=0;i<len;i++) {
                if (arr[offset+i]!=text.charAt(i)) {
                    return -1;
                }
            }
            return len;
        }
    }

    /** 
     * Return the number of characters matched at the given offset
     * @param  arr the array to match
     * @param  offset offset of array
     * @param  count number of characters allowed to be matched
     * @param  escaper the escaper to use to determine the first symbol length
     * @return the number of characters matched, or -1 if no match
     */

    public int match(char[] arr,int offset,int count,Escaper escaper) {
        if (isClass && count>0) {
            // A multi-character escape is accepted whole without checking the set; this lets the
            // grammar's [^'] class consume an escaped quote.
            int l=escaper.firstSymbolLength(arr,offset,count);
            if (l>1) {
                return l;
            }
            if ((text.indexOf(arr[offset])>=0) == negated) {
                return 1;
            } else {
                return -1;
            }
        } else {
            int len = text.length();
            if (count<len) return -1;
            for (int i=0;i<len;i++) {
                if (arr[offset+i]!=text.charAt(i)) {
                    return -1;
                }
            }
            return len;
        }
    }

}
