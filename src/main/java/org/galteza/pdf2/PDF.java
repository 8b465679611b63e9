package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.log.BFOLogger;

/**
 * A PDF document. The document is its own trailer dictionary: it holds the catalog (/Root),
 * the document information (/Info), the file identifier (/ID) and, when encrypted, /Encrypt,
 * and it owns the {@link XRef} that numbers its indirect objects. {@link #render} writes it.
 */
public class PDF extends TypedDictionary {

    private static final PropertyManager PROPERTIES = new PropertyManager();

    /** The logger of the pdf2 package */
    static final BFOLogger LOGGER = BFOLogger.getLogger("org.galteza.pdf2");

    /** The version of this library */
    static final String VERSION = "2.0";

    /** The feature version of the Java runtime, for example 25 */
    static final int javaVersion = Runtime.version().feature();

    /** Above 0 when the "debug" property is set; extra checks and messages are made */
    static final int debugLevel = getPropertyManager().getProperty("debug") != null ? 1 : 0;

    private static volatile ExecutorService executor;
    private static volatile String licenseKey;

    private final XRef xref;
    private OutputProfile profile;
    private EncryptionHandler encryptionHandler;
    private Locale locale;
    private final Map<String, Object> options = new LinkedHashMap<String, Object>();

    /**
     * Create a new, empty document
     */
    public PDF() {
        xref = new XRef();
        xref.setDocument(this);
        setDocument(this);
        profile = (OutputProfile) OutputProfile.Default.clone();
        TypedDictionary catalog = new TypedDictionary("Catalog");
        catalog.markIndirect();
        TypedDictionary pages = new TypedDictionary("Pages");
        pages.markIndirect();
        pages.put("Kids", new PdfArray(4));
        pages.put("Count", PdfNumber.valueOf(0));
        catalog.put("Pages", pages);
        put("Root", catalog);
        locale = Locale.getDefault();
    }

    //------------------------------------------------------------------------------------
    // Reading an existing file (the members PDFReader and the signature classes use)

    /**
     * Create a document from an existing file read by the reader. The file's objects become
     * this document's and its catalog, information and ID its own; the signatures in its form
     * can be verified against the file as read. Rendering writes the whole file again,
     * unencrypted unless an EncryptionHandler is set.
     */
    public PDF(PDFReader reader) throws IOException {
        xref = reader.getXref();
        xref.setDocument(this);
        setDocument(this);
        profile = (OutputProfile) OutputProfile.Default.clone();
        locale = Locale.getDefault();
        TypedDictionary trailer = xref.getTrailer();
        for (String key : new String[] { "Root", "Info", "ID" }) {
            if (trailer.containsKey(key)) {
                put(key, trailer.get(key));
            }
        }
        TypedDictionary catalog = getTrailerDictionary("Root");
        try {
            if (catalog != null && catalog.containsKey("AcroForm")) {
                // The fields read become the form's elements, bound to their widgets
                Form form = getForm();
                form.fixElementTree();
                int[] revisions = reader.getRevisionEnds();
                for (Object fe : form.getElements().values()) {
                    ((FormElement) fe).attachToForm(form);
                    ((FormElement) fe).bindAnnotations();
                    for (Object widget : ((FormElement) fe).getAnnotations()) {
                        ((WidgetAnnotation) widget).loadStyles();
                    }
                    if (fe instanceof FormSignature) {
                        ((FormSignature) fe).setSignedStream(reader.getInputStream(), revisions);
                    }
                }
            }
        } finally {
            reader.closeSource();
        }
    }

    /**
     * Return the signature of the form that is to be signed when the document is written, or
     * null if there is none
     */
    private FormSignature getPendingSignature() {
        TypedDictionary catalog = getTrailerDictionary("Root");
        PdfObject form = catalog == null ? null : catalog.getResolved("AcroForm");
        List<?> pending = form instanceof Form ? ((Form) form).getSignatureFields() : null;
        return pending == null ? null : (FormSignature) pending.get(0);
    }

    @Override
    PDF getDocument() {
        return this;
    }

    XRef getXRef() {
        return xref;
    }

    //------------------------------------------------------------------------------------
    // Static

    /**
     * Return the configuration properties: each is read from the system property of the same
     * name prefixed with "org.galteza.pdf."
     */
    static PropertyManager getPropertyManager() {
        return PROPERTIES;
    }

    /** Log a warning with a message code */
    static void warning(String code, String message) {
        LOGGER.warning(code, message);
    }

    /** Return true if debug messages of the category are logged */
    static boolean isDebugEnabled(String category) {
        return LOGGER.isDebug(category);
    }

    /**
     * Return the ExecutorService that runs background tasks: daemon threads, as many as
     * the tasks need.
     */
    static ExecutorService getExecutor() {
        ExecutorService e = executor;
        if (e == null) {
            synchronized (PDF.class) {
                if ((e = executor) == null) {
                    executor = e = Executors.newCachedThreadPool(new ThreadFactory() {
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "pdf-task");
                            t.setDaemon(true);
                            return t;
                        }
                    });
                }
            }
        }
        return e;
    }

    /** Return true: the library can be used */
    static boolean isAvailable() {
        return true;
    }

    /** Return true: interactive forms are handled */
    static boolean isFormsEnabled() {
        return true;
    }

    /**
     * Parse a language tag such as "en-GB" or "en_GB" into a Locale.
     *
     * @param strict if true, return null for a tag that isn't well-formed; if false, take what
     * can be read from it
     * @return the Locale, or null if there is none
     */
    static Locale parseLocale(String tag, boolean strict) {
        if (tag == null || tag.isEmpty()) {
            return null;
        }
        tag = tag.replace('_', '-');
        if (strict) {
            try {
                return new Locale.Builder().setLanguageTag(tag).build();
            } catch (java.util.IllformedLocaleException e) {
                return null;
            }
        }
        Locale l = Locale.forLanguageTag(tag);
        return l.getLanguage().isEmpty() ? null : l;
    }

    /**
     * Set the license key. The key is kept as it is given.
     */
    public static void setLicenseKey(String key) {
        licenseKey = key;
    }

    //------------------------------------------------------------------------------------
    // Profile and encryption

    /** Return the profile of what this document may use and was found to use */
    public OutputProfile getOutputProfile() {
        return profile;
    }

    /** Set the profile; a read-only profile is copied first, so features can be recorded */
    public void setOutputProfile(OutputProfile profile) {
        this.profile = (OutputProfile) profile.clone();
    }

    /** Encrypt the document with the handler when it's written, or don't encrypt if null */
    public void setEncryptionHandler(EncryptionHandler handler) {
        if (encryptionHandler != null) {
            encryptionHandler.setOwner(null);
            remove("Encrypt");
        }
        if (handler != null) {
            handler.setOwner(this);
        }
        encryptionHandler = handler;
    }

    //------------------------------------------------------------------------------------
    // Catalog, info, options

    /** Return the dictionary at the key of the trailer, for example "Root" for the catalog */
    TypedDictionary getTrailerDictionary(String key) {
        return getDictionary(key);
    }

    public Locale getLocale() {
        return locale;
    }

    /** Set the locale: the catalog's /Lang follows it */
    public void setLocale(Locale locale) {
        this.locale = locale;
        TypedDictionary catalog = getTrailerDictionary("Root");
        if (locale == null) {
            catalog.remove("Lang");
        } else {
            catalog.put("Lang", new PDFString(locale.toLanguageTag()));
        }
    }

    /**
     * Set a document information value, for example "Title" or "Author". Dates and Calendars
     * are stored as PDF dates, anything else as text; null removes the key.
     */
    public void setInfo(String key, Object value) {
        TypedDictionary info = getDictionary("Info");
        if (info == null) {
            if (value == null) {
                return;
            }
            info = new TypedDictionary();
            info.markIndirect();
            put("Info", info);
        }
        if (value == null) {
            info.remove(key);
        } else if (value instanceof Date) {
            info.put(key, new PDFString((Date) value));
        } else if (value instanceof Calendar) {
            info.put(key, new PDFString((Calendar) value));
        } else {
            info.put(key, new PDFString(value.toString()));
        }
    }

    /**
     * Return the document information as a Map: text values as Strings, dates (keys ending in
     * "Date") as Calendars, names as Strings. Changing the Map doesn't change the document.
     */
    public Map<String, Object> getInfo() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        TypedDictionary info = getDictionary("Info");
        if (info != null) {
            for (Iterator<Map.Entry<String, PdfObject>> i = info.entryIterator(); i.hasNext();) {
                Map.Entry<String, PdfObject> e = i.next();
                PdfObject v = e.getValue();
                if (v instanceof PDFReference) {
                    v = ((PDFReference) v).resolve();
                }
                Object value = v;
                if (v instanceof PDFString) {
                    String s = ((PDFString) v).getText();
                    Calendar c = e.getKey().endsWith("Date") ? PDFString.parseDate(s) : null;
                    value = c != null ? c : s;
                } else if (v instanceof PdfName) {
                    value = ((PdfName) v).getName();
                }
                map.put(e.getKey(), value);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Set how a viewer shows the document: the catalog's /PageLayout (for example "OneColumn")
     * and /PageMode (for example "UseOutlines"). Null removes the entry.
     */
    public void setLayout(String layout, String mode) {
        TypedDictionary catalog = getTrailerDictionary("Root");
        catalog.put("PageLayout", layout == null ? null : PdfName.valueOf(layout));
        catalog.put("PageMode", mode == null ? null : PdfName.valueOf(mode));
    }

    /** Set the document's XMP metadata, held by the catalog, or remove it if the value is null */
    @Override
    public void setMetaData(String xmp) {
        getTrailerDictionary("Root").setMetaData(xmp);
    }

    /** Set a viewer preference, for example "HideToolbar", in the catalog's /ViewerPreferences */
    public void setViewerPreference(String key, boolean value) {
        getTrailerDictionary("Root").getOrCreateDictionary("ViewerPreferences").put(key, PdfBoolean.valueOf(value));
    }

    /**
     * Return how far a page of a document that is still loading has loaded, or null if it has
     * loaded or the document isn't loaded in stages.
     *
     * @param page the page index, or -1 for the whole file
     */
    public LoadState getLoadState(int page) {
        LinearizedPageTable table = xref.getEncryption();
        return table == null ? null : table.getLoadState(page);
    }

    /** Return an option set with {@link #setOption}, or null */
    public Object getOption(String key) {
        return options.get(key);
    }

    /** Set an option of this document, or remove it if the value is null */
    public void setOption(String key, Object value) {
        if (value == null) {
            options.remove(key);
        } else {
            options.put(key, value);
        }
    }

    /**
     * Return the first (or second) part of the file identifier as a hex String, or null if
     * the document has none yet
     */
    public String getDocumentID(boolean first) {
        PdfArray id = getArray("ID");
        if (id == null || id.length() < 2) {
            return null;
        }
        byte[] b = id.getString(first ? 0 : 1).getBytes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append((char) HEX_DIGITS[(b[i] >> 4) & 0xF]).append((char) HEX_DIGITS[b[i] & 0xF]);
        }
        return sb.toString();
    }

    //------------------------------------------------------------------------------------
    // Pages

    /** Return the number of pages, as the page tree gives it */
    public int getNumberOfPages() {
        TypedDictionary pages = getTrailerDictionary("Root").getDictionary("Pages");
        PdfNumber n = pages == null ? null : pages.getNumber("Count");
        return n == null ? 0 : n.intValue();
    }

    /** Return the pages in order, read from the page tree. The List can't be changed */
    public List<PDFPage> getPages() {
        List<PDFPage> list = new ArrayList<PDFPage>();
        TypedDictionary pages = getTrailerDictionary("Root").getDictionary("Pages");
        if (pages != null) {
            collectPages(pages, list, new HashSet<PdfObject>());
        }
        return Collections.unmodifiableList(list);
    }

    private static void collectPages(TypedDictionary node, List<PDFPage> list, Set<PdfObject> seen) {
        if (!seen.add(node)) {
            return;
        }
        PdfArray kids = node.getArray("Kids");
        if (kids == null) {
            return;
        }
        for (int i = 0; i < kids.length(); i++) {
            PdfObject kid = kids.getResolved(i);
            if (kid instanceof PDFPage) {
                list.add((PDFPage) kid);
            } else if (kid instanceof TypedDictionary) {
                collectPages((TypedDictionary) kid, list, seen);
            }
        }
    }

    /** Return the page at the index, counting from 0 */
    public PDFPage getPage(int index) {
        return getPages().get(index);
    }

    /** Return the interactive form, adding an empty one to the catalog first if there is none */
    public Form getForm() {
        TypedDictionary catalog = getTrailerDictionary("Root");
        PdfObject o = catalog.getResolved("AcroForm");
        if (o instanceof Form) {
            return (Form) o;
        }
        Form form = new Form();
        form.markIndirect();
        if (o instanceof TypedDictionary) {
            form.putAll((TypedDictionary) o);
            xref.replaceObject(o, form);
        }
        catalog.put("AcroForm", form);
        return form;
    }

    //------------------------------------------------------------------------------------
    // Writing

    /**
     * Write the document. The profile chooses the form of the file: linearized if it requires
     * {@link OutputProfile.Feature#Linearized}, with cross-reference and object streams if it
     * requires {@link OutputProfile.Feature#XRefStream}, plain otherwise. The stream is flushed
     * but not closed (a linearized file closes it).
     */
    public void render(OutputStream out) throws IOException {
        FormSignature signature = getPendingSignature();
        if (signature != null) {
            // Written once to find where the signature goes, then copied with it filled in. The
            // copy reads the first file more than once, so it's kept in memory
            Cache.Entry entry = new Cache(Integer.MAX_VALUE).newEntry(65536);
            OutputStream eo = entry.getOutputStream();
            renderFile(eo);
            eo.close();
            signature.writeSignedStream(entry, out);
            out.flush();
            return;
        }
        renderFile(out);
    }

    private void renderFile(OutputStream out) throws IOException {
        boolean linearize = profile.isRequired(OutputProfile.Feature.Linearized);
        boolean compress = profile.isRequired(OutputProfile.Feature.XRefStream);
        if (compress) {
            profile.addFeature(OutputProfile.Feature.XRefStream);
        }
        if (!containsKey("ID")) {
            byte[] id = newFileId();
            PdfArray a = new PdfArray(2);
            PDFString s1 = new PDFString(id), s2 = new PDFString(id.clone());
            s1.setBinary(true);
            s2.setBinary(true);
            a.add(s1);
            a.add(s2);
            put("ID", a);
        }
        EncryptionHandler eh = encryptionHandler;
        if (eh != null) {
            if (profile.isDenied(OutputProfile.Feature.Encryption)) {
                throw new ProfileComplianceException("Encryption is denied by the profile", OutputProfile.Feature.Encryption, false);
            }
            eh.setFileId(getArray("ID").getString(0).getBytes());
            eh.prepareToEncrypt();
            eh.declareFeatures(profile);
            put("Encrypt", eh.getEncryptDictionary());
        }
        preparePages();
        writeInteractive();
        prepareObjects();
        Set<PdfObject> written = registerObjects();
        int version = profile.getVersion(4);
        CountingOutputStream cout = new CountingOutputStream(out);
        try {
            xref.write2(this, version, cout, eh, false, compress, linearize);
            cout.flush();
        } finally {
            if (eh != null) {
                eh.finishedEncrypt();
            }
        }
        PdfObject form = getTrailerDictionary("Root").getResolved("AcroForm");
        if (form instanceof Form) {
            for (Object fe : ((Form) form).getElements().values()) {
                ((FormElement) fe).unmerge();
            }
        }
        xref.releaseEntries();
        for (PdfObject o : written) {
            o.setModified(false);
        }
    }

    /**
     * Give every indirect object reachable from the trailer an entry in the XRef, and mark the
     * entries to write: all of them for a new file, the changed ones for a file read from a
     * source. Return the objects reached.
     */
    private Set<PdfObject> registerObjects() {
        Set<PdfObject> visited = new LinkedHashSet<PdfObject>();
        Set<PDFPage> pages = new HashSet<PDFPage>();
        xref.collectReachable(this, visited, pages);
        boolean fromSource = xref.getSource() != null;
        for (PdfObject o : visited) {
            if (o == this || !o.isIndirect()) {
                continue;
            }
            XRef.XRefEntry e = xref.findEntry(o);
            if (e == null) {
                e = xref.addObject(o);
                e.setDirty(true);
            } else if (!fromSource || o.isModified()) {
                e.setDirty(true);
            }
        }
        return visited;
    }

    /** Let every dictionary to be written bring its entries up to date (fonts, forms, outlines) */
    private void prepareObjects() {
        Set<PdfObject> reached = new LinkedHashSet<PdfObject>();
        xref.collectReachable(this, reached, new HashSet<PDFPage>());
        for (PdfObject o : reached) {
            if (o != this && o instanceof TypedDictionary) {
                ((TypedDictionary) o).prepareForWrite();
            }
            for (Iterator<PdfObject> i = o.valueIterator(); i.hasNext();) {
                PdfObject v = i.next();
                if (!v.isIndirect() && v instanceof TypedDictionary) {
                    ((TypedDictionary) v).prepareForWrite();
                }
            }
        }
    }

    private static byte[] newFileId() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(asciiBytes(Long.toString(System.nanoTime()) + System.identityHashCode(md)));
            byte[] r = new byte[16];
            new SecureRandom().nextBytes(r);
            md.update(r);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "{\"type\":\"pdf\",\"objects\":" + xref.getTotalCount() + "}";
    }

    /**
     * The configuration properties, read from system properties prefixed with
     * "org.galteza.pdf.".
     */
    static final class PropertyManager {
        private PropertyManager() {
        }

        String getProperty(String key) {
            return BFOLogger.getConfigProperty("org.galteza.pdf." + key);
        }
    }

    //------------------------------------------------------------------------------------
    // JavaScript

    private JSEngine jsEngine;

    /** Set the engine that runs the scripts of this document; JSEngine sets it on Doc/Open */
    void setJSEngine(JSEngine engine) {
        jsEngine = engine;
    }

    /**
     * Return the document-level JavaScript, the scripts of the catalog's JavaScript name tree
     * joined by newlines in the order of the tree, or null if there are none
     */
    public String getJavaScript() {
        TypedDictionary names = getTrailerDictionary("Root").getDictionary("Names");
        StringBuilder sb = new StringBuilder();
        appendJavaScript(names == null ? null : names.getDictionary("JavaScript"), sb, new HashSet<PdfObject>());
        return sb.length() == 0 ? null : sb.substring(1);
    }

    /**
     * Set the document-level JavaScript: the catalog's JavaScript name tree is replaced by one
     * entry that runs the script, or removed if the script is null
     */
    public void setJavaScript(String javascript) {
        TypedDictionary names = getTrailerDictionary("Root").getOrCreateDictionary("Names");
        names.remove("JavaScript");
        if (javascript != null) {
            TypedDictionary action = new TypedDictionary("Action");
            action.put("S", PdfName.valueOf("JavaScript"));
            action.put("JS", new PDFString(javascript.replace('\n', '\r')));
            PdfArray a = names.getOrCreateDictionary("JavaScript").getOrCreateArray("Names", 2);
            a.add(new PDFString("JavaScript"));
            a.add(action);
        }
    }

    private static void appendJavaScript(TypedDictionary node, StringBuilder sb, Set<PdfObject> seen) {
        if (node == null || !seen.add(node)) {
            return;
        }
        PdfArray kids = node.getArray("Kids"), names = node.getArray("Names");
        for (int i = 0; kids != null && i < kids.length(); i++) {
            if (kids.getResolved(i) instanceof TypedDictionary) {
                appendJavaScript((TypedDictionary) kids.getResolved(i), sb, seen);
            }
        }
        for (int i = 1; names != null && i < names.length(); i += 2) {
            PdfObject action = names.getResolved(i);
            PdfObject js = action instanceof PdfDictionary ? ((PdfDictionary) action).getResolved("JS") : null;
            if (js instanceof PDFString) {
                sb.append('\n').append(((PDFString) js).getText().replace('\r', '\n'));
            } else if (js instanceof PDFStream) {
                try {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    copyStream(((PDFStream) js).getInputStream(), out);
                    sb.append('\n').append(PDFString.decodeText(out.toByteArray(), 0, out.size()).replace('\r', '\n'));
                } catch (IOException e) {
                    throw wrap(e);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------
    // Interactive features: document actions, named destinations, bookmarks, embedded files
    // and optional content layers

    private ActionMap namedActions;
    private LayerList layers;

    /**
     * Return the action run when the document event occurs, or null. {@link Event#OPEN} is the
     * catalog's open action; the close, save and print events are its additional actions.
     */
    public PDFAction getAction(Event event) {
        TypedDictionary catalog = getTrailerDictionary("Root");
        String code = Event.getActionCode(event);
        // The open action is the catalog's OpenAction entry, the others are in its AA dictionary
        TypedDictionary aa = event == Event.OPEN ? catalog : catalog.getDictionary("AA");
        PdfObject o = code == null || aa == null ? null : aa.getResolved(code);
        return o == null ? null : PDFAction.fromObject(o, this);
    }

    /**
     * Set the action to run when the document event occurs, or remove it if action is null.
     * @throws IllegalArgumentException if the event is not a document event
     */
    public void setAction(Event event, PDFAction action) {
        String code = Event.getActionCode(event);
        if (code == null) {
            throw new IllegalArgumentException("Not a document event: " + event);
        }
        TypedDictionary catalog = getTrailerDictionary("Root");
        if (event == Event.OPEN) {
            catalog.put(code, action);
        } else if (action != null) {
            catalog.getOrCreateDictionary("AA").put(code, action);
        } else if (catalog.getDictionary("AA") != null) {
            catalog.getDictionary("AA").remove(code);
        }
    }

    /**
     * Return the named destinations of the document: a live map from name to the go-to action
     * for it, written as the catalog's Dests name tree.
     */
    public Map<String, PDFAction> getNamedActions() {
        if (namedActions == null) {
            Map<String, PDFAction> map = new java.util.TreeMap<String, PDFAction>();
            namedActions = new ActionMap(this, map);
            TypedDictionary names = getTrailerDictionary("Root").getDictionary("Names");
            readNameTree(names == null ? null : names.getDictionary("Dests"), map, new HashSet<PdfObject>());
        }
        return namedActions;
    }

    // Read the destinations of a name tree node and the nodes below it into the map
    private void readNameTree(TypedDictionary node, Map<String, PDFAction> map, Set<PdfObject> seen) {
        if (node == null || !seen.add(node)) {
            return;
        }
        PdfArray a = node.getArray("Names");
        for (int i = 0; a != null && i + 1 < a.length(); i += 2) {
            PdfObject key = a.getResolved(i), value = a.getResolved(i + 1);
            if (value instanceof TypedDictionary && !(value instanceof PDFAction) && ((TypedDictionary) value).getArray("D") != null) {
                value = ((TypedDictionary) value).getArray("D");   // a destination dictionary
            }
            if (key instanceof PDFString && value != null) {
                map.put(((PDFString) key).getText(), PDFAction.fromObject(value, this));
            }
        }
        PdfArray kids = node.getArray("Kids");
        for (int i = 0; kids != null && i < kids.length(); i++) {
            readNameTree(kids.getDictionary(i), map, seen);
        }
    }

    /**
     * Return the top-level bookmarks of the document outline, as a live list of
     * {@link PDFBookmark}s.
     */
    public List<PDFBookmark> getBookmarks() {
        TypedDictionary catalog = getTrailerDictionary("Root");
        PdfObject o = catalog.getResolved("Outlines");
        PDFBookmark root;
        if (o instanceof PDFBookmark) {
            root = (PDFBookmark) o;
        } else if (o instanceof TypedDictionary) {
            root = toBookmark((TypedDictionary) o, new HashSet<PdfObject>());
            root.setOpen(true);
            catalog.put("Outlines", root);
        } else {
            root = new PDFBookmark();
            root.markIndirect();
            root.setOpen(true);
            catalog.put("Outlines", root);
        }
        return root.getBookmarks();
    }

    /**
     * Turn an outline item read from a file, and the items below it, into PDFBookmarks that take
     * their places
     */
    private PDFBookmark toBookmark(TypedDictionary dict, Set<PdfObject> seen) {
        PDFBookmark b = new PDFBookmark();
        b.putAll(dict);
        b.markIndirect();
        xref.replaceObject(dict, b);
        PDFBookmark prev = null;
        for (PdfObject o = dict.getResolved("First"); o instanceof TypedDictionary && seen.add(o); o = ((TypedDictionary) o).getResolved("Next")) {
            PDFBookmark kid = toBookmark((TypedDictionary) o, seen);
            if (prev == null) {
                b.put("First", kid);
            } else {
                prev.put("Next", kid);
            }
            prev = kid;
        }
        if (prev != null) {
            prev.remove("Next");
        }
        b.linkChildren();
        return b;
    }

    /**
     * Return the files embedded in the document, by name: a live map over the catalog's
     * EmbeddedFiles name tree.
     */
    public Map<String, EmbeddedFile> getEmbeddedFiles() {
        return new java.util.AbstractMap<String, EmbeddedFile>() {
            // the flat Names array of the name tree, made when the first file is added
            private PdfArray names(boolean create) {
                TypedDictionary catalog = getTrailerDictionary("Root");
                if (create) {
                    return catalog.getOrCreateDictionary("Names").getOrCreateDictionary("EmbeddedFiles").getOrCreateArray("Names", 4);
                }
                TypedDictionary n = catalog.getDictionary("Names");
                TypedDictionary ef = n == null ? null : n.getDictionary("EmbeddedFiles");
                PdfArray a = ef == null ? null : ef.getArray("Names");
                return a == null ? new PdfArray(0) : a;
            }
            public Set<Map.Entry<String, EmbeddedFile>> entrySet() {
                return new java.util.AbstractSet<Map.Entry<String, EmbeddedFile>>() {
                    public int size() {
                        return names(false).length() / 2;
                    }
                    public Iterator<Map.Entry<String, EmbeddedFile>> iterator() {
                        final PdfArray a = names(false);
                        return new Iterator<Map.Entry<String, EmbeddedFile>>() {
                            private int next;
                            public boolean hasNext() {
                                return next + 1 < a.length();
                            }
                            public Map.Entry<String, EmbeddedFile> next() {
                                if (!hasNext()) {
                                    throw new java.util.NoSuchElementException();
                                }
                                PdfObject v = a.getResolved(next + 1);
                                Map.Entry<String, EmbeddedFile> e = new java.util.AbstractMap.SimpleImmutableEntry<String, EmbeddedFile>(a.getString(next).getText(), v instanceof EmbeddedFile ? (EmbeddedFile) v : null);
                                next += 2;
                                return e;
                            }
                            public void remove() {
                                next -= 2;
                                a.remove2(next);
                                a.remove2(next);
                            }
                        };
                    }
                };
            }
            public EmbeddedFile put(String name, EmbeddedFile file) {
                // the names of a name tree are kept in order
                PdfArray a = names(true);
                file.markIndirect();
                int i = 0;
                while (i + 1 < a.length() && a.getString(i).getText().compareTo(name) < 0) {
                    i += 2;
                }
                if (i + 1 < a.length() && a.getString(i).getText().equals(name)) {
                    PdfObject old = a.set(i + 1, file);
                    return old instanceof EmbeddedFile ? (EmbeddedFile) old : null;
                }
                a.insert(i, new PDFString(name));
                a.insert(i + 1, file);
                return null;
            }
        };
    }

    /**
     * Return the optional content layers of the document, in the order the default
     * configuration lists them. Their enabled and locked states are read from that
     * configuration the first time.
     */
    public List<OptionalContentLayer> getOptionalContentLayers() {
        if (layers == null) {
            LayerList list = new LayerList(this);
            TypedDictionary ocp = getTrailerDictionary("Root").getDictionary("OCProperties");
            PdfArray ocgs = ocp == null ? null : ocp.getArray("OCGs");
            TypedDictionary config = ocp == null ? null : ocp.getDictionary("D");
            for (int i = 0; ocgs != null && i < ocgs.length(); i++) {
                PdfObject o = ocgs.getResolved(i);
                if (o instanceof TypedDictionary && !(o instanceof OptionalContentLayer)) {
                    // a layer read from a file: the layer object takes its place
                    OptionalContentLayer layer = new OptionalContentLayer((TypedDictionary) o);
                    layer.markIndirect();
                    xref.replaceObject(o, layer);
                    ocgs.set(i, layer);
                    o = layer;
                }
                if (o instanceof OptionalContentLayer) {
                    OptionalContentLayer layer = (OptionalContentLayer) o;
                    list.add(layer);
                    if (config != null) {
                        PdfArray off = config.getArray("OFF"), locked = config.getArray("Locked");
                        layer.setEnabled(off == null || !off.contains(layer));
                        layer.setLocked(locked != null && locked.contains(layer));
                    }
                }
            }
            PdfArray rbgroups = config == null ? null : config.getArray("RBGroups");
            for (int i = 0; rbgroups != null && i < rbgroups.length(); i++) {
                PdfArray group = rbgroups.getArray(i);
                List<OptionalContentLayer> members = new ArrayList<OptionalContentLayer>();
                for (int j = 0; group != null && j < group.length(); j++) {
                    if (group.getResolved(j) instanceof OptionalContentLayer) {
                        members.add((OptionalContentLayer) group.getResolved(j));
                    }
                }
                if (members.size() > 1) {
                    members.get(0).setExclusions(members);
                }
            }
            layers = list;
        }
        return layers;
    }

    /**
     * Forget the layers read by {@link #getOptionalContentLayers}, so the next call reads them
     * again from the catalog.
     */
    void invalidateLayers() {
        layers = null;
    }

    /**
     * Store the optional content layers and their states in the catalog's OCProperties, before
     * the document is written.
     */
    void writeOptionalContent() {
        if (layers == null || layers.isEmpty()) {
            return;
        }
        PdfArray ocgs = new PdfArray(layers.size()), off = new PdfArray(0), locked = new PdfArray(0), rbgroups = new PdfArray(0);
        PdfArray order = orderLayers(layers, ocgs, new HashSet<OptionalContentLayer>());
        List<Set<OptionalContentLayer>> groups = new ArrayList<Set<OptionalContentLayer>>();
        for (int i = 0; i < ocgs.length(); i++) {
            OptionalContentLayer layer = (OptionalContentLayer) ocgs.get(i);
            if (!layer.isEnabled()) {
                off.add(layer);
            }
            if (layer.isLocked()) {
                locked.add(layer);
            }
            // a radio-button group is written once, in the order the layers are listed
            Set<OptionalContentLayer> group = new HashSet<OptionalContentLayer>(layer.getExclusions());
            boolean known = group.size() < 2;
            for (Set<OptionalContentLayer> g : groups) {
                known |= g.containsAll(group);
            }
            if (!known) {
                groups.add(group);
                PdfArray a = new PdfArray(group.size());
                for (int j = 0; j < ocgs.length(); j++) {
                    if (group.contains(ocgs.get(j))) {
                        a.add(ocgs.get(j));
                    }
                }
                rbgroups.add(a);
            }
        }
        TypedDictionary ocp = getTrailerDictionary("Root").getOrCreateDictionary("OCProperties");
        ocp.put("OCGs", ocgs);
        TypedDictionary config = ocp.getOrCreateDictionary("D");
        config.put("Order", order);
        config.put("OFF", off.isEmpty() ? null : off);
        config.put("Locked", locked.isEmpty() ? null : locked);
        config.put("RBGroups", rbgroups.isEmpty() ? null : rbgroups);
    }

    // The Order array of the layers: each layer, followed by an array of its child layers if it
    // has any. Every layer met is also added to ocgs.
    private PdfArray orderLayers(List<OptionalContentLayer> list, PdfArray ocgs, Set<OptionalContentLayer> seen) {
        PdfArray order = new PdfArray(list.size());
        for (OptionalContentLayer layer : list) {
            if (!seen.add(layer)) {
                continue;
            }
            layer.prepareForPages(xref, null);
            layer.markIndirect();
            ocgs.add(layer);
            order.add(layer);
            if (!layer.getOptionalContentLayers().isEmpty()) {
                order.add(orderLayers(layer.getOptionalContentLayers(), ocgs, seen));
            }
        }
        return order;
    }

    /**
     * Store the named destinations and the outline links in the catalog, before the document is
     * written.
     */
    void writeInteractive() {
        writeOptionalContent();
        if (namedActions != null) {
            PdfArray a = new PdfArray(namedActions.size() * 2);
            for (Map.Entry<String, PDFAction> e : new java.util.TreeMap<String, PDFAction>(namedActions).entrySet()) {
                a.add(new PDFString(e.getKey()));
                a.add(e.getValue());
            }
            getTrailerDictionary("Root").getOrCreateDictionary("Names").getOrCreateDictionary("Dests").put("Names", a);
        }
        PdfObject outlines = getTrailerDictionary("Root").getResolved("Outlines");
        if (outlines instanceof PDFBookmark) {
            ((PDFBookmark) outlines).prepareForWrite();
        }
        // The form's field tree and default fonts, then each field's appearances
        PdfObject form = getTrailerDictionary("Root").getResolved("AcroForm");
        if (form instanceof Form) {
            ((Form) form).updateFields();
            ((Form) form).updateFonts();
            for (Object fe : ((Form) form).getElements().values()) {
                ((FormElement) fe).removeInvalidAnnotations();
            }
        }
    }

    // Members the drawing classes call (PDFPage, PDFCanvas, PDFStyle)

    private final Map<TypedDictionary, PDFFont> fontCache = new IdentityHashMap<TypedDictionary, PDFFont>();

    /** Return the fonts made from the font dictionaries of this document, by dictionary */
    Map<TypedDictionary, PDFFont> getFontCache() {
        return fontCache;
    }

    /**
     * Add a new page at the end of the document and return it.
     * @param size the page size, as for {@link PDFPage#PDFPage(String)}
     */
    public PDFPage newPage(String size) {
        PDFPage page = new PDFPage(size);
        addPage(page);
        return page;
    }

    /** Add a new page of the given width and height in points at the end of the document and return it */
    public PDFPage newPage(int width, int height) {
        PDFPage page = new PDFPage(width, height);
        addPage(page);
        return page;
    }

    /**
     * Tidy the pages before writing: drop the popups an earlier write listed, drop empty content
     * streams, link them to the page tree and ready their annotations
     */
    private void preparePages() {
        for (PDFPage page : getPages()) {
            page.removeStaleAnnotations();
            page.sanitize();
        }
    }

    private void addPage(PDFPage page) {
        TypedDictionary pages = getTrailerDictionary("Root").getDictionary("Pages");
        page.put("Parent", pages);
        pages.getArray("Kids").add(page);
        pages.put("Count", PdfNumber.valueOf(getNumberOfPages() + 1));
    }
}
