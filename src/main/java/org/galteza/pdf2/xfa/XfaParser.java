package org.galteza.pdf2.xfa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XFA bytes with SAX into an XfaNode tree; the outcome is left in root, templateVersion and
 * dynamicRender.
 */
public class XfaParser {
	
	public static final String DATA_NAMESPACE = "http://www.xfa.org/schema/xfa-data/1.0/";

	/**
	 * Builds the XfaNode tree from SAX events. Text becomes a content child node of its element, and
	 * each attribute becomes an attribute child node. Every node is tagged with the state it was
	 * created in:
	 *   1 inside a "template" element of the "http://www.xfa.org/schema/xfa-template/n.n/" namespace,
	 *     and "templateVersion" is set to (n.n*10)
	 *   2 inside a "datasets" element of the data namespace
	 *   3 inside a "form" element of the "http://www.xfa.org/schema/xfa-form/" namespace
	 * On the end of an element the state of its parent is restored.
	 */
	class XfaHandler extends DefaultHandler {
		List<XfaNode> stack = new ArrayList<XfaNode>();
		int state = 0;
		/**
		 * Prefix mappings reported before an element are collected here, copied onto that
		 * element's node as attributes, then cleared, so each mapping lands only on the element
		 * that declared it.
		 */
		Map<String,String> namespaces = new LinkedHashMap<String,String>();;
		private StringBuilder text = new StringBuilder();
		
		XfaNode peek() {
			return stack.get(stack.size()-1);
		}
		
		XfaNode pop() {
			return stack.remove(stack.size()-1);
		}
		
		void push(XfaNode node) {
			stack.add(node);
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		    namespaces.put(prefix,uri);
		}
		    
	    @Override
	    public void endPrefixMapping(String prefix) throws SAXException {
	    }
	    
	    @Override
	    public void startElement(String uri, String name, String fullname, org.xml.sax.Attributes attributes) throws SAXException {
	    	// Text gathered so far belongs to the enclosing element, so it must be flushed before
	    	// the new node is pushed, or it would attach to the new child.
	    	flushText();
	    	XfaNode node = new XfaNode(state);
			for(Map.Entry<String,String> entry : namespaces.entrySet()) {
			    String prefix = entry.getKey();
			    String namespace = entry.getValue();
			    node.attributes.put(prefix,namespace);
			}
			namespaces.clear();
			
			// The state changes only from 0, so a nested "template", "datasets" or "form" inside
			// an already tagged subtree does not retag it.
			if (state == 0) {
				if ("template".equals(name) && uri!=null) {
					if (uri.startsWith("http://www.xfa.org/schema/xfa-template/")) {
						state = 1;
						// The version is the URI part after the template prefix without its last
						// character, scaled by 10: ".../xfa-template/3.3/" gives "3.3" and then
						// 33. A non-numeric part makes parseFloat throw NumberFormatException.
						templateVersion = (int)(Float.parseFloat(uri.substring("http://www.xfa.org/schema/xfa-template/".length(),uri.length()-1)) * 10);
					}
				} else if ("datasets".equals(name) && DATA_NAMESPACE.equals(uri)) {
					state = 2;
				} else if ("form".equals(name) && uri != null) {
					if (uri.startsWith("http://www.xfa.org/schema/xfa-form/")) {
						state = 3;
					}
				}
			}
	    	node.name = name;
	    	node.nodeType = 0; // element
	    	if (state == 1) {
	    		if ("pageArea".equals(name) || "pageSet".equals(name)) {
    				// These ignore any <occur> element and may repeat without limit
    				node.position = 0;
    				node.repeatCount = 10000;
    			}
	    		// An occur element sets the repeat range of its parent, so it must not be the root
	    		// element, or peek() on the empty stack throws.
	    		if("occur".equals(name)) {
	    			XfaNode parent = peek();
	    			if (!(parent.name.equals("pageArea") || parent.name.equals("pageSet"))) {
	    				String min = attributes.getValue("min");
	    				if (min != null) {
	    					// min is capped at 10000, and a max outside 0..10000 (for example -1)
	    					// becomes 10000. Without max the count equals min, so min="2" alone
	    					// gives exactly 2.
	    					parent.position = Math.min(Integer.parseInt(min), 10000);
	    				}
	    				String string = attributes.getValue("max");
	    				if (string != null) {
	    					parent.repeatCount = Integer.parseInt(string);
	    					if (parent.repeatCount < 0 || parent.repeatCount > 10000) {
	    						parent.repeatCount = 10000;
	    					}
	    				} else {
	    					if (min != null) {
	    						parent.repeatCount = parent.position;
	    					}
	    				}
	    			}
	    		}
	    	}
	    	String prefix = null;
	    	int colonpos = fullname.indexOf(':');
			if (colonpos > 0) {
			    prefix = fullname.substring(0,colonpos);
			}
	    	node.namespace = uri;
	    	node.prefix = prefix;
	    	if (!stack.isEmpty()) {
	    		XfaNode parent = peek();
	    		// Inherit "content" role to children of "content" nodes
	    		if (parent.nodeType == 1) {
	    			node.nodeType = parent.nodeType;
	    		}
	    		parent.appendChild(node);
			}
	    	push(node);
	    	int len = attributes.getLength();
	    	for (int i=0;i<len;i++) {
	    		String attname = attributes.getLocalName(i);
	    		String attvalue = attributes.getValue(i);
	    		if (state == 1 || state == 3) {
					boolean isTraversal = "traverse".equals(node.name);
					// A traverse without an operation attribute gets the SID "next".
					String sidname = isTraversal ? "operation" : "name"; // pick appropriate attribute as the target's SID
					if (sidname.equals(attname)) {
						node.sid = attvalue;
					} else if (isTraversal && attributes.getValue("operation") == null) {
						node.sid = "next";
					}
	    		}
	    		XfaNode childnode = new XfaNode(state);
	    		childnode.nodeType = 2; // attribute
	    		childnode.name = attname;
	    		childnode.text = attvalue;
    			String attfullname = attributes.getQName(i);
	    		prefix = null;
				int attcolonpos = attfullname.indexOf(':');
				if (attcolonpos > 0) {
				    prefix = attfullname.substring(0,attcolonpos);
				}
	    		childnode.prefix = prefix;
	    		childnode.namespace = attributes.getURI(i);
		    	node.appendChild(childnode);
	    	}
		}
	
	    @Override
	    public void endElement(String uri, String name, String fullname) throws SAXException {
	    	flushText();
			XfaNode node = pop();
			// When the outermost element closes, its node becomes the root. Otherwise the state
			// goes back to the category of the closed node, which is the state its siblings are
			// created in (a "template", "datasets" or "form" node itself keeps the outer state).
			if (stack.isEmpty()) {
				root = node;
			} else {
				state = node.category;
			}
	    }
	
	    @Override
	    public void characters(char[] chars, int start, int length) throws SAXException {
	    	text.append(chars,start,length);
	    }
	    
	    private void flushText() {
	    	if (text.length() > 0) {
				String currenttext = text.toString();
				XfaNode node = new XfaNode(state);
				node.name = "";
				node.nodeType = 1; // content
				node.setText(currenttext);
				XfaNode parent = peek();
				parent.appendChild(node);
				// Marks the element as holding content, so element children opened after this text
				// inherit nodeType 1.
				parent.nodeType = 1; 
		    	text.setLength(0);

				// Compares only this flushed chunk, so text split by a child element does not
				// count as "required".
				if (parent.name.equals("dynamicRender") && currenttext.equals("required")) {
					dynamicRender = true;
				}
	    	}
	    }
		    
	    @Override
	    public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
	    	// Whitespace is kept as text so it reaches the tree like any other content.
	    	characters(chars,start,length);
	    }
  	}

	public XfaNode root;
	public int templateVersion;
	public boolean dynamicRender;
    
    /**
     * parse does not reset templateVersion or dynamicRender, and root is assigned only when the
     * outermost element ends.
     */
    public void parse(byte[] bytes, SAXParserFactory factory) throws SAXException,IOException,ParserConfigurationException {
		SAXParser parser = factory.newSAXParser();
		XfaParser.XfaHandler dh = new XfaParser.XfaHandler();
		parser.parse(new ByteArrayInputStream(bytes),dh);
	}

}
