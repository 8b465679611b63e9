package org.galteza.report;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/** 
 * Represents a single entry in the CSS map, which is a selected set of
 * attributes along with a set of Keys to determine when those attributes
 * should be applied.
 */
final class CSSEntry {
    /** List of objects representing how to match this Entry. */
    private final Stack keys;

    /** Attributes in this Entry, keyed by name. */
    private final Map attributeMap;

    /** Score for this Entry. Used to determine which Entry to apply when
        multiple entries match the same node. */
    private int score;
    
    /**
     * Create a new CSS Entry.
     * <p>
     * The Stack holds <tt>CSSEntryKey</tt> objects alternating with the
     * operators that join them; the last key is matched against the node itself.
     *
     * @param  keys the Stack of operators and Keys
     * @param  score the base score for this entry, determining which Entry to apply first
     *               when there is a collision
     * @param attributeMap the Map of attributes applied by this Entry
     * @param pseudo 1 to give this entry top priority, -1 to keep the base score,
     *               anything else to add the scores of the keys
     */
    public CSSEntry(Stack keys, int score, Map attributeMap, int pseudo) {
        // The Stack is held, not copied, so later changes to it change what this entry matches.
        this.keys = keys;
        this.attributeMap = attributeMap;
        // 0x40000000 is 1073741824. -1 keeps the given score untouched, and any other value adds
        // each key's score.
        if (pseudo==1) {
            // outranks any score gathered from keys
            score += 0x40000000;
        } else if (pseudo!=-1) {
            Iterator i = keys.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof CSSEntryKey)
                    score += ((CSSEntryKey)o).score();
            }
        }
        this.score = score;
    }

    /**
     * Increase the score for this entry.
     */
    public void addScore(int val) {
        score += val;
    }

    /** Return the score for this entry - used to determine which Entry 
     * wins if several Entries match. */
    public int score() {
        return score;
    }
   
    /**
     * Determine if the ancestry of the supplied Node matches the keys required
     * for this CSS Entry.
     * @param node the node to check
     * @return true if this Entry can be applied to this node
     */ 
    public boolean matches(Node node) {
        // Start at the end of the stack (most recently applied "key")
        // and work backwards, checking to see if it matches.
        int x = keys.size()-1;
        // The layout is key, operator, key, … with the last key tested against the node itself.
        // Each step reads an operator and then the key before it, so the stack must have odd size;
        // an empty stack throws.
        boolean valid = false;
        Object ai = keys.elementAt(x--);
        if (((CSSEntryKey)ai).matches(node)) {
            valid = true;
            // Example: [A, DESCENDANT, B] matches when B matches the node and A matches some
            // ancestor.
            while (x>=0 && valid) {
                Object bo = keys.elementAt(x--);
                Object ai2 = keys.elementAt(x--);
                // CHILD checks only the direct parent. DESCENDANT keeps climbing until it finds a
                // match or runs out of nodes.
                if (CSS.CHILD.equals(bo)) {
                    node = node.getParent();
                    valid = ((CSSEntryKey)ai2).matches(node);
                } else if (CSS.DESCENDANT.equals(bo)) {
                    do {
                        node = node.getParent();
                        valid = ((CSSEntryKey)ai2).matches(node);
                    } while (!valid && node!=null);
                } else if (CSS.NEXT_SIBLING.equals(bo)) {
                    // Sibling operators move one step only, so the earlier key must match that
                    // single sibling.
                    node = node.getNextSibling();
                    valid = ((CSSEntryKey)ai2).matches(node);
                } else if (CSS.PREV_SIBLING.equals(bo)) {
                    node = node.getPrevSibling();
                    valid = ((CSSEntryKey)ai2).matches(node);
                }
            }
        }
        return valid;
    }

    /**
     * Return true is this is a permanent entry - one with only a single
     * non-transient key, which can be kept in the CSS map permanently.
     */
    public boolean isPermEntry() {
        // Size 1 means there are no operators, so the loop only looks at that one key.
        if (keys.size() != 1)
            return false;
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof CSSEntryKey && ((CSSEntryKey)obj).isTransient())
                return false;
        }
        return true;
    }

    /**
     * Add this entry to an indexing map, using the last key of this entry.
     * @param map the map to index by 
     */
    public void addToMap(Map map) {
        // Indexed by the last key, the one tested against the node itself.
        Object key = (CSSEntryKey)keys.peek();
        ((CSSEntryKey)key).indexBy(map, this);
    }
    
    /* Get the specified attribute, or null. */
    public String getAttribute(String name) {
        return (String)attributeMap.get(name);
    }
    
    public Map getAttributes() {
        return attributeMap;
    }
    
    public String toString() {
        return "{ "+keys+" => "+attributeMap+" }";
    }
}
