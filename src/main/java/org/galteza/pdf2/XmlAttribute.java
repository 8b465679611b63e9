/*
 * XmlAttribute is a DOM attribute that keeps a namespace URI, prefix, local name, string value and
 * an optional declared type. It belongs to an ObjectHolder element, which supplies the owner
 * document and the read-only check, and which re-indexes the attribute when its prefix changes.
 * getType chooses a type from the defaultTypes entry for the attribute's name, then the type given
 * to setType, then "string". parseValue turns the text into a PDF string, name, boolean, number,
 * array or referenced object, and returns null when the text does not fit that type.
 */
package org.galteza.pdf2;

import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * An implementation of {@link org.w3c.dom.Attr} whose value can also be
 * parsed into a {@link PdfObject} according to the attribute's type.
 */
class XmlAttribute extends XmlNode implements Attr
{
    /**
     * The holding element; null until setOwnerElement is called, and while null getOwnerDocument
     * falls back to the node's own document.
     */
    private ObjectHolder ownerElement;
    /**
     * A null namespaceUri marks an attribute with no namespace, and then getPrefix and
     * getLocalName return null; an empty string marks an explicit empty namespace, which
     * getNamespaceURI reports as null.
     */
    private String namespaceUri, prefix, localName, value, type;

    /**
     * The name is split at the colon only when StructNamespace knows a URI for the prefix;
     * otherwise the whole name, colon included, stays the local name and namespaceUri stays null,
     * so an unknown "foo:bar" keeps the local name "foo:bar".
     */
    XmlAttribute(String name, String value)
    {
        this.localName = name;
        // Testing pos > 0 means a leading colon never yields an empty prefix.
        int pos = name.indexOf(':');
        if (pos > 0) {
            String prefix = name.substring(0,pos);
            String localName = name.substring(pos+1);
            String namespaceUri = StructNamespace.uriForPrefix(prefix);
            if (namespaceUri != null) {
                this.namespaceUri = namespaceUri;
                this.prefix = prefix;
                this.localName = localName;
            }
        }
        this.value = value;
    }

    XmlAttribute(String namespaceUri, String name, String value)
    {
        // A null URI becomes "" so the attribute still counts as namespaced, and getLocalName and
        // getPrefix return values for it.
        if (namespaceUri == null)
            namespaceUri = "";
        int pos = name.indexOf(':');
        this.namespaceUri = namespaceUri;
        this.prefix = pos<0 ? null : name.substring(0, pos);
        this.localName = pos<0 ? name : name.substring(pos + 1);
        // An xmlns declaration may not bind the reserved "xml" prefix, nor rebind a prefix that
        // StructNamespace already maps to a URI other than this value.
        if ("xmlns".equals(prefix)) {
            if (localName.equals("xml"))
                throw new DOMException(DOMException.NAMESPACE_ERR, "Disallowed");
            String existing = StructNamespace.uriForPrefix(localName);
            if (existing != null && !existing.equals(value))
                throw new DOMException(DOMException.NAMESPACE_ERR, "Cannot redefine prefix \"" + prefix + "\"");
        } else if ("null".equals(prefix))
            throw new IllegalArgumentException();
        this.value = value;
    }
    
    void setOwnerElement(ObjectHolder ownerElement)
    {
        this.ownerElement = ownerElement;
    }
    
    /**
     * The owner document must be a StructTree. When it reports the namespace as custom, the prefix
     * and URI are dropped and the attribute is then treated as having no namespace.
     */
    void resolveNamespace()
    {
        if (namespaceUri != null) {
            StructNamespace sn = ((StructTree)getOwnerDocument()).namespaceFor(namespaceUri, prefix);
            if (sn.isCustomNamespace()) {
                // Only use the prefix if it's known
                prefix = null;
                namespaceUri = null;
            }
        }
    }

    @Override public short getNodeType()
    {
        return ATTRIBUTE_NODE;
    }

    @Override public String getNodeName()
    {
        return getName();
    }

    @Override public String getNodeValue()
    {
        return getValue();
    }

    @Override public void setNodeValue(String nodeValue)
    {
        setValue(nodeValue);
    }
    
    @Override public String getNamespaceURI()
    {
        return "".equals(namespaceUri) ? null : namespaceUri;
    }

    @Override public String getPrefix()
    {
        return namespaceUri == null ? null : prefix;
    }

    @Override public void setPrefix(String prefix)
    {
        // An attribute with no namespace has no prefix to change.
        if (namespaceUri == null)
            throw new DOMException(DOMException.NAMESPACE_ERR, "Namespace not applicable");
        // An empty prefix counts the same as no prefix.
        if ("".equals(prefix))
            prefix = null;
        // Returning early on an unchanged prefix skips the remove-and-add on the owner.
        if (prefix==null ? this.prefix==null : prefix.equals(this.prefix))
            return;
        // Changing the prefix changes the qualified name, so the attribute is removed from its
        // owner and set again under the new name; this needs an owner element.
        this.prefix = prefix;
        ObjectHolder owner = this.ownerElement;
        owner.removeAttributeNode(this);
        owner.setAttributeNode(this);
    }

    @Override public String getLocalName()
    {
        return namespaceUri == null ? null : localName;
    }

    @Override public String getName()
    {
        String name = localName;
        Document doc = getOwnerDocument();
        // When the document's "fix-invalid-xml" parameter is TRUE, only the local name passes
        // through sanitize; the prefix is joined unchanged.
        if (doc != null && doc.getDomConfig().getParameter("fix-invalid-xml").equals(Boolean.TRUE))
            name = sanitize(name);
        return prefix == null ? name : (prefix+':'+name);
    }
    
    void setLocalName(String localName)
    {
        if (localName == null)
            throw new NullPointerException();
        this.localName = localName;
    }

    @Override public Element getOwnerElement()
    {
        return ownerElement;
    }
    
    @Override public Document getOwnerDocument()
    {
        return ownerElement != null ? ownerElement.getOwnerDocument() : super.getOwnerDocument();
    }

    @Override public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }
    
    @Override public boolean getSpecified()
    {
        return true;
    }

    @Override public String getValue()
    {
        return value;
    }

    @Override public boolean isId()
    {
        // Only the local name is compared, so a prefixed "x:id" also counts as an ID.
        return localName.equals("id");
    }

    @Override public void setValue(String value)
    {
        // Attributes of a read-only owner cannot be changed, but an attribute with no owner can
        // always be changed.
        if (ownerElement != null && ownerElement.isReadOnly())
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Cannot modify attributes");
        this.value = value;
    }
    
    @Override public String toString()
    {
        return "[att: uri="+namespaceUri+" p="+prefix+" n="+localName+" v="+value+"]";
    }
    
    @Override public Node cloneNode(boolean deep)
    {
        XmlAttribute copy;
        // The copy is built with the constructor that matches how this attribute holds its
        // namespace, so the namespaced one runs its xmlns checks again; the copy is attached to
        // the same StructTree but has no owner element.
        if (namespaceUri == null) {
            copy = new XmlAttribute(localName, value);
        } else {
            String q = prefix == null ? localName : prefix+":"+localName;
            copy = new XmlAttribute(namespaceUri, q, value);
        }
        copy.attachTo((StructTree)getOwnerDocument());
        return copy;
    }

    String getType()
    {
        // A defaultTypes entry for the full name overrides any type given to setType.
        String t = defaultTypes.get(getName());
        if (t == null)
            t = type;
        return t == null ? "string" : t;
    }
    
    void setType(String type)
    {
        // A type string not in this list is ignored and the earlier type stays; null clears the
        // type, so getType falls back to "string".
        if (type == null || Arrays.asList("string", "name", "number", "boolean", "int", "rect", "color", "array string", "array name", "array color", "array int", "array number", "array string|string", "array name|name", "array color|color","array int|int","array number|number","name|number").contains(type))
            this.type = type;
    }
    
    PdfObject parseValue(String value)
    {
        if (value == null)
            return null;
        String type = getType();
        return parseTypedValue(value, type);
    }
    
    /**
     * Each branch returns null when the text does not fit the type, so callers and the compound
     * types can fall back to another reading.
     */
    private PdfObject parseTypedValue(String value, String type)
    {
        if ("string".equals(type))
            return new PDFString(value, PdfEncoding.UCS);
        else if ("name".equals(type))
            return PdfName.valueOf(value.length() > 0 && value.charAt(0) == '/' ? value.substring(1) : value);
        else if ("name".equals(type))
            return PdfName.valueOf(value);
        else if ("boolean".equals(type))
            return "true".equals(value) ? PdfBoolean.TRUE : PdfBoolean.FALSE;
        else if ("number".equals(type)) {
            // Text that will not parse gives null instead of throwing.
            try {
                double d = Double.parseDouble(value);
                return (d == (int)d) ? PdfNumber.valueOf(Double.valueOf(d)) : PdfNumber.valueOf(Double.valueOf(d));
            } catch (Exception e) {
                return null;
            }
        } else if ("int".equals(type)) {
            try {
                return PdfNumber.valueOf(Integer.parseInt(value));
            } catch (Exception e) {
                return null;
            }
        } else if ("color".equals(type)) {
            // A colour must be three numbers, each from 0 to 1; f != f is true only for NaN, which
            // also marks an entry that is not a number. So "[1 0.5 0]" passes and "[1 2 0]" gives
            // null.
            PdfArray array = (PdfArray)parseTypedValue(value, "array number");
            if (array == null || array.length() != 3) 
                return null;
            for (int i=0;i<array.length();i++) {
                float f = (array.getResolved(i) instanceof PdfNumber) ? array.getNumber(i).floatValue() : Float.NaN;
                if (f != f || f < 0 || f > 1)
                    return null;
            }
            return array;
        } else if ("rect".equals(type)) {
            // A rect needs exactly four numeric entries, with no range check.
            PdfArray array = (PdfArray)parseTypedValue(value, "array number");
            if (array == null || array.length() != 4) 
                return null;
            for (int i=0;i<array.length();i++) {
                if (!(array.getResolved(i) instanceof PdfNumber))
                    return null;
            }
            return array;
        } else if ("element".equals(type)) {
            // The value is an element ID, and the element must be an ObjectHolder in this same
            // document; if it has no object yet, attaching it to the StructTree creates one.
            Element temp = getOwnerDocument().getElementById(value);
            if (!(temp instanceof ObjectHolder) || temp.getOwnerDocument() != getOwnerDocument())
                return null;
            ObjectHolder holder = (ObjectHolder)temp;
            TypedDictionary obj = holder.getObject();
            if (obj == null) {
                holder.attach((StructTree)getOwnerDocument());
                obj = holder.getObject();
            }
            return obj;
        } else if ("name|number".equals(type)) {
            // The number reading is tried first, so "12" becomes a number and "Foo" a name.
            PdfObject object = parseTypedValue(value, "number");
            if (object == null)
                object = parseTypedValue(value, "name");
            return object;
        } else if (type.indexOf("|")>0) {
            String type1 = type.substring(0,type.indexOf("|"));
            String type2 = type.substring(type.indexOf("|")+1);
            if (!type1.equals("array "+type2))
                return null;
            PdfObject object = value.length() > 0 && value.charAt(0) == '[' ? parseTypedValue(value, type1) : null;
            if (object == null)
                object = parseTypedValue(value, type2);
            return object;
        } else if (!type.startsWith("array "))
            return null;
        else if (value.length() == 0 || value.charAt(0) != '[')
            return null;
        else if (value.charAt(value.length()-1) != ']')
            return null;
        // Removing the outer brackets turns "[1 2]" into "1 2"; type.substring(6) below drops the
        // "array " prefix.
        String subvalue = value.substring(1, value.length()-1);
        String subtype = type.substring(6);
        PdfArray array = new PdfArray(3);
        // A value of "[[]]" gives an empty array.
        if (subvalue.equals("[]"))
            return array;
        if (subtype.equals("color") || subtype.equals("rect") || subtype.startsWith("array ")) {
            // Items are bracketed sub-arrays, or the literal "null"
            int depth = 0, start = 0;
            // depth counts open brackets; when it returns to zero, the whole bracketed slice is
            // parsed with the subtype, and one failing item fails the whole array. Outside
            // brackets, only spaces and "null" are accepted.
            for (int i=0;i<subvalue.length();i++) {
                char c = subvalue.charAt(i);
                if (c == '[') {
                    if (depth == 0)
                        start = i;
                    depth++;
                } else if (c == ']') {
                    depth--;
                    if (depth == 0) {
                        PdfObject object = parseTypedValue(subvalue.substring(start, i+1), subtype);
                        if (object == null)
                            return null;
                        array.add(object);
                    }
                } else if (depth == 0 && c != ' ') {
                    String str = subvalue.substring(i);
                    if (str.equals("null") || str.startsWith("null]") || str.startsWith("null ") || str.startsWith("null["))
                        array.add(PdfObject.NULL);
                    else
                        return null;
                    i += str.startsWith("null[") ? 3 : 4;
                }
            }
        } else {
            // Space-separated items, with backslash escaping the next character
            StringBuilder sb = new StringBuilder();
            // The loop runs one step past the end, with c set to -1 so that the last item is
            // flushed like a space.
            for (int i=0,c;i<=subvalue.length();i++) {
                c = i == subvalue.length() ? -1 : subvalue.charAt(i);
                // A backslash takes the next character as it is, so "a\ b" is one item "a b"; a
                // backslash at the very end is kept as a normal character.
                if (c == '\\' && i+1 < subvalue.length())  
                    sb.append(subvalue.charAt(++i));
                else if (c == ' ' || c < 0) {
                    if (sb.length() > 0) {
                        PdfObject list = null;
                        String listValue = sb.toString();
                        // A bare null becomes a PDF null, except for string and name items, where
                        // it stays literal text.
                        if (listValue.equals("null") && !subtype.equals("string") && !subtype.equals("name"))
                            list = PdfObject.NULL;
                        else
                            list = parseTypedValue(sb.toString(), subtype);
                        // For element items an ID that does not resolve is dropped; for any other
                        // subtype one failed item makes the result null.
                        if (list != null)
                            array.add(list);
                        else if (subtype.equals("element"))
                            sb.setLength(0);
                        else
                            return null;
                        sb.setLength(0);
                    }
                } else {
                    sb.append(subvalue.charAt(i));
                }
            }
        }
        return array;
    }
}
