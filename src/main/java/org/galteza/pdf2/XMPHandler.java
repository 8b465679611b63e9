/*
 * Receives SAX events for an XMP packet, checks the xpacket and RDF structure against the output
 * profile, and builds DOM nodes for each property before handing them to the XMP object.
 * Processing instructions seen before the first element are checked as xpacket headers.
 * startElement and endElement drive a state machine (0 outside rdf:RDF, 1 inside it, 2 inside one
 * of its children) together with a depth counter. Character data is buffered in text and attached
 * to the open property element when the next event arrives. Top-level properties collect in an
 * ordered map, and endDocument reads extension schemas before every other property. Problems are
 * passed to XMP.access$700 as a profile feature with a message.
 */
package org.galteza.pdf2;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galteza.util.Tuple2;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

    class XMPHandler extends DefaultHandler {
        /**
         * depth starts at -1 so the outermost element brings it to 0; state and depth are only
         * meaningful together, as endElement shows.
         */
        int state, depth=-1, rdfCount=0;
        boolean hasElement = false;
        boolean xpacketStarted = false, rdfFound = false;
        StringBuilder text = new StringBuilder();
        /**
         * Keyed by (namespace, local name) of each top-level property; the LinkedHashMap keeps
         * document order for the two passes in endDocument.
         */
        private Map<Tuple2<String,String>,Node> properties = new LinkedHashMap<Tuple2<String,String>,Node>();
        /**
         * The innermost open property element, or null when no property is open; text is attached
         * here and nested elements become its children.
         */
        private Element currentElement;
        /**
         * Compared with xpacketStarted in endDocument to detect a missing or unbalanced packet
         * wrapper.
         */
        final boolean endpi;
        final String location;
        final XMP xmp;

        XMPHandler(XMP xmp, boolean endpi, String location) {
            this.xmp = xmp;
            this.endpi = endpi;
            this.location = location;
        }

        @Override
        public void processingInstruction(String target, String data) {
            // Text buffered before this instruction belongs to the preceding content, so it is
            // flushed first.
            flushText(text);
            if (!target.equals("xpacket")) {
                return;
            }
            // Only an xpacket seen before the first element can open the packet; later ones are
            // ignored.
            if (hasElement) {
                return;
            }
            if (!data.startsWith("begin='") && !data.startsWith("begin=\"")) {
                return;
            }
            // quote character used for the begin attribute
            char c = data.charAt(6);

            // Scans for the matching closing quote; if none is found the header is reported as
            // malformed.
            int i = 7;
            while (i < data.length() && data.charAt(i) != c) {
                i++;
            }
            if (i >= data.length()) {

                XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataXpacketFormatError, "Xpackets format invalid");

                return;
            }

            String beginValue = data.substring(7, i);

            // the begin value must be empty or a byte order mark
            if (!(beginValue.equals("") || beginValue.equals("\ufeff"))) {
                try {
                    byte[] bytes = beginValue.getBytes("ISO-8859-1");
                    for (int j = 0; j < bytes.length; j++) {
                        text.append(" 0x" + Integer.toHexString(bytes[j] & 255));
                    }
                    XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataXpacketBeginError, "xpacket begin attribute value" + text + " invalid");
                } catch (UnsupportedEncodingException e) {
                }
            }
            // rest starts just after the closing quote of begin, so a well-formed header continues
            // with a space and the id attribute.
            String rest = data.substring(i + 1);

            // Either quote style is accepted around the fixed id value.
            if (rest.startsWith(" id='W5M0MpCehiHzreSzNTczkc9d'") || rest.startsWith(" id=\"W5M0MpCehiHzreSzNTczkc9d\"")) {
                // A second header carrying the id is reported and otherwise ignored, leaving the
                // first one in force.
                if (xpacketStarted) {

                    XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataXpacketDuplicated, "Multiple start xpackets");

                    return;
                } else {
                    xpacketStarted = true;

                    if (rest.indexOf("bytes") >= 0) {

                        XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataXpacketDeprecatedAttributes, "XPacket contains \"bytes\"");

                        return;
                    }
                    if (rest.indexOf("encoding") >= 0) {

                        XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataXpacketDeprecatedAttributes, "XPacket contains \"encoding\"");

                        return;
                    }
                    // Both accepted id prefixes are 30 characters (space, "id=", two quotes, 24 id
                    // characters), so anything non-blank after them is extra content.
                    if (rest.substring(30).trim().length() > 0) {

                        XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataXpacketUnknownAttributes, "XPacket contains ignored content");

                        return;
                    }
                    return;
                }
            }
            return;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
            hasElement = true;
            flushText(text);
            // Entering rdf:RDF resets depth to 0; the increment at the end makes it 1, so direct
            // children of rdf:RDF always start at depth 1.
            if (state == 0 && localName.equals("RDF") && namespaceURI.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#")) {
                int i = rdfCount;
                rdfCount = i + 1;
                if (i > 0) {

                    XMP.access$700(xmp, OutputProfile.Feature.BadXMPMetaData, "Multiple rdf:RDF elements");

                }
                state = 1;
                depth = 0;
                rdfFound = true;
            } else if (state == 1 && depth == 1) {
                if (localName.equals("Description") && namespaceURI.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#")) {
                    String value = attrs.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
                    // Accepts both a namespaced rdf:about and an unqualified about attribute; a
                    // missing value counts as the empty string.
                    String about = value == null ? attrs.getValue("about") : value;
                    if (about == null) {
                        about = "";
                    }
                    // The first Description's about value becomes the document id, and later
                    // Descriptions are compared with it. For example, about="" then about="uuid:a"
                    // reports mixed descriptors and replaces the id with "uuid:a".
                    String id = (String) xmp.get("id");
                    if (id == null) {
                        xmp.set("id", about);
                    } else if (id.equals(about)) {
                        // same resource as before, nothing to report
                    } else if (about.length() == 0) {

                        XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataHasMixedResourceDescriptors, "Multiple rdf:about values " + id);

                    } else {
                        if (id.length() == 0) {

                            XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataHasMixedResourceDescriptors, "Multiple rdf:about values " + about);

                            xmp.set("id", about);
                        } else {

                            XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataDescribesMultipleResources, "Multiple rdf:about values [" + about + " " + id + "]");

                        }
                    }
                    for (int index = 0; index < attrs.getLength(); index++) {
                        String uri = attrs.getURI(index);
                        String attrLocalName = attrs.getLocalName(index);
                        // Namespace declarations, rdf and xml attributes, and the unqualified
                        // about are structural, so they are skipped; the rest are shorthand
                        // properties stored as text nodes.
                        if ("http://www.w3.org/2000/xmlns/".equals(uri) || "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri) || "http://www.w3.org/XML/1998/namespace".equals(uri) || (uri.equals("") && attrLocalName.equals("about"))) {
                            continue;
                        } else {
                            if (properties.put(new Tuple2(uri, attrLocalName), XMP.access$800(xmp).createTextNode(attrs.getValue(index))) != null) {

                                XMP.access$700(xmp, OutputProfile.Feature.BadXMPMetaData, "Duplicate value {" + uri + "}" + attrLocalName);

                            }
                        }
                    }
                    state = 2;
                } else {

                    XMP.access$700(xmp, OutputProfile.Feature.BadXMPMetaData, "Invalid rdf:RDF child {" + namespaceURI + "}" + localName);

                    // Any other child is still entered in state 2, so its content is collected as
                    // properties as well.
                    state = 2;
                }
            } else if (state == 2) {
                // A property namespace must end in '#' or '/'; a violation is reported, but the
                // element is still built.
                if (!namespaceURI.endsWith("#") && !namespaceURI.endsWith("/")) {

                    XMP.access$700(xmp, OutputProfile.Feature.PDFAExtensionSchemaNamespaceInvalid, "Namespace \"" + namespaceURI + "\"");

                }
                Element element = XMP.access$800(xmp).createElementNS(namespaceURI, qName);
                for (int index = 0; index < attrs.getLength(); index++) {
                    // Only attributes whose qualified name starts with "xmlns:" are left out of
                    // the copy.
                    if (!attrs.getQName(index).startsWith("xmlns:")) {
                        element.setAttributeNS(attrs.getURI(index), attrs.getQName(index), attrs.getValue(index));
                    }
                }
                // With no open property this is a top-level property and goes into the map;
                // otherwise it nests under the open element.
                if (this.currentElement == null) {
                    if (properties.put(new Tuple2(namespaceURI, localName), element) != null) {

                        XMP.access$700(xmp, OutputProfile.Feature.BadXMPMetaData, "Duplicate value {" + namespaceURI + "}" + localName);

                    }
                } else {
                    this.currentElement.appendChild(element);
                }
                this.currentElement = element;
            }
            depth++;
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            flushText(text);
            // The depth after decrementing equals the depth the closing element had when it
            // opened.
            depth--;
            // Closing a property element: its node goes to XMP.access$900, and the parent becomes
            // current. For a top-level property, which was never appended, getParentNode returns
            // null, so nothing stays open.
            if (state == 2 && depth >= 2) {
                XMP.access$900(this.currentElement);
                this.currentElement = (Element) this.currentElement.getParentNode();
            } else if (state == 2 && depth == 1) {

                // Closing the rdf:RDF child (it opened at depth 1) returns to state 1.
                state = 1;
            } else {
                // Only the close of rdf:RDF itself (state 1, depth 0) leaves RDF; any other
                // combination changes nothing.
                if (state != 1 || depth != 0) {
                    return;
                }

                state = 0;
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            // The default namespace has no prefix to record, so it is skipped.
            if (prefix.equals("")) {
                return;
            }
            xmp.registerPrefix(prefix, uri);
            // The mapping is stored in both directions: one map keyed by URI, the other keyed by
            // prefix.
            XMP.access$1100(xmp).put(uri, prefix);
            XMP.access$1200(xmp).put(prefix, uri);
        }

        @Override
        public void characters(char[] chars, int start, int length) {
            // SAX may split text across several calls, so chunks accumulate until the next event
            // flushes them.
            text.append(chars, start, length);
        }

        private void flushText(StringBuilder sb) {
            if (sb.length() <= 0) {
                return;
            } else if (this.currentElement != null) {
                String str = sb.toString();
                // When bit 2 of XMP.access$1300 is set, text is trimmed of spaces, tabs, CR and
                // LF, and all-whitespace text adds no node. For example, "\n  abc \n" becomes
                // "abc".
                if ((XMP.access$1300(xmp) & 2) != 0) {
                    // strip leading and trailing whitespace; whitespace-only text is dropped
                    int start = 0;
                    int end = str.length() - 1;
                    while (start <= end) {
                        char c = str.charAt(start);
                        if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                            break;
                        }
                        start++;
                    }
                    if (start <= end) {
                        while (end > start) {
                            char c = str.charAt(end);
                            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                                break;
                            }
                            end--;
                        }
                        this.currentElement.appendChild(XMP.access$800(xmp).createTextNode(str.substring(start, end + 1)));
                    }
                } else {
                    this.currentElement.appendChild(XMP.access$800(xmp).createTextNode(str));
                }
            }
            // Clearing here keeps one event's text from spilling into the next.
            sb.setLength(0);
        }

        @Override
        public void endDocument() throws SAXException {
            // With neither a start header nor endpi the packet wrapper is missing; exactly one of
            // them means it is unbalanced.
            if (!xpacketStarted && !endpi) {

                XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataXpacketMissing, "Missing xpackets");


            } else if (xpacketStarted != endpi) {

                XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataXpacketFormatError, "Unbalanced xpackets");

            }
            if (!rdfFound) {
               // Without rdf:RDF nothing was collected, so parsing fails instead of producing
               // empty metadata.
               throw new SAXParseException("valid XML but no rdf:RDF", location, null, -1, -1);
           }

           XMP.Type type = xmp.getType("Bag Schema");
            // extension schemas are read first so the other properties can use them
            for (Map.Entry<Tuple2<String,String>,Node> entry : properties.entrySet()) {
                Tuple2<String,String> tuple = entry.getKey();
                Node node = (Node) entry.getValue();
                String namespace = (String) tuple.a;
                String name = (String) tuple.b;
                if (name.equals("schemas") && "http://www.aiim.org/pdfa/ns/extension/".equals(namespace)) {
                    try {
                        XMP.Value value = type.parseValue(xmp, node, "schemas");
                        if (value != null) {
                            XMP.access$1400(xmp, value);
                            // After a successful schema parse, the two maps from XMP.access$1500
                            // and XMP.access$1600 are emptied.
                            XMP.access$1500(xmp).clear();
                            XMP.access$1600(xmp).clear();
                        }
                    } catch (XMP.XMPException e) {

                        XMP.access$700(xmp, OutputProfile.Feature.XMPMetaDataTypeMismatch, e.getMessage());

                    }
                }
            }
            for (Map.Entry<Tuple2<String,String>,Node> entry : properties.entrySet()) {
                Tuple2<String,String> tuple = entry.getKey();
                Node node = (Node) entry.getValue();
                String namespace = (String) tuple.a;
                String name = (String) tuple.b;
                // The second pass takes every entry except the extension schema one already
                // handled above.
                if (!name.equals("schemas") || !"http://www.aiim.org/pdfa/ns/extension/".equals(namespace)) {
                    XMP.Property property = XMP.access$1700(xmp, namespace, name, true, false);
                    XMP.access$1800(xmp, property, node);
                }
            }
        }
    }
