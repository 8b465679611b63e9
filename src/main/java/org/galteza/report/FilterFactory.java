package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementations are picked per resource by matches(uri). filter() then sends the SAX events for
 * that resource into xmlhandler.
 */
interface FilterFactory {
    
    public boolean matches(String uri);
    
    /**
     * Filter the incoming SAX events for a resource.
     * @param xmlhandler the handler that receives the events
     * @param url the URL of the resource
     * @param type the filter type
     * @param parameters general parameters
     * @param attributes a Map (keyed by String name) of attributes on the resource
     * @param document the Document being built
     * @param xmlattributes the XML attributes
     */
    public void filter(DefaultHandler xmlhandler, String url, String type, Map parameters, Map attributes, Document document, org.xml.sax.Attributes xmlattributes) throws SAXException;
    
}
