package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A representation of the information in a {@link TypedDictionary} of type Namespace.</p>
 */
class StructNamespace {

    // The TypedDictionary that backs this StructNamespace. May be null.
    private TypedDictionary namespace;

    // The attributes of the namespace
    private final String uri;
    private String owner;
    private String prefix;
    private int priority;
    private boolean required;

    StructNamespace(final StructTree structTree, String uri) {
        int priority = 0;
        // A trailing "|n" gives the priority, e.g. "urn:css|2" yields uri "urn:css" and priority
        // 2. Only the last "|" is considered, and i>0 never splits at a leading "|".
        final int i = uri.lastIndexOf("|");
        if (i>0) {
            try {
                priority = Integer.parseInt(uri.substring(i+1));
                // The uri is cut only after parseInt succeeds. A non-numeric suffix keeps the
                // whole string with priority 0.
                uri = uri.substring(0,i);
            } catch (final Exception e) {
                // Not a numeric priority suffix, so the whole string is the URI
            }
        }
        this.uri = uri;

        this.priority = priority;
        resolveFromRegistry(structTree);
    }

    StructNamespace(final StructTree structTree, final TypedDictionary namespace) {
        this.namespace = namespace;
        // The NS string is decoded as UCS, matching getOrCreateNamespace. Priority stays 0.
        uri = namespace.getString("NS").getText(PdfEncoding.UCS);
        resolveFromRegistry(structTree);
    }

    private void resolveFromRegistry(final StructTree structTree) {
        // The first matching entry wins: the xhtml URI resolves to HTML-5.00 and "urn:css" to
        // CSS-3. An unlisted URI leaves owner and prefix null.
        for (final NamespaceEntry e : namespaces) {
            if (uri.equals(e.uri)) {
                owner = e.owner;
                prefix = e.prefix;
                break;
            }
        }
    }

    TypedDictionary getNamespace() {
        return namespace;
    }

    /**
     * Returns true if the other structure namespace has the same URI as this one
     * but a different role map.
     * @param other the other namespace
     * @return if the set of rolemap entries is different
     */
    boolean differsInRoleMap(final StructNamespace other) {
        final String uri = other.uri;
        if (this.uri.equals(uri)) {
            final TypedDictionary thisRoleMap = namespace == null ? null : namespace.getDictionary("RoleMapNS");
            final TypedDictionary otherRoleMap = other.namespace == null ? null : other.namespace.getDictionary("RoleMapNS");

            // This covers the same dictionary, or both maps missing.
            if (thisRoleMap == otherRoleMap)
                return false;

            // A missing role map counts as equal to an empty one.
            if ((thisRoleMap == null && otherRoleMap.size() == 0) || (otherRoleMap == null && thisRoleMap.size() == 0))
                return false;

            if (thisRoleMap == null || otherRoleMap == null || thisRoleMap.size() != otherRoleMap.size())
                return true;

            for (final String key : thisRoleMap.keys()) {
                final PdfObject thisValue = thisRoleMap.get(key);
                final PdfObject otherValue = otherRoleMap.get(key);
                // Values are compared by identity, so distinct objects with equal content count as
                // different.
                if (thisValue != otherValue)
                    return true;
            }

            return false;
        } else
            return false;
    }

    /**
     * Set whether this namespace is required
     */
    void setRequired(final boolean required) {
        this.required = required;
    }

    boolean isRequired() {
        return required;
    }

    /**
     * Returns true if the namespace is not the default SSN namespace.
     */
    boolean isNotSsn() {
        return !(uri.equals("http://iso.org/pdf/ssn"));
    }

    /**
     * Return true if the namespace represents a custom namespace
     * and is not a well-known PDF namespace.
     */
    boolean isCustomNamespace() {
        if (uri.equals("urn:bfopdf"))
            return false;
        if (uri.equals("http://iso.org/pdf/ssn"))
            return false;
        // Listed URIs with an empty owner, such as the MathML, SVG or pdf2 ones, still count as
        // custom, as do unlisted URIs.
        if (hasOwner())
            return false;

        return true;
    }

    /**
     * Get the URI of the namespace.
     */
    String getUri() {
        return uri;
    }

    /**
     * Get the URI of the namespace, optionally tagged with its priority number.
     * @return the uri lexically tagged with its priority (unless it's zero), or unadorned if the priority is zero.
     */
    String getUriWithPriority() {
        // This is the inverse of the constructor's parsing: "urn:css" with priority 2 gives
        // "urn:css|2".
        if (priority == 0)
            return uri;
        else
            return uri +"|"+priority;
    }

    void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * Get the prefix of the namespace, followed by its priority unless that is zero.
     */
    String getPrefixWithPriority() {
        // For example, "css" with priority 2 gives "css2". A null prefix with nonzero priority
        // gives "null2" by string concatenation.
        if (priority == 0)
            return prefix;
        else
            return prefix +priority;
    }

    /**
     * Get the owner of the namespace.
     *
     * @return the owner, or null.
     */
    String getOwner() {
        return owner;
    }

    /**
     * Returns true if the namespace is owned.
     */
    boolean hasOwner() {
        // An empty owner, as in several table entries, counts as unowned.
        return owner != null && owner.length() > 0;
    }

    /**
     * Set the preferred prefix for this namespace. Must not be the string "null".
     * @param prefix the desired prefix.
     */
    void setPrefix(final String prefix) {
        // A null prefix throws NullPointerException here.
        if (prefix.equals("null"))
            throw new IllegalArgumentException();
        this.prefix = prefix;
    }

    /**
     * Get the backing TypedDictionary of the Namespace object, creating it if required
     */
    TypedDictionary getOrCreateNamespace(final StructTree structTree) {
        // The dictionary is created once and reused afterwards, with NS written in UCS as the
        // constructor reads it.
        if (namespace == null) {
            namespace = new TypedDictionary("Namespace");
            namespace.put("NS", new PDFString(uri, PdfEncoding.UCS));
            namespace.setAttached();
        }
        return namespace;
    }

    /**
     * Return the URI for the prefix specified
     * @param prefix the prefix to look up
     * @return the URI associated with the prefix, or null.
     */
    static String uriForPrefix(final String prefix) {
        if (prefix != null) {
            // The first match wins: "html" gives the xhtml URI and "" gives the ssn URI.
            for (final NamespaceEntry e : namespaces) {
                if (prefix.equals(e.prefix))
                    return e.uri;
            }
        }

        return null;
    }

    /**
     * Return the prefix for the URI specified
     * @param uri the uri to look up
     * @return the prefix associated with the namespace, or null.
     */
    static String prefixForUri(final String uri) {
        if (uri != null) {
            for (final NamespaceEntry e : namespaces) {
                if (uri.equals(e.uri))
                    return e.prefix;
            }
        }

        return null;
    }

    /**
     * Return the URI for an owner
     * @param owner the owner to find.
     * @return the uri associated with the owner, or null
     */
    static String uriForOwner(final PdfName owner) {
        if (owner != null) {
            final String s = owner.getName();
            for (final NamespaceEntry e : namespaces) {
                // For example, "HTML-4.01" and "HTML-3.20" both give the xhtml URI.
                if (s.equals(e.owner))
                    return e.uri;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "{uri="+uri+" prefix="+(prefix==null?null:("\""+prefix+"\""))+" owner="+(owner==null?null:("\""+owner+"\""))+" reqd="+isRequired() +"}";
    }

    static class NamespaceEntry  {
        final String prefix;
        final String owner;
        final String uri;
        final int priority;

        NamespaceEntry(final String prefix, final String owner, final int priority, final String uri) {
            this.prefix = prefix;
            this.owner = owner;
            this.uri = uri;
            this.priority = priority;
        }
    }

    /**
     * A table of known namespaces, each with its prefix, owner, priority and URI.
     */

    static final List<NamespaceEntry> namespaces = new ArrayList<NamespaceEntry>();
    static {
        // Order matters because every lookup stops at the first match. Entries sharing a prefix or
        // URI resolve to the earliest one.
        namespaces.add(new NamespaceEntry("", "", 1,"http://iso.org/pdf/ssn"));
        namespaces.add(new NamespaceEntry("pdf2", "", 2,"http://iso.org/pdf2/ssn"));
        namespaces.add(new NamespaceEntry("bfo", "", 1,"urn:bfopdf"));
        namespaces.add(new NamespaceEntry("m", "", 2,"http://www.w3.org/1998/Math/MathML"));
        namespaces.add(new NamespaceEntry("svg", "", 1,"http://www.w3.org/2000/svg"));
        namespaces.add(new NamespaceEntry("aria", "ARIA-1.1", 1,"http://www.w3.org/ns/wai-aria/"));
        namespaces.add(new NamespaceEntry("html", "HTML-5.00", 2,"http://www.w3.org/1999/xhtml"));
        namespaces.add(new NamespaceEntry("html", "HTML-4.01", 1,"http://www.w3.org/1999/xhtml"));
        namespaces.add(new NamespaceEntry("html", "HTML-3.20", 1,"http://www.w3.org/1999/xhtml"));
        namespaces.add(new NamespaceEntry("xml", "XML-1.00", 1,"http://www.w3.org/XML/1998/namespace"));
        namespaces.add(new NamespaceEntry("rdf", "RDFa-1.10", 1,"http://www.w3.org/1999/02/22-rdf-syntax-ns#"));
        namespaces.add(new NamespaceEntry("epub", "", 1,"http://www.idpf.org/2007/ops"));
        namespaces.add(new NamespaceEntry("oeb", "OEB-1.00", 1,"uri:oeb"));
        namespaces.add(new NamespaceEntry("rtf", "RTF-1.05", 1,"urn:rtf"));
        namespaces.add(new NamespaceEntry("css", "CSS-3", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("css", "CSS-2", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("css", "CSS-1", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("css", "CSS-3.00", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("css", "CSS-2.00", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("css", "CSS-1.00", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("css", "CSS-3.0", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("css", "CSS-2.0", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("css", "CSS-1.0", 1,"urn:css"));
        namespaces.add(new NamespaceEntry("Layout", "Layout", 1,"urn:Layout"));
        namespaces.add(new NamespaceEntry("PrintField", "PrintField", 1,"urn:PrintField"));
        namespaces.add(new NamespaceEntry("List", "List", 1,"urn:List"));
        namespaces.add(new NamespaceEntry("Table", "Table", 1,"urn:Table"));
        namespaces.add(new NamespaceEntry("Artifact", "Artifact", 1,"urn:Artifact"));
        namespaces.add(new NamespaceEntry("FENote", "FENote", 1,"urn:FENote"));
    }
}
