/*
 * Turns an XFA SOM path string into a chain of XfaPath steps, starting from a given origin node.
 * The constructor first rewrites shorthand prefixes into full dotted form. Then parse walks the
 * character array with the shared cursor pos, reading each name with readName and building each
 * step through createStep, which receives the step built so far. Character classes come from the
 * charFlags table; characters of 128 and above fall back to a letter test. After a dot, a '[' or
 * '(' predicate raises UnsupportedOperationException rather than ParseException.
 */
package org.galteza.pdf2.xfa;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convert a String to a XfaPath
 */
public class SomParser {

    private static final List<String> keywords = Arrays.asList("if","then","elseif","else","endif","this","while","do","endwhile","end","for","upto","downto","step","endfor","foreach","in","break","continue","var","func","endfunc","throw","return","exit");
    private static final List<String> operators = Arrays.asList("or","and","not","eq","ne","le","ge","lt","gt");
    private static final List<String> specialFloats = Arrays.asList("nan","inf","infinity");
    /**
     * Maps a leading $-shorthand to its dotted path; for example "$form.x" becomes "xfa.form.x" in
     * the constructor.
     */
    private static final Map<String,String> dataSetAliases = new HashMap<String,String>();
    static {
        dataSetAliases.put("$data","xfa.datasets.data");
        dataSetAliases.put("$template","xfa.template");
        dataSetAliases.put("$connectionSet","xfa.connectionSet");
        dataSetAliases.put("$form","xfa.form");
        dataSetAliases.put("$layout","xfa.layout");
        dataSetAliases.put("$host","xfa.host");
        dataSetAliases.put("$dataWindow","xfa.dataWindow");
        dataSetAliases.put("$event","xfa.event");
        dataSetAliases.put("$xfa","xfa");
        dataSetAliases.put("$record","xfa.datasets.data.*");
    }

	/**
	 * This holds the expression after prefix rewriting, so ParseException messages and offsets
	 * refer to the rewritten text rather than the caller's input.
	 */
	private final String expression;
	private final char[] chars;
	/**
	 * The cursor is shared by parse, readName, createStep and readIndex; each one leaves it on the
	 * first character it did not consume.
	 */
	private int pos;
	private int end;

    public SomParser(String expression) {
		// An empty expression throws StringIndexOutOfBoundsException here. A leading '!' expands
		// to the datasets node, so "!data.x" becomes "xfa.datasets.data.x".
		if (expression.charAt(0)=='!')
			expression = "xfa.datasets." + expression.substring(1);
        else if (expression.charAt(0)=='$') {
            // "$.a" drops the two-character prefix and leaves a relative "a".
            if (expression.length()>1 && expression.charAt(1)=='.')
                expression = expression.substring(2);
			else {
	            // The first alias whose text prefixes the expression wins. Anything left over
	            // after the alias, such as ".x", is kept unchanged.
	            for (String alias : dataSetAliases.keySet()) {
					if (expression.startsWith(alias)) {
						expression = dataSetAliases.get(alias) + expression.substring(alias.length());
						break;
					}
				}
			}
		}
		this.expression = expression;
		chars = expression.toCharArray();
        pos = 0;
		end = this.expression.length();
    }

    public XfaPath parse(XfaNode originNode) throws ParseException {
        char ch = 0;
		while (true) {
			// Skips leading characters whose flags have bit 0 or bit 1 set, which are whitespace
			// and line terminators.
			ch = chars[pos++];
			if (ch >= 128 || (charFlags[ch]&3)==0)
				break;
		}
        // Steps back so that pos sits on the first non-blank character, which readName expects to
        // find there.
        pos--;
		XfaPath path = null;
        if (isNameStart(ch)) { // DOTSOM
			String name = readName(ch);
            // Only a first name of exactly "xfa" anchors the path at the root of originNode; any
            // other first name starts a relative child step with no parent.
            if ("xfa".equals(name)) {
                path = new RootPath(originNode);
            } else {
                path = createStep(null, name, false);
            }
            // Each further step must start with '.'; a doubled ".." marks a descendant search
            // instead of a direct child.
            while (pos < end) {
                if (chars[pos]!='.') throw new ParseException(expression,pos);
                ch = chars[++pos];
                boolean descendant = false;
                if (ch=='.') {
                    descendant = true;
                    ch = chars[++pos];
                }
                if (isNameStart(ch)) {
                    name = readName(ch);
                    path = createStep(path, name, descendant);
                } else if (ch=='*') {
                    pos++;
                    path = createStep(path, "*", descendant);
                } else if (ch=='[') {
                    throw new UnsupportedOperationException("FormCalc predicate in SOM expression: "+expression);
                    //TODO: FormCalc expression
                } else if (ch=='(') {
                    throw new UnsupportedOperationException("JavaScript predicate in SOM expression: "+expression);
					//TODO: JavaScript expression
                } else {
                    throw new ParseException(expression,pos);
                }
            } 
            return path;
        }
        throw new ParseException(expression,pos);
    }

	/**
	 * Collects the name's characters and leaves pos just past the name. A backslash may escape
	 * only a '.', so "a\.b" yields the single name "a.b", while a backslash before any other
	 * character throws ParseException.
	 */
	private String readName(char ch) throws ParseException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (ch=='\\') {
				pos++;
				// A backslash as the last character is not appended; pos stays on it, and the
				// caller's next '.' check then fails.
				if (pos==end) {
					pos--;
					break;
				}
				ch = chars[pos];
				if (ch!='.') throw new ParseException(expression,pos-1);
			}
			sb.append(ch);
			pos++;
			if (pos==end)
				break;
			ch = chars[pos];
			if (!isNamePart(ch)) {
				break;
			}
		}
		return sb.toString();
	}

    /**
     * Chars of 128 or more overflow charFlags, and the caught exception turns that case into a
     * letter test.
     */
    private static boolean isNameStart(char ch) {
        try {
            return (charFlags[ch]&4) != 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            return Character.isLetter(ch);
        }
    }

    private static boolean isNamePart(char ch) {
        try {
            return (charFlags[ch]&8) != 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            return Character.isLetter(ch);
        }
    }

    /**
     * A "*" name becomes null, meaning any name. A '#' prefix marks a SOM id, and its '#' is
     * stripped. The name "parent" returns at once, so no index after it is read here.
     */
    private XfaPath createStep(XfaPath path, String name, boolean descendant) throws ParseException {
		boolean isSid = false;
        if ("*".equals(name)) {
            name = null;
		} else if (name.charAt(0)=='#') {
			isSid = true;
			name = name.substring(1);
		} else if ("parent".equals(name)) {
			return new ParentPath(path);
        }
        int index = 0;
        // "[*]" gives index -1 and "[3]" gives 3. Empty brackets "[]" are accepted and keep the
        // default index 0.
        if (pos<end && chars[pos]=='[') {
            char c = chars[++pos];
            if (c=='*') {
                index = -1;
                pos++;
            } else if (c >= '0' && c <= '9') {
                index = readIndex(c);
            }
            if (pos>=end || chars[pos]!=']') {
                throw new ParseException(expression, pos);
            }
            pos++;
        }
        // Descendant search takes precedence: "..#x" builds a DescendantPath with the id flag set,
        // not a NamedPath.
        if (descendant) {
            return new DescendantPath(path, name, index, isSid);
        } else if (isSid) {
			return new NamedPath(path, name, index);
        } else {
            return new ChildPath(path, name, index);
        }
    }

    private int readIndex(char c) {
        int old = pos;
		c = chars[pos];
		while (c >= '0' && c <= '9') {
            pos++;
			c = chars[pos];
        }
        // The digits between old and pos are parsed; a run too large for an int makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(expression.substring(old, pos));
    }

	/*
	 * 128-entry array describing each ASCII char; chars outside
	 * this range fall back to Character.isLetter
	 * bit 0 = whitespace 
	 * bit 1 = line terminator 
	 * bit 2 = initial character in name 
	 * bit 3 = subsequent char in name 
	 * bit 4 = numeric
	 */
    private static final int[] charFlags = new int[] {
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, // 0-7
		0x00,0x01,0x02,0x01,0x01,0x02,0x00,0x00, // 8-15   ( tab, LF, VT, FF, CR )
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, // 16-23
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, // 24-31

		0x01,0x04,0x00,0x04,0x0c,0x00,0x00,0x00, // 32-39  ( ' ' '!' '#' '$' )
		0x00,0x00,0x00,0x00,0x00,0x08,0x00,0x00, // 40-47  ( '-' )
		0x18,0x18,0x18,0x18,0x18,0x18,0x18,0x18, // 48-55  ( '0'-'7' )
		0x18,0x18,0x00,0x00,0x00,0x00,0x00,0x00, // 56-63  ( '8' '9' )

		0x00,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c, // 64-71  ( 'A'-'G' )
		0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c, // 72-79  ( 'H'-'O' )
		0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c, // 80-87  ( 'P'-'W' )
		0x0c,0x0c,0x0c,0x00,0x08,0x00,0x00,0x0c, // 88-95  ( 'X'-'Z' '\\' '_' )

		0x00,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c, // 96-103  ( 'a'-'g' )
		0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c, // 104-111 ( 'h'-'o' )
		0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c,0x0c, // 112-119 ( 'p'-'w' )
		0x0c,0x0c,0x0c,0x00,0x00,0x00,0x00,0x00, // 120-127 ( 'x'-'z' )
    };

}
