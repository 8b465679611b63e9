package org.galteza.pdf2.xfa;

import java.util.List;

/**
 * A path is a chain of steps, each holding the step before it. collect resolves the whole chain,
 * while select applies only this step.
 */
public abstract class XfaPath {
	
	/**
	 * Collect the nodes matching this path relative to the specified node
	 * @param node	the node this path is resolved against
	 * @param result	the list the matching nodes are added to
	 * @param context	the path step that follows this one, or null
	 */
	public abstract void collect(XfaNode node, List<XfaNode> result, XfaPath context);

	/**
	 * Select the nodes matching the last step of this path relative to the specified node
	 * @param node	the node this step is resolved against
	 * @param result	the list the matching nodes are added to
	 * @param context	the path step that follows this one, or null
	 */
	public abstract void select(XfaNode node,List<XfaNode> result, XfaPath context);

	/**
	 * Returns the step this one follows, or null for the first step.
	 */
	abstract XfaPath getParent();

}
