/*
 * Anchors a path at the node given at construction: collect and select ignore their node argument
 * and add only that stored node.
 */
package org.galteza.pdf2.xfa;

import java.util.List;

class RootPath extends XfaPath {

	private final XfaNode node;
	
	RootPath(XfaNode node) {
		this.node = node;
	}
	
	@Override
	XfaPath getParent() {
		return null;
	}

	@Override
	public String toString() {
		return "xfa";
	}

	@Override
	public void collect(XfaNode node,List<XfaNode> result,XfaPath context) {
		select(node,result,context);
	}
	
	@Override
	public void select(XfaNode node,List<XfaNode> result,XfaPath context) {
		result.add(this.node);
	}
}
