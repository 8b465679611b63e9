/*
 * Models one interactive form field as a dictionary that records its form, its widget annotations
 * under MS[27], its bit flags under MS[5] and its actions under MS[2], plus a style and in-memory
 * attributes that are not stored as entries. After loading, bindAnnotations links the field, its
 * MS[28] parent chain and its widgets, and reads the style. removeInvalidAnnotations prunes
 * widgets and writes the style back. possibleMerge folds a lone widget into the field and swaps it
 * in the page's MS[4] array, and unmerge undoes that from the saved copy. flatten draws widget
 * appearances onto their pages and drops the widgets.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.IteratorWrapper;

/**
 * An interactive field in a {@link Form}, displayed by one or more
 * {@link WidgetAnnotation}s.
 */
public abstract class FormElement extends TypedDictionary {

    /**
     * Read from the default appearance by bindAnnotations and written back by
     * removeInvalidAnnotations; null makes getEffectiveStyle fall back to the form's text style.
     */
    private PDFStyle style;
    /**
     * Created lazily on the first non-null setAttribute, so it stays null for fields that never
     * get an attribute.
     */
    private Map<String,PdfObject> attributes;

    /**
     * Associate this FormElement with a {@link Form}.
     */
    void attachToForm(Form form) {
        // The form goes under two keys: getForm reads MS[1], and MS[0] is the key bindAnnotations
        // also sets on the topmost field of the MS[28] chain.
        put(MS[1], form);
        put(MS[0], form);
    }

    /**
     * Set an attribute of this field: a value kept with the field while the document is open,
     * such as the value as formatted by a script, but not written to the file. A null value
     * removes it.
     */
    void setAttribute(String name, PdfObject value) {
        // Removing from a field with no attributes does nothing, so no map is created just to
        // delete from it.
        if (value==null) {
            if (attributes!=null)
                attributes.remove(name);
        } else {
            if (attributes==null)
                attributes = new java.util.HashMap<String,PdfObject>();
            attributes.put(name, value);
        }
    }

    /**
     * Return an attribute set with {@link #setAttribute}, or null.
     */
    PdfObject getAttribute(String name) {
        return attributes==null ? null : attributes.get(name);
    }

    /**
     * Return the Form to which this element belongs.
     */
    public Form getForm() {
        // Callers such as getEffectiveStyle check the result for null, since a field not yet
        // attached has no MS[1] entry.
        return (Form)getDictionary(MS[1]);
    }

    FormElement() {
    }

    PdfObject shallowCopy() {
        FormElement fa = (FormElement)super.shallowCopy();
        if (style!=null)
            style = new PDFStyle(style);
        return fa;
    }

    /**
     * Reading also creates an empty MS[27] array when none exists; possibleMerge removes it again
     * when the list is empty. The returned list is a live view whose set and add go through the
     * check below.
     */
    public List getAnnotations() {
        if (!containsKey(MS[27]))
            put(MS[27], new PdfArray(1));
        return new ChildList(this, getArray(MS[27])) {
            public Object set(int pos, Object value) {
                // A widget already in the list is skipped: set returns null and leaves the slot
                // unchanged.
                if(isIgnoredAnnotation(value))
                    return null;
                return super.set(pos, value);
            }
            
            public void add(int pos, Object value) {
                if(isIgnoredAnnotation(value))
                    return;
                super.add(pos, value);
            }
            
            // Null or non-widget values throw; duplicates return true so they are ignored; a
            // widget already bound to a different field throws IllegalArgumentException. A widget
            // with no field or with this field as its field is accepted.
            private boolean isIgnoredAnnotation(Object obj) {
                if(obj == null)
                    throw new NullPointerException(LIST_MS[0]);
                
                if(!(obj instanceof WidgetAnnotation))
                    throw new ClassCastException(LIST_MS[1]);
                
                if(array.contains((PdfObject)obj))
                    return true;
                
                final FormElement field = ((WidgetAnnotation)obj).getField();
                if (field != null && field != owner)
                    throw new IllegalArgumentException(LIST_MS[2]);
                return false;
            }
        };
    }

    /** Convenience method for getAnnotations().get(r) */
    public WidgetAnnotation getAnnotation(int r) {
        return (WidgetAnnotation)getAnnotations().get(r);
    }

    /**
     * Get the value of the field.
     */
    public abstract String getValue();

    /**
     * Get the short textual description of this field, or null if none is set.
    */
    public String getDescription() {
        // The stored string is read as UTF-16 text, matching how setDescription writes it.
        return containsKey(MS[6]) ? getString(MS[6]).getText(TextEncoding.UTF16) : null;
    }

    /**
     * Set the short textual description of this field, or remove it if
     * <code>desc</code> is null.
     */
    public void setDescription(String desc) {
        if (desc==null)
            remove(MS[6]);
        else
            put(MS[6], new PDFString(desc, TextEncoding.UTF16));
    }

    /**
     * Set an Action to be called when the {@link Event} <code>event</code>
     * occurs.
     */
    public void setAction(Event event, PDFAction action) {
        // Only events that have a key code can be stored; others throw with MS[3] followed by the
        // event.
        if (!Event.hasKeyCode(event))
            throw new IllegalArgumentException(MS[3]+event);
        // The action dictionary is created on demand, so clearing an action with null can leave an
        // empty MS[2] dictionary behind.
        TypedDictionary aa = getOrCreateDictionary(MS[2]);
        if (action==null)
            aa.remove(Event.getKeyCode(event));
        else
            aa.put(Event.getKeyCode(event), action);
    }

    /**
     * Return the Action associated with the {@link Event} <code>event</code>
     * occurs, or null if no such Action exists
     */
    public PDFAction getAction(Event event) {
        TypedDictionary aa = getDictionary(MS[2]);
        if (aa==null)
            return null;
        return PDFAction.fromObject(aa.getResolved(Event.getKeyCode(event)), getDocument());
    }

    /**
     * Set or reset the read-only flag on the field.
     */
    public void setReadOnly(boolean v) {
        // Flag numbers are 1-based bit positions: flag 1 is mask 1, flag 2 is mask 2, flag 3 is
        // mask 4.
        setFlag(1, v);
    }

    /**
     * Return true if the read-only flag on the field is set.
     */
    public boolean isReadOnly() {
        return getFlag(1);
    }

    /**
     * Set or reset the required flag on the field.
     */
    public void setRequired(boolean v) {
        setFlag(2, v);
    }

    /**
     * Return true if the required flag on the field is set.
     */
    public boolean isRequired() {
        return getFlag(2);
    }

    /**
     * Set whether the field is submitted, by resetting or setting its
     * no-export flag.
     */
    public void setSubmitted(boolean v) {
        // The stored bit means "do not submit", so the argument is inverted: setSubmitted(false)
        // sets bit 3.
        setFlag(3, !v);
    }

    /**
     * Return true if the no-export flag on the field is not set.
     */
    public boolean isSubmitted() {
        return !getFlag(3);
    }

    /**
     * Example: with MS[5] at 5 (binary 101), setFlag(2,true) makes the mask 2 and stores 7;
     * setFlag(1,false) then stores 7 & ~1 = 6. A new number is always written, so MS[5] exists
     * afterwards even if nothing changed.
     */
    void setFlag(int flag, boolean value) {
        PdfNumber ff = getNumber(MS[5]);
        int oldff = ff==null ? 0 : ff.intValue();
        int newmask = 1<<(flag-1);
        int newff;
        if (value)
            newff = oldff | newmask;
        else
            newff = oldff & ~newmask;
        put(MS[5], new PdfNumber(newff));
    }

    boolean getFlag(int flag) {
        PdfNumber ff = getNumber(MS[5]);
        // A missing flags entry reads as 0, so every flag reports false.
        int oldff = ff==null ? 0 : ff.intValue();
        return (oldff & (1<<(flag-1)))!=0;
    }

    PDFStyle getEffectiveStyle() {
        // A field's own style takes precedence; the form's text style is used only when the field
        // has none and the field belongs to a form.
        return this.style==null && getForm()!=null ? getForm().getTextStyle2() : this.style;
    }

    /**
     * Applies only when the MS[25] name equals MS[20]. Matching entries are moved off the field
     * onto a new widget, the widget replaces this object in its page's MS[4] array, and the widget
     * becomes one of the field's annotations.
     */
    void convertToWidget() {
        if (containsKey(MS[25]) && getName(MS[25]).equals(MS[20])) {
            // The widget gets MS[26] set to the name MS[22], and the field's own MS[26] entry is
            // dropped.
            WidgetAnnotation k = new WidgetAnnotation();
            k.put(MS[26], new PdfName(MS[22]));
            remove(MS[26]);
            k.put(MS[25], getName(MS[25]));
            remove(MS[25]);
            if (containsKey("")) {
                k.put("", getResolved(""));
                remove("");
            }
            if (containsKey("")) {
                k.put("", getResolved(""));
                remove("");
            }
            if (containsKey(MS[21])) {
                k.put(MS[21], getResolved(MS[21]));
                remove(MS[21]);
            }
            if (containsKey("")) {
                k.put("", getResolved(""));
                remove("");
            }
            if (containsKey(MS[19])) {
                k.put(MS[19], getResolved(MS[19]));
                remove(MS[19]);
            }
            if (containsKey(MS[24])) {
                k.put(MS[24], getResolved(MS[24]));
                remove(MS[24]);
            }
            if (containsKey(MS[18])) {
                k.put(MS[18], getResolved(MS[18]));
                remove(MS[18]);
            }
            if (containsKey(MS[17])) {
                k.put(MS[17], getResolved(MS[17]));
                remove(MS[17]);
            }
            if (containsKey("")) {
                k.put("", getResolved(""));
                remove("");
            }
            if (containsKey("")) {
                k.put("", getResolved(""));
                remove("");
            }
            if (containsKey("")) {
                k.put("", getResolved(""));
                remove("");
            }
            if (containsKey(MS[23])) {
                k.put(MS[23], getResolved(MS[23]));
                remove(MS[23]);
            }
            // Moved actions go into a fresh dictionary on the widget, and the field's MS[2] entry
            // is removed once nothing is left in it.
            if (containsKey(MS[2])) {
                TypedDictionary a = getDictionary(MS[2]);
                TypedDictionary ak = new TypedDictionary();
                for (Iterator i=a.keys().iterator();i.hasNext();) {
                    String key = (String)i.next();
                    if (key!=""&&key!=""&&key!=""&&key!="") {
                        ak.put(key, a.getResolved(key));
                        i.remove();
                    }
                    if (!ak.isEmpty())
                        k.put(MS[2], ak);
                    if (a.isEmpty())
                        remove(MS[2]);
                }
            }

            PDFPage p = (PDFPage)k.getDictionary("");
            // With no page recorded, every page's MS[4] array is searched for this object. The
            // break leaves only the inner loop, so later pages are still searched, and the last
            // page with a match is the one recorded on the widget.
            if (p==null) {
                List<PDFPage> pages = getDocument().getPages();
                for (int r=0;r<pages.size();r++) {
                    p = (PDFPage)pages.get(r);
                    PdfArray annots = p.getArray(MS[4]);
                    for (int s=0;annots!=null && s<annots.length();s++) {
                        if (annots.get(s)==this) {
                            k.put("", p);
                            annots.set(s, k);
                            break;
                        }
                    }
                } // for r
            } else {
                // With a known page, every occurrence of this object in that page's array is
                // replaced.
                PdfArray annots = p.getArray(MS[4]);
                for (int s=0;s<annots.length();s++) {
                    if (annots.get(s)==this) {
                        annots.set(s, k);
                    }
                }
            }
            getAnnotations().add(k);
        }
    }

    /**
     * Walks up the MS[28] chain, giving each field with a parent an MS[0] entry pointing to that
     * parent, and gives the topmost field MS[0] set to the form. Example: for field F whose parent
     * P has no parent, F gets MS[0]=P and P gets MS[0]=form.
     */
    void bindAnnotations() {
        TypedDictionary top = this;
        while (top.getDictionary(MS[28])!=null) {
            top.put(MS[0], top.getDictionary(MS[28]));
            top = top.getDictionary(MS[28]);
        }
        top.put(MS[0], getForm());
        List annots = getAnnotations();
        for (int r=0;r<annots.size();r++) {
            WidgetAnnotation aa = (WidgetAnnotation)annots.get(r);
            aa.setField(this);
        }
        // The style is read only after the widgets are bound, and it replaces any style set
        // earlier.
        style = PDFStyle.readDefaultAppearance(this);
    }

    /**
     * Remove any annotations that have no page, or whose page is no longer
     * in the document, logging a warning for each one. A field without a
     * name is cleared instead.
     */
    void removeInvalidAnnotations() {
        String name = containsKey("") ? getString("").getText(TextEncoding.UTF16) : null;
        // An unnamed field is emptied entirely with a warning, and its style is not written back.
        if (name==null) {
            PDF.warning(MS[16], MS[15]);
            clear();
        } else {
            List<PDFPage> pages = getDocument().getPages();
            List annots = getAnnotations();
            // After a removal, r-- makes the next pass check the element that shifted into the
            // same index. The warning shows the 1-based position and the list size at that moment.
            for (int r=0;r<annots.size();r++) {
                WidgetAnnotation aa = (WidgetAnnotation)annots.get(r);
                PDFPage page = aa.getPage();
                if (page==null) {
                    PDF.warning(MS[13], MS[14]+(r+1)+""+annots.size()+MS[9]+name+MS[10]);
                    annots.remove(r--);
                }
                else if (!pages.contains(page)) { // Annotation was on a page that's been removed
                    PDF.warning(MS[12], MS[14]+(r+1)+""+annots.size()+MS[9]+name+MS[11]);
                    annots.remove(r--);
                }
            }
            PDFStyle.writeDefaultAppearance(this, style);
        }
    }

    /**
     * With no widgets, the empty array is dropped. With exactly one, the field saves its entries
     * in mergedDictionary, takes over the widget's entries, and stands in for it on the page. With
     * two or more, nothing changes.
     */
    protected void possibleMerge() {
        if (getAnnotations().size()==0) {
            remove(MS[27]);
        } else if (getAnnotations().size()==1) {
            mergedDictionary = new TypedDictionary();
            WidgetAnnotation kid = (WidgetAnnotation)getAnnotations().get(0);
            // Keep a copy of the old dictionary
            for (Iterator i=entryIterator();i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                mergedDictionary.put((String)entry.getKey(), (PdfObject)entry.getValue());
            }
            // The widget's actions are merged only when both dictionaries have MS[2]. Otherwise
            // the loop below skips the widget's MS[2], so the field keeps its own actions or none.
            // The field's action dictionary is copied first because it is about to be modified in
            // place.
            if (containsKey(MS[2]) && kid.containsKey(MS[2])) {
                // Keep a copy of our actions, then add the kid's actions to them
                TypedDictionary kaa = new TypedDictionary();
                TypedDictionary aa = getDictionary(MS[2]);
                for (Iterator i=aa.entryIterator();i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    kaa.put((String)entry.getKey(), (PdfObject)entry.getValue());
                }
                mergedDictionary.put(MS[2], kaa);
                aa = kid.getDictionary(MS[2]);
                for (Iterator i=aa.entryIterator();i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    getDictionary(MS[2]).put((String)entry.getKey(), (PdfObject)entry.getValue());
                }
            }
            // Widget entries overwrite field entries with the same key. MS[28] is skipped so the
            // field keeps its own parent.
            for (Iterator i=kid.entryIterator();i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                if (!entry.getKey().equals(MS[2]) && !entry.getKey().equals(MS[28]))
                    put((String)entry.getKey(), (PdfObject)entry.getValue());
            }
            remove(MS[27]);
            // Replace the annot
            PdfArray annots = kid.getPage().getArray(MS[4]);
            for (int r=0;r<annots.length();r++) {
                if (annots.get(r) == kid)
                    annots.set(r, this);
            }
        }
    }

    /**
     * The saved entries must be restored before getAnnotations is called, so that the restored
     * MS[27] array yields the original widget to swap back into the page.
     */
    void unmerge() {
        if (mergedDictionary!=null) {
            clear();
            putAll(mergedDictionary);
            mergedDictionary = null;

            WidgetAnnotation kid = (WidgetAnnotation)getAnnotations().get(0);
            PdfArray annots = kid.getPage().getArray(MS[4]);
            for (int r=0;r<annots.length();r++) {
                if (annots.get(r) == this)
                    annots.set(r, kid);
            }
        }
    }

    /**
     * Non-null only between a one-widget possibleMerge and unmerge; it holds the field's entries
     * as they were before the merge.
     */
    private TypedDictionary mergedDictionary;
    
    public void flatten() {
        List annotations = getAnnotations();
        
        for(int i=0;i<annotations.size();i++)
            ((PDFAnnotation)annotations.get(i)).getPage().getCanvas();
        
        // Unnamed fields are cleared here and widgets with no valid page are removed, so every
        // widget left below has a page that is still in the document.
        removeInvalidAnnotations();
        // Each pass removes the current widget and steps r back, so every widget is processed and
        // the field ends with no annotations.
        for (int r=0;r<annotations.size();r++) {
            WidgetAnnotation aa = (WidgetAnnotation)annotations.get(r);
            PDFCanvas canvas = null;
            // Hidden widgets and widgets without an MS[18] appearance are still removed, just not
            // drawn. When MS[17] is present, its name selects one canvas from a sub-dictionary.
            if (aa.isVisible() && aa.containsKey(MS[18])) {
                if (aa.containsKey(MS[17]))
                    canvas = (PDFCanvas)aa.getDictionary(MS[18]).getDictionary("").getResolved(aa.getName(MS[17]).stringValue());
                else
                    canvas = (PDFCanvas)aa.getDictionary(MS[18]).getResolved("");
            }
            PDFPage page = aa.getPage();
            if (canvas!=null && !canvas.isEmpty()) {
                // The rectangle's four values are passed straight to drawCanvas, placing the
                // appearance where the widget was.
                float[] rec = aa.getRectangle();
                canvas.flush();
                page.getCanvas().drawCanvas(canvas, rec[0],rec[1],rec[2],rec[3]);
            }
            page.getAnnotations().remove(aa);
            annotations.remove(r--);
        }
    }

    protected final FontEncoding getEncoding() {
        PDFStyle style = getEffectiveStyle();
        // The font's own encoding is used only when its encoding name is MS[7] or MS[8]; with no
        // style, no font or any other encoding, UTF-16 is returned.
        if (style!=null && style.getFont()!=null && (style.getFont().getEncodingName().equals(MS[7])||style.getFont().getEncodingName().equals(MS[8]))) {
            return style.getFont().getEncoding();
        }
        return TextEncoding.UTF16;
    }

    /**
     * Same traversal as the superclass, except that skip compares by identity, so exactly one
     * referenced dictionary object is left out.
     */
    Iterator<PdfObject> iterator() {
        return new IteratorWrapper(super.iterator()) {
            protected boolean skip(Object o) {
                return o==FormElement.this.getDictionary("");
            }
        };
    }
    
    /**
     * Key and message strings built once at class load; each method relies on these fixed index
     * positions.
     */
    private static String[] MS = {
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
        unz(toChars("")),
    };

    // Messages of the annotation list, which use their own key
    private static String[] LIST_MS = {
        unzList(toListChars("")),
        unzList(toListChars("")),
        unzList(toListChars("")),
    };
    
	/**
	 * Only a one-character input is changed here, by XOR-ing its single character with 0x33;
	 * longer inputs pass through unchanged.
	 */
	private static char[] toChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 0x33;
		return c;
	}
	
	/**
	 * Each character is XOR-ed in place with a value chosen by its index mod 5: for example, index
	 * 6 gives 6%5==1, so 0x26 is used. The result is interned, so equal strings share one
	 * instance.
	 */
	private static String unz(char[] chars) {
		for (int r=0,len=chars.length;r<len;r++)
			chars[r] ^= r%5==1 ? 0x26 : ((r%5==2 ? 0x69 : (r%5==3 ? 0x56 : (r%5==4 ? 0x33 :0x8))));
		return new String(chars).intern();
	}

	/**
	 * Same rule as toChars, but a one-character input uses 0x3f.
	 */
	private static char[] toListChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 0x3f;
		return c;
	}

	/**
	 * Same scheme as unz with its own per-position values: index 0 uses 0x6e, and index 7 gives
	 * 7%5==2, so 0x2f is used.
	 */
	private static String unzList(char[] chars) {
		for (int r=0,len=chars.length;r<len;r++)
			chars[r] ^= r%5==1 ? 0x18 : ((r%5==2 ? 0x2f : (r%5==3 ? 0x32 : (r%5==4 ? 0x3f :0x6e))));
		return new String(chars).intern();
	}
}
