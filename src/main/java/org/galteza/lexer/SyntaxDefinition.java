package org.galteza.lexer;

import org.galteza.util.InfixStack;

/**
 * The syntax in which rules are written. Parsing a rule line leaves it on the stack in infix
 * order (the rule name, then operands, braces and the operator tokens below), for the stack to
 * turn into postfix order.
 */
interface SyntaxDefinition {

    Object getOpenBrace();

    Object getCloseBrace();

    /** The operator token for "either" (|) */
    Object getAlternator();

    /** The operator token for "followed by" (,) */
    Object getFollower();

    /** The token that ends a repetition: it follows the operand, minimum and maximum */
    Object getIterator();

    /**
     * Parse a rule line, pushing its tokens onto the stack
     * @return true if the whole line was parsed
     */
    boolean parse(String rule);

    InfixStack getStack();

}
