/*
 * Models one simple CSS selector (tag, id, class, pseudo-classes, :lang() languages and attribute
 * conditions) and tests it against a Node. The constructor cleans the pseudo-class collection it
 * is given in place: it turns lang() entries into normalised language codes and drops every
 * pseudo-class it cannot test. After that, matches checks each condition that is present and stops
 * at the first one that fails. score gives the selector's specificity, and indexBy files a style
 * in a lookup map under one key taken from the selector.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CSSEntryKey {
    private final String tagName, className, elementId;
    private final String[] languages;
    private final int idWeight = 67108864, classWeight = 262144, tagWeight = 1024;
    private final Collection pseudoClasses;
    private final Map attributes;
    
    /**
     * Create a key for the given tag, id, class name, pseudo-classes and attributes.
     */
    public CSSEntryKey(String tagName, String elementId, String className, Collection pseudoClasses, Map attributes) {
        // A "*" tag is stored as null, so the universal selector adds no tag test and no tag
        // weight.
        this.tagName = "*".equals(tagName) ? null : tagName;
        this.elementId = elementId;
        this.className = className;
        this.attributes = attributes;
        // A set keeps each language once when several lang() entries repeat a code.
        Set languages = new HashSet();
        for (Iterator i=pseudoClasses.iterator();i.hasNext();) {
            String pc = (String)i.next();
            if (pc.startsWith("lang(")) {
                // For "lang(en-US, fr)" this gives "en_us  fr". The loop adds "en_us", skips the
                // extra space through trim, and then the last add takes "fr". The substring
                // assumes the entry ends with ")".
                String l = pc.substring(5, pc.length()-1).toLowerCase().replace(',',' ').replace('-','_').trim();
                for (int j=l.indexOf(' ');j>=0;j=l.indexOf(' ')) {
                    languages.add(normalizeLanguage(l.substring(0,j).trim()));
                    l = l.substring(j+1).trim();
                }
                languages.add(normalizeLanguage(l));
                // This removes the entry from the caller's collection, so that collection must
                // support iterator removal and is changed after the constructor returns.
                i.remove();
            } else if (pc.equals("first-child") || pc.equals("last-child")
              || pc.equals("left") || pc.equals("right") || pc.equals("empty")) {
                // Leave
            } else {
                // Remove - eg "hover"
                i.remove();    
            }
        }
        // Empty results become null, so matches, score and isTransient skip them entirely.
        this.pseudoClasses = pseudoClasses.isEmpty() ? null : pseudoClasses;
        this.languages = languages.isEmpty() ? null : (String[])languages.toArray(new String[0]);
    }

    // Translate he->iw, yi->ji, id->in, also as the language part of a language_country code
    static String normalizeLanguage(String l) {
        // A null code is returned unchanged.
        if (l==null)
            return l;
        // Only a two-letter language before a separator is remapped, keeping the rest: "he_il"
        // becomes "iw_il", while "heb" is not recognised.
        if (l.length()>3 && (l.charAt(2) == '-' || l.charAt(2) == '_')) {
            l = normalizeLanguage(l.substring(0,2)) + l.substring(2);
        } else if ("he".equals(l)) {
            l = "iw";
        } else if ("yi".equals(l)) {
            l = "ji";
        } else if ("id".equals(l)) {
            l = "in";
        }
        return l;
    }
    
    public boolean matches(Node n) {
        if (n == null) {
            return false;
        }
        if (tagName != null && !(tagName.equals(n.getTag()))) {
            return false;
        }
        if (className != null) {
            boolean classnamematch = false;
            // The length is read directly, so a node with no classes must return an empty array,
            // not null.
            String[] tagClasses = n.getTagClasses();
            for (int i=0;i<tagClasses.length;i++) {
                if (className.equals(tagClasses[i])) {
                    classnamematch = true;
                    break;
                }
            }
            if (!classnamematch)
                return false;
        }
        if (elementId != null && !elementId.equals(n.getId())) {
            return false;
        }
        if (pseudoClasses != null) {
            if (pseudoClasses.contains("empty") && !n.isLeaf()) {
                return false;
            }
            if (pseudoClasses.contains("first-child") && n.getPrevSibling() != null) {
                return false;
            } 
            if (pseudoClasses.contains("last-child") && n.getNextSibling() != null) {
                return false;
            }
            // On a Page, "left" fails on even page numbers and "right" fails on odd ones. With
            // pagenumber 3, "left" passes and "right" fails. Nodes that are not a Page are never
            // excluded by either.
            if (pseudoClasses.contains("left") && n instanceof Page && ((Page)n).pagenumber % 2 == 0) {
                return false;
            }
            if (pseudoClasses.contains("right") && n instanceof Page && ((Page)n).pagenumber % 2 == 1) {
                return false;
            }
        }
        if (languages != null) {
            boolean islang = false;
            /* get the language and country of the node's locale and match them against the keys,
             * either as a plain language or as a language_country pair
             */
            Locale locale = n.getLocale();
            // The node's language goes through the same mapping as the selector's, so a "he"
            // locale matches lang(he) or lang(iw).
            String nlang = normalizeLanguage(locale.getLanguage());
            String ncountry = locale.getCountry();
            for (int i=0;i<languages.length;i++) {
                if (languages[i].equals(nlang)) {
                    islang = true;
                    break;
                }
                // A five-character entry such as "en_us" matches a node with language "en" and
                // country "US". The country is compared from offset 3, ignoring case.
                if (ncountry != null && languages[i].length()==5 && languages[i].startsWith(nlang) && languages[i].regionMatches(true, 3, ncountry, 0, 2)) {
                    islang = true;
                    break;
                }

            }
            if (!islang)
                return false;
        }
        if (attributes != null) {
            /*
             * Every attribute/value pair in this selector must be internal to the node 
             */
            for (Iterator i=attributes.keySet().iterator();i.hasNext();) {
                String akey = (String)i.next();
                // A null expected value only requires the attribute to exist on the node.
                String expvalue = (String)attributes.get(akey);
                String value = n.getDirectAttribute(akey);
                if (value == null)
                    return false;
                if (expvalue == null)
                    continue;
                if (!expvalue.equals(value))
                    return false;
            }
        }
        return true;
    }

    /**
     * The weights are powers of two, so 256 class-level conditions equal one id. A key for tag "p"
     * with class "x" scores 1024 + 262144 = 263168. Each pseudo-class and each attribute adds a
     * class weight, and the whole language list counts as one.
     */
    public int score() {
        return (tagName==null ? 0 : tagWeight) + 
               (elementId==null ? 0 : idWeight) + 
               (className==null ? 0 : classWeight) +
               (languages==null ? 0 : classWeight) +
               (pseudoClasses==null ? 0 : classWeight * pseudoClasses.size()) +
               (attributes==null ? 0 : classWeight * attributes.size());
    }
    
    /**
     * True when the match also depends on sibling position, page parity, emptiness or locale, not
     * only on tag, id, class and attributes.
     */
    public boolean isTransient() {
        return pseudoClasses != null || languages != null;
    }

    /**
     * Builds text such as "<T:p C:x L:fr>"; a key with no conditions prints "<*>".
     */
    public String toString() {
        String ret = "<";
        if (tagName != null) {
            ret += "T:"+tagName+" ";
        }
        if (className != null) {
            ret += "C:"+className+" ";
        }
        if (elementId != null) {
            ret += "I:"+elementId+" ";
        }
        if (pseudoClasses != null) {
            for (Iterator i=pseudoClasses.iterator();i.hasNext();) {
                ret += "P:"+i.next()+" ";
            }
        }
        if (languages != null) {
            for (int i=0;i<languages.length;i++) {
                ret += "L:"+languages[i]+" ";
            }
        }
        if (attributes != null) {
            ret += "A:"+attributes+" ";
        }
        if (ret.equals("<"))
            return "<*>";
        // Drops the trailing space left by the last part.
        return ret.substring(0, ret.length()-1) + ">";
    }
    
    /**
     * The bucket is chosen from one condition only, in the order tag, then id, then class, else
     * "*". A key with both a tag and a class is filed under the tag alone.
     */
    void indexBy(Map map, Object style) {
        if (tagName != null) {
            addEntry(map, tagName, style);
        } else if (elementId != null) {
            addEntry(map, "#"+elementId, style);
        } else if (className != null) {
            addEntry(map, "."+className, style);
        } else {
            addEntry(map, "*", style);
        }
    }

    /**
     * Creates the bucket list on first use and keeps entries in insertion order, duplicates
     * included.
     */
    private void addEntry(Map map, String key, Object entry) {
        Collection l = (Collection)map.get(key);
        if (l == null) {
            l = new ArrayList();
            map.put(key, l);
        }
        l.add(entry);
    }
}
