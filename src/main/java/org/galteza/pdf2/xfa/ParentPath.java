package org.galteza.pdf2.xfa;

import java.util.List;

class ParentPath extends XfaPath {

	private final XfaPath parent;
	
	ParentPath(XfaPath parent) {
		this.parent = parent;
	}
	
	@Override
	XfaPath getParent() {
		return parent;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(parent);
		s.append(".parent");
		return s.toString();
	}

	@Override
	public void collect(XfaNode node,List<XfaNode> result,XfaPath context) {
		// Gives the parent of the first match of the preceding step, or of the node itself when
		// this is the first step. select adds nothing, so only collect gives this step a result.
		if (parent != null) {
			parent.collect(node,result,this);
		} else {
			result.add(node);
		}
		if (!result.isEmpty()) {
			node = result.get(0).parent;
			result.clear();
			result.add(node);
		}
	}
		
	@Override
	public void select(XfaNode node,List<XfaNode> result,XfaPath context) {
	}
	
}
