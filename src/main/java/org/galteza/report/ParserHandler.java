/*
 * Turns SAX 1 element and text events into a tree of report Node objects rooted at a Document, and
 * hands it out through getDocument once parsing ends. startElement picks a node class for each
 * lowercased, interned tag from a table loaded at class init and builds it by reflection from an
 * attribute map. characters normalizes whitespace and adds CData text. The handler also inserts
 * Paragraph and Tbody nodes of its own and tracks them on nodeStack so that endElement or a later
 * block element can close them. setDocumentLocator starts each parse by clearing the tree state,
 * and a parsed stylesheet cache is shared by all instances.
 */
package org.galteza.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>SAX handler that builds the report's tree of Nodes from the parsed XML.</p>
 */
class ParserHandler extends HandlerBase {

    /**
     * Maps each interned, lowercase tag name to the Node class built for it, filled once by the
     * static block; tags not found here are handled specially or treated as unknown.
     */
    private final static Map elementClasses = new HashMap();
    /**
     * Parsed stylesheets keyed by sheet name; static, so each sheet is read and parsed once for
     * all handlers.
     */
    private final static Map cssCache = new HashMap();

    // These two are set by the static block at the end of this class
    static String documentTag = null;
    static String secondaryTag = null;

    /**
     * Built at class init from the two char helpers; this must stay declared above the static
     * block, because static initializers run in textual order and that block reads strings[60].
     */
    private static String[] strings = {
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
        unscramble(toScrambledChars("")), unscramble(toScrambledChars(""))
    };

    /**
     * Holds only the implied Paragraph and Tbody nodes this handler creates itself, not every open
     * element; endElement pops one whenever it is the current node.
     */
    private Stack nodeStack;
    /**
     * Node that new children attach to; null until the root element has been seen, so characters
     * ignores text before it.
     */
    private Node currentNode;
    /**
     * Root of the tree, set when the root element's node is created.
     */
    private Document document;
    private ReportParser parser;
    private ErrorHandler errorHandler;
    /**
     * inMarkedSection is on between the start and end of the tag tested in startElement, and adds
     * the strings[32] attribute to every element in between; preserveWhitespace switches
     * characters to its line-splitting mode.
     */
    private boolean inMarkedSection, preserveWhitespace;
    /**
     * Sheet used when the Document is built; resolveEntity or a root attribute may replace the
     * default before then.
     */
    private String stylesheetName = ParserHandler.strings[9];
    private Locator locator;
    private MetaHandler metaHandler;
    /**
     * Single-slot arrays reused for every reflective constructor call, so one handler must not
     * serve two parses at once.
     */
    private final Class[] constructorParamTypes;
    private final Object[] constructorArgs;

    /**
     * Clears only the tree; stylesheetName and the whitespace and section flags keep their values,
     * and nodeStack is recreated by setDocumentLocator.
     */
    public void reset() {
        document = null;
        currentNode = null;
        nodeStack = null;
    }

    public ParserHandler(ReportParser parser, ErrorHandler errorHandler, MetaHandler metaHandler) {
        this.errorHandler = errorHandler;
        this.metaHandler = metaHandler;
        this.parser = parser;
        document = null;
        inMarkedSection = false;
        preserveWhitespace = false;
        constructorParamTypes = new Class[1];
        constructorArgs = new Object[1];
        try {
            // Every mapped element class needs a public constructor whose single parameter is
            // exactly this class, since getConstructor matches parameter types exactly.
            constructorParamTypes[0] = Class.forName(strings[8]);
        } catch (Exception e) {
            throw new InternalError(e.toString());
        }
    }

    private static CSS loadCss(String sheet) {
        if (cssCache.get(sheet)==null) {
            InputStream in = null;
            CSS css = null;
            try {
                in = getResourceFromJar(strings[15] + sheet + strings[11]);
                if (in==null)
                    throw new InternalError(strings[13] + sheet + strings[14]);
                css = new CSS();
                css.parse(new InputStreamReader(in, strings[12]), null);
            } catch (IOException e) {
                throw new InternalError(e.toString());
            }
            cssCache.put(sheet, css);
        }
        // Callers get the shared cached instance; startElement passes it into a new CSS for each
        // Document rather than using it directly.
        return (CSS)cssCache.get(sheet);
    }

    /**
     * Return the document tree that was built as a result of this handler running.
     * This method is only useful when ReportParser has finished.
     */
    public Document getDocument() { return document; }


    /**
     * Loaded lazily on first resource lookup; resources resolve through this class rather than
     * ParserHandler.
     */
    static Class jarClass;
    /**
     * Loaded lazily and compared by identity with the class mapped to a tag, to spot the root
     * Document class.
     */
    static Class documentClass;

    /**
     * Return the named resource, looked up through a class loaded by name,
     * or null if the resource can't be found.
     */
    public static final InputStream getResourceFromJar(String resource) {
        // A leading slash makes Class.getResourceAsStream treat the name as absolute instead of
        // relative to the class's package, so "x.css" becomes "/x.css".
        if (resource.charAt(0)!='/') {
            resource = '/'+resource;
        }
        return (jarClass != null ? jarClass : (jarClass = ParserHandler.loadClass(strings[10]))).getResourceAsStream(resource);
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        InputSource retval = null;
        // Only the two public ids tested here are served from bundled resources; for any other
        // entity null is returned, which tells the SAX parser to open the system id itself.
        if (strings[22].equalsIgnoreCase(publicId) || strings[21].equalsIgnoreCase(publicId)) {
            if (systemId==null)
                systemId = strings[23];
            systemId = strings[20] + systemId.substring(systemId.lastIndexOf("")+1);
            InputStream in = getResourceFromJar(systemId);
            if (in==null)
                throw new InternalError(strings[16] + systemId + strings[18]);
            retval = new InputSource(in);
        }
        // External entities are resolved before the root element starts, so a stylesheet chosen
        // here can still be overridden by the root attribute checked in startElement.
        if (systemId.indexOf(strings[17])>=0) {
            stylesheetName = strings[19];
        }
        return retval;
    }

    /**
     * SAX calls this before any other event, so it serves as the per-parse reset and is where
     * nodeStack is created.
     */
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        document = null;
        currentNode = null;
        nodeStack = new Stack();
    }

    public void startElement(String name, AttributeList attrs) throws SAXException {
        // Interning lets every later tag test use == against the interned strings table,
        // documentTag and the interned keys of elementClasses.
        name = name.toLowerCase().intern();
        // The first element must be documentTag; anything else aborts the parse with a
        // SAXException.
        if ((currentNode == null) && (name != documentTag)) {
            throw new SAXException(strings[34] + name + strings[35] + documentTag + "");
        }
        Node newNode = null;
        Map atts = new HashMap();
        // The tag name goes in under strings[4], and children get the owning document from their
        // parent under strings[0]; the root has no parent, so it gets none.
        atts.put(strings[4], name);
        if (currentNode != null)
            atts.put(strings[0], currentNode.document);
        for (int i = 0; i < attrs.getLength(); i++) {
            String attr = attrs.getName(i);
            // Attributes whose names start with strings[66] are dropped, and names are lowercased,
            // so two that differ only in case leave the later value.
            if ((attr != null) && (!attr.startsWith(strings[66])))
                atts.put(attr.toLowerCase(), attrs.getValue(i));
        }
        // Only the root element may choose the stylesheet, and the attribute is removed so the
        // node never sees it.
        if ((currentNode == null) && (atts.containsKey(strings[33]))) {
            stylesheetName = (String)atts.get(strings[33]);
            atts.remove(strings[33]);
        }
        // Sets parser flag 2 only when the value equals strings[1]; once set, every element and
        // implied node gets the strings[7] attribute and start and end tags are logged.
        if ((currentNode == null) && (atts.containsKey(strings[36]))) {
            parser.setFlag(2, strings[1].equals(atts.get(strings[36])));
            atts.remove(strings[36]);
        }

        if (parser.getFlag(2)) {
            atts.put(strings[7], strings[1]);
        }

        if (parser.getFlag(2)) {
            Node.logStatic(strings[51] + name + "");
        }

        if (inMarkedSection) {
            atts.put(strings[32], "");
        }

        // Tags with special handling are tested before the elementClasses lookup, so none of them
        // ever builds its mapped class.
        if (name == strings[58]) {
            newNode = new Break(currentNode);
        } else if ((name == strings[45]) || (name == strings[47]) || (name == strings[40])) {
            // These three tags become one CData whose chars are a marker, then type, a colon and
            // subtype, then a colon and otherData if present; with type "a", subtype "b" and
            // otherData "c" the text after the marker is "a:b:c", and for strings[40] it always
            // stops at "a:b".
            char[] tosub;
            if (name == strings[40]) {
                tosub = CData.totalPagesMarker;
            } else {
                tosub = CData.pageNumberMarker;
            }
            // These elements become a single CData node that carries
            // their attributes after a marker prefix
            String type = (String)atts.get(strings[52]);
            if (type==null) {
                type = "";
            }
            String subtype = (String)atts.get(strings[50]);
            if (subtype==null) {
                subtype = strings[61];
            }
            String otherData = (name == strings[40] ? null : (String)atts.get(strings[64]));
            // Capacity is exactly the final length: marker, type, one colon, subtype, plus one
            // colon and otherData when present.
            StringBuffer sb = new StringBuffer(tosub.length+1+type.length()+subtype.length()+(otherData==null ? 0 : otherData.length()+1));
            sb.append(tosub);
            sb.append(type);
            sb.append(':');
            sb.append(subtype);
            if (otherData!=null) {
                sb.append(':');
                sb.append(otherData);
            }
            newNode = new CData(sb.toString().toCharArray(), 0, sb.length(), currentNode);
        } else if ((name == strings[56]) && (currentNode.getTag().equals(strings[48]))) {
            // Adds no node; the attributes are registered on the document as a linked resource.
            currentNode.document.addLinkedResource(atts);
        } else if ((name == strings[24]) && (currentNode.getTag().equals(strings[37]))) {
            // Cleared only when an element named strings[24] ends, wherever it appears.
            inMarkedSection = true;
        } else if (elementClasses.get(name) != null) {
            // Special case building the implicit tbody element
            if ((name == strings[59]) && (currentNode instanceof Table)) {
                Map tbodyatts = new HashMap();
                tbodyatts.put(strings[4], strings[41]);
                if (parser.getFlag(2))
                    tbodyatts.put(strings[7], strings[1]);
                tbodyatts.put(strings[0], currentNode.document);
                tbodyatts.put(strings[3], strings[1]);
                Node tbody = new Tbody(tbodyatts);
                tbody.setAttributes(tbodyatts);
                nodeStack.push(tbody);
                currentNode.addKid(tbody);
                currentNode = tbody;
                if (currentNode.debug) currentNode.logDebug(strings[46]);
            }
            try {
                Class clazz = (Class)elementClasses.get(name);
                // The root check guarantees the first element reaches here; its locale attribute
                // is replaced by a Locale object, with the JVM default used when absent, and the
                // stylesheet is attached before the Document is built.
                if (clazz==(documentClass != null ? documentClass : (documentClass = ParserHandler.loadClass(strings[60])))) {
                    Locale loc = Node.parseLocale((String)atts.get(strings[65]), Locale.getDefault());
                    atts.put(strings[62], loc);
                    atts.remove(strings[65]);
                    atts.put(strings[49], new CSS(loadCss(stylesheetName)));
                    newNode = new Document(atts);
                    ((Document)newNode).setErrorHandler(errorHandler, metaHandler, locator);
                } else {
                    // Other elements get a Locale object only when they carry the attribute;
                    // otherwise no locale key is added.
                    String localeValue = (String)atts.get(strings[65]);
                    if (localeValue!=null) {
                        Locale loc = Node.parseLocale(localeValue, Locale.getDefault());
                        atts.put(strings[62], loc);
                        atts.remove(strings[65]);
                    }
                    constructorArgs[0] = atts;
                    newNode = (Node)clazz.getConstructor(constructorParamTypes).newInstance(constructorArgs);
                }
            } catch (InvocationTargetException e) {
                // A SAXException thrown inside a node constructor propagates unchanged so the
                // parser reports it; any other failure prints a stack trace and ends as
                // InternalError.
                if (e.getTargetException() instanceof SAXException)
                    throw (SAXException)e.getTargetException();
                e.getTargetException().printStackTrace();
                throw new InternalError(e.getTargetException().toString());
            } catch (Exception e) {
                e.printStackTrace();
                throw new InternalError(e.toString());
            }
            // The same map passed to the constructor is applied again, now including any Locale
            // and CSS entries added above.
            newNode.setAttributes(atts);
        } else {
            // Unknown tag: warn if enabled, else ignore it
            if (parser.getFlag(0)) {
                if (document != null) {
                    document.warning(strings[38] + name + strings[43]);
                } else {
                    errorHandler.warning(new SAXParseException(strings[57] + name + strings[39] + documentTag + strings[43], locator));
                }
            }
        }

        if (newNode != null) {
            // The marker CData nodes become the current node, so elements nested inside them are
            // reported and left out of the tree.
            if (currentNode instanceof CData) {
                document.warning(strings[54] + currentNode.getTag());
            } else {
                if (currentNode != null) {
                    // Implied paragraphs: close the open one before a node
                    // that can't go inside it, or open one around text and
                    // nodes that can't stand directly in the current node.
                    if ((nodeStack.size()>0) && (nodeStack.peek() instanceof Paragraph) && (!(newNode instanceof CData)) && (newNode.getAttribute(Atts.DISPLAY) != strings[55])) {
                        if (currentNode.debug)
                            currentNode.logDebug(strings[53] + name + "");
                        nodeStack.pop();
                        currentNode = currentNode.getParent();
                    } else if ((!(currentNode instanceof Paragraph)) && (currentNode.getAttribute(Atts.DISPLAY) != strings[55]) && ((newNode instanceof CData) || (newNode.getAttribute(Atts.DISPLAY) == strings[55]))) {

                        Map patts = new HashMap();
                        patts.put(strings[4], "");
                        if (parser.getFlag(2))
                            patts.put(strings[7], strings[1]);
                        patts.put(strings[0], currentNode.document);
                        patts.put(strings[3], strings[1]);
                        Node paragraph = new Paragraph(patts);
                        paragraph.setAttributes(patts);
                        nodeStack.push(paragraph);
                        currentNode.addKid(paragraph);
                        currentNode = paragraph;
                        if (currentNode.debug)
                            currentNode.logDebug(strings[63] + name);
                    }
                    currentNode.addKid(newNode);
                } else {
                    // Only the root reaches here with no current node, and it becomes the
                    // document.
                    document = (Document)newNode;
                }
                currentNode = newNode;
                if (currentNode.debug)
                    currentNode.logDebug(strings[44] + name);
                // Attribute values are compared by reference, so this relies on them being
                // interned.
                if (((currentNode instanceof Paragraph) || (currentNode instanceof Span)) && (currentNode.getAttribute(Atts.WHITESPACE) == strings[31])) {
                    preserveWhitespace = true;
                } else if ((currentNode instanceof Input) && (currentNode.getAttribute(Atts.TYPE) == strings[42])) {
                    preserveWhitespace = true;
                }
            }
        }
    }

    public void endElement(String name) throws SAXException {
        // Plain SAX end events pass an empty XMP string, so they never set XMP on a node.
        endElementWithXMP(name, "");
    }

    public void endElementWithXMP(String name, String xmp) throws SAXException {
        // Lowercased but not interned, so this method compares with equals and map lookups rather
        // than ==.
        name = name.toLowerCase();
        if (parser.getFlag(2))
            Node.logStatic(strings[30] + name + "");
        if (name.equals(strings[24])) {
            inMarkedSection = false;
        } else if (currentNode instanceof StyleInline) {
            // Nodes tagged strings[29] hand their text to the document as script; other inline
            // style text is parsed against the document's base URL and merged into its CSS, and a
            // parse failure is only a warning.
            if (currentNode.getTag().equals(strings[29])) {
                document.addJavascript(((StyleInline)currentNode).getContents());
            } else {
                try {
                    CSS css = new CSS();
                    css.parse(((StyleInline)currentNode).getReader(), document.getBaseURL());
                    document.css.merge(css);
                } catch (IOException e) {
                    errorHandler.warning(new SAXParseException(null, locator, e));
                }
            }
            if (currentNode.debug)
                currentNode.logDebug(strings[25] + name);
            currentNode = currentNode.getParent();
        } else if ((elementClasses.get(name) != null) || (currentNode instanceof CData)) {
            // Close any implied nodes still open at this level
            while ((nodeStack.size() > 0) && (nodeStack.peek() == currentNode)) {
                if (currentNode.debug)
                    currentNode.logDebug(strings[25] + currentNode.getTag() + strings[27]);
                currentNode = currentNode.getParent();
                nodeStack.pop();
            }
            if (currentNode.debug)
                currentNode.logDebug(strings[25] + name + strings[28] + currentNode + strings[26] + currentNode.getParent());
            // Only a node that sets the whitespace value itself, not by inheritance, or an Input,
            // ends the mode, so a nested span that merely inherits it doesn't switch it off early.
            if ((preserveWhitespace) && ((currentNode instanceof Input) || ((currentNode.getStringAttribute(Atts.WHITESPACE) == strings[31]) && (!currentNode.isAttributeInherited(Atts.WHITESPACE)))))
                preserveWhitespace = false;
            if (xmp.length()>0)
                currentNode.setXMP(xmp);
            currentNode = currentNode.getParent();
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text before the root element is ignored.
        if (currentNode == null)
            return;
        // Change all tabs to spaces before we do anything
        for (int i=start;i<start+length;i++) {
            // Rewrites the parser's buffer in place, as do the whitespace helpers below.
            if (ch[i]=='\t')
                ch[i] = ' ';
        }
        // With flag 1 on, text inside a marker CData is reported instead of added.
        if ((currentNode instanceof CData) && (parser.getFlag(1))) {
            document.warning(strings[6]);
        } else {
            CData d = null;
            // Style and script text is kept raw and only handled when the element ends.
            if (currentNode instanceof StyleInline) {
                ((StyleInline)currentNode).addChars(ch, start, length);
            } else if (preserveWhitespace) {
                // Preserve whitespace, but special case things like
                // CRLF after an open tag (<P>\r\nfoo)
                char c;
                // Only for a node with no children yet, leading spaces and CRs are skipped up to
                // and including the first LF; "\r\n  foo" leaves "  foo".
                if (currentNode.isLeaf()) {
                    while ((length>0) && ((c=ch[start])=='\n' || c==' ' || c=='\r')) {
                        // Just skip whitespace or cr/lf directly after an element,
                        // since that's the "newline" requiring the hack in the first place
                        start++;
                        length--;
                        if (c=='\n')
                            break;
                    }
                }
                int last = 0;
                // Otherwise, deal with all CR/LFs by splitting
                // the character data into multiple lines
                // with a Break between each one
                for (int i=0;i<length;i++) {
                    if (ch[start+i]=='\n') {
                        if (last!=i) {
                            currentNode.addKid(new CData(ch, last+start, i-last, currentNode));
                        }
                        currentNode.addKid(new Break(currentNode));
                        last = i+1;
                    }
                }
                if (last!=length) {
                    currentNode.addKid(new CData(ch, last+start, length-last, currentNode));
                }
            } else if ((currentNode instanceof Paragraph) || (currentNode instanceof Span)) {
                boolean doStrip = false;
                // Leading space is stripped at the start of a line: an empty node, a last child
                // that is a Break, or no CData or Span child yet.
                if (currentNode.isLeaf() || (currentNode.getLastChild() instanceof Break))
                    doStrip = true;
                if (!doStrip) {
                    // Check to see if we've seen CData or a span yet
                    doStrip = true;
                    // Scans children from last to first and stops at the first CData or Span.
                    for (int i=currentNode.kids.size()-1;(doStrip) && (i>=0);i--)
                        if ((currentNode.kids.get(i) instanceof CData) || (currentNode.kids.get(i) instanceof Span))
                            doStrip = false;
                }
                if (doStrip) {
                    int newlen = lengthAfterLeadingSpace(ch, start, length);
                    start += (length-newlen);
                    length = newlen;
                }
                int newlen = collapseWhitespace(ch, start, length);
                // An empty result adds nothing.
                if (newlen>0)
                    d = new CData(ch, start, newlen, currentNode);
            } else if ((currentNode instanceof Td) || (currentNode instanceof ListElement) || (currentNode instanceof Body)) {
                // Trailing space is kept, so "  hi  " becomes "hi " inside a new implied
                // paragraph, which stays current so later text joins it until a block element or
                // the container's end closes it.
                int newlen = lengthAfterLeadingSpace(ch, start, length);
                start += (length-newlen);
                newlen = collapseWhitespace(ch, start, newlen);
                if (newlen>0) {
                    // Here we create a paragraph element to
                    // wrap around the non-tagged text
                    Map patts = new HashMap();
                    patts.put(strings[4], "");
                    if (parser.getFlag(2))
                        patts.put(strings[7], strings[1]);
                    patts.put(strings[0], currentNode.document);
                    patts.put(strings[3], strings[1]);
                    Node paragraph = new Paragraph(patts);
                    paragraph.setAttributes(patts);
                    nodeStack.push(paragraph);
                    currentNode.addKid(paragraph);
                    currentNode = paragraph;
                    if (currentNode.debug)
                        currentNode.logDebug(strings[2] + new String(ch, start, newlen) + "");
                    d = new CData(ch, start, newlen, currentNode);
                }
            } else if (currentNode instanceof Option) {
                // Option text is trimmed at both ends, collapsed and appended as a string rather
                // than a child node.
                int newlen = lengthAfterLeadingSpace(ch, start, length);
                start += (length-newlen);
                newlen = lengthAfterTrailingSpace(ch, start, newlen);
                newlen = collapseWhitespace(ch, start, newlen);
                ((Option)currentNode).addContent(new String(ch, start, newlen));
            } else if (parser.getFlag(1)) {
                // Report character data that isn't only whitespace
                int newlen = lengthAfterLeadingSpace(ch, start, length);
                // Text in any other node is always dropped; with flag 1 on, a warning is given
                // only if something other than whitespace remains.
                if (collapseWhitespace(ch, start+(length-newlen), newlen)>0) {
                    document.warning("" + currentNode.getTag() + strings[5]);
                }
            }
            if (d != null)
                currentNode.addKid(d);
        }
    }

    /**
     * Skips leading space, LF, tab and CR and returns the remaining count; callers advance start
     * by the difference, so "  ab" gives 2 and start moves by 2.
     */
    private final static int lengthAfterLeadingSpace(char[] ch, int start, int length) {
        while (length>0) {
            char c = ch[start];
            if ((c==' ') || (c=='\n') || (c=='\t') || (c=='\r')) {
                start++;
                length--;
            } else {
                break;
            }
        }
        return length;
    }

    /**
     * Trims space, LF, tab and CR from the end and returns the shorter count, leaving start
     * unchanged; "ab \n" gives 2.
     */
    private final static int lengthAfterTrailingSpace(char[] ch, int start, int length) {
        int strip = 0;
        while (length>0) {
            char c = ch[start+length-1];
            if ((c==' ') || (c=='\n') || (c=='\t') || (c=='\r')) {
                length--;
            } else {
                break;
            }
        }
        return length;
    }

    /**
     * Works in place: LF, tab and CR become spaces, then runs of spaces are shifted down to one,
     * and a trailing run is cut to a single space; it returns 0 only when given length 0, which is
     * why callers strip leading space first.
     */
    private final static int collapseWhitespace(char[] ch, int start, int length) {
        int white = -1;
        for (int i=start+length-1;i>=start;i--) {
            char c = ch[i];
            if ((c=='\n') || (c=='\t') || (c=='\r'))
                c = ch[i] = ' ';
        }
        // Example "a  b c": at 'b' the run starting at index 1 is two long, so the tail shifts
        // left by one and length drops to 5, giving "a b c"; "ab   " ends with white at 2 and
        // becomes "ab ".
        for (int i=0;i<length-1;i++) {
            char c = ch[start+i];
            if ((white < 0) && (c==' ')) {
                white = i;
            } else if (c != ' ') {
                if ((white >= 0) && (white < i-1)) {
                    int tostrip = (i-white-1);
                    System.arraycopy(ch, start+i, ch, start+white+1, length-i);
                    i -= tostrip;
                    length -= tostrip;
                }
                white = -1;
            }
        }
        if ((white != -1) && (ch[start+length-1]==' ')) {
            length = white+1;
        }
        return length;
    }

    /**
     * Turns a missing class into an unchecked error so the lookup can sit inside expressions and
     * field initializers.
     */
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Each bundle key is interned and mapped to the class named by its value; the key whose
        // value equals strings[60] becomes documentTag, and any failure makes class init fail with
        // InternalError.
        java.util.ResourceBundle rb = null;
        try {
            rb = java.util.ResourceBundle.getBundle(unscramble(toScrambledChars("")));
            Enumeration e = rb.getKeys();
            while (e.hasMoreElements()) {
                String key = ((String)e.nextElement()).intern();
                String value = rb.getString(key);
                if (value.equals(strings[60])) {
                    documentTag = key;
                } else if (value.equals(unscramble(toScrambledChars("")))) {
                    secondaryTag = key;
                }
                elementClasses.put(key, Class.forName(value));
            }
       } catch (Exception e) {
            throw new InternalError(unscramble(toScrambledChars("")) + e.toString());
        }
    }

    /**
     * Returns the string's chars, flipping the bit with value 32 of the char in a one-character
     * string; longer strings pass through unchanged.
     */
    private static char[] toScrambledChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= (char)32;
        return c;
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR mask
    private static String unscramble(char[] c) {
        // The mask cycles with position: chars 0, 5 and 10 use 102, char 7 uses 24; XOR is its own
        // inverse, so applying this twice restores the input.
        for (int i = 0; i < c.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 102; break;
                case 1: mask = 3; break;
                case 2: mask = 24; break;
                case 3: mask = 84; break;
                default: mask = 32; break;
            }
            c[i] ^= mask;
        }
        // Interned so results can be compared with == against interned tag names and attribute
        // values.
        return new String(c).intern();
    }
}
