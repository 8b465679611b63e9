/*
 * Resolves one child step of a path against an XfaNode tree. collect resolves the preceding step,
 * uses its first match as the base, and then either lists direct children by name when that step
 * is a RootPath, or calls select. select gathers matches through hasMatch, climbing to
 * same-category ancestors while needed, and for a non-negative index keeps only the node at that
 * position.
 */
package org.galteza.pdf2.xfa;

import java.util.List;

class ChildPath extends XfaPath {

	final XfaPath parent;
	final String name;
	final int index; // -1 for *, 0 means select first if ambiguous, positive means explicit offset
	
	ChildPath(XfaPath parent, String name, int index) {
		this.parent = parent;
		this.name = name;
		this.index = index;
	}
	
	@Override
	XfaPath getParent() {
		return parent;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		if (parent != null) {
			s.append(parent.toString());
			s.append('.');
		}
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
			if (parent instanceof RootPath) {
				for (XfaNode node1 = node.firstChild;node1 != null;node1 = node1.nextSibling) {
					if (name == null || name.equals(node1.getSomName())) {
						result.add(node1);
					}
				}
			} else {
				select(node,result,context);
			}
		}
	}
	
	@Override
	public void select(XfaNode node,List<XfaNode> result,XfaPath context) {
		int level = 0;
		// With index -1, all matches at the first level that has any are kept; reaching a null or
		// non-relevant ancestor ends with no result.
		if (index < 0) {
			hasMatch(node,result,level);
			while (result.isEmpty() && (node.parent == null || node.parent.category == node.category)) {
				node = node.parent;
				if (node == null || !node.isRelevant()) {
					result.clear();
					return;
				}
				hasMatch(node,result,level);
			}
		} else {
			if (index > 0) {
				while(node != null && node.isRelevant() && (node.parent == null || node.parent.category == node.category)) {
					node = node.parent;
				}
				if (node == null) {
					result.clear();
					return;
				}
			}
			boolean found = false;
			// Each pass raises the level, so repeatable children count more times; passes end when
			// one adds nothing, nothing can repeat further, or index is reached.
			for (int i=0,previous=-1;;i++) {
				boolean more = hasMatch(node,result,i);
				if (result.size() == previous) {
					more = false; // nothing new was found
				}
				previous = result.size();
				if (!more || index < result.size() || found) {
					break;
				}
			}
			// After pass 0, each pass moves up one ancestor, stopping at a category change, a
			// relevant ancestor, a node with a SID, or once index is reached.
			for (int l=0;;l++) {
				if (l != 0) {
					result.clear();
					if (node.parent != null && node.parent.category != node.category) {
						break;
					}
					node = node.parent;
					if (node ==  null) {
						result.clear();
						return;
					}
					for (int i=0,previous=-1;;i++) {
						boolean more = hasMatch(node,result,i);
						if (result.size() == previous) {
							more = false; // nothing new was found
						}
						if (node.isRelevant()){
							found = true;
							more = false;
						}
						previous = result.size();
						if (!more || index < result.size() || found) {
							break;
						}
					}
			    }
				if (index < result.size() || node.hasSid() || found) {
					break;
				}
			}
			if (index >= result.size()) {
				result.clear();
			} else {
				XfaNode n = result.get(index);
				result.clear();
				result.add(n);
			}
		}
	}

	/**
	 * Adds each matching child max(1, position+level) times, where position and repeatCount are
	 * the occur min and max set by XfaParser, and also searches relevant children. With min 1, max
	 * 3 and level 0, the child is added once and true is returned because it could repeat more; at
	 * level 2 it is added three times.
	 */
	private boolean hasMatch(XfaNode node,List<XfaNode> result,int level) {
		boolean more = false;
		for(XfaNode xi = node.firstChild;xi != null;xi = xi.nextSibling) {
			int length = xi.position;
			int repeat = xi.repeatCount;
			int xjmax = Math.max(1,length + level);
			if (xjmax < repeat) {
				more = true;
			}
			for (int xj=0;xj<xjmax;xj++) { 
				if (name == null || name.equals(xi.getSomName())) {
					result.add(xi);
					if (index >= 0 && index < result.size()) {
						return more || xj < repeat;
					}
				}
		    	if (xi.isRelevant()) {
		    		more |= hasMatch(xi,result,level);
		    		if (more && index >= 0 && index < result.size()) {
		    			return more;
		    		}
		    	}
			}
		}
		return more;
	}

}
