package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * Receives each &lt;meta&gt; tag of a report as it is parsed. Set one with
 * {@link ReportParser#setMetaHandler}.
 */
public interface MetaHandler {

    /**
     * Handle one meta tag.
     * @param name the tag's name attribute
     * @param value the tag's value
     * @throws SAXException to stop the parse
     */
    public void handleMetaTag(String name, String value) throws SAXException;

}
