package org.galteza.lexer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.galteza.util.InfixStack;

/**
 * A ruleset
 *
 */

public class RuleSet {

    /**
     * Maps each rule name to either its raw definition line (a String) or, once resolved, its
     * RuleExpression; resolve() replaces the first with the second in place.
     */
    private Map rules;
    private String startRule;
    RuleExpression root;
    InfixStack stack;
    private int inputLength;
    private int parseLength;
    private int parseColumn;
    private int parseLine;

    /**
     * Shared by every RuleSet and holds parse state in its own stack, so defineRule locks it
     * around each definition.
     */
    static SyntaxDefinition syntax = new GrammarParser();

    /**
     * Create a new RuleSet, ready to be used
     *
     * @param startRule the name of the first rule applied
     */

    public RuleSet(String startRule) {
        this.startRule = startRule;
        rules = new HashMap();
    }

    /**
     * Add one or more rules. The Reader must contain one or more lines describing
     * separate rules in the form <i>name</i>=<i>pattern</i>, where <i>patern</i> is
     * a sequence of lexer tokens separated by < , | >.
     *
     */

    public void add(Reader rules) throws IOException {
        BufferedReader reader = new BufferedReader(rules);
        String line;
        while ((line=reader.readLine())!=null) {
            add(line);
        }
    }

    /**
     * Compile the rules. Resolves the start rule, and every rule it references,
     * into an expression that can be matched. Must be called before parse().
     */

    public void compile() {

        // Alternation gets priority 1 and sequencing 2, the same as in GrammarParser, so "a , b |
        // c" groups as (a , b) | c.
        stack = new InfixStack();
        stack.setBraces(syntax.getOpenBrace(),syntax.getCloseBrace());
        stack.clearOperators();
        stack.setOperator(syntax.getAlternator(),1);
        stack.setOperator(syntax.getFollower(),2);
        root = resolve(startRule);
    }

    /**
     * Set a callback for a given rule
     *
     */

    public void addCallback(String rule, RuleHandler callback) {
        addCallback(rule,callback,null);
    }

    /**
     * Set a callback for a given rule, and optionally add an {@link Escaper}
     * to be used to un-escape the string (strip syntax characters, convert escape
     * sequences to characters and other operations) before it is passed to
     * the rule handler
     */

    public void addCallback(String rule, RuleHandler callback, Escaper escaper) {
        Object obj = rules.get(rule);
        if (obj==null) {
            throw new IllegalArgumentException("No such rule: \""+rule+"\"");
        }
        // A rule still held as a String was never reached from the start rule by compile(), so
        // callbacks can only be attached after compile() and only to reachable rules.
        if (obj instanceof String) {
            throw new IllegalArgumentException("Rule \""+rule+"\" is never referenced");
        }
        ((RuleExpression)obj).setCallBack(rule,callback,escaper);
    }

    /**
     * Parse an input stream using the specified rules.
     * The lines of the stream are joined without line separators.
     *
     * @return true if the entire input stream was successfully parsed, false 
     *              if the parsing stopped before the end of the stream was reached
     */

    public synchronized boolean parse(Reader input) throws IOException {
        // Line separators are dropped, so any position reported after this overload is on line 1.
        BufferedReader reader = new BufferedReader(input);
        String line;
        String text="";
        while ((line=reader.readLine())!=null) {
            text+=line;
        }
        return parse(text);
    }

    /**
     * Parse a String using the specified rules. compile() must have been called
     * first.
     *
     * @return true if the entire input stream was successfully parsed, false 
     *              if the parsing stopped before the end of the stream was reached
     */

    public synchronized boolean parse(String text) {
        inputLength = text.length();
        // Throws NullPointerException if compile() has not run. A start rule that fails outright
        // gives -1, which leaves line 1, column 0.
        parseLength = root.parse(text);
        // Line and column are recomputed only after a partial parse; after a full parse they keep
        // their previous values.
        if (inputLength!=parseLength) {
            parseColumn=0;
            parseLine=1;
            // Counts up to the stop position; for "ab\ncd" stopping at 4 this gives line 2, column
            // 1.
            for (int i=0;i<parseLength;i++) {
                char c = text.charAt(i);
                if (c=='\n') { parseColumn=0; parseLine++; }
                else         { parseColumn++; }
            }
        }
        return (inputLength==parseLength);
    }

    /**
     * Get column of parse location. This will be the column of the first tokens
     * not parsed
     *
     * @see #getParseLine
     */

    public int getParseColumn() { 
        return parseColumn;
    }

    /**
     * Get line of parse location. This will be the line of the first tokens
     * not parsed
     *
     * @see #getParseColumn
     */

    public int getParseLine() { 
        return parseLine;
    }

    /**
     * Get the position of the parse location, as an index into the input text.
     *
     */

    public int getParseLength() {
        return parseLength;
    }

    /** 
     * Get the size of the input text.
     *
     */

    public int getInputLength() {
        return inputLength;
    }

    /**
     * Add a rule to this parser. Rules can be added at any time during the
     * life of the parser, and rules can be replaced using this method (the
     * parser should be recompiled after that happens).
     *
     * @param rule the rule to add, in the form <i>name</i>=<i>pattern</i>, where <i>patern</i>
     * is a sequence of lexer tokens separated by < , | > 
     *
     */

    public void add(String rule) {
        // The name is the text before the first '='. The whole line, name included, is stored and
        // parsed only when resolved. A line with no '=' throws, including a blank line read by
        // add(Reader).
        int i = rule.indexOf("=");
        if (i<0) {
            throw new IllegalArgumentException("Unable to parse rule \""+rule+"\"");
        }
        String key = rule.substring(0,i).trim();
        rules.put(key,rule);
    }


    /*
     * Get the syntax stack, of a type appropriate for the SyntaxDefinition
     */

    InfixStack getStack() {
        return stack;
    }

    /* =================================================================== 
     *
     * All subsequence lines are for internal use of the rule parser
     *
     */


    private RuleExpression resolve(Object name) { 
        if (name instanceof RuleExpression) {
            return (RuleExpression)name;
        }
        Object obj = rules.get(name);
        if (obj==null) {
            throw new IllegalArgumentException("Undefined rule \""+name+"\"");
        }
        if (obj instanceof String) {
            // Resolution is lazy and recursive: defineRule resolves referenced rules as it meets
            // them, then stores the result under the same name.
            defineRule((String)obj);
            obj = rules.get(name);
        }
        return (RuleExpression)obj;
    }

    private void defineRule(String rule) {
        List l;
        synchronized(syntax) {
            syntax.parse(rule);
            // The flushed list is in postfix order and starts with the rule's own name.
            l=syntax.getStack().flush();
        }
        String name = (String)l.remove(0);
        // The rule's own node is stored before its body is resolved, so a rule that refers to
        // itself, directly or through others, resolves to this node; its body is set at the end.
        RuleExpression self = RuleExpression.seq(null,1,1);
        rules.put(name,self);
        Stack rpn = new Stack();

        Iterator i = l.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (syntax.getIterator().equals(obj)) {
                // Repetition arrives as operand, min, max, marker, so it is popped in reverse.
                int max=((Integer)rpn.pop()).intValue();
                int min=((Integer)rpn.pop()).intValue();
                RuleExpression e2 = resolve(rpn.pop());
                rpn.push(RuleExpression.seq(e2,min,max));
            } else if (syntax.getAlternator().equals(obj)) {
                RuleExpression e2 = resolve(rpn.pop());
                RuleExpression e1 = resolve(rpn.pop());
                rpn.push(RuleExpression.or(e1,e2));
            } else if (syntax.getFollower().equals(obj)) {
                // Operands pop in reverse; e1 is the earlier one, which keeps text order for OR
                // and THEN.
                RuleExpression e2 = resolve(rpn.pop());
                RuleExpression e1 = resolve(rpn.pop());
                rpn.push(RuleExpression.adj(e1,e2));
            } else {
                rpn.push(obj);
            }
        }
        Object top = rpn.pop();
        RuleExpression body = resolve(top);
        // Each name keeps its own node, a single repetition of its body, and so its own callback,
        // even when the body is a bare reference to another rule.
        self.setChildren(body,null);
    }

    public static void main(String[] args) {
        RuleSet parser = new RuleSet("jim");
        parser.add("jim = [ bob | 'three']");
        parser.add("bob = ['one'|'two']");
        parser.compile();
    }
}
