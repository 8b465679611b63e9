/*
 * Resolves a "parent..name[index]" step. collect resolves the preceding step, uses its first match
 * as the base, and searches that base's subtree in pre-order for one node. Names are compared
 * against the raw node name when useContent is set, otherwise against the SOM name; index -1 still
 * returns only the first match.
 */
package org.galteza.pdf2.xfa;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class DescendantPath extends XfaPath {

	private final XfaPath parent;
	private final String name;
	private final int index;
	private final boolean useContent;
	
	DescendantPath(XfaPath parent, String name, int index, boolean useContent) {
		this.parent = parent;
		this.name = name;
		this.index = index;
		this.useContent = useContent;
	}
	
	@Override
	XfaPath getParent() {
		return parent;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(parent.toString());
		s.append("..");
		if (name == null) {
			s.append('*');
		} else {
			s.append(name);
		}
		if (index != 0) {
			s.append('[');
			if (index > 0) {
				s.append(index);
			} else {
				s.append('*');
			}
			s.append(']');
		}
		return s.toString();
	}

	static final Collection<String> SPECIAL_NAMES = Arrays.asList("area","variables");
	
	@Override
	public void collect(XfaNode node,List<XfaNode> result,XfaPath context) {
		if (parent != null) {
			parent.collect(node,result,this);
			if (!result.isEmpty()) {
				XfaNode parentnode = result.get(0);
				result.clear();
				node = parentnode;
			}
		}
		if (node != null) {
			select(node,result,context);
		}
	}
	
	@Override
	public void select(XfaNode node,List<XfaNode> result,XfaPath context) {
		collectChildren(node,result);
	}
	
	// Depth-first search for the index-th matching child, descending while nothing is found
	private void collectChildren(XfaNode node,List<XfaNode> result) {
		// j counts matches within one sibling list and restarts in each recursive call, so index 1
		// picks the second matching sibling under some node, not the second match in the whole
		// subtree.
		int j = 0;
		for (XfaNode child = node.firstChild;child != null;child = child.nextSibling) {
			String somname = useContent ? child.name : child.getSomName();
			if (name == null || somname.equals(name)) {
				if (index < 0 || index == j) {
					result.add(child);
					return;
				}
				j++;
			}
			if (result.isEmpty()) {
				collectChildren(child,result);
				if (!result.isEmpty()) {
					return;
				}
			}
		}
	}

}
