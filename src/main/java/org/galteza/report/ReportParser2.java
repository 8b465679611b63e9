/*
 * Reads report templates with a SAX2 XMLReader and turns them into a PDF through the inherited
 * postparse step. The constructor picks one reader and configures it once. Each parse call then
 * sends the reader's events through a new HandlerAdapter, which forwards them to a ParserHandler.
 * The adapter keeps elements from other namespaces as markup text and gives that text to the
 * enclosing report element when it ends. Both parse methods are synchronized because the shared
 * reader and its handlers are reconfigured on every call.
 */
package org.galteza.report;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.galteza.pdf2.PDF;
import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Report parser that reads templates through a SAX2 <code>XMLReader</code>.
 */
class ReportParser2 extends ReportParser {

    /**
     * The single reader chosen by the constructor; it is reused by parse(InputSource) for every
     * template.
     */
    private XMLReader xmlReader;
    /**
     * Text table for this class, indexed by position throughout; each entry is built when the
     * class loads, by passing the literal through toChars and then decode.
     */
    private static String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    /**
     * With a null class name, up to three strategies are tried in turn, stopping at the first one
     * that yields a reader; a non-null name is passed straight to XMLReaderFactory, and its
     * failure propagates.
     */
    public ReportParser2(String xmlreaderclass) throws SAXException {
        if (xmlreaderclass==null) {
            // The SAX default factory is tried only when the system property named by strings[13]
            // is set; any failure is swallowed so the later strategies still run.
            if (System.getProperty(strings[13])!=null) {
                try {
                    xmlReader = XMLReaderFactory.createXMLReader();
                } catch (Exception e) { 
                }
            }
            if (xmlReader==null) {
                // testfails stays 0 if the class named by strings[14] cannot be loaded, becomes 1
                // once it loads, and becomes 11 if the JAXP parser also has the method named by
                // strings[16].
                int testfails = 0;
                try {
                    Class.forName(strings[14]);
                    testfails = 1;

                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    try {
                        // getMethod throws rather than returning null when the method is absent,
                        // so the exception path is what leaves testfails at 1.
                        Method m = sp.getClass().getMethod(strings[16]);
                        if (m!=null) {
                            testfails = 11;
                        }
                    } catch (Exception e) {
                    }
                } catch (Throwable e) {
                }
                // Only the value 11 takes the JAXP reader; if creating it fails, the cause is
                // printed and testfails drops to 1 so the general message below is printed as
                // well.
                if (testfails==11) {
                    try {
                        xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    } catch (Throwable e) {
                        System.err.println(strings[10] + e.toString() + strings[7]);
                        testfails = 1;
                    }
                }
                // The message is printed only when the class loaded but the JAXP route was
                // unusable; with testfails 0 nothing is printed.
                if (testfails==1) {
                    System.err.println(strings[8]);
                }
            }
            if (xmlReader==null) {
                // Last resort: two named reader classes, tried in order; each guard skips the
                // attempt once a reader exists.
                try { if (xmlReader==null) xmlReader = XMLReaderFactory.createXMLReader(strings[12]); } catch (Exception e) { }
                try { if (xmlReader==null) xmlReader = XMLReaderFactory.createXMLReader(strings[3]); } catch (Exception e) { }
                if (xmlReader!=null) System.err.println(strings[5]+xmlReader.getClass()+strings[4]);
            }
        } else {
            xmlReader = XMLReaderFactory.createXMLReader(xmlreaderclass);
        }
        // Every strategy swallows its own errors, so this is the one point where failing to find
        // any reader is reported.
        if (xmlReader==null) {
            throw new SAXException(strings[9]);
        }
        // setFeature throws a SAXException subtype if the reader does not recognise or support a
        // feature, so the constructor fails instead of returning a partly configured parser.
        xmlReader.setFeature(strings[15], false);
        xmlReader.setFeature(strings[11], true);
        xmlReader.setFeature(strings[6], true);
    }

    public synchronized PDF parse(InputSource inputsource) throws IOException, SAXException {
        if (inputsource==null) throw new NullPointerException(strings[2]);
        // A fresh adapter and ParserHandler per call, so no element stack or markup state carries
        // over between templates.
        HandlerAdapter handler = new HandlerAdapter(this, new ParserHandler(this, errorhandler, metahandler));
        xmlReader.setContentHandler(handler);
        xmlReader.setEntityResolver(handler);
        // Errors go to the inherited errorhandler directly, not through the adapter.
        xmlReader.setErrorHandler(errorhandler);
        xmlReader.parse(inputsource);
        // The document is taken from the handler before reset, which clears the handler's state.
        PDF pdf = postparse(handler.getDocument());
        handler.reset();
        return pdf;
    }

    /**
     * Parse a template through a filter wrapped around the specified XMLReader.
     *
     * @param xmlReader the XMLReader to read the template with
     * @param inputsource an InputSource containing the template.
     * @return the parsed PDF
     * @throws NullPointerException If <code>xmlReader</code> or <code>inputsource</code> is null
     * @throws IOException if an IOException occurs whilst reading from the InputSource
     * @throws SAXException If <code>inputsource.getSystemId()</code> is null, or if parsing fails
     */
    public synchronized PDF parse(XMLReader xmlReader, InputSource inputsource) throws SAXException, IOException {
        if (xmlReader==null) throw new NullPointerException(strings[1]);
        if (inputsource==null) throw new NullPointerException(strings[2]);
        // Templates read through a caller's reader must have a system id; the reader is checked
        // before the source.
        if (inputsource.getSystemId()==null) throw new SAXException(strings[0]);
        HandlerAdapter handler = new HandlerAdapter(this, new ParserHandler(this, errorhandler, metahandler));
        // XMLFilterImpl installs itself as the parent reader's handlers when parse is called, so
        // events reach the adapter through the filter.
        XMLFilter filter = new XMLFilterImpl(xmlReader);
        filter.setContentHandler(handler);
        filter.setEntityResolver(handler);
        // Here errors go to the adapter: DefaultHandler ignores warnings and recoverable errors
        // and rethrows fatal ones.
        filter.setErrorHandler(handler);
        filter.parse(inputsource);
        PDF pdf = postparse(handler.getDocument());
        handler.reset();
        return pdf;
    }

    /**
     * Turns a literal into a mutable array; one-character input is first XORed with 0x22.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x22;
        }
        return chars;
    }

    // Decodes an entry of the scrambled string table
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index modulo 5; for example, index 7
        // gives 7 % 5 = 2, so key 67.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal entries share one String instance.
        return new String(chars).intern();
    }

    /**
     * Converts SAX2 namespace-aware callbacks into the calls ParserHandler expects, and collects
     * foreign-namespace content as text.
     */
    static class HandlerAdapter extends DefaultHandler {
        
        private final ParserHandler handler;
        /**
         * One StringBuffer per open report element, innermost on top.
         */
        private Stack elementStack;
        /**
         * Count of foreign elements currently open; while it is non-zero, text is treated as
         * markup.
         */
        private int markupDepth;
        /**
         * The top of elementStack, or null when no report element is open.
         */
        private StringBuffer markupBuffer;
        private final ReportParser2 reportParser;
        private static String[] strings = {decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))};

        public void reset() {
            handler.reset();
        }

        public HandlerAdapter(ReportParser2 reportParser, ParserHandler handler) {
            this.reportParser = reportParser;
            this.handler = handler;
            elementStack = new Stack();
        }

        public Document getDocument() {
            return handler.getDocument();
        }

        public void setDocumentLocator(Locator locator) {
            handler.setDocumentLocator(locator);
        }

        /**
         * Elements with no namespace or the namespace in strings[0] are report elements; all
         * others are written into the current markup buffer.
         */
        public void startElement(String namespace, String localName, String elementName, Attributes attributes) throws SAXException {
            if (namespace.length()==0 || namespace.equals(strings[0])) {
                // A reader that is not namespace-aware leaves localName empty, so the qualified
                // name is used instead.
                if (localName.length()==0) localName = elementName;
                handler.startElement(localName, new AttributeWrapper(attributes));
                // Each report element starts its own buffer, so foreign markup is credited to the
                // innermost report element.
                markupBuffer = new StringBuffer();
                elementStack.push(markupBuffer);
            } else {
                // Elements in other namespaces are collected as markup text
                if (markupBuffer==null) throw new SAXException(strings[4]+elementName+strings[3]);
                // Writes the element name, then each attribute as its qualified name, the
                // separator in strings[2] and its value.
                markupBuffer.append(""+elementName);
                for (int i=0;i<attributes.getLength();i++) {
                    markupBuffer.append(" "+attributes.getQName(i) + strings[2]+attributes.getValue(i)+"");
                }
                markupBuffer.append("");
                markupDepth++;
            }
        }

        /**
         * A foreign end tag seen while no buffer exists is ignored.
         */
        public void endElement(String namespace, String localName, String elementName) throws SAXException {
            if (namespace.length()==0 || namespace.equals(strings[0])) {
                if (localName.length()==0) localName = elementName;
                // The collected markup is handed over together with the end of the report element.
                handler.endElementWithXMP(localName, markupBuffer.toString());
                elementStack.pop();
                // For a report element a holding a report element b followed by foreign element y,
                // ending b pops b's buffer and restores a's, so y is appended to a's buffer.
                markupBuffer = elementStack.isEmpty() ? null : (StringBuffer)elementStack.peek(); // Reset markup buffer
            } else if (markupBuffer!=null) {
                // Closes the foreign element in the text and lowers the depth, so later text goes
                // back to the handler once the depth reaches 0.
                markupBuffer.append(strings[1]+elementName+"");
                markupDepth--;
            }
        }

        /**
         * Text inside foreign markup becomes part of the buffer; all other text goes to the
         * ParserHandler.
         */
        public void characters(char data[], int start, int length) throws SAXException {
            if (markupBuffer!=null && markupDepth != 0) {
                markupBuffer.append(new String(data, start, length));
            } else {
                handler.characters(data, start, length);
            }
        }
        
        /**
         * Ignorable whitespace is kept only inside foreign markup; elsewhere it is dropped.
         */
        public void ignorableWhitespace(char data[], int start, int length) throws SAXException {
            if (markupBuffer!=null && markupDepth != 0) {
                markupBuffer.append(new String(data, start, length));
            }
        }

        /**
         * Entity resolution is left to the ParserHandler; the adapter is registered as the
         * reader's resolver.
         */
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
            return handler.resolveEntity(publicId, systemId);
        }

        /**
         * Same scheme as the outer class, with this class's own one-character XOR and key cycle.
         */
        private static char[] toChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x3b;
            }
            return chars;
        }

        // Decodes an entry of the scrambled string table
        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 95;
                        break;
                    default:
                        key = 59;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        /**
         * Presents SAX2 Attributes through the SAX1 AttributeList interface that
         * ParserHandler.startElement takes.
         */
        private class AttributeWrapper implements AttributeList {
            private final Attributes attributes;
            private static String[] strings = {decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars(""))};

            public AttributeWrapper(Attributes attributes) {
                this.attributes = attributes;
            }
            public int getLength() {
                return attributes.getLength();
            }

            /**
             * Attributes with no namespace or the namespace in strings[1] are named by local name,
             * falling back to the qualified name; the single pair strings[0]/strings[2] keeps its
             * name; every other namespaced attribute reports null.
             */
            public String getName(int i) {
                String uri = attributes.getURI(i);
                if (uri==null || uri.length() == 0 || uri.equals(strings[1])) {
                    String name = attributes.getLocalName(i);
                    if (name == null || name.length() == 0) {
                        name = attributes.getQName(i);
                    }
                    return name;
                } else if (strings[0].equals(uri) && strings[2].equals(attributes.getLocalName(i)))
                    return strings[2];
                else
                    return null;    // attributes in other namespaces are ignored
            }

            public String getType(int i) {
                return attributes.getType(i);
            }

            /**
             * Lookup by name uses the qualified name, as Attributes does, not the name getName
             * returns.
             */
            public String getType(String name) {
                return attributes.getType(name);
            }

            public String getValue(int i) {
                return attributes.getValue(i);
            }

            public String getValue(String name) {
                return attributes.getValue(name);
            }

            private static char[] toChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 0x73;
                }
                return chars;
            }

            // Decodes an entry of the scrambled string table
            private static String decode(char[] chars) {
                // Key cycle for this class's table; for example, index 4 uses the default case,
                // key 115.
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 21;
                            break;
                        case 1:
                            key = 100;
                            break;
                        case 2:
                            key = 83;
                            break;
                        case 3:
                            key = 82;
                            break;
                        default:
                            key = 115;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars).intern();
            }

        }
    }

}
