package org.galteza.pdf2.xfa;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XfaNode {

    final int category;
    int nodeType;
    String name, sid, text, namespace, prefix;
    XfaNode parent, firstChild, nextSibling;
    boolean hidden;
    int position = 1, repeatCount = 1;
    Map<String,String> attributes = new LinkedHashMap<String,String>();

    XfaNode(int category) {
        this.category = category;
    }

    /**
     * Copies identity fields only; parent, children, siblings, hidden, position, repeatCount and
     * attributes start fresh.
     */
    XfaNode(XfaNode template) {
        this.category = template.category;
        this.nodeType = template.nodeType;
        this.name = template.name;
        this.sid = template.sid;
        this.text = template.text;
        this.namespace = template.namespace;
        this.prefix = template.prefix;
    }
    
    /**
     * Get the name of the Node.
     */
    public String getName() {
        return name;
    }

    /**
     * The SOM Name is the name to use if we're evaluating a SOM expression:
     * the sid if one is set, otherwise the name.
     */
    public String getSomName() {
        return (sid != null) ? sid : name;
    }

    /**
     * Get the data type for this field, if applicable. The value is taken from the
     * first child of a <tt>value</tt> child element, or is "decimal" for a <tt>ui</tt>
     * child element holding a <tt>numericEdit</tt>.
     */
    public String getDataValueType() {
        // Only the first child that itself has children and is a matching "value" or "ui" decides
        // the result.
        for (XfaNode cur = firstChild;cur != null;cur = cur.nextSibling) {
            if (cur.firstChild != null) {
                if (cur.name.equals("value"))
                    return cur.firstChild.name;
                if (cur.name.equals("ui") && cur.firstChild.name.equals("numericEdit"))
                    return "decimal";
            }
        }
        return null;
    }
    
    boolean hasSid() {
        // "traverse" in categories 1 and 3 is treated as having a sid even when none is set.
        if ((category == 1 || category == 3) && "traverse".equals(name))
            return true;
        return sid != null;
    }
    
    /**
     * A node is relevant only in categories 1 or 3, not of type 2, not "pageSet", and either
     * without a sid or named "area" or "variables".
     */
    boolean isRelevant() {
        if (category != 1 && category != 3)
            return false;
        if (nodeType == 2)
            return false;
        if ("pageSet".equals(name))
            return false;
        if (!hasSid() || "area".equals(name) || "variables".equals(name))
            return true;
        return false;
    }

    /**
     * Get the Text values of this node, if it's not a leaf node this returns the text
     * of all child nodes concatenated together
     */
    public String getText() {
        // The concatenated text is cached in text, so children added later are not reflected until
        // setText is called.
        if (text == null) {
            StringBuilder b = new StringBuilder();
            for (XfaNode cur = firstChild; cur != null; cur = cur.nextSibling)
                appendText(cur, b);
            text = b.toString();
        }
        return text;
    }
    
    private static void appendText(XfaNode node, StringBuilder b) {
        // Only element and attribute children contribute text; other node types add nothing.
        switch(node.nodeType) {
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
            b.append(node.getText());
            break;
        }
    }
    
    
    /**
     * Get the text of this Node as markup. If a child of this node is an HTML "body"
     * element in the XHTML namespace, convert that to a String.
     */
    public String getMarkupText() {
        for (XfaNode cur = firstChild; cur != null; cur = cur.nextSibling) {
            try {
                if ("body".equals(cur.name) && "http://www.w3.org/1999/xhtml".equals(cur.namespace)) {
                    StringWriter sw = new StringWriter();
                    cur.writeXml(sw);
                    return sw.toString();
                }
            }
            catch (Exception e) {
                // Checked exceptions from writeXml are rethrown unchecked with the cause kept.
                throw (RuntimeException)new RuntimeException().initCause(e);
            }
        }
        return null;
    }
    
    /**
     * Update the text of this node, removing any child nodes. Has no effect if the
     * node type is 0.
     */
    public void setText(String t) {
        if (nodeType != 0) {
            // Removes all children, attributes included.
            firstChild = null;
            this.text = t;
        }
    }
    
    /**
     * Walks to the end of the sibling chain, so appending is linear in the number of children. The
     * child's own nextSibling is left as it is.
     */
    void appendChild(XfaNode child) {
        child.parent = this;
        if (firstChild == null) {
            firstChild = child;
        }
        else {
            XfaNode cur = firstChild;
            while(cur != null) {
                if (cur.nextSibling == null) {
                    cur.nextSibling = child;
                    break;
                }
                cur = cur.nextSibling;
            }
        }
    }
    
    public XfaNode getParent() {
        return parent;
    }

    public XfaNode getFirstChild() {
        return firstChild;
    }

    public XfaNode getNextSibling() {
        return nextSibling;
    }

    public boolean isAttribute() {
        return nodeType == Node.ATTRIBUTE_NODE;
    }

    @Override
    public String toString() {
        return getPath(null);
    }
    
    /**
     * Get a "SOM" path for the element. 
     * @param base base node to get name relative to; set to <code>null</code> to use root
     * If this Node is in the Template or Datasets document, the path returned
     * can be used as a SOM expression.
     */ 
    public String getPath(XfaNode base) {
        final String somName = getSomName();
        final boolean hasSid = hasSid();
        
        // Ancestors that are relevant and of the same category add no segment to the path, so they
        // are skipped and the index is counted across them.
        XfaNode ancestor = parent;
        // Top of the tree, or directly below the base node
        if (ancestor == null || parent == base)
            return base == null ? "xfa" : somName;
        while(ancestor != null && ancestor.isRelevant() && ancestor.category == category)
            ancestor = ancestor.parent;

        // Work out "n" in [n]
        int n = -1;
        if (nodeType != Node.ATTRIBUTE_NODE && ancestor != null) {
            n = countMatches(ancestor, 0, somName, hasSid, new boolean[] { false });
        }

        StringBuilder b = new StringBuilder();
        if (ancestor != null) {
            b.append(ancestor.getPath(base));
            b.append('.');
        }
        // Nodes in categories 1 and 3 without a sid are prefixed with '#'.
        if ((category == 1 || category == 3) && !hasSid)
            b.append('#');
        b.append(somName);
        // An index of 0 is not shown, so the first match appears as "name" and the next as
        // "name[1]".
        if (n > 0) {
            b.append('[').append(n).append(']');
        }
        return b.toString();
    }

    /**
     * Get the index "n" of this node, counting nodes with the same "SOM name"
     * that come before it, as shown in "name[n]" by getPath; -1 if there is none.
     */ 
    public int getIndex() {
        final String somName = getSomName();
        final boolean hasSid = hasSid();
        XfaNode ancestor = parent;
        while(ancestor != null && ancestor.isRelevant() && ancestor.category == category)
            ancestor = ancestor.parent;
        int n = -1;
        // Same search as in getPath, returning the raw count: 0 for the first match.
        if (nodeType != Node.ATTRIBUTE_NODE && ancestor != null) {
            n = countMatches(ancestor, 0, somName, hasSid, new boolean[] { false });
        }
        return n;
    }

    /**
     * Counts, in document order, nodes before this one that match somName (when content is set) or
     * the raw name, and descends into relevant children because they add no SOM level. flag[0] is
     * shared across the recursion so every level stops once this node is reached. For example, the
     * third of three sibling "field" nodes without a sid counts 2.
     */
    private int countMatches(XfaNode start, int count, String name, boolean content, boolean[] flag) {
        for (XfaNode cur = start.firstChild; cur != null && !flag[0]; cur = cur.nextSibling) {
            if (cur == this) {
                flag[0] = true;
            }
            else if (cur.nodeType != Node.ATTRIBUTE_NODE) { // Skip attributes
                if (content) {
                    if (name.equals(cur.getSomName()))
                        count++;
                }
                else {
                    if (name.equals(cur.name))
                        count++;
                }
                if (cur.isRelevant())
                    count = countMatches(cur, count, name, content, flag);
            }
        }
        return count;
    }
    
    // Write this node as a DOM node. Children marked as hidden are skipped.
    public Node toDomNode(Document document) {
        if (name == null || name.length() == 0)
            return document.createTextNode(getText());
        XfaNode n = this;
        String ns = namespace;
        // Takes the namespace from the nearest ancestor that sets one.
        while(ns == null) {
            n = n.parent;
            ns = n.namespace;
        }
        Element element;
        if (prefix != null) {
            element = document.createElementNS(ns, prefix+":"+name);
        }
        else {
            element = document.createElementNS(ns, name);
        }
        boolean noChildren = true;
        for (XfaNode attr = firstChild; attr != null; attr = attr.nextSibling) {
            if (!attr.hidden) {
                if (attr.nodeType == Node.ATTRIBUTE_NODE) {
                    if (attr.prefix != null) {
                        String qname = attr.prefix+":"+attr.name;
                        element.setAttributeNS(attr.namespace, qname, attr.getText());
                    }
                    else {
                        element.setAttribute(attr.name, attr.getText());
                    }
                }
                else {
                    element.appendChild(attr.toDomNode(document));
                    noChildren = false;
                }
            }
        }
        // Own text is added only when no visible element child was appended; hidden children are
        // skipped and do not count.
        if (noChildren && text != null)
            element.appendChild(document.createTextNode(text));
        return element;
    }

    public Writer writeXml(Writer writer) throws IOException {
        if (name == null || name.length() == 0) {
            writeEscaped(getText(), writer);
            return writer;
        }
        writer.write('<');
        if (prefix != null) {
            writer.write(prefix);
            writer.write(':');
        }
        writer.write(name);
        // Entries in attributes are written as namespace declarations: an empty or null key gives
        // the default "xmlns", any other key gives "xmlns:key".
        for (Map.Entry<String,String> entry : attributes.entrySet()) {
            String akey = entry.getKey();
            String avalue = entry.getValue();
            writer.write(" xmlns");
            if (akey != null && akey.length() > 0) {
                writer.write(':');
                writer.write(akey);
            }
            writer.write("='");
            if (avalue != null)
                writeEscaped(avalue, writer);
            writer.write('\'');
        }
        boolean noChildren = true, noText = text == null;
        // Attribute children must be written in this first pass, before the start tag is closed.
        // Every other child, hidden or not, counts as content here.
        for (XfaNode attr = firstChild; attr != null; attr = attr.nextSibling) {
            if (attr.nodeType == Node.ATTRIBUTE_NODE) {
                writer.write(' ');
                if (attr.prefix != null) {
                    writer.write(attr.prefix);
                    writer.write(':');
                }
                writer.write(attr.name);
                writer.write("='");
                writeEscaped(attr.getText(), writer);
                writer.write('\'');
            }
            else {
                noChildren = false;
            }
        }
        // Self-closes only when there is neither element content nor text. getText caches into
        // text, so calling it first changes this result.
        if (noChildren && noText) {
            writer.write('/');
            writer.write('>');
        }
        else {
            writer.write('>');
            for (XfaNode child = firstChild; child != null; child = child.nextSibling) {
                if (!child.hidden && (child.nodeType != Node.ATTRIBUTE_NODE))
                    child.writeXml(writer);
            }
            // Without child elements the node's own text is written instead
            if (noChildren)
                writeEscaped(text, writer);
            writer.write('<');
            writer.write('/');
            if (prefix != null) {
                writer.write(prefix);
                writer.write(':');
            }
            writer.write(name);
            writer.write('>');
        }
        return writer;
    }

    /**
     * Escapes lazily: nothing is written until the first special character, when the text before
     * it is flushed in one piece; after that every character is written singly. With no special
     * character the text is written once at the end. For example "a<b" gives "a", "&lt;", "b".
     */
    static void writeEscaped(String text, Writer w) throws IOException {
        boolean escaped = false;
        for (int i= 0;i < text.length();i++) {
            char c = text.charAt(i);
            if (c == '&') {
                if (!escaped)
                    w.write(text.substring(0, i));
                w.write("&amp;");
                escaped = true;
            }
            else if (c == '<') {
                if (!escaped)
                    w.write(text.substring(0, i));
                w.write("&lt;");
                escaped = true;
            }
            else if (c == '>') {
                if (!escaped)
                    w.write(text.substring(0, i));
                w.write("&gt;");
                escaped = true;
            }
            else if (c == '\'') {
                if (!escaped)
                    w.write(text.substring(0, i));
                w.write("&apos;");
                escaped = true;
            }
            else if (c == '\"') {
                if (!escaped)
                    w.write(text.substring(0, i));
                w.write("&quot;");
                escaped = true;
            }
            else if (escaped) {
                w.write(c);
            }
        }
        if (!escaped)
            w.write(text);
    }
    
}
