/*
 * Parses one rule line of the form name = pattern into tokens on a shared InfixStack. The
 * constructor builds the grammar directly from RuleExpression nodes and attaches callbacks to the
 * token nodes. As parse walks the line, each matched node calls match, which pushes names, literal
 * terminals, braces and operator markers. RuleSet.defineRule then flushes the stack and evaluates
 * the list as postfix.
 */
package org.galteza.lexer;

import org.galteza.util.InfixStack;

/**
 * A predefined parser for the language in which rulesets are defined
 */

class GrammarParser extends RuleSet implements SyntaxDefinition,RuleHandler {

    private Escaper escaper;
    /**
     * Boxed Double markers, compared with equals in RuleSet.defineRule. Their type keeps them
     * apart from the String names, Integer bounds and RuleExpression literals that share the
     * stack.
     */
    private static final Object openBrace=1.1,
                                closeBrace=1.2,
                                iterator=1.3,
                                alternator=1.4,
                                follower=1.5;
    public GrammarParser() {
        super("parser");

        escaper = new SimpleEscaper();

        stack = new InfixStack();
        stack.setBraces(getOpenBrace(),getCloseBrace());
        stack.clearOperators();
        // Alternator gets priority 1 and follower 2, the same setup RuleSet.compile gives its own
        // stack.
        stack.setOperator(getAlternator(),1);
        stack.setOperator(getFollower(),2);

        RuleExpression equals = RuleExpression.lit("=");
        RuleExpression whitespace = RuleExpression.lit("[ ]");
        RuleExpression open = RuleExpression.lit("[");
        RuleExpression close = RuleExpression.lit("]");
        RuleExpression brace = RuleExpression.lit("");
        RuleExpression comma = RuleExpression.lit(",");
        RuleExpression or = RuleExpression.lit("|");
        RuleExpression plus = RuleExpression.lit("+");
        RuleExpression star = RuleExpression.lit("*");
        RuleExpression hook = RuleExpression.lit("?");
        RuleExpression quote = RuleExpression.lit("'");
        RuleExpression notquote = RuleExpression.lit("[^']");
        RuleExpression letters = RuleExpression.lit("[A-Za-z_]");
            
        RuleExpression spaces = RuleExpression.seq(whitespace,0,10000);
        RuleExpression word = RuleExpression.seq(letters,1,10000);
        // A separate node for the same letters, because a node holds one callback name: word2
        // reports the defined name as dname, while word reports references as name.
        RuleExpression word2 = RuleExpression.seq(letters,1,10000);
        RuleExpression literal = RuleExpression.seq(notquote,0,10000);
        RuleExpression litchar = RuleExpression.adj(quote,RuleExpression.adj(literal,quote));
        // Created empty so factor can nest a bracketed group. Its children are set once factor
        // exists, which makes the grammar cyclic.
        RuleExpression inner = new RuleExpression(RuleExpression.ADJ);

        RuleExpression atom = RuleExpression.or(word,litchar);
        RuleExpression branch = RuleExpression.seq(RuleExpression.or(plus,RuleExpression.or(hook,star)),0,1);
        RuleExpression factor = RuleExpression.adj(RuleExpression.or(atom,RuleExpression.adj(open,RuleExpression.adj(inner,close))),branch);
        RuleExpression factors = RuleExpression.seq(RuleExpression.adj(spaces,RuleExpression.adj(RuleExpression.or(or,comma),RuleExpression.adj(spaces,factor))),0,10000);
        // For "bob = ['one'|'two']", word2 matches bob, then spaces and '=', and inner matches the
        // bracketed group.
        root = RuleExpression.adj(word2,RuleExpression.adj(spaces,RuleExpression.adj(equals,inner)));
        inner.setChildren(spaces,RuleExpression.adj(factor,RuleExpression.adj(factors,spaces)));

        or.setCallBack("or",this);
        comma.setCallBack("adj",this);
        open.setCallBack("openbrace",this);
        close.setCallBack("closebrace",this);
        plus.setCallBack("plus",this);
        star.setCallBack("star",this);
        hook.setCallBack("question",this);
        word.setCallBack("name",this);
        word2.setCallBack("dname",this);
        // The escaper is passed down to notquote too, so a backslash and the character after it
        // match as one symbol and an escaped quote does not end the literal.
        literal.setCallBack("literal",this,escaper);
    }

    public InfixStack getStack() {
        return stack;
    }

    public void compile() {
        // The grammar root is built by the constructor, so there are no textual rules to resolve.
        throw new Error("Can't compile a compiler");
    }

    public void match(String name, String text) {
        if (name.equals("dname")) {
            stack.add(text);
        } else if (name.equals("openbrace")) {
            stack.add(openBrace);
        } else if (name.equals("closebrace")) {
            stack.add(closeBrace);
        } else if (name.equals("literal")) {
            // A literal becomes a ready node, which RuleSet.resolve returns unchanged, while names
            // stay strings to be looked up.
            stack.add(RuleExpression.lit(text));
        } else if (name.equals("star")) {
            // defineRule pops max, then min, then the operand, so the bounds are pushed in this
            // order before the marker.
            stack.add(Integer.valueOf(0));
            stack.add(Integer.valueOf(10000));
            stack.add(iterator);
        } else if (name.equals("question")) {
            stack.add(Integer.valueOf(0));
            stack.add(Integer.valueOf(1));
            stack.add(iterator);
        } else if (name.equals("plus")) {
            stack.add(Integer.valueOf(1));
            stack.add(Integer.valueOf(10000));
            stack.add(iterator);
        } else if (name.equals("or")) {
            stack.add(alternator);
        } else if (name.equals("adj")) {
            stack.add(follower);
        } else if (name.equals("name")) { 
            stack.add(text);
        }
    }

    public Object getOpenBrace() { return openBrace; }
    public Object getCloseBrace() { return closeBrace; }
    public Object getIterator() { return iterator; }
    public Object getAlternator() { return alternator; }
    public Object getFollower() { return follower; }
}
