package org.galteza.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a stream of tokens in infix order into postfix order (the shunting-yard algorithm).
 * Tokens are compared with equals() against the braces and operators set here; every other
 * token is an operand and passes straight through. Operators are left-associative, and one
 * with a higher priority binds more tightly, so with "|" at 1 and "," at 2 the tokens
 * a , b | c give a b , c |.
 */
public class InfixStack {

    private final Map<Object,Integer> operators = new HashMap<Object,Integer>();
    private final Deque<Object> pending = new ArrayDeque<Object>();
    private List<Object> output = new ArrayList<Object>();
    private Object open, close;

    public InfixStack() {
    }

    public void setBraces(Object open, Object close) {
        this.open = open;
        this.close = close;
    }

    public void clearOperators() {
        operators.clear();
    }

    public void setOperator(Object operator, int priority) {
        operators.put(operator, Integer.valueOf(priority));
    }

    /**
     * Add the next token in infix order
     */
    public void add(Object token) {
        if (token.equals(open)) {
            pending.push(token);
        } else if (token.equals(close)) {
            while (!pending.isEmpty() && !pending.peek().equals(open)) {
                output.add(pending.pop());
            }
            if (pending.isEmpty()) {
                reset();
                throw new IllegalStateException("Unbalanced braces");
            }
            pending.pop();
        } else if (operators.containsKey(token)) {
            int priority = operators.get(token).intValue();
            while (!pending.isEmpty() && !pending.peek().equals(open) && operators.get(pending.peek()).intValue() >= priority) {
                output.add(pending.pop());
            }
            pending.push(token);
        } else {
            output.add(token);
        }
    }

    /**
     * Return every token added since the last flush, in postfix order, and empty the stack
     */
    public List flush() {
        while (!pending.isEmpty()) {
            Object o = pending.pop();
            if (o.equals(open)) {
                reset();
                throw new IllegalStateException("Unbalanced braces");
            }
            output.add(o);
        }
        List<Object> l = output;
        output = new ArrayList<Object>();
        return l;
    }

    private void reset() {
        pending.clear();
        output = new ArrayList<Object>();
    }

}
