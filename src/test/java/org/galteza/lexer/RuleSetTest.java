/*
 * Checks a grammar engine: rules are added as text, compiled, and then parse tests a whole string
 * against the start rule named in the constructor. Callbacks are registered by rule name and
 * receive the rule name and the matched text in match order. The tests cover sequences,
 * alternatives, repeats, optional parts, rules that only refer to another rule, escapes in quoted
 * terminals and self-reference.
 */
package org.galteza.lexer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RuleSetTest {

    @Test
    void grammarAcceptsRejectsAndCallsBack() {
        RuleSet rules = new RuleSet("list");
        rules.add("list = item , [ ',' , item ]*");
        rules.add("item = word | number");
        rules.add("word = '[a-z]'+");
        rules.add("number = '[0-9]'+");
        // Rules are added before compile even where they refer to rules added later, as list
        // refers to item.
        rules.compile();
        List<String> seen = new ArrayList<>();
        RuleHandler handler = (name, text) -> seen.add(name + ":" + text);
        rules.addCallback("word", handler);
        rules.addCallback("number", handler);

        assertTrue(rules.parse("abc,12,x"));
        assertEquals(List.of("word:abc", "number:12", "word:x"), seen);
        // Matching is greedy without backtracking: the repeat stops before ",?" as a whole.
        assertFalse(rules.parse("ab,1,?"));
        // Matching stops after "ab,1", so both the consumed length and the column where it failed
        // are 4.
        assertEquals(4, rules.getParseLength());
        assertEquals(4, rules.getParseColumn());
    }

    @Test
    void reusedRulesKeepTheirOwnMeaning() {
        RuleSet rules = new RuleSet("range");
        rules.add("range = digits , '-' , upper");
        rules.add("upper = number?");
        rules.add("number = digits");
        rules.add("digits = '[0-9]'+");
        rules.compile();
        // upper may match nothing, so a bare trailing dash is accepted.
        assertTrue(rules.parse("1-"));
        assertTrue(rules.parse("1-23"));
        // digits needs at least one digit before the dash, so input that starts with one fails.
        assertFalse(rules.parse("-5"));
    }

    @Test
    void callbacksFireOncePerMatchUnderTheirOwnRule() {
        List<String> seen = new ArrayList<>();
        RuleHandler handler = (name, text) -> seen.add(name + ":" + text);

        // number is only a reference to digits, yet each keeps its own callback.
        RuleSet rules = new RuleSet("range");
        rules.add("range = digits , '-' , number");
        rules.add("number = digits");
        rules.add("digits = '[0-9]'+");
        rules.compile();
        rules.addCallback("number", handler);
        rules.addCallback("digits", handler);
        assertTrue(rules.parse("1-23"));
        // The inner digits callback fires before the enclosing number callback for the same text,
        // 23.
        assertEquals(List.of("digits:1", "digits:23", "number:23"), seen);

        // An optional letter that has matched once is not tried again on the next letter.
        seen.clear();
        rules = new RuleSet("code");
        rules.add("code = letter? , letter");
        rules.add("letter = '[a-z]'");
        rules.compile();
        rules.addCallback("letter", handler);
        assertTrue(rules.parse("ab"));
        assertEquals(List.of("letter:a", "letter:b"), seen);
    }

    @Test
    void escapesInQuotedTerminals() {
        RuleSet rules = new RuleSet("line");
        // The doubled backslash in Java leaves one backslash for the grammar's own escapes, and
        // the comma needs no spaces around it; "bad!" fails because the leading tab terminal is
        // required.
        rules.add("line = '\\t',data , '\\21'");
        rules.add("data = '[a-f]'+");
        rules.compile();
        assertTrue(rules.parse("\tbad!"));
        assertFalse(rules.parse("bad!"));
    }

    @Test
    void rulesMayReferToThemselves() {
        RuleSet rules = new RuleSet("list");
        rules.add("list = '[a-z]' , [ ',' , list ]?");
        rules.compile();
        rules.addCallback("list", (name, text) -> { }, new SimpleEscaper());
        assertTrue(rules.parse("a,b,c"));
        // After a comma the nested list must start with a letter, so an empty item fails.
        assertFalse(rules.parse("a,,b"));
    }
}
