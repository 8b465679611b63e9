/*
 * Checks the path TreeWalker passes to shouldVisit: for Kids under Root it is Root, Kids, and for
 * Count inside kids it is Root, kids, Kids, Count.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TreeWalkerTest {

    @Test
    void pathHoldsTheKeyThenItsObjectAtEachLevel() {
        TypedDictionary kids = new TypedDictionary();
        kids.put("Count", PdfNumber.valueOf(1));
        TypedDictionary root = new TypedDictionary();
        root.put("Kids", kids);
        List<List<Object>> paths = new ArrayList<List<Object>>();
        TreeWalker walker = new TreeWalker() {
            boolean shouldVisit(List<Object> path, PdfObject obj) {
                // A copy keeps each path as it stood at the call.
                paths.add(new ArrayList<Object>(path));
                // Returning true lets the walk enter kids, so Count is visited second.
                return true;
            }
        };
        walker.pushKey("Root", root);
        walker.run();
        assertEquals(Arrays.asList("Root", "Kids"), paths.get(0));
        assertEquals(Arrays.asList("Root", kids, "Kids", "Count"), paths.get(1));
    }
}
