/*
 * Resolves a "#name[index]" step, which matches children by raw node name. collect resolves the
 * preceding step and uses its first match as the base. select climbs relevant same-category
 * ancestors and gathers matches with countMatches. For an explicit index it retries with growing
 * tolerance until the entry at index exists and the following step resolves from it, then keeps
 * only that node.
 */
package org.galteza.pdf2.xfa;

import java.util.ArrayList;
import java.util.List;

class NamedPath extends XfaPath {

	final XfaPath parent;
	final String name;
	final int index; // -1 for *, 0 means select first if ambiguous, positive means explicit offset
	
	NamedPath(XfaPath parent, String name, int index) {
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
		s.append('#');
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
			select(node,result,context);
		}
	}
		
	@Override
	public void select(XfaNode node,List<XfaNode> result,XfaPath context) {
		while(node != null && node.isRelevant() && (node.parent == null || node.parent.category == node.category)) {
			node = node.parent;
		}
		if (node == null) {
			result.clear();
			return;
		}
		int number = countMatches(node,result,0);
		if (index < 0) {
			return; // We know that returning a list of one or more nodes is valid
		}
		// Even if we found a match, we need to check it's complete
		for (int k=1,previous=-1;result.size() < number && (result.size() <= index || !matches(context,result.get(index)));k++) {
			result.clear();
			countMatches(node,result,k);
			if (result.size() == previous) {
				break;
			}
			previous = result.size();
		}
		if (index >= result.size()) {
			result.clear();
		} else {
			XfaNode n = result.get(index);
			result.clear();
			result.add(n);
		}
	}
	
	/**
	 * True when there is no following step; otherwise true only if that step selects something
	 * from the candidate node.
	 */
	private static boolean matches(XfaPath context, XfaNode node) {
		if (context == null) {
			return true;
		}
		List<XfaNode> result = new ArrayList<XfaNode>();
		context.select(node,result,null);
		return result.size() > 0;
	}

	/**
	 * Returns the estimated number of occurrences, capped at 10000. tolerance allows a repeatable
	 * match to be added that many extra times; in this call, whatever a match uses or leaves
	 * unused is taken away from later siblings.
	 */
	private int countMatches(XfaNode node,List<XfaNode> result,int tolerance) {
		int number = 0;
		for (XfaNode xi0 = node.firstChild;xi0 != null && result.size() <= index;xi0 = xi0.nextSibling){
		    int length = Math.max(1, xi0.repeatCount);
		    if (name == null || name.equals(xi0.name)) {
		        result.add(xi0);
		    	if (xi0.isRelevant()) {
		    		number += countMatches(xi0,result,tolerance);
		    	}
				number += length;
				int j = length - 1;
				while(j > 0 && tolerance > 0 && result.size() <= index) {
			        result.add(xi0);
					tolerance--;
					j--;
			    	if (xi0.isRelevant()) {
			    		number += countMatches(xi0,result,tolerance);
			    	}
				}
				tolerance -= j;
			} else {
		    	if (xi0.isRelevant()) {
                    // Matches under a non-matching child count once per possible repeat of that
                    // child.
                    number += length * countMatches(xi0,result,tolerance);
		    	}
			}
		}
		return number > 10000 ? 10000 : number;
	}

}
