package org.galteza.pdf2;

/**
 * An OptionalContentDescriptor represents a set of logic needed to show or hide some part of
 * a document in a viewer depending on a set of {@link OptionalContentLayer} states.
 * The logic expression can be expressed by using the {@link #and(OptionalContentDescriptor, OptionalContentDescriptor)} 
 * {@link #or(OptionalContentDescriptor, OptionalContentDescriptor)} and {@link #not(OptionalContentDescriptor)}
 * static methods to examine the state of one or more layers.
 */ 
public class OptionalContentDescriptor extends TypedDictionary {

    /**
     * Builds a VE expression of the form [op, operands...]. For And and Or both a and b must be
     * non-null, since their policy is read. For Not only a is used, and a null a leaves just
     * ["Not"].
     */
    private OptionalContentDescriptor(String op,OptionalContentDescriptor a, OptionalContentDescriptor b) {
		setEntry("Type",PdfName.valueOf("OCMD"));
		setAttached();
		PdfArray ve = this.createArray("VE",3);
		ve.add(PdfName.valueOf(op));
		if (!op.equals("Not")) {
    	    // An operand with the same operator is spliced in rather than nested. For example,
    	    // and(and(x,y),z) yields [And x y z] instead of [And [And x y] z].
    	    if (op.equals(a.getPolicy())) {
    	    	PdfArray sub = a.getArray("VE");
    	    	for (int i=1;i<sub.length();i++) {
    	    		ve.add(sub.getResolved(i));
    	    	}
    	    }
    	    else if (a.getPolicy() != null) {
    	    	// An operand whose VE uses a different operator is nested as its VE array, not as
    	    	// the descriptor itself, because evaluate only descends into arrays and layers.
    	    	ve.add(a.getArray("VE"));
    	    }
    	    else {
    	    	// An operand with no VE, such as a layer, becomes a leaf.
    	    	ve.add(a);
    	    }
    	    if (op.equals(b.getPolicy())) {
    	    	PdfArray sub = b.getArray("VE");
    	    	for (int i=1;i<sub.length();i++) {
    	    		ve.add(sub.getResolved(i));
    	    	}
    	    }
    	    else if (b.getPolicy() != null) {
    	    	ve.add(b.getArray("VE"));
    	    }
    	    else {
    	    	ve.add(b);
    	    }
		}
		else if (a != null) {
			// The operand of "Not" is its single argument
			if (a.getPolicy() != null) {
				// Not is never flattened, so not(not(x)) yields [Not [Not x]].
				ve.add(a.getArray("VE"));
			}
			else {
				ve.add(a);
			}
		}
	}
	
	OptionalContentDescriptor() {
	}
	
	OptionalContentDescriptor(TypedDictionary dict,String type) {
		super(dict,"OCMD");
	}

    /**
     * Returns <code>true</code> if the set of <code>OptionalContentLayer</code>s
     * contained in this OCMD is enabled. If this method returns <code>false</code>,
     * then any Content associated with this OCMD should be hidden.
     */
	public boolean isEnabled() {
		// A VE expression takes precedence over the P and OCGs entries.
		PdfArray ve = this.getArray("VE");
		if (ve != null) {
			return evaluate(ve);
		}
		else {
			boolean ret = false;
    		PdfName p = getName("P");
			// An absent P means AnyOn.
			String policy = p==null ? "AnyOn" : p.getValue();
			PdfObject ocgs = getObject("OCGs");
			// With a single layer, AllOn and AnyOn agree, as do AllOff and AnyOff.
			if (ocgs instanceof OptionalContentLayer) {
				if (policy.equals("AllOn") || policy.equals("AnyOn")) {
					ret = ((OptionalContentLayer)ocgs).isEnabled();
				}
				else if (policy.equals("AllOff") || policy.equals("AnyOff")) {
					ret = !((OptionalContentLayer)ocgs).isEnabled();
				}
			}
			else if (ocgs instanceof PdfArray) {
				PdfArray array = (PdfArray)ocgs;
				// Entries that are not layers count as neither on nor off, so an array holding no
				// layers makes every policy false. Example: two on and one off makes AnyOn and
				// AnyOff true, and AllOn and AllOff false.
				int on=0,off=0;
				for (int i=0;i<array.length();i++) {
					if (array.getResolved(i) instanceof OptionalContentLayer) {
						if (((OptionalContentLayer)array.getResolved(i)).isEnabled()) {
							on++;
						}
						else {
							off++;
						}
					}
				}
				if (policy.equals("AllOn")) {
					ret = on>0 && off==0;
				}
				else if (policy.equals("AnyOn")) {
					ret = on>0;
				}
				else if (policy.equals("AllOff")) {
					ret = off>0 && on==0;
				}
				else if (policy.equals("AnyOff")) {
					ret = off>0;
				}
			}
		    // An unrecognised policy, or OCGs of another type, leaves the result false.
		    return ret;
		}
	}
	
	/**
	 * Element 0 of the array must exist and names the operator. Operators other than Not, And and
	 * Or evaluate to false.
	 */
	private boolean evaluate(PdfArray array) {
		String policy = array.getNameAt(0).getValue();
		if (policy.equals("Not")) {
			PdfObject ocg = array.getResolved(1);
			boolean t = false;
			if (ocg instanceof PdfArray) {
				t = evaluate((PdfArray)ocg);
			}
			else if (ocg instanceof OptionalContentLayer) {
				t = ((OptionalContentLayer)ocg).isEnabled();
			}
			else {
				// An operand that is neither an array nor a layer makes the Not false, not true.
				return false;
			}
			return !t;
		}
		else if (policy.equals("And") || policy.equals("Or")) {
			boolean start = policy.equals("And");
			// And stops at the first false operand and Or at the first true one. With no operands,
			// And is true and Or is false.
			for (int i=1;i<array.length();i++) {
				PdfObject ocg = array.getResolved(i);
				boolean stop = false;
				if (ocg instanceof PdfArray) {
					stop = evaluate((PdfArray)ocg);
				}
				else if (ocg instanceof OptionalContentLayer) {
					stop = ((OptionalContentLayer)ocg).isEnabled();
				}
				else {
					// An unusable operand reached before the short circuit makes the whole And or
					// Or false.
					return false;
				}
				if (stop && !start) {
					return true;
				}
				else if (!stop && start) {
					return false;
				}
			}
			return start;
		}
		return false;
	}
	
	/**
	 * Returns null when there is no VE. The private constructor uses this value to choose between
	 * splicing, nesting and embedding an operand.
	 */
	String getPolicy() {
		PdfArray ve = getArray("VE");
		if (ve != null) {
			return ve.getNameAt(0).getValue();
		}
		else {
			return null;
		}
	}
	
	void markUsed() {
		PdfArray ve = getArray("VE");
		if (ve != null) {
			markLayers(ve);
		}
	}
	
	/**
	 * Starts at 1 to skip the operator name, and walks nested expressions recursively.
	 */
	private void markLayers(PdfArray array) {
		for (int i=1;i<array.length();i++) {
			PdfObject ocg = array.getResolved(i);
			if (ocg instanceof PdfArray) {
				markLayers((PdfArray)ocg);
			}
			else if (ocg instanceof OptionalContentLayer) {
				((OptionalContentLayer)ocg).markUsed();
			}
		}
	}
	
	/*
	 * Returns the VE array associated with the OCMD, building one from /P and /OCGs if none is set.
	 */
	private PdfArray buildExpression() {
		// An existing VE array is returned as is. A built one is never stored, so each call makes
		// a new array.
		PdfArray ve = (PdfArray)getArray("VE");
		if (ve != null) {
			return ve;
		}
		PdfName p = (PdfName)getName("P");
		String policy = p==null ? "AnyOn" : p.getValue();
		ve = new PdfArray(5);
		if (policy.equals("AnyOn")) {
			ve.add(PdfName.valueOf("Or"));
		}
		else if (policy.equals("AllOn")) {
			ve.add(PdfName.valueOf("And"));
		}
		else if ((policy.equals("AnyOff") || policy.equals("AllOff")) && 
			((getObject("OCGs") instanceof TypedDictionary) || (getObject("OCGs") instanceof PdfArray && getArray("OCGs").length()==1))) {
			// An off policy over a single layer reduces to Not of that layer.
			ve.add(PdfName.valueOf("Not"));
		}
		else if (policy.equals("AnyOff")) {
			// AnyOff means not all are on, hence Nand; AllOff means none is on, hence Nor.
			ve.add(PdfName.valueOf("Nand"));
		}
		else if (policy.equals("AllOff")) {
			ve.add(PdfName.valueOf("Nor"));
		}
		else {
			// An unrecognised P name is copied through as the operator.
			ve.add(p);
		}
		// The OCGs follow the operator, so element 0 stays the operator, as describe expects.
		if (getObject("OCGs") instanceof PdfArray) {
			ve.addAll(getArray("OCGs"));
		}
		else if (getObject("OCGs") instanceof OptionalContentLayer) {
			ve.add(getDictionary("OCGs"));
		}
		return ve;
	}
	
    /**
     * Return a human-readable name containing the name of the layers
     * in any associated <code>OptionalContentLayer</code>s.
     * The output is intended for use in a user interface.
     */
    public String getName() {
    	return describe(buildExpression(),true);
    }
		
	/**
	 * Not, Nor and Nand are written as prefix functions with space-separated operands; And and Or
	 * are written infix. Example: [And x [Not y]] becomes "(x and not(y))".
	 */
	private String describe(PdfObject array,boolean named) {
		if (array instanceof OptionalContentLayer) {
			// A layer without a name contributes the text "null", because that is how
			// StringBuilder appends a null string.
			return named ? ((OptionalContentLayer)array).getName() : array.toString();
		}
		else if (array instanceof PdfArray) {
		    String op = ((PdfArray)array).getNameAt(0).getValue();
		    StringBuilder sb = new StringBuilder();
			boolean funcProp = "Not".equals(op)||"Nor".equals(op)||"Nand".equals(op);
			if (funcProp) {
				sb.append(op.toLowerCase());
			}
			
			sb.append('(');
	
			for (int j=1;j<((PdfArray)array).length();j++) {
				if (j>1) {
					if (!funcProp) {
						sb.append(' ');
						sb.append(op.toLowerCase());
					}
					sb.append(' ');
				}
				sb.append(describe(((PdfArray)array).getResolved(j),named));
			}
			sb.append(')');
			return sb.toString();
		}
		// Anything else yields null, which becomes the whole result when it occurs at the top
		// level.
		return null;
	}

    /**
     * Return a human-readable name containing the names
     * and types of any associated <code>OptionalContentLayer</code>s.
     * The output is largely intended for debugging.
     */
    @Override
    public String toString() {
    	return describe(buildExpression(),false);
    }
    
    /**
     * Construct a OptionalContentDescriptor which is active when both of the two <code>OptionalContentDescriptor</code>s evaluate to <code>true</code>
     */
    public static OptionalContentDescriptor and(OptionalContentDescriptor a, OptionalContentDescriptor b) {
    	return new OptionalContentDescriptor("And",a,b);
    }
    
    /**
     * Construct a OptionalContentDescriptor which is active when either of the two <code>OptionalContentDescriptor</code>s evaluate to <code>true</code>
     */
    public static OptionalContentDescriptor or(OptionalContentDescriptor a, OptionalContentDescriptor b) {
    	return new OptionalContentDescriptor("Or",a,b);
    }
    
    /**
     * Construct a OptionalContentDescriptor which is the inverse of its parameter
     */
    public static OptionalContentDescriptor not(OptionalContentDescriptor a) {
    	return new OptionalContentDescriptor("Not",a,null);
    }
}
