package org.galteza.report;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Prints each SAX problem to stderr and rethrows it, so even a warning stops the parse. Meta tags
 * are ignored.
 */
class DefaultErrorMetaHandler implements ErrorHandler, MetaHandler { /*PACKAGE*/

	public void warning(SAXParseException e) throws SAXException {
		// The location is added only when the parser reports a line number of 0 or more.
		System.err.println("WARNING"+((e.getLineNumber()>=0) ? " AT "+e.getSystemId()+" line "+e.getLineNumber() : "")+": "+e.getMessage());
        throw e;
    }
    
	public void error(SAXParseException e) throws SAXException {
		System.err.println("ERROR"+((e.getLineNumber()>=0) ? " AT "+e.getSystemId()+" line "+e.getLineNumber() : "")+": "+e.getMessage());
        throw e;
    }
    
	public void fatalError(SAXParseException e) throws SAXException {
		System.err.println("FATAL ERROR"+((e.getLineNumber()>=0) ? " AT "+e.getSystemId()+" line "+e.getLineNumber() : "")+": "+e.getMessage());
        throw e;
    }

    public void handleMetaTag(String name, String value) { }
    
}
