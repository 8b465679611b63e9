/*
 * Parses selectors into a stack of keys and combinators, and ranks them through CSSEntry.score.
 * Declaration blocks are split into normal and !important maps, and CSS.parse builds a sheet that
 * keeps only rules it can use. score builds a CSSEntry with an empty property map; its last
 * argument is 0, while 1 marks an important rule.
 */
package org.galteza.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.junit.jupiter.api.Test;

/**
 * The parts of the cascade that run without a document tree: selectors and their specificity,
 * importance, declarations and the rules a sheet keeps. (Matching needs Node, whose string table
 * is hidden.)
 */
class CSSTest {

    private static int score(String selector) {
        Stack keys = CSS.parseSelector(selector);
        return new CSSEntry(keys, 0, new HashMap(), 0).score();
    }

    @Test
    void specificityRanksIdOverClassOverTag() {
        // One id outranks a class and a tag plus two tags together.
        assertTrue(score("#a") > score("p.b") + score("div p"));
        // A class outranks two tags, and a combinator adds no weight of its own.
        assertTrue(score("p.note") > score("div > p"));
        assertTrue(score("div > p") > score("p"));
        assertEquals(0, score("*"));
        // :first-child and [attr] count as classes; :hover is dropped
        assertEquals(score("li.x"), score("li:first-child"));
        assertEquals(score("li.x"), score("li[type=a]"));
        assertEquals(score("li"), score("li:hover"));
    }

    @Test
    void selectorsBecomeKeysAndOperators() {
        // Keys and combinators alternate: ul, CHILD, li, PREV_SIBLING, p, DESCENDANT, span, seven
        // entries; runs of spaces around a combinator collapse.
        Stack keys = CSS.parseSelector("ul  >li + p  span");
        assertEquals(7, keys.size());
        assertSame(CSS.CHILD, keys.get(1));
        assertSame(CSS.PREV_SIBLING, keys.get(3));
        assertSame(CSS.DESCENDANT, keys.get(5));
        // what a key can't hold makes the selector match nothing rather than too much
        assertNull(CSS.parseSelector("p.a.b"));
        assertNull(CSS.parseSelector("p::before"));
        assertNull(CSS.parseSelector("a[href^=http]"));
        // A trailing combinator with no key after it is rejected too.
        assertNull(CSS.parseSelector("p >"));
    }

    @Test
    void importantDeclarationsOutrankEverything() throws IOException {
        Map normal = new LinkedHashMap(), important = new LinkedHashMap();
        // Splitting on ";" ignores semicolons inside quotes, "! important" with a space still
        // counts, and "bad", with no colon, is dropped.
        CSS.parseDeclarations("color: red ; margin:0 1pt;font-family: \"a;b\" ! important; bad", normal, important);
        assertEquals(Map.of("color", "red", "margin", "0 1pt"), normal);
        assertEquals(Map.of("font-family", "\"a;b\""), important);

        CSS css = new CSS();
        css.parse(new StringReader("p { color: red !important } #id.c { color: blue }"), null);
        String rules = css.toString();
        assertTrue(rules.indexOf("color=red") > 0 && rules.indexOf("color=blue") > 0, rules);
        CSSEntry imp = new CSSEntry(CSS.parseSelector("p"), 0, new HashMap(), 1);
        // Importance lifts a plain tag selector above an id with a class.
        assertTrue(imp.score() > score("#id.c"));
    }

    @Test
    void keepsPrintRulesAndSkipsCommentsAndOtherMedia() throws IOException {
        CSS css = new CSS();
        // The comment, the screen block, @font-face and the empty h1 rule are all dropped; only
        // the print block's td rule is kept.
        css.parse(new StringReader("/* p { color: red } */ @media screen { p { color: green } }"
            + " @media print { td { color: blue } } @font-face { src: x } h1 { }"), null);
        assertEquals("[{ [<T:td>] => {color=blue} }]", css.toString());
        CSS merged = new CSS(css);
        merged.merge(css);
        // Merging a sheet into its own copy keeps both rules, so "T:td" occurs twice; the split
        // count minus one counts those occurrences.
        assertEquals(2, merged.toString().split("T:td").length - 1);
    }
}
