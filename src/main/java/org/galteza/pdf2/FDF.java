package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.galteza.util.DateParser;
import org.w3c.dom.Document;

/**
 * <p>Import and export data in the Form Data Format (FDF). An FDF can be read
 * from a stream in either FDF or XML (XFDF) form, or created from a PDF, in which
 * case selected fields and annotations can be rendered as FDF or converted to XFDF.</p>
 * 
 * <p><tt>getFile()</tt> returns the <tt>/F</tt> entry of the FDF, and
 * <tt>getDocumentID(boolean)</tt> returns the first (<tt>true</tt>) or second
 * (<tt>false</tt>) entry of its <tt>/ID</tt> array as a String of upper-case hex digits.</p>
 */

public final class FDF {

    /**
     * Exactly one of pdf and fdfDictionary is non-null. pdf marks an FDF being built from a PDF,
     * fdfDictionary an imported one, and methods check these to reject the wrong kind.
     */
    private final TypedDictionary fdfDictionary;
    private final PDF pdf;
    private final Collection<FormElement> fields;
    private final Collection<PDFAnnotation> annotations;
    private TypedDictionary javaScriptDictionary;
    private String file;
    private boolean ignoreErrors;
    private boolean includeEmptyFields;
    private boolean canonicalDates;
    private boolean includeUniqueID;

    /**
     * Pass to {@link #setAnnotations} to export the annotations from every page of the PDF.
     */
    public static final Collection<PDFAnnotation> ALLANNOTATIONS = Collections.unmodifiableCollection(new HashSet<>());

    /** 
     * Import an FDF stream. Can import XFDF (XML Data Format) as well as FDF.
     * @param in the InputStream
     * @throws IOException if any error occurs parsing the FDF stream
     */
    public FDF(InputStream in) throws IOException {
        // Peeks at two bytes, then pushes them back in reverse order (second first) so the parser
        // reads the stream from its start.
        PushbackInputStream pin = new PushbackInputStream(in,2);
        int i1 = pin.read();
        int i2 = pin.read();
        pin.unread(i2);
        pin.unread(i1);
        pdf = null;
        fields = null;
        annotations = null;
        // A leading '<' is taken as XML and parsed as XFDF. Anything else goes to the FDF parser.
        if (i1 == '<') {
            fdfDictionary = XFDFConverter.parse(pin);
        } else {
            PDFReader r = new PDFReader(new PDFSource(pin), null, "%FDF-1.2", false);
            XRef xref = r.getXref();
            fdfDictionary = xref.getTrailer().getDictionary("Root").getDictionary("FDF");
            r.closeSource();
            // Resolve the references of every object in the FDF now
            for (Iterator i=xref.entryIterator(); i.hasNext();) {
                ((XRef.XRefEntry)i.next()).getObject().resolveReferences();
            }
        }
    }
    
    /** 
     * Create a new FDF. One or more fields and annotations in the form can be
     * exported when <tt>render(OutputStream)</tt> is called.
     */
    public FDF(PDF pdf) {
        this.pdf = pdf;
        this.fdfDictionary = null;
        this.fields = new HashSet<FormElement>(); 
        this.annotations = new HashSet<PDFAnnotation>(); 
    }
    
    /*
     * Return the FDF dictionary (if it exists). Used internally.
     */
    TypedDictionary getDictionary() {
        return fdfDictionary;
    }
    
    /**
     * Set the fields which are exported when a new FDF is created. These fields
     * must be FormElements from the PDF that was passed to <tt>new FDF(PDF)</tt>,
     * or it will throw an IllegalStateException. Fields will then be identified
     * by their fully qualified parent name (ie, "address.street").
     * @param field the fields
     */
    public void setFields(Collection<FormElement> field) {
        if (pdf == null) {
            throw new IllegalStateException("Can't run this method on an imported FDF");
        }
        // Cleared before checking, so an exception leaves only the fields accepted before the
        // offending one.
        fields.clear();
        if (field != null) {
            for (FormElement f : field) {
                if (f.getDocument() != pdf) {
                    throw new IllegalStateException("Field is from a different PDF");
                } else {
                    fields.add(f);
                }
            }
        }
    }

    /**
     * Set the annotations which are exported when a new FDF is created. These annotations
     * must be from the PDF that was passed to <tt>new FDF(PDF)</tt>,
     * or it will throw an IllegalStateException. Annotations are exported along with
     * the objects they refer to. The <tt>Page</tt> entry of an exported annotation is set
     * to the index of its page in the PDF.
     * <p>
     * Annotations of <tt>Subtype</tt> Link, Movie, PrinterMark, Screen, TrapNet and
     * Widget are skipped.
     * <p>
     * As a special case, if <tt>ALLANNOTATIONS</tt> is passed then the annotations
     * from every page of the PDF are used.
     * @param annotations the annotations
     */
    public void setAnnotations(Collection<PDFAnnotation> annotations) {
        if (pdf == null) {
            throw new IllegalStateException("Can't run this method on an imported FDF");
        }
        // Cleared before checking, so an exception leaves only the annotations accepted before the
        // offending one.
        this.annotations.clear();
        // Compared by identity, so only the ALLANNOTATIONS constant itself means every page. Any
        // other empty collection exports no annotations.
        if (annotations == ALLANNOTATIONS) {
            annotations = new ArrayList<PDFAnnotation>();
            for (PDFPage p : pdf.getPages()) {
                annotations.addAll(p.getAnnotations());
            }
        }
        if (annotations != null) {
            for (PDFAnnotation annot : annotations) {
                if (annot.getDocument() != pdf) {
                    throw new IllegalStateException("Annotation is from a different PDF");
                }
                String subtype = annot.getName("Subtype").getName();
                if (subtype.equals("Link") ||
                    subtype.equals("Movie") ||
                    subtype.equals("PrinterMark") ||
                    subtype.equals("Screen") ||
                    subtype.equals("TrapNet") ||
                    subtype.equals("Widget")) {
                        // These subtypes are not exported
                    } else {
                    this.annotations.add(annot);
                }
            }
        }
    }

    /**
     * Get the Map of FormElement names (ie, "street.address") to Strings
     * values in an FDF.
     */
    public Map<String,String> getFields() {
        if (fdfDictionary == null) {
            throw new IllegalStateException("Can't call this method on a new FDF");
        }
        Map<String,String> map = new HashMap<String,String>();
        PdfArray fields = fdfDictionary.getArray("Fields");
        if (fields != null) {
            addFieldValues(map, fields, "");
        }
        return Collections.unmodifiableMap(map);
    }
    
    /*
     * Helper function for getFields()
     */
    private void addFieldValues(Map<String,String> map, PdfArray fields, String prefix) {
        for (int i = 0; i < fields.length(); i++) {
            TypedDictionary field = fields.getDictionary(i);
            // Nested kids receive the parent name plus '.', so parent "address" with kid "street"
            // gives "address.street".
            String f = prefix + field.getString("T").getText(PdfEncoding.PDF_2);
            PdfArray kids = field.getArray("Kids");
            if (kids != null) {
                addFieldValues(map, kids, f + ".");
            } else {
                PdfObject value = field.getResolved("V");
                if (value instanceof PDFString) {
                    map.put(f, ((PDFString)value).getText(PdfEncoding.UCS));
                } else if (value instanceof PdfName) {
                    map.put(f, ((PdfName)value).getName());
                } else {
                    // A leaf with no V, or a V that is neither string nor name, is still listed,
                    // mapped to null.
                    map.put(f, null);
                }
            }
        }
    }

    /**
     * Set the name of the file, as it will be encoded when the FDF is generated.
     * This can be any String.
     * @param file the file
     */
    public void setFile(String file) {
        if (pdf == null) {
            throw new IllegalStateException("Can't call this method on an imported FDF");
        }
        this.file = file;
    }

    /**
     * Return the <tt>/F</tt> key of an imported FDF (or the <tt>/F</tt> entry of
     * its file specification), or the file set by <tt>setFile</tt> on a new FDF.
     * Not all FDFs have this key, in which case <tt>null</tt> is returned.
     */
    public String getFile() {
        if (fdfDictionary == null) {
            return file;
        }
        PdfObject obj = fdfDictionary.getResolved("F");
        // F may be a string or a file specification dictionary holding its own F string.
        if (obj instanceof TypedDictionary) {
            obj = ((TypedDictionary)obj).getResolved("F");
        }
        return (obj instanceof PDFString) ? ((PDFString)obj).getText(PdfEncoding.PDF_2) : null;
    }
    
    /**
     * Return the first (if <tt>first</tt> is true) or second entry of the
     * FDF's <tt>/ID</tt> array as upper-case hex digits, or <tt>null</tt> if
     * it can't be read.
     * @param first whether to return the first or the second ID
     */
    public String getDocumentID(boolean first) {
        if (fdfDictionary == null) {
            throw new IllegalStateException("Can't call this method on a new FDF");
        }
        try {
            StringBuilder sb = new StringBuilder();
            // A missing ID array or entry throws, and the exception is caught and gives null.
            byte[] bytes = fdfDictionary.getArray("ID").getString(first?0:1).getBytes();
            for (int i = 0; i < bytes.length; i++) {
                // Pads single-digit bytes so each byte is two hex digits. For example, 0x0A
                // becomes "0A", not "A".
                if ((bytes[i] & 0xff) < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(bytes[i] & 0xff));
            }
            return sb.toString().toUpperCase();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Set whether errors should be ignored.
     * @param ig true to ignore errors
     */
    public void setIgnoreErrors(boolean ig) {
        ignoreErrors = ig;
    }

    /**
     * Set to include empty elements in the rendered FDF. By default,
     * form elements with no value are not rendered at all; setting to
     * <tt>true</tt> ensures that even form elements with no value are rendered.
     * @param includeEmptyFields true to include empty fields
     */
    public void setIncludeEmptyFields(boolean includeEmptyFields) {
        this.includeEmptyFields = includeEmptyFields;
    }

    /**
     * Set to render date fields using PDF dates (as returned by
     * {@link #getCanonicalDate}), instead of writing the field content exactly
     * as it was ("21/01/2011", "Jan 21, 2011" etc).
     * @param canonicalDates whether to render dates using the PDF date format
     * @see #getCanonicalDate
     */
    public void setCanonicalDates(boolean canonicalDates) {
        this.canonicalDates = canonicalDates;
    }
    
    /**
     * Set whether a unique ID is included when the XFDF is generated by {@link #getXFDF}.
     * @param current true to include the unique ID
     */
    public void setIncludeUniqueID(boolean current) {
        includeUniqueID = current;
    }

    /*
     * Used internally to determine if an error should be ignored
     */
    boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    /**
     * Render this as a document in FDF format to the supplied OutputStream.
     * <p>The stream is NOT closed at the end.
     * @param out the output stream
     * @throws IOException if something goes wrong
     * @throws IllegalStateException if this is called on an imported FDF
     */
    public void render(OutputStream out) throws IOException {
        if (pdf == null) {
            throw new IllegalStateException("Can't call this method on an imported FDF");
        }
        XRef xref = new XRef();
        TypedDictionary catalog = new TypedDictionary();
        catalog.setAttached();
        xref.addObject(catalog);
        TypedDictionary fdf = new TypedDictionary();
        catalog.put("FDF", fdf);
        if (javaScriptDictionary != null) {
            fdf.put("JavaScript", javaScriptDictionary);
        }
        // Both ID entries are copied from the PDF's own ID array, only when the PDF has a first
        // ID.
        if (pdf.getDocumentID(true) != null) {
            fdf.put("ID", new PdfArray(2));
            fdf.getArray("ID").add(pdf.getArray("ID").getString(0));
            fdf.getArray("ID").add(pdf.getArray("ID").getString(1));
        }
        if (getFile() != null) {
            fdf.put("F", new PDFString(getFile(), PdfEncoding.UCS));
        }
        Form form = pdf.getForm();
        PdfArray val = new PdfArray(fields.size());
        for (FormElement element : fields) {
            String value = element.getValue();
            // Fields with no value are skipped unless includeEmptyFields is set. In that case
            // checkboxes get "Off" and other fields an empty string.
            if (value == null && includeEmptyFields) {
                if (!(element instanceof FormCheckbox)) {
                    value = "";
                } else {
                    value = "Off";
                }
            }
            // Only fields that have a value at this point are converted, so fields with no value
            // stay skipped unless includeEmptyFields is set.
            if (canonicalDates && value != null) {
                value = getCanonicalDate(element);
            }
            // Fields that are not submitted are never exported, even with a value.
            if (value != null && element.isSubmitted()) {
                PdfArray arr = val;
                String name = form.getName(element);
                int d;
                // Each dotted prefix becomes a parent dictionary with a Kids array.
                // "address.street" then "address.city" share one /T (address) parent with two
                // kids. A name starting with '.' is not split.
                while ((d = name.indexOf('.'))>0) {
                    String prefix = name.substring(0,d); 
                    name = name.substring(d+1); 
                    TypedDictionary dict = null;
                    for (int i = 0; i < arr.length(); i++) {
                        dict = arr.getDictionary(i);
                        // An existing parent is matched by exact /T text, so fields under the same
                        // prefix end up under one parent dictionary.
                        if (dict.getString("T").getText(PdfEncoding.UCS).equals(prefix)) {
                            break;
                        } else {
                            dict = null;
                        }
                    }
                    if (dict == null) {
                        dict = new TypedDictionary();
                        dict.put("T", new PDFString(prefix, PdfEncoding.UCS));
                        arr.add(dict);
                        // A newly created parent gets a fresh Kids array, which becomes the array
                        // the remaining name parts are added to.
                        arr = new PdfArray(1);
                        dict.put("Kids", arr);
                    } else {
                        arr = dict.getArray("Kids");
                    }
                }
                TypedDictionary dict = new TypedDictionary();
                dict.put("T", new PDFString(name, PdfEncoding.UCS));
                if (element instanceof FormCheckbox) {
                    // Checkbox values are written as names (for example /Off), other fields as
                    // strings.
                    dict.put("V", PdfName.valueOf(value));
                } else {
                    dict.put("V", new PDFString(value, PdfEncoding.UCS));
                }
                arr.add(dict);
            }
        }
        // Fields and Annots are written only when non-empty.
        if (val.length()>0) {
            fdf.put("Fields", val);
        }
        PdfArray annots = new PdfArray(annotations.size());
        Map<Object,Object> subst = new IdentityHashMap<Object,Object>();
        List<PDFPage> pages = pdf.getPages();
        for (int i = 0; i < pages.size(); i++) {
            // Mapping every page to PLACEHOLDER before copying stops the annotation copies from
            // pulling whole pages, and everything they reach, into the FDF.
            subst.put(pages.get(i), PdfObject.PLACEHOLDER);
        }
        Queue<Object> queue = new LinkedList<Object>();
        for (PDFAnnotation annot : annotations) {
            TypedDictionary copy = (TypedDictionary)annot.deepCopy((IdentityHashMap<Object,Object>)subst);
            queue.add(copy);
            annots.add(copy);
        }
        Set<Object> objects = new HashSet<Object>();
        // Breadth-first walk over everything reachable from the copies. The objects set stops
        // cycles and repeats, and each indirect object is added to the XRef at most once.
        while (!queue.isEmpty()) {
            PdfObject o = (PdfObject)queue.remove();
            if (!objects.contains(o)) {
                objects.add(o);
                if (o.isIndirect() && xref.findEntry(o) == null) {
                    xref.addObject(o);
                }
                if (o instanceof PDFAnnotation) {
                    for (Iterator<Map.Entry<Object,Object>> i=subst.entrySet().iterator(); i.hasNext();) {
                        Map.Entry<Object,Object> e = i.next();
                        // Finds the original annotation whose copy is this object by scanning
                        // subst for an entry whose value is this copy. Its page then sets the Page
                        // entry.
                        if (e.getValue() == o) {
                            PDFPage page = ((PDFAnnotation)e.getKey()).getPage();
                            int pagenumber = page == null ? 0 : page.getPageNumber();
                            if (pagenumber != 0) {
                                ((PDFAnnotation)o).put("Page", PdfNumber.valueOf(pagenumber-1));
                            }
                        }
                    }
                }
                for (Iterator i=o.iterator();i.hasNext();) {
                    queue.add(i.next());
                }
            }
        }
        if (annots.length()>0) {
            fdf.put("Annots", annots);
        }
        
        // The second header line holds bytes above 127, marking the file as binary.
        PdfObject.writeString("%FDF-1.2\n%\u00ff\u00ff\u00ff\u00fe\n", out);
        for (Iterator i=xref.entryIterator();i.hasNext();) {
            XRef.XRefEntry e = (XRef.XRefEntry)i.next();
            int objnum = e.getObjectNumber();
            int gennum = e.getGeneration();
            PdfObject.writeString(objnum+" "+gennum+" obj\n", out);
            ((PdfObject)e.getObject()).write(xref, out);
            PdfObject.writeString("\nendobj\n", out);
        }
        // The trailer names object 1 0 as Root, so the catalog must stay the first object added to
        // this XRef.
        PdfObject.writeString("trailer\n<</Root 1 0 R>>\n%%EOF", out);
    }
    
    /**
     * Return the XFDF version of this document
     * @return the XFDF as a {@link Document}, which may be converted to an XML stream if needs be
     * @throws IllegalStateException if this is called on an imported FDF
     */
    public Document getXFDF() {
        if (pdf == null) {
            throw new IllegalStateException("Can't call this method on an imported FDF");
        }
        try {
            return XFDFConverter.convert(getFile(), fields, annotations, pdf, includeEmptyFields, includeUniqueID, canonicalDates);
        } catch(Exception e) {
            // Checked exceptions are rethrown unchecked, so callers see no IOException here.
            throw PdfObject.wrap(e);
        }
    }
    
    /**
     * Return a form field value formatted as a PDF date, ie "<tt>D:</tt>" followed
     * by as much of "<tt>yyyyMMddHHmmss</tt>" as the field's date format contains.
     * The form element should be a {@link FormText} with a {@link Event#FORMAT Format}
     * Event that has <tt>AFDate_FormatEx</tt> on it; its value is parsed using that
     * date format.
     * If the form field does not have a <tt>Format</tt> event with <tt>AFDate_FormatEx</tt>,
     * the value of the form field will be returned unmodified (this may or may not
     * be a valid date).
     * @param formElement the form element to format
     * @return the date (using PDF date format)
     */
    public static String getCanonicalDate(FormElement formElement) {
        String value = formElement.getValue();
        if (value == null) {
            // A null value becomes "Off" for checkboxes and "" otherwise, so the result is never
            // null.
            value = (formElement instanceof FormCheckbox) ? "Off" : "";
        }
        if (formElement instanceof FormText && value != null) {
            PDFAction action = formElement.getAction(Event.FORMAT);
            if (action != null) {
                String str = action.getJavaScript();
                if (str != null && str.matches("AFDate_FormatEx\\(['\"][^'\"]*['\"]\\)")) {
                    // The regex guarantees the shape AFDate_FormatEx("...") or with single quotes.
                    // Skipping 17 characters (15 for the name, then the parenthesis and the
                    // opening quote) and dropping the last 2 (quote and parenthesis) leaves the
                    // format, so AFDate_FormatEx("dd/mm/yyyy") yields dd/mm/yyyy.
                    String format = JSCoreMethods.convertDateFormat(str.substring(17,str.length()-2));
                    Date date = DateParser.parse(value, format);
                    String format2;
                    // Output precision follows the finest unit present in the converted format:
                    // 's' gives seconds, 'm' minutes, 'd' day, 'M' month, otherwise year. For
                    // example, a format of dd/MM/yyyy gives yyyyMMdd, so 21/01/2011 becomes
                    // D:20110121.
                    if (format.indexOf('s')>=0) {
                        format2 = "yyyyMMddHHmmss";
                    } else if (format.indexOf('m')>=0) {
                        format2 = "yyyyMMddHHmm";
                    } else if (format.indexOf('d')>=0) {
                        format2 = "yyyyMMdd";
                    } else if (format.indexOf('M')>=0) {
                        format2 = "yyyyMM";
                    } else {
                        format2 = "yyyy";
                    }
                    SimpleDateFormat df = new SimpleDateFormat(format2);
                    value = "D:"+df.format(date);
                }
            }
        }
        return value;
    }
    
    /**
     * Return <tt>true</tt> if this FDF has JavaScript to execute, <tt>false</tt> otherwise
     */
    public boolean willExecuteJavaScript() {
        return getJavaScript("Before")!=null || getJavaScript("After")!=null || getJavaScript("AfterPermsReady")!=null;
    }
    
    /**
     * Get the JavaScript value
     * @param name the JavaScript to get 
     * @return the JavaScript string, or null
     */
    public String getJavaScript(String name) {
        // A new FDF reads the pending dictionary set by setJavaScript, and an imported FDF reads
        // the JavaScript dictionary it was parsed with.
        TypedDictionary javaScriptDictionary = fdfDictionary == null ? this.javaScriptDictionary : fdfDictionary.getDictionary("JavaScript");
        if (javaScriptDictionary != null) {
            PdfObject obj;
            String prefix = "";
            if (name.startsWith("Doc.")) {
                int n = Integer.parseInt(name.substring(4));
                prefix = "////// BEGIN JAVASCRIPT BLOCK: "+javaScriptDictionary.getArray("Doc").getNameAt(n).getName()+"\n";
                // Doc is an array of alternating name and script entries, so "Doc.n" reads the
                // name at n and the script at n+1.
                obj = javaScriptDictionary.getArray("Doc").getResolved(n+1);                
            } else {
                obj = javaScriptDictionary.getResolved(name);
            }
            if (obj instanceof PDFString || obj instanceof PDFStream) {
                TypedDictionary action = new TypedDictionary("Action");
                action.put("S", PdfName.valueOf("JavaScript"));
                action.put("JS", obj);
                PDFAction pdfaction = PDFAction.fromObject(action, null);
                return prefix + pdfaction.getJavaScript();
            } else if (obj instanceof PdfArray && name.equals("Doc")) {
                PdfArray docarray = (PdfArray) obj;
                StringBuilder sb = new StringBuilder();
                // Steps by 2 over the name/script pairs. Each block is emitted with its BEGIN
                // JAVASCRIPT BLOCK header, which setJavaScript parses back.
                for (int i=0;i<docarray.length();i+=2) {
                    sb.append(getJavaScript("Doc."+i));
                    sb.append("\n");
                }
                return sb.toString();
            }
        }
        return null;
    }
    
    /**
     * Set a JavaScript entry in this FDF.
     * <p>The following keys are supported:
     * <ul><li><tt>Before</tt> (script to execute before merging field values)
     * <li><tt>After</tt> (script to execute after merging field values)
     * <li><tt>AfterPermsReady</tt> (script to execute after merging field values and updating permissions)
     * <li><tt>Doc</tt> (script to execute as required by zero or more actions in the PDF document)
     * </ul>
     * @param name the key to set on
     * @param value the value to set. For <tt>Doc</tt>, if this the value
     * is in the format set by {@code getJavaScript()} then the string is parsed accordingly, 
     * otherwise the entire content is assigned to the <tt>all</tt> key in the Doc array.
     */
    public void setJavaScript(String name, String value) {
        TypedDictionary javaScriptDictionary = fdfDictionary == null ? this.javaScriptDictionary : fdfDictionary.getDictionary("JavaScript");
        if (javaScriptDictionary == null) {
            // A new dictionary is kept in the field, and render() attaches it to the output.
            javaScriptDictionary = this.javaScriptDictionary = new TypedDictionary();
        }
        // Names other than these four change nothing in the dictionary.
        if (name.equals("Before") || name.equals("After") || name.equals("AfterPermsReady")) {
            if (value != null) {
                javaScriptDictionary.put(name, PDFAction.formJavaScript(value).getResolved("JS"));
            } else {
                javaScriptDictionary.remove(name);
            }
        } else if (name.equals("Doc")) {
            if (value == null) {
                javaScriptDictionary.remove(name);
            } else {
                PdfArray docarray = new PdfArray(4);
                String fragment = "////// BEGIN JAVASCRIPT BLOCK: ";
                if (value.startsWith(fragment)) {
                    do {
                        int nextfragment = value.indexOf("\n"+fragment, fragment.length());
                        if (nextfragment < 0) {
                            nextfragment = value.length();
                        } else {
                            // Points past the newline so the next block begins at its header and
                            // the preceding newline stays at the end of the current script. For
                            // example, "...BLOCK: a\nx()\n...BLOCK: b\ny()" gives [/a (x()\n) /b
                            // (y())].
                            nextfragment += 1;
                        }
                        int newline = value.indexOf('\n');
                        // The block name is the rest of the first line after the header text.
                        String name2 = value.substring(fragment.length(), newline);
                        String value2 = value.substring(newline+1, nextfragment);
                        docarray.add(PdfName.valueOf(name2));
                        docarray.add(PDFAction.formJavaScript(value2).getResolved("JS"));
                        value = value.substring(nextfragment);
                    } while (value.length()>0);
                } else {
                    // Content without a leading header becomes a single block named all.
                    docarray.add(PdfName.valueOf("all"));
                    docarray.add(PDFAction.formJavaScript(value).getResolved("JS"));
                }
                javaScriptDictionary.put("Doc", docarray);
            }
        }
    }

}
