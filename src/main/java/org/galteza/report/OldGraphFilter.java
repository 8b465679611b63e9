/*
 * Replaces a graph element with an empty div whose background-pdf names a PDFCanvas holding the
 * drawn graph. filter parses the graph XML, then runs doEmbed with this instance as the Embedder.
 * convert draws the graph onto a new canvas, with fonts resolved through uri2font. filter then
 * reads that canvas through getCanvas and registers it with the Document under a numbered key, so
 * uri2font must be set before doEmbed runs.
 */
package org.galteza.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.galteza.graph2.PDFOutput;
import org.galteza.graph2.XMLGraph;
import org.galteza.graph2.tag.EmbeddedXMLGraph;
import org.galteza.graph2.tag.Embedder;
import org.galteza.graph2.tag.PNGEmbedder;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.util.DataStreamHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This Filter uses the old-style Embedder, drawing the graph onto a PDFCanvas.
 * Use NewGraphFilter where-ever possible.
 */
class OldGraphFilter extends Embedder implements FilterFactory {

    /**
     * Static, so "pdfcanvas:N" keys count up across every instance of this class rather than per
     * filter.
     */
    private static int pdfCounter;
    private Map uri2font;
    /**
     * Canvas from the most recent convert call, null before the first.
     */
    private PDFCanvas canvas;

    /**
     * This Filter will match a <code>&lt;graph&gt;</code> tag for any
     * recognised version of the graph XML.
     */
    public boolean matches(String namespace) {
        return namespace.equals("http://bfo.co.uk/ns/graph?version=2") || namespace.equals("http://big.galteza.org/products/graph/2.0");
    }

    /**
     * This Filter matches the graph and replaces it with a div element with a
     * background-pdf attribute that can be further processed by downstream filters.
     */
    public void filter(DefaultHandler handler, String xml, String systemId, Map uri2file, Map uri2font, Document document, org.xml.sax.Attributes atts) throws SAXException {
        // Stored for convert, which looks fonts up in it while the graph is drawn.
        this.uri2font = uri2font;
        try {
            EmbeddedXMLGraph graph = new EmbeddedXMLGraph();
            try {
                graph.setResourceProvider(XMLGraph.getDefaultResourceProvider("pdf"));
            } catch (Throwable t) {
            }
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
                // The canvas read next is the one this instance's convert last stored.
                graph.doEmbed(this, null, null, uri2file, null, out, bout);
                PDFCanvas embedCanvas = getCanvas();
                // The first graph drawn by any instance gets "pdfcanvas:1", which is used both to
                // register the canvas and, with no fragment, as the background-pdf value.
                String key = "pdfcanvas:"+ (++pdfCounter);
                document.a(key, embedCanvas);
                
                AttributesImpl att = new AttributesImpl();
                att.addAttribute("", "background-pdf", "", "CDATA", key);
                att.addAttribute("", "width", "", "CDATA", Integer.toString(graph.getWidth()));
                att.addAttribute("", "height", "", "CDATA", Integer.toString(graph.getHeight()));
                handler.startElement("", "div", "", att);
                handler.endElement("", "div", "");
            }
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
    
    /**
     * Always returns "application/pdf"
     */
    public String getMIMEType() {
        return "application/pdf";
    }
    
    public void convert() throws IOException {
        // Each call replaces canvas with a fresh one sized to the graph's width and height.
        canvas = new PDFCanvas(getWidth(), getHeight());
        PDFOutput out = new PDFOutput(canvas);
        Map resources = this.getPageResources();
        if (resources != null) {
            // Each page-resource value is looked up in uri2font; when it yields a
            // Document.FontReference, the loaded font is registered on the output under the
            // entry's key, and a load failure propagates as IOException.
            for (Iterator<Map.Entry> it=resources.entrySet().iterator();it.hasNext();) {
                Map.Entry e = it.next();
                String key = (String)e.getKey();
                Object f = uri2font.get(e.getValue());
                if (f instanceof Document.FontReference)
                    out.setFont(key, ((Document.FontReference)f).get());
            }
        }
        // Drawing follows all font registration, and any foreign XML is then attached to the
        // canvas as metadata.
        getGraph().draw(out);
        String foreignXML = getForeignXML();
        if (foreignXML != null) 
            canvas.setMetaData(foreignXML);
    }
    /**
     * Get the PDF representation of this graph.
     */
    PDFCanvas getCanvas() {
        return canvas;
    }
}
