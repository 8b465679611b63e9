package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A layer of content, which can be optionally displayed in a viewer. Typically
 * in the interface these layers are displayed as a tree of named nodes which can be
 * checked and un-checked. Within a PDF subsets of this tree can be collated into something
 * called an <code>OptionalContentDescriptor</code>.
 * <p>An OptionalContentLayer can also represent a pseudo-level used to group other layers. In
 * this case {@link #getOptionalContentLayers} returns the enclosed layers.
 */
public class OptionalContentLayer extends OptionalContentDescriptor {

	/**
	 * Whether a layer is shown for a particular usage, such as viewing, printing or exporting.
	 */
	public enum When { 
	    /** Use the value set in the {@link OptionalContentLayer} at document generation time */
		Enabled,
		/** Ignore the enabled state and always show this layer */
		Always,
		/** Ignore the enabled state and never show this layer */
		Never,
		/** Pseudo-state to be used by user interfaces to describe a layer which is set to {@link #Always} when enabled, and {@link #Never} when disabled. Not valid for use in the OCG */
		Toggle
	}

	/**
	 * Null means not yet known; in that case the getters call applyDefaults before returning.
	 */
	private Boolean enabled;
	private Boolean locked;
	private Boolean disclosed;
	private Boolean realLayer; // Some OCGs contain no layers - they are just ones created for logical grouping
	
	/**
	 * Once a group is set, it also contains this layer itself.
	 */
	private Collection<OptionalContentLayer> exclusions = new HashSet<>();
	private List<OptionalContentLayer> children = new ArrayList<>();
	
	/**
	 * Create an anonymous optional content layer and refer to a new PdfObject
	 */
	public OptionalContentLayer() {
		// A new layer has every flag set, so its getters never need applyDefaults.
		put("Type",PdfName.valueOf("OCG"));
		setAttached();
		enabled = disclosed = true;
		locked = realLayer = false;
	}
	
    /**
     * Layers built from an existing dictionary start with all flags null and resolve them lazily.
     */
    OptionalContentLayer(TypedDictionary dict) {
    	super(dict,"OCG");
    }
    
    /**
     * Create a new OptionalContentLayer with a given name.
     */
    public OptionalContentLayer(String name) {
    	this();
    	setName(name);
    }

    /**
     * Only flags still null after the document has had its chance to set them are filled: enabled
     * and disclosed default to true, locked and realLayer to false.
     */
    private void applyDefaults() {
    	getDocument().getOptionalContentLayers(); // may initialise the fields below from the document
    	if (enabled==null) {
    		enabled = true;
    	}
    	if (disclosed==null) {
    		disclosed = true;
    	}
    	if (locked==null) {
    		locked = false;
    	}
    	if (realLayer==null) {
    		realLayer = false;
    	}
    }
    
    private TypedDictionary getUsageDict() {
    	return getOrCreateDictionary("Usage");
    }
    
    @Override
    void markUsed() {
    	// Marks this layer as real rather than a grouping node. Unlike the descriptor version,
    	// there is no expression to walk.
    	realLayer = true;
    }
    
    boolean isRealLayer() {
    	if (realLayer==null) {
    		applyDefaults();
    	}
    	return realLayer;
    }
    
    @Override
    public boolean isEnabled() {
    	if (enabled==null) {
    		applyDefaults();
    	}
		return enabled;
    }
    /**
     * Changes only the in-memory flag, as do setLocked and setDisclosed; no dictionary entry is
     * written here.
     */
    public void setEnabled(boolean on) {
    	enabled = on;
    }
    
    @Override
    public String getName() {
		// Read from the Name entry as UCS text, or null when absent. This replaces the
		// expression-based name built by the descriptor.
		return containsKey("Name") ? getString("Name").getText(PdfEncoding.UCS) : null;
    }
    public void setName(String name) {
    	put("Name",new PDFString(name,PdfEncoding.UCS));
    }
    
    public boolean isLocked() {
    	if (locked==null) {
    		applyDefaults();
    	}
		return locked;
    }
    public void setLocked(boolean locked) {
    	this.locked = locked;
    }
    
    public boolean isDisclosed() {
    	if (disclosed==null) {
    		applyDefaults();
    	}
		return disclosed;
    }
    public void setDisclosed(boolean disclosed) {
    	this.disclosed = disclosed;
    }
   
    private When readState(String key) {    	
    	// Reads Usage/<key>/<key>State, e.g. Usage/Print/PrintState. OFF maps to Never, ON to
    	// Always, and any other value to Enabled. A missing sub-dictionary also means Enabled.
    	TypedDictionary dict = containsKey("Usage") ? getUsageDict().getDictionary(key) : null;
    	if (dict != null) {
    		PdfName p = dict.getName(key+"State");
    		if (p == null) {
    			return When.Enabled;
    		}
    		else if (p.matches("OFF")) {
    			return When.Never;
    		}
    		else if (p.matches("ON")) {
    			return When.Always;
    		}
    		else {
    			return When.Enabled;
    		}
    	}
    	return When.Enabled;
    }
    
    private void writeState(String key, When newstate) {
    	// Toggle is only a user-interface state, so it is silently ignored rather than written.
    	if (newstate==When.Toggle) {
    		return;
    	}
    	if (newstate==When.Enabled) {
    		// Enabled is the absence of an override, so its sub-dictionary is removed.
    		getUsageDict().remove(key);
    	}
    	else {
    		TypedDictionary dict = new TypedDictionary();
    		dict.put(key+"State", PdfName.valueOf(newstate==When.Never ? "OFF" : "ON"));
    		getUsageDict().put(key, dict);
    	}
    }
    
    /** Determine if this <code>OptionalContentLayer</code> is viewable. The default is <code>When.Enabled</code>, but some
     * layers should be set to Always, or Never on.
     */
    public When getView() {
    	return readState("View");
    }

    /** Set whether this <code>OptionalContentLayer</code> is viewable. The default is <code>When.Enabled</code>, but some
     * layers should be set to Always, or Never on
     */
    public void setView(When newstate) {
    	writeState("View",newstate);
    }

    /** Determine if this <code>OptionalContentLayer</code> is printed. The default is <code>When.Enabled</code>, but some
     * layers should be set to Always, or Never on
     */
    public When getPrint() {
    	return readState("Print");
    }

    /** Set whether this <code>OptionalContentLayer</code> is printed. The default is <code>When.Enabled</code>, but some
     * layers should be set to Always, or Never on
     */
    public void setPrint(When newstate) {
    	writeState("Print",newstate);
    }

    /** Determine if this <code>OptionalContentLayer</code> is exported. The default is <code>When.Enabled</code>, but some
     * layers should be set to Always, or Never on
     */
    public When getExport() {
    	return readState("Export");
    }

    /** Set whether this <code>OptionalContentLayer</code> is exported. The default is <code>When.Enabled</code>, but some
     * layers should be set to Always, or Never on
     */
    public void setExport(When newstate) {
    	writeState("Export",newstate);
    }

    /**
     * Return the layers that are mutually exclusive with this layer.
     * @return the OCG's that are considered mutually exclusive
     */
    public Collection<OptionalContentLayer> getExclusions() {
    	// Returns a copy, so changing the result does not alter the group.
    	return new HashSet<OptionalContentLayer>(exclusions);
    }
    
    /**
     * Manage the mutually exclusive relationship between layers.
     * @param layers layers the OCG's that are considered mutually exclusive
     */
    public void setExclusions(Collection<OptionalContentLayer> layers) {
    	// First detaches this layer from every member of its old group.
    	for (OptionalContentLayer layer: exclusions) {
    		if (layer != this) {
        		layer.exclusions.remove(this);
    		}
    	}
    	exclusions.clear();
    	// Null, an empty collection, or one holding only this layer leaves the layer with no
    	// exclusions.
    	if (layers != null && (layers.isEmpty() || (layers.size()==1 && layers.contains(this)))) {
    		layers = null;
    	}
    	if (layers != null) {
    		exclusions.addAll(layers);
    		exclusions.add(this);
    		// Each other member leaves its previous group and then gets the whole new group, this
    		// layer included, as its set.
    		for (OptionalContentLayer olc : exclusions) {
    			if (olc == this) continue;
    			for (OptionalContentLayer o : olc.exclusions) {
    				if (o != olc && o != this) o.exclusions.remove(olc);
    			}
    			olc.exclusions.clear();
    			olc.exclusions.addAll(exclusions);
    		}
    	}
    }    
    
    /**
     * Returns the child <code>OptionalContentLayers</code>s of this OCG, if any.
     */
    public List<OptionalContentLayer> getOptionalContentLayers() {
    	// Returns the live list, not a copy; changes to it are seen by toString and
    	// reportFeatures.
    	return children;
    }

    /**
     * Get the processing step that creates this layer.
     * @return the processing step as "group" or "group.type", or null
     * @see #setProcessingStep(String)
     */
    public String getProcessingStep() {
    	// Returns "group.type" when both names exist and "group" when only the group does. A type
    	// without a group gives null.
    	TypedDictionary md = getDictionary("GTS_Metadata");
    	if (md != null) {
	    	PdfName stepsgroup = md.getName("GTS_ProcStepsGroup");
	    	PdfName stepstype = md.getName("GTS_ProcStepsType");
	    	if (stepsgroup != null && stepstype != null) {
	    		return stepsgroup.stringValue()+"."+stepstype.stringValue();
	    	}
	    	else if (stepsgroup != null) {
	    		return stepsgroup.stringValue();
	    	}
    	}
    	return null;
    }
    
    /**
     * Set the processing step this layer represents.
     * @param step the processing step, or null
     * @see #getProcessingStep()
     */
    public void setProcessingStep(String step) {
    	if (step==null) {
    		remove("GTS_Metadata");
    	}
    	else {
    		// Splits at the first dot: "Structural.Cutting" gives group Structural and type
    		// Cutting, and any later dots stay in the type.
    		int pos = step.indexOf(".");
    		String type = null;
    		String group;
    		if (pos >= 0) {
    			group = step.substring(0,pos);
    			type = step.substring(pos+1);
    		}
    		else {
    			group = step;
    		}
    		// The whole metadata dictionary is replaced, so a step without a dot drops any earlier
    		// type.
    		TypedDictionary md = new TypedDictionary();
    		md.put("GTS_ProcStepsGroup", PdfName.valueOf(group));
    		if (type != null) {
    			md.put("GTS_ProcStepsType", PdfName.valueOf(type));
    		}
    		put("GTS_Metadata",md);
    	}
    }

	@Override
	void prepareForPages(XRef xref, Set<PDFPage> pages) {
	    // A layer without a name gets a generated one before pages are written; hashCode values
	    // are not guaranteed unique.
	    if (getName() == null) {
	      	setName("Anonymous Layer "+hashCode());
	    }
	    // An empty Usage dictionary is removed rather than written.
	    if (getUsageDict().isEmpty()) {
	    	remove("Usage");
	    }
	}
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	// Layers never marked used are described as pseudo-layers.
    	sb.append("{\"type\":\""+(isRealLayer() ? "OptionalContentLayer" : "OptionalContentPseudoLayer")+"\"");
    	if (getName()!=null) {
        	sb.append(",\"name\":\""+getName()+"\"");
    	}
    	if (children.size()>0) {
    		sb.append(",\"list\":[");
    		for (int i=0;i<children.size();i++) {
        		if (i>0) {
        			sb.append(",");
        		}
    			sb.append(children.get(i).toString());
    		}
        	sb.append("]");
    	}
    	sb.append("}");
    	return sb.toString();
    }
    
    /**
     * Steps recognised by reportFeatures, in the same "group" or "group.type" form that
     * getProcessingStep returns. Matching is exact and case-sensitive.
     */
    private static final String[] processingSteps = {"Braille","Dimensions","Legend","White","Varnish","Structural.Cutting",
	    					"Structural.PartialCutting","Structural.ReversePartialCutting","Structural.Creasing",
	    					"Structural.ReverseCreasing","Structural.CuttingCreasing","Structural.ReverseCuttingCreasing",
	    					"Structural.PartialCuttingCreasing","Structural.ReversePartialCuttingCreasing",
	    					"Structural.Drilling","Structural.Gluing","Structural.FoilStamping","Structural.ColdFoilStamping",
	    					"Structural.Embossing","Structural.Debossing","Structural.Perforating","Structural.Bleed",
	    					"Structural.VarnishFree","Structural.InkFree","Structural.InkVarnishFree",
	    					"Structural.Folding","Structural.Punching","Structural.Stapling",
	    					"Positions.Hologram","Positions.Barcode","Positions.ContentArea","Positions.CodingMarking"
	    					};
    
    void reportFeatures(OutputProfile oc) {
    	String ps = getProcessingStep();
    	if (ps != null) {
    		boolean known = false;
    		for (String p : processingSteps) {
    			if (p.equals(ps)) {
    				known=true;
    				break;
    			}
    		}
    		if (known) {
    			oc.addFeature(OutputProfile.Feature.OptionalContentProcessingStep);
    		}
    		else {
    			// A step outside the list is still reported, but as a separate feature.
    			oc.addFeature(OutputProfile.Feature.OptionalContentProcessingStepUnknown);
    		}
    	}
    	// Children are reported recursively, each for its own step.
    	for (OptionalContentLayer ocg : children) {
    		ocg.reportFeatures(oc);
    	}
    }
}
