/*
 * Replaces a graph element with an empty div that points at a PDF rendering of it. filter parses
 * the graph XML into an EmbeddedXMLGraph and embeds it through an anonymous PDFEmbedder, whose
 * font lookup maps page resources to fonts from uri2font. It then registers the resulting PDF with
 * the Document under a numbered key and emits the div referencing that key. The uri2font and
 * document fields hold values only while filter runs, for the outer getPDFFont.
 */
package org.galteza.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.galteza.graph2.XMLGraph;
import org.galteza.graph2.tag.EmbeddedXMLGraph;
import org.galteza.graph2.tag.PDFEmbedder;
import org.galteza.graph2.tag.PNGEmbedder;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFFont;
import org.galteza.util.DataStreamHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This Filter uses the new-style PDF Embedder.
 */
class NewGraphFilter extends PDFEmbedder implements FilterFactory {
    
    /**
     * Numbers the PDFs this instance registers, so its keys run "pdf:1", "pdf:2" and so on.
     */
    private int pdfCounter;
    private Map uri2font;
    private Document document;

    /**
     * This Filter will match a <code>&lt;graph&gt;</code> tag for any
     * recognised version of the graph XML.
     */
    public boolean matches(String namespace) {
        return namespace.equals("http://bfo.co.uk/ns/graph?version=2") || namespace.equals("http://big.galteza.org/products/graph/2.0");
    }

    public void filter(DefaultHandler handler, String xml, String systemId, Map uri2file, Map uri2font, Document document, org.xml.sax.Attributes atts) throws SAXException {
        this.uri2font = uri2font;
        this.document = document;
        try {
            EmbeddedXMLGraph graph = new EmbeddedXMLGraph();
            try {
                // Any failure to obtain the pdf resource provider is ignored, and parsing goes
                // ahead without it.
                graph.setResourceProvider(XMLGraph.getDefaultResourceProvider("pdf"));
            } catch (Throwable t) {
            }
            // Literal newlines become character references so that newlines inside attribute
            // values survive, since XML parsers otherwise normalize them to spaces.
            xml = xml.replaceAll("\n", "&#10;");
            InputSource isrc = new InputSource(new StringReader(xml));
            isrc.setSystemId(systemId);
            graph.parse(isrc); // Do a first pass
            String format = null;
            if ("png".equalsIgnoreCase(format)) {
                for (Map.Entry e : (Set<Map.Entry>)uri2file.entrySet()) {
                    try {
                        e.setValue(new URL((String)e.getValue()));
                    } catch (Exception e2) { }
                }
                StringWriter out = new StringWriter();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                graph.doEmbed(new PNGEmbedder(), null, null, uri2file, new HashMap(), out, bout);
                String encoded = DataStreamHandler.encode(bout.toByteArray(), "image/png");
                AttributesImpl att = new AttributesImpl();
                att.addAttribute("", "src", "", "CDATA", encoded);
                handler.startElement("", "img", "",att);
                handler.endElement("", "img", "");
            } else {
                StringWriter out = new StringWriter();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                PDFEmbedder embedder = new PDFEmbedder() {
                    public PDFFont getPDFFont(String uri) {
                        // Resolves the font in two steps: the lowercased URI names a page
                        // resource, and that name keys uri2font; only a Document.FontReference
                        // yields a font.
                        Object fname = getPageResources().get(uri.toLowerCase());
                        if (fname != null) {
                            Object f = uri2font.get(fname.toString());
                            if (f instanceof Document.FontReference) {
                                try {
                                    return ((Document.FontReference)f).get();
                                } catch (IOException e) {
                                    try {
                                        // A font that fails to load is reported as a warning and
                                        // null is returned; the warning's SAXException is wrapped
                                        // unchecked because getPDFFont declares no checked
                                        // exceptions.
                                        document.warning("Can't load font from \""+f+"\"", e);
                                    } catch (SAXException e2) {
                                        throw new RuntimeException(e2);
                                    }
                                }
                            }
                        }
                        return null;
                    }
                };
                graph.doEmbed(embedder, null, null, uri2file, null, out, bout);
                PDF pdf = embedder.getPDF();
                // The key serves as both the Document registration name and the background-pdf
                // value; the first graph gives "pdf:1" and the attribute "pdf:1#full=true".
                String key = "pdf:"+ (++pdfCounter);
                document.a(key, pdf);
                
                AttributesImpl att = new AttributesImpl();
                att.addAttribute("", "background-pdf", "", "CDATA", key + "#full=true");
                att.addAttribute("", "width", "", "CDATA", Integer.toString(graph.getWidth()));
                att.addAttribute("", "height", "", "CDATA", Integer.toString(graph.getHeight()));
                att.addAttribute("", "pdf-tag-type", "", "CDATA", "Figure");
                // Of the original element's attributes, only id, class, lang and alt are carried
                // over to the div; all others are dropped.
                for (int i=0;i<atts.getLength();i++) {
                    String qn = atts.getQName(i);
                    if (qn.equals("id") || qn.equals("class") || qn.equals("lang") || qn.equals("alt")) {
                        att.addAttribute("", qn, "", "CDATA", atts.getValue(i));
                    }
                }
                // An empty div stands in for the whole graph element, with the PDF supplied
                // through its attributes.
                handler.startElement("", "div", "", att);
                handler.endElement("", "div", "");
            }
        } catch (IOException e) {
            // I/O failures from parsing and embedding surface as SAXException, the only checked
            // type filter may throw.
            throw new SAXException(e);
        }
        // Clearing these drops the references to this call's font map and document.
        this.uri2font = null;
        this.document = null;
    }
    /**
     * Performs the same two-step lookup as the embedder inside filter, against this instance's
     * page resources and the font map of the filter call in progress; outside filter, uri2font is
     * null.
     */
    public PDFFont getPDFFont(String uri) {
        Object fname = getPageResources().get(uri.toLowerCase());
        if (fname != null) {
            Object f = uri2font.get(fname.toString());
            if (f instanceof Document.FontReference) {
                try {
                    return ((Document.FontReference)f).get();
                } catch (IOException e) {
                    try {
                        document.warning("Can't load font from \""+f+"\"", e);
                    } catch (SAXException e2) {
                        throw new RuntimeException(e2);
                    }
                }
            }
        }
        return null;
    }
}
