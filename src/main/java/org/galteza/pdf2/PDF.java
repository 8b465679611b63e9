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

    public EncryptionHandler getEncryptionHandler() {
        return encryptionHandler;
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
        registerObjects();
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
        xref.releaseEntries();
    }

    /**
     * Give every indirect object reachable from the trailer an entry in the XRef, and mark the
     * entries to write: all of them for a new file, the changed ones for a file read from a
     * source.
     */
    private void registerObjects() {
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
    // Members the drawing classes call (PDFPage, PDFCanvas, PDFStyle)

    private final Map<TypedDictionary, PDFFont> fontCache = new IdentityHashMap<TypedDictionary, PDFFont>();

    /**
     * Return true unless interactive forms are turned off with the "forms" property set to
     * "false". With forms off, widget annotations are left off the pages.
     */
    static boolean isFormsEnabled() {
        return !"false".equals(getPropertyManager().getProperty("forms"));
    }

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

    /** Tidy the pages before writing: drop empty content streams, link them to the page tree */
    private void preparePages() {
        for (PDFPage page : getPages()) {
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
