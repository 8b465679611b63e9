package org.galteza.lexer;

/**
 * A parsed lexer rule
 */

final class RuleExpression {

    private final int kind; // OR, SEQ, ADJ or LIT

    private RuleExpression left,right;
    private int min,max;
    private Terminal terminal;

    public static final int OR = 1;
    public static final int SEQ = 2;
    public static final int ADJ = 3;
    public static final int LIT = 4;

    private RuleHandler handler;
    private Escaper escaper;
    private String name;

    /**
     * Creates a node whose children are set later with setChildren, which allows cyclic rules.
     */
    RuleExpression(int kind) {
        this.kind=kind;
    }

    RuleExpression(RuleExpression left, RuleExpression right,int kind,Terminal terminal) {
        this.left=left;
        this.right=right;
        this.kind=kind;
        this.terminal=terminal;
    }

    /**
     * Set the child expressions of this expression
     */

    void setChildren(RuleExpression left,RuleExpression right) {
        this.left=left;
        this.right=right;
    }

    /**
     * Build a rule which expands to l OR r
     *
     */

    public static RuleExpression or(RuleExpression l, RuleExpression r) {
        return new RuleExpression(l,r,OR,null);
    }

    /**
     * Build a rule which expands to l THEN r
     *
     */

    public static RuleExpression adj(RuleExpression l, RuleExpression r) {
        return new RuleExpression(l,r,ADJ,null);
    }


    /**
     * Build a rule which expands to <i>r</i>{min,max}
     *
     */

    public static RuleExpression seq(RuleExpression r, int min, int max) {
        // A repetition of a repetition wraps it rather than changing it, since r may be a rule
        // that is used elsewhere too.
        RuleExpression e=new RuleExpression(r,null,SEQ,null);
        e.min=min;
        e.max=max;
        return e;
    }

    /**
     * Build a rule which expands to a literal
     *
     */

    public static RuleExpression lit(Terminal t) {
        return new RuleExpression(null,null,LIT,t);
    }

    /**
     * Build a rule which expands to a literal
     *
     */

    public static RuleExpression lit(String s) {
        return new RuleExpression(null,null,LIT,new Terminal(s));
    }

    /**
     * Guards toString against cycles built through setChildren.
     */
    private boolean expanding;

    public String toString() {
        String r="";
        if (expanding) {
            return "{RECURSIVE}";
        }
        expanding=true;
        if (kind==OR) {
            r="("+left+" OR "+right+")";
        } else if (kind==ADJ) {
            r="("+left+" THEN "+right+")";
        } else if (kind==SEQ) {
            r="("+left+"){"+min+","+max+"}";
        } else {
            r=terminal.toString();
        }
        expanding=false;
        return r;
    }

    /**
     * Call a rule handler when this rule is matched, passing on the matching text
     *
     */

    public void setCallBack(String name,RuleHandler handler) {
        setCallBack(name,handler,null);
    }

    /**
     * Call a rule handler when this rule is matched, passing on the matching text
     * after it has been unescaped through a supplied escaper instance
     */

    public void setCallBack(String name,RuleHandler handler,Escaper escaper) {
        this.name=name;
        this.handler=handler;
        if (escaper!=null) {
            setEscaper(escaper);
        }
    }

    /**
     * Pushes the escaper down to every descendant, so terminals use it to size escape sequences.
     */
    private void setEscaper(Escaper escaper) {
        // A node that has it already passed it down before, which also ends a cyclic rule.
        if (this.escaper==escaper) {
            return;
        }
        this.escaper=escaper;
        if (left!=null) {
            left.setEscaper(escaper);
        }
        if (right!=null) {
            right.setEscaper(escaper);
        }
    }

    /**
     * Parse an input stream using this rule.
     *
     * @return the index where matching stopped, or -1 if the rule did not match
     */

    public int parse(String text) {
        return match(text.toCharArray(),0);
    }

    /**
     * Greedy with no backtracking; returns the absolute end position, or -1 on failure.
     */
    private final int match(char[] c,int pos) {
        int p;
        // The first success wins; right is tried only if left fails.
        if (kind==OR) {
            p=left.match(c,pos);
            if (p<0 && right!=null) {
                p=right.match(c,pos);
            }
        } else if (kind==ADJ) {
            p=left.match(c,pos);
            // Right starts matching where left ended.
            if (p>=0 && right!=null) {
                p=right.match(c,p);
            }
        } else if (kind==SEQ) {
            int i=0;
            p=pos;
            int q;
            while (i<max && (q=left.match(c,p))>=0) {
                p=q;
                i++;
            }
            if (i<min) {
                p=-1;
            }
        } else {
            if (escaper!=null) {
                p=terminal.match(c,pos,c.length-pos,escaper);
            } else {
                p=terminal.match(c,pos,c.length-pos);
            }
            if (p>=0) {
                // Terminal returns a length; this turns it into an absolute end position.
                p+=pos;
            }
        }
        // Handlers fire as soon as this node matches, even if an enclosing expression later fails,
        // so a handler can see text the overall parse rejects.
        if (p>=0 && handler!=null) {
            handler.match(name,(escaper==null) ? new String(c,pos,p-pos) : escaper.unescape(new String(c,pos,p-pos)));
        }
        return p;
    }
}
