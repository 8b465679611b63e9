/*
 * Expands an XInclude element by parsing the prefix string as XML with a private SAX handler and
 * forwarding chosen events to the report handler. At an include element the href is resolved
 * against base and opened; with parse="text" the content goes to the handler as characters,
 * otherwise it is parsed as XML and its events are passed on. If opening or reading fails, the
 * content of a following fallback element is forwarded instead, and without one endDocument raises
 * the error. The report handler's locator is saved first and restored at the end, since the nested
 * parse replaces it.
 */
package org.galteza.report;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Processes XInclude include elements
 */
class XMLIncludeFilter implements FilterFactory {

    public boolean matches(String namespace) {
        return namespace.equals("http://www.w3.org/2003/XInclude");
    }

    public void filter(final DefaultHandler handler, final String prefix, final String base, Map properties, Map formfields, final Document doc, final org.xml.sax.Attributes atts) throws SAXException {
        final Locator locator = ((ReportHandler)handler).getDocumentLocator();
        final InputSource is = new InputSource(new StringReader(prefix));

        // One factory serves both the outer parse and the nested parse of the included resource.
        final SAXParserFactory pf = SAXParserFactory.newInstance();
        pf.setNamespaceAware(true);
        try {
            pf.setFeature("http://xml.org/sax/features/validation", false);
            pf.setFeature("http://xml.org/sax/features/namespaces", true);
            pf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            // Where the parser supports these features, external entities are not loaded; a parser
            // that rejects them is used as is.
            try {
                pf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Exception e) {
                // Feature not supported by this parser: ignore
            }
            try {
                pf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // Feature not supported by this parser: ignore
            }
            pf.newSAXParser().parse(is, new DefaultHandler() {
               // state is 0 before any include, 1 once one is handled and 2 after a failed open
               // awaiting a fallback; wrapDepth is 1 when a wrapper element was added, and depth
               // counts open elements while forwarding.
               int state, wrapDepth, depth;
               DefaultHandler delegate;
               Exception error;

                // Only the nested parse's locator reaches the report handler, since delegate is
                // still null when the outer parse starts.
                public void setDocumentLocator(Locator locator) {
                    if (delegate!=null) 
                        delegate.setDocumentLocator(locator);
                }
                public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attr) throws SAXException {
                    // After one include or fallback has been handled, every later element is
                    // ignored.
                    if (state == 1)
                        return;
                    if (delegate==null) {
                        if (uri.equals("http://www.w3.org/2003/XInclude")) {
                            if (localName.equals("include") && state==0) {
                                try {
                                    MyURL includeurl = new MyURL(attr.getValue("href")).resolve(new MyURL(base));
                                    InputStream in = Document.openConnection(includeurl).getInputStream();
                                    // Mark support is needed for the eight-byte peek below.
                                    if (!in.markSupported())
                                        in = new BufferedInputStream(in);
                                    // Text is decoded with the encoding attribute, UTF-8 if
                                    // absent, and delivered in a single characters call.
                                    if ("text".equals(attr.getValue("parse"))) {
                                        String enc = attr.getValue("encoding");
                                        CharArrayWriter out = new CharArrayWriter();
                                        Reader r = new InputStreamReader(new BufferedInputStream(in), enc==null ? "UTF-8" : enc);
                                        try {
                                            for (int c;(c=r.read())>=0;) {
                                                out.append((char)c);
                                            }
                                        } finally {
                                            r.close();
                                        }
                                        handler.characters(out.toCharArray(), 0, out.size());
                                        state = 1;
                                    } else {
                                        // If the first eight bytes hold no XML declaration, the
                                        // content is wrapped in an outer element so a fragment
                                        // with several top-level nodes still parses as one
                                        // document; wrapDepth 1 keeps that wrapper from being
                                        // forwarded.
                                        in.mark(8);
                                        byte[] buf = new byte[8];
                                        in.read(buf, 0, buf.length);
                                        in.reset();
                                        String s = new String(buf,0,buf.length,"ISO-8859-1");
                                        if (s.indexOf("<?xml")<0) {
                                            in = new SequenceInputStream(new SequenceInputStream(new ByteArrayInputStream("<outer>".getBytes("ISO-8859-1")), in), new ByteArrayInputStream("</outer>".getBytes("ISO-8859-1")));
                                            wrapDepth = 1;
                                        }
                                        // The nested parse reuses this handler; with delegate set,
                                        // its elements go through the depth check below instead of
                                        // the include logic.
                                        delegate = handler;
                                        InputSource is = new InputSource(in);
                                        is.setSystemId(includeurl.toString());
                                        try {
                                            pf.newSAXParser().parse(is, this);
                                        } catch (ParserConfigurationException e) {
                                            throw new SAXException(e);
                                        } finally {
                                            in.close();
                                        }
                                        delegate = null;
                                        state = 1;
                                    }
                                } catch (IOException e) {
                                    // The failure is kept so endDocument can raise it unless a
                                    // fallback clears it.
                                    error = e;
                                    state = 2;
                                }
                            } else if (localName.equals("fallback") && state == 2) {
                                delegate = handler;
                            }
                        }
                    } else if (depth++ >= wrapDepth) {
                        delegate.startElement(uri, localName, qName, attr);
                    }
                }

                public void endDocument() throws SAXException {
                    if (error!=null) 
                        throw new SAXException(error);
                }

                public void endElement(String uri, String localName, String qName) throws SAXException {
                    // Closing the fallback ends forwarding and clears the saved error, so the
                    // parse completes without raising it.
                    if (uri.equals("http://www.w3.org/2003/XInclude") && localName.equals("fallback") && state==2) {
                        delegate = null;
                        state = 1;
                        error = null;
                    } else if (delegate == null) {
                    } else if (--depth>=wrapDepth) {
                        delegate.endElement(uri, localName, qName);
                    }
                }
                public void characters(char[] ch, int start, int length) throws SAXException {
                    if (delegate!=null) 
                        delegate.characters(ch, start, length);
                }
                public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
                    if (delegate!=null) 
                        delegate.ignorableWhitespace(ch, start, length);
                }
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    if (delegate!=null) 
                        return delegate.resolveEntity(publicId, systemId);
                    // Outside forwarding, external entities resolve to empty input.
                    return new InputSource(new StringReader(""));
                }
                public void startPrefixMapping(String prefix, String uri) throws SAXException {
                    if (delegate!=null) 
                        delegate.startPrefixMapping(prefix, uri);
                }
                public void endPrefixMapping(String prefix) throws SAXException {
                    if (delegate!=null) 
                        delegate.endPrefixMapping(prefix);
                }
            });
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        handler.setDocumentLocator(locator);
    }
}
