package org.galteza.lexer;

/**
 * Called when a rule that it is registered with matches some text.
 *
 * @see RuleSet#addCallback(String,RuleHandler)
 */
public interface RuleHandler {

    /**
     * @param name the name of the rule that matched
     * @param text the matching text
     */
    void match(String name, String text);

}
