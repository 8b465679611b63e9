/*
 * Root node of a report tree that owns the PDF being written and supplies shared resources to the
 * rest of the tree: fonts, images, pages of other PDFs, sounds, colour spaces and embedded files,
 * each cached by name or URL after its first load. Problems are reported through the SAX
 * ErrorHandler and Locator given to setErrorHandler, with a fallback to the base URL when that
 * fails. The drawing pass runs predraw, draw and then postdraw; postdraw sets the open action,
 * lets the children finish and last builds an encryption handler from values stored with setMeta.
 * Nodes register their ids here so that they can be looked up by id later.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.EmbeddedFile;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.OpenTypeFont;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFImageSet;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PDFSound;
import org.galteza.pdf2.StandardCJKFont;
import org.galteza.pdf2.StandardEncryptionHandler;
import org.galteza.pdf2.StandardFont;
import org.galteza.pdf2.Type1Font;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class Document extends Node
{
    private final PDF pdf;
    /**
     * Caches and registries: fontCache maps a lower-cased font name to four PDFFont slots, one per
     * style; imageSets and pdfResources are keyed by the URL text without its fragment; sounds is
     * keyed by URL; nodesById maps an id to its Node; metaValues holds name/value pairs;
     * colorSpaces is created lazily on first use.
     */
    private Map fontCache, nodesById, imageSets, sounds, colorSpaces, pdfResources, metaValues;
    /**
     * Static, so a single placeholder image is shared by every Document once it has been built.
     */
    private static PDFImage dummyImage;
    /**
     * Set by addKid when a Body child is accepted; null until then.
     */
    private Body body;
    /**
     * addLinkedResource merges each linked stylesheet into this one.
     */
    CSS css;
    String defaultFont;
    String defaultLanguage;
    private ErrorHandler errorHandler;
    private MetaHandler metaHandler;
    private Locator locator;
    /**
     * Null when the locator's system id is null or empty; the warning and error fallbacks read it.
     */
    private URL baseURL;
    int serial = 0;
    String layout, layoutOption;      // the viewer layout set by Meta
    int linkFieldCount;               // numbers the form fields made for links
    int pageNumberOffset;             // added to printed page numbers

    /**
     * Allocates the output PDF and every cache except colorSpaces, which getColorSpaceResource
     * fills on first use; the default font and language come from the string table.
     */
    public Document(java.util.Map atts) throws SAXException
    {
        super(atts);
        pdf = new PDF();
        fontCache = new HashMap();
        nodesById = new HashMap();
        imageSets = new HashMap();
        pdfResources = new HashMap();
        sounds = new HashMap();
        metaValues = new HashMap();
        defaultFont = (String)stringTable[12];
        defaultLanguage = (String)stringTable[11];
    }

    /**
     * A null value removes the entry, so getMeta then returns null and applyEncryption treats the
     * setting as absent.
     */
    void setMeta(String name, String value)
    {
        if(value != null)
            metaValues.put(name, value);
        else
            metaValues.remove(name);
    }

    /**
     * Returns null for a name that was never set or has been removed.
     */
    String getMeta(String name)
    {
        return (String)metaValues.get(name);
    }

    /**
     * Whether the PDF is written with structure tags: the root tag asks for it with bfo:tag.
     */
    boolean isTagged()
    {
        // Only presence is tested, so the attribute turns tagging on whatever its value.
        return getDirectAttribute("bfo:tag")!=null;
    }

    int getPageNumberOffset()
    {
        return pageNumberOffset;
    }

    /**
     * Called once the tree is complete and before it is drawn: match the stylesheet rules again
     * against every node, now that all stylesheets are read and every node has its place.
     */
    void predraw()
    {
        resetAttributes();
    }

    /**
     * Open a connection to a URL: data: and classpath: URLs and the schemes of registered
     * URLConnectionFactory objects included.
     */
    static java.net.URLConnection openConnection(MyURL url) throws java.io.IOException
    {
        return url.openConnection2();
    }

    /**
     * Load an image or, for a PDF, a canvas of its page (given as the fragment, default 1).
     */
    Object loadImage(MyURL url) throws SAXException
    {
        // A null URL yields null without any warning.
        if(url == null)
            return null;
        String type = null;
        // An IOException while asking for the content type leaves type null, so the choice below
        // then rests on the file extension alone.
        try
        {
            type = openConnection(url).getContentType();
        }
        catch(java.io.IOException e) { }
        // The path is lower-cased and cut at the fragment, so "Report.PDF#3" becomes "report.pdf"
        // and still matches the extension test.
        String path = url.toString().toLowerCase();
        if(path.indexOf('#') >= 0)
            path = path.substring(0, path.indexOf('#'));
        // Passing 1 here does not fix the page: getCanvas replaces it with a numeric fragment, so
        // "report.pdf#3" yields page 3.
        if("application/pdf".equals(type) || path.endsWith(".pdf"))
            return getCanvas(url, 1);
        return getImage(url);
    }

    /**
     * A file to embed in the PDF, read from a URL and named after its last path part.
     */
    EmbeddedFile getFileResource(MyURL url) throws SAXException
    {
        try
        {
            java.net.URLConnection con = openConnection(url);
            String name = url.toString().substring(url.toString().lastIndexOf('/')+1);
            InputStream in = con.getInputStream();
            // The stream is closed whether or not the EmbeddedFile constructor succeeds; an
            // IOException from either step becomes a warning and a null result.
            try
            {
                return new EmbeddedFile(name, in, con.getContentType());
            }
            finally
            {
                in.close();
            }
        }
        catch(java.io.IOException e)
        {
            warning(e);
            return null;
        }
    }

    public void setErrorHandler(ErrorHandler errorHandler, MetaHandler metaHandler, Locator locator)
    {
        this.errorHandler = errorHandler;
        this.metaHandler = metaHandler;
        this.locator = locator;
        // The base URL comes from the locator's system id; a malformed id is turned into an
        // unchecked Error, because this method cannot throw MalformedURLException.
        if(locator != null)
        {
            try
            {
                setBaseURL(locator.getSystemId());
            }
            catch(MalformedURLException e)
            {
                throw new Error((String)stringTable[88]+locator.getSystemId()+(String)stringTable[89]+e);
            }
        }
    }

    /**
     * Delegates with a null message, so the reported exception carries only the cause.
     */
    public final void warning(Exception e) throws SAXException
    {
        warning(null, e);
    }

    /**
     * Reports through the handler with the current locator first; if that throws anything other
     * than a SAXException, for example a NullPointerException when no handler is set, it retries
     * with a position built from the base URL at line and column 0.
     */
    public final void warning(String message) throws SAXException
    {
        try
        {
            errorHandler.warning(new SAXParseException(message, locator));
        }
        catch(SAXException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            try
            {
                errorHandler.warning(new SAXParseException(message, "", baseURL.toString(), 0, 0));
            }
            catch(SAXException e2)
            {
                throw e2;
            }
            catch(Exception e2)
            {
                System.err.println((String)stringTable[93] + message + (String)stringTable[10]);
                e2.printStackTrace();
                throw new Error();
            }
        }
    }

    /**
     * Same two-step reporting as warning(String), but the SAXParseException also carries the
     * causing exception.
     */
    public final void warning(String message, Exception e) throws SAXException
    {
        try
        {
            errorHandler.warning(new SAXParseException(message, locator, e));
        }
        catch(SAXException e2)
        {
            throw e2;
        }
        catch(Exception e2)
        {
            try
            {
                errorHandler.warning(new SAXParseException(message, "", baseURL.toString(), 0, 0, e));
            }
            catch(SAXException e3)
            {
                throw e3;
            }
            catch(Exception e3)
            {
                System.err.println((String)stringTable[8] + (message!=null ? ""+message+(String)stringTable[5] : "")+(String)stringTable[6]);
                e.printStackTrace();
                System.err.println((String)stringTable[7]);
                e3.printStackTrace();
                throw new Error();
            }
        }
    }

    public final void error(Exception e) throws SAXException
    {
        error(null, e);
    }

    /**
     * Mirrors warning(String) but calls fatalError on the handler, including in the base URL
     * fallback.
     */
    public final void error(String message) throws SAXException
    {
        try
        {
            errorHandler.fatalError(new SAXParseException(message, locator));
        }
        catch(SAXException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            try
            {
                errorHandler.fatalError(new SAXParseException(message, "", baseURL.toString(), 0, 0));
            }
            catch(SAXException e2)
            {
                throw e2;
            }
            catch(Exception e2)
            {
                System.err.println((String)stringTable[9] + message + (String)stringTable[10]);
                e2.printStackTrace();
                throw new Error();
            }
        }
    }

    /**
     * Mirrors warning(String, Exception) with fatalError; a handler that throws a SAXException
     * stops processing here.
     */
    public final void error(String message, Exception e) throws SAXException
    {
        try
        {
            errorHandler.fatalError(new SAXParseException(message, locator, e));
        }
        catch(SAXException e2)
        {
            throw e2;
        }
        catch(Exception e2)
        {
            try
            {
                errorHandler.fatalError(new SAXParseException(message, "", baseURL.toString(), 0, 0, e));
            }
            catch(SAXException e3)
            {
                throw e3;
            }
            catch(Exception e3)
            {
                System.err.println((String)stringTable[83] + (message!=null ? ""+message+(String)stringTable[5] : "")+(String)stringTable[6]);
                e.printStackTrace();
                System.err.println((String)stringTable[7]);
                e3.printStackTrace();
                throw new Error();
            }
        }
    }

    /**
     * Return the MetaHandler specified when calling setErrorHandler().
     */
    public MetaHandler getMetaHandler()
    {
        return metaHandler;
    }

    /**
     * Add a child node. Only specific child nodes are accepted, any other produces a warning
     */
    public void addKid(Node kid) throws SAXException
    {
        // Only two tags are accepted as children; any other child is reported and is not added to
        // the tree.
        if(!kid.getTag().equals(ParserHandler.secondaryTag) && !kid.getTag().equals((String)stringTable[97])) {
            document.warning(""+ParserHandler.documentTag+(String)stringTable[96]+kid.getTag()+(String)stringTable[98]+ParserHandler.secondaryTag+(String)stringTable[99]);
        } else {
            super.addKid(kid);
            // The accepted Body child is kept so that getBody can return it without searching the
            // children.
            if(kid instanceof Body)
                body = (Body)kid;
        }
    }

    /**
     * Set the base URL
     */
    public void setBaseURL(String base) throws MalformedURLException
    {
        // A null or empty base clears the base URL instead of throwing.
        baseURL = (base==null || base.equals("")) ? null : new URL(base);
    }

    /**
     * Get the base URL
     */
    public URL getBaseURL()
    {
        return baseURL;
    }

    /**
     * Get the PDF document managed by this Document.
     */
    public final PDF getPDF()
    {
        return pdf;
    }

    /**
     * Return the specified font in a particular style (0 to 3).
     */
    public PDFFont getFont(String fontName, int style) throws SAXException
    {
        // The name is lower-cased so that cache lookups ignore case; addLinkedResource stores its
        // names the same way.
        fontName = fontName.toLowerCase();
        // A slot array is created lazily only for built-in names; fonts linked by
        // addLinkedResource already have their array, and an unknown name is left without one and
        // yields null without a warning.
        if(!fontCache.containsKey(fontName))
        {
            for(int i = 0; i < fontNames.length; i++)
            {
                if(fontNames[i].equals(fontName))
                    fontCache.put(fontName, new PDFFont[4]);
            }
        }
        PDFFont[] fonts = (PDFFont[])fontCache.get(fontName);
        if(fonts == null)
            return null;
        // style indexes the four slots, so it must lie between 0 and 3. A slot that createFont
        // could not fill stays null, so each later call tries again and warns again.
        if(fonts[style] == null)
        {
            for(int i = 0; i < fontNames.length; i++)
            {
                if(fontNames[i].equals(fontName))
                {
if(debug) logDebug((String)stringTable[107]);
                    fonts[style] = createFont(fontName, style);
if(debug) logDebug((String)stringTable[102]);
                }
            }
        }
        // A linked font with no face loaded for this style also ends here, since its name is
        // usually not in fontNames.
        if(fonts[style] == null)
        {
            warning((String)stringTable[103]+fontName+""+(style==2?(String)stringTable[104]:(style==1?(String)stringTable[106]:(style==3?(String)stringTable[105]:(String)stringTable[101]))));
            return null;
        }
        return fonts[style];
    }

    /**
     * Maps a built-in name and style to a font object. Alias names are first replaced by their
     * target, and then the three style-aware families use a base number plus the style: the family
     * with base 4 returns StandardFont(6) for style 2.
     */
    private PDFFont createFont(String fontName, int style)
    {
        // These aliases appear in fontNames as well, so getFont accepts them and gets them
        // replaced here.
        if(fontName.equals((String)stringTable[52]))
            fontName = (String)stringTable[42];
        if(fontName.equals((String)stringTable[50]))
            fontName = (String)stringTable[46];
        if(fontName.equals((String)stringTable[47]) ||
           fontName.equals((String)stringTable[44]) ||
           fontName.equals((String)stringTable[43]))
            fontName = (String)stringTable[41];
        if(fontName.equals((String)stringTable[42]) && style == 0)
            return new StandardFont(4);
        if(fontName.equals((String)stringTable[42]) && style == 2)
            return new StandardFont(6);
        if(fontName.equals((String)stringTable[42]) && style == 1)
            return new StandardFont(5);
        if(fontName.equals((String)stringTable[42]) && style == 3)
            return new StandardFont(7);
        if(fontName.equals((String)stringTable[46]) && style == 0)
            return new StandardFont(0);
        if(fontName.equals((String)stringTable[46]) && style == 2)
            return new StandardFont(2);
        if(fontName.equals((String)stringTable[46]) && style == 1)
            return new StandardFont(1);
        if(fontName.equals((String)stringTable[46]) && style == 3)
            return new StandardFont(3);
        if(fontName.equals((String)stringTable[41]) && style == 0)
            return new StandardFont(8);
        if(fontName.equals((String)stringTable[41]) && style == 2)
            return new StandardFont(10);
        if(fontName.equals((String)stringTable[41]) && style == 1)
            return new StandardFont(9);
        if(fontName.equals((String)stringTable[41]) && style == 3)
            return new StandardFont(11);
        // These two names ignore the style argument, so every style slot holds its own instance of
        // the same standard font.
        if(fontName.equals((String)stringTable[40]))
            return new StandardFont(13);
        if(fontName.equals((String)stringTable[39]))
            return new StandardFont(12);
        // The CJK families pass the style through unchanged and are told apart only by the first
        // argument, 0 to 6.
        if(fontName.equals((String)stringTable[49]))
            return new StandardCJKFont(0, style);
        if(fontName.equals((String)stringTable[45]))
            return new StandardCJKFont(1, style);
        if(fontName.equals((String)stringTable[48]))
            return new StandardCJKFont(2, style);
        if(fontName.equals((String)stringTable[53]))
            return new StandardCJKFont(3, style);
        if(fontName.equals((String)stringTable[55]))
            return new StandardCJKFont(4, style);
        if(fontName.equals((String)stringTable[51]))
            return new StandardCJKFont(5, style);
        if(fontName.equals((String)stringTable[54]))
            return new StandardCJKFont(6, style);
        // Reached for a name with no match, and for a style outside 0 to 3 in the three
        // style-aware families.
        return null;
    }

    /**
     * Load a linked font or stylesheet resource described by the given attributes
     */
    public void addLinkedResource(java.util.Map atts) throws SAXException
    {
        // The type, format and URL attributes are read through string table keys; type and URL are
        // required.
        String type = (String)atts.get(stringTable[32]);
        String format = (String)atts.get(stringTable[21]);
        URL url = toURL((String)atts.get(stringTable[25]));

        InputStream in = null;
        InputStream metricsIn = null;
        String fontName = null;
        try
        {
            // A missing type or URL throws a NullPointerException with a message, which the
            // generic catch below turns into a warning naming the URL.
            if(type == null)
                throw new NullPointerException((String)stringTable[22]);
            if(url == null)
                throw new NullPointerException((String)stringTable[16]);
            // Two formats are loaded as OpenType; a third format, handled in the next branch, is
            // loaded as Type1.
            if((stringTable[24].equalsIgnoreCase(type)) && ((stringTable[20].equalsIgnoreCase(format)) || (stringTable[36].equalsIgnoreCase(format))))
            {

                fontName = (String)atts.get(stringTable[19]);
                if(fontName == null)
                    warning((String)stringTable[28]);
                PDFFont[] fonts = new PDFFont[4];
                fonts[0] = null;
                fonts[1] = null;
                fonts[2] = null;
                fonts[3] = null;
                // The slot array is cached before any face is read, so a failure part way through
                // leaves an entry whose missing faces stay null and make getFont warn.
                fontCache.put(fontName.toLowerCase(), fonts);
                // subset and embed default to true when their attribute is absent; when present, a
                // value equal to a string table entry, ignoring case, or starting with 'y' gives
                // true, so "yes" gives true and "no" gives false.
                boolean subset = atts.containsKey(stringTable[29]) ? ((stringTable[27]).equalsIgnoreCase((String)atts.get(stringTable[29])) || ((String)atts.get(stringTable[29])).toLowerCase().charAt(0) == 'y') : true;
                boolean embed  = atts.containsKey(stringTable[38]) ? ((stringTable[27]).equalsIgnoreCase((String)atts.get(stringTable[38])) || ((String)atts.get(stringTable[38])).toLowerCase().charAt(0) == 'y') : true;
                int flag = "".equals(atts.get(stringTable[33])) ? 2 : 1;
                in = url.openStream();
                // The main URL fills slot 0; the optional attributes below fill slots 2, 1 and 3,
                // the same style numbering that getFont and createFont use.
                fonts[0] = (PDFFont)new OpenTypeFont(in, flag);
                try { in.close(); } catch(Exception e) {}
                if(atts.get(stringTable[15]) != null)
                {
                    url = toURL((String)atts.get(stringTable[15]));
                    in = url.openStream();
                    fonts[2] = (PDFFont)new OpenTypeFont(in, flag);
                    try {  in.close(); } catch(Exception e) {}
                }
                if(atts.get(stringTable[23]) != null)
                {
                    url = toURL((String)atts.get(stringTable[23]));
                    in = url.openStream();
                    fonts[1] = (PDFFont)new OpenTypeFont(in, flag);
                    try {  in.close(); } catch(Exception e) {}
                }
                if(atts.get(stringTable[31]) != null)
                {
                    url = toURL((String)atts.get(stringTable[31]));
                    in = url.openStream();
                    fonts[3] = (PDFFont)new OpenTypeFont(in, flag);
                    try {  in.close(); } catch(Exception e) {}
                }

                // embed and subset are applied only after every face is loaded, and only to the
                // faces that exist.
                for(int i = 0; i < fonts.length; i++)
                {
                    if(fonts[i] != null)
                    {
                        ((OpenTypeFont)fonts[i]).setEmbed(embed);
                        ((OpenTypeFont)fonts[i]).setSubset(subset);
                    }
                }
            }
            else if((stringTable[24].equalsIgnoreCase(type)) && ((stringTable[26]).equalsIgnoreCase(format)))
            {
                fontName = (String)atts.get(stringTable[19]);
                if(fontName == null)
                    warning((String)stringTable[28]);
                PDFFont[] fonts = new PDFFont[4];
                fonts[0] = null;
                fonts[1] = null;
                fonts[2] = null;
                fonts[3] = null;
                fontCache.put(fontName.toLowerCase(), fonts);

                URL afmurl = null;
                // Re-reads the same attribute as the URL read at the top of the method.
                url = toURL((String)atts.get(stringTable[25]));
                if(atts.containsKey(stringTable[37]))
                    afmurl = toURL((String)atts.get(stringTable[37]));

                in = url.openStream();
                // The metrics file is optional; with no metrics URL, metricsIn is null.
                metricsIn = (afmurl==null) ? null:afmurl.openStream();
                fonts[0] = (PDFFont)new Type1Font(in, metricsIn);
                // in.close() comes first so the font stream is closed even when metricsIn is null
                // and its close() throws into the empty catch.
                try {  in.close(); metricsIn.close(); } catch(Exception e) {}
                if(atts.get(stringTable[15]) != null)
                {
                    url = toURL((String)atts.get(stringTable[15]));
                    afmurl = null;
                    // Each extra face has its own optional metrics attribute, read through a
                    // different string table key.
                    if(atts.containsKey(stringTable[14]))
                        afmurl = toURL((String)atts.get(stringTable[14]));
                    in = url.openStream();
                    metricsIn = (afmurl==null) ? (InputStream)null:afmurl.openStream();
                    fonts[2] = (PDFFont)new Type1Font(in, metricsIn);
                    try {   in.close(); metricsIn.close(); } catch(Exception e) {}
                }
                if(atts.get(stringTable[23]) != null)
                {
                    url = toURL((String)atts.get(stringTable[23]));
                    afmurl = null;
                    if(atts.containsKey(stringTable[35]))
                        afmurl = toURL((String)atts.get(stringTable[35]));
                    in = url.openStream();
                    metricsIn = (afmurl==null) ? (InputStream)null:afmurl.openStream();
                    fonts[1] = (PDFFont)new Type1Font(in, metricsIn);
                    try {  in.close(); metricsIn.close(); } catch(Exception e) {}
                }
                if(atts.get(stringTable[31]) != null)
                {
                    url = toURL((String)atts.get(stringTable[31]));
                    afmurl = null;
                    if(atts.containsKey(stringTable[17]))
                        afmurl = toURL((String)atts.get(stringTable[17]));
                    in = url.openStream();
                    metricsIn = (afmurl==null) ? (InputStream)null:afmurl.openStream();
                    fonts[3] = (PDFFont)new Type1Font(in, metricsIn);
                    try {   in.close(); metricsIn.close(); } catch(Exception e) {}
                }
            }
            else if(stringTable[24].equalsIgnoreCase(type))
            {
                warning((String)stringTable[30]+format+"");
            }
            else if(stringTable[34].equalsIgnoreCase(type))
            {
                // The stylesheet is parsed into a separate CSS object and then merged, so a parse
                // that throws never reaches the merge.
                CSS tempcss = new CSS();
                tempcss.parse(url);
                css.merge(tempcss);
            }
        }
        catch(SAXException e)
        {
            // A SAXException from a warning raised inside the try is reported once more; if the
            // handler rethrows it, it leaves this method.
            warning(e);
        }
        catch(Exception e)
        {
            warning((String)stringTable[18]+url+"", e);
        }
        finally
        {
            // Closes whichever streams were opened last; close() on null or on a stream that is
            // already closed only lands in the empty catches.
            try {  in.close(); } catch(Exception e) {}
            try {  metricsIn.close(); } catch(Exception e) {}
        }
    }

    /**
     * Return a canvas holding a page of the PDF at the given URL
     */
    public PDFCanvas getCanvas(MyURL url, int page) throws SAXException
    {
        // A numeric fragment replaces the page argument, and the fragment plus its '#' is cut from
        // the cache key: "a.pdf#3" gives key "a.pdf" and page 3. A non-numeric fragment is
        // reported and the page argument is kept.
        String ref = url.getFragment();
        String urlkey = url.toString();
        if(ref != null)
        {
            urlkey = urlkey.substring(0, urlkey.lastIndexOf(ref)-1);
            try
            {
                page = Integer.parseInt(ref);
            }
            catch(NumberFormatException e)
            {
                warning((String)stringTable[3]+ref+(String)stringTable[2]+urlkey);
            }
        }

        // Every page of one file shares a single parsed PDF; a load failure is reported and
        // nothing is cached, so the next call tries again.
        if(!pdfResources.containsKey(urlkey))
        {
            InputStream in = null;
            try
            {
                in = openConnection(url).getInputStream();
                PDFReader reader = new PDFReader(in);
                PDF pdf = new PDF(reader);
                pdfResources.put(urlkey, pdf);
            }
            catch(Exception e)
            {
                warning((String)stringTable[1]+url+"", e);
            }
            finally
            {
                try { in.close(); } catch(Exception e) {}
            }
        }
        // This local pdf is the loaded source file, not the field holding the PDF being written.
        PDF pdf = (PDF)pdfResources.get(urlkey);
        if(pdf == null)
            return null;
        // The page is taken modulo the page count, so in a five-page file page 7 gives index 1,
        // the second page, and page 5 gives index 4.
        PDFCanvas image = new PDFCanvas(pdf.getPage((page-1)%pdf.getNumberOfPages()));
        image.flush();
        return image;
    }

    /**
     * Return a ColorSpace for the given name, which is either one of the predefined names
     * or a URL for an ICC profile
     */
    public ColorSpace getColorSpaceResource(String profile) throws SAXException
    {
        // The predefined names are registered on first use; two names share the same sRGB space
        // that Color.red uses.
        if(colorSpaces == null)
        {
            colorSpaces = new HashMap();
            colorSpaces.put((String)stringTable[85], Color.red.getColorSpace());
            colorSpaces.put((String)stringTable[84], Color.red.getColorSpace());
            colorSpaces.put((String)stringTable[86], CMYKColorSpace.getInstance());
            // If the platform cannot provide the gray space, that name is simply not registered
            // and is later treated as a profile URL.
            try
            {
                colorSpaces.put((String)stringTable[87], ColorSpace.getInstance(ColorSpace.CS_GRAY));
            }
            catch(Throwable t) { }
        }
        // Any name not yet known is treated as a URL to an ICC profile, loaded once and cached
        // under the given string.
        if(colorSpaces.containsKey(profile) == false)
        {
            try
            {
                ICC_ColorSpace space = new ICC_ColorSpace(ICC_Profile.getInstance(toURL(profile).openStream()));
                colorSpaces.put(profile, space);
            }
            catch(Exception e)
            {
                warning(e);
            }
        }
        return (ColorSpace)colorSpaces.get(profile);
    }

    /**
     * Return an image from the image file at the given URL
     */
    public PDFImage getImage(MyURL url) throws SAXException
    {
        String ref = url.getFragment();
        String urlkey = url.toString();
        // Pages count from 1 and a fragment of 0 is also treated as 1, so "scan.tif#2" looks in
        // the set keyed "scan.tif" and reads image index 1.
        int page = 1;
        if(ref != null)
        {
            urlkey = urlkey.substring(0, urlkey.lastIndexOf(ref)-1);
            try
            {
                page = Integer.parseInt(ref);
                if(page == 0)
                    page = 1;
            }
            catch(NumberFormatException e)
            {
                warning((String)stringTable[3]+ref+(String)stringTable[2]+urlkey);
            }
        }

        // The decoded image set is cached per file, so different fragments of one URL share a
        // single decode; a failed load is reported and not cached.
        if(!imageSets.containsKey(urlkey))
        {
            InputStream in = null;
            try
            {
                in = openConnection(url).getInputStream();
                PDFImageSet images = new PDFImageSet(in);
                imageSets.put(urlkey, images);
            }
            catch(Exception e)
            {
                warning((String)stringTable[91]+url+"", e);
            }
            finally
            {
                try { in.close(); } catch(Exception e) {}
            }
        }

        PDFImage image = null;
        try
        {
            image = (PDFImage)((PDFImageSet)(imageSets.get(urlkey))).getImage((page-1));
        }
        catch(Exception e)
        {
            warning((String)stringTable[90]+page+(String)stringTable[92]+url+"", e);
        }
        return image;
    }

    /**
     * Return a dummy image suitable for placing where an image can't be found
     */
    public PDFImage getDummyImage()
    {
        // Built once from a resource bundled with the program; a failure there is an InternalError
        // rather than a warning.
        if(dummyImage == null)
        {
            try
            {
                InputStream in = ParserHandler.getResourceFromJar((String)stringTable[94]);
                dummyImage = new PDFImage(in);
                dummyImage.close();
            }
            catch(Exception e)
            {
                throw new InternalError((String)stringTable[95]+e);
            }
        }
        return dummyImage;
    }

    /**
     * Return a PDFSound object from the URL specified
     */
    public PDFSound getSoundResource(URL url) throws SAXException
    {
        // Cached by URL; a failed load is reported and not cached, so null is returned and the
        // next call loads again.
        if(!sounds.containsKey(url))
        {
            InputStream in = null;
            try
            {
                in = url.openStream();
                PDFSound sound = new PDFSound(in);
                sounds.put(url, sound);
            }
            catch(Exception e)
            {
                warning((String)stringTable[100]+url+"", e);
            }
            finally
            {
                try { in.close(); } catch(Exception e) {}
            }
        }
        return (PDFSound)sounds.get(url);
    }

    /**
     * Register an XML ID in use on the page
     */
    public void registerID(String id, Node node)
    {
        // Null ids and one reserved value are ignored; registering an id again replaces the
        // earlier node, so getNodeByID returns the last one registered.
        if(id == null || id.equals((String)stringTable[4]))
            return;
        nodesById.put(id, node);
    }

    /**
     * Lookup the Node corresponding to the given id, or
     * return null
     */
    public Node getNodeByID(String id)
    {
        return (Node)nodesById.get(id);
    }

    /**
     * Draw this document
     */
    public void draw() throws SAXException
    {
if(debug) logDebug((String)stringTable[0]);
        super.draw();
    }

    /**
     * Builds an encryption handler from the meta values and installs it on the PDF. Nothing
     * happens unless a user password, an owner password or an allow list is set; an encryption
     * value on its own does not trigger it.
     */
    private void applyEncryption()
    {
        String userPassword = document.getMeta((String)stringTable[77]);
        String encryption = document.getMeta((String)stringTable[66]);
        String ownerPassword = document.getMeta((String)stringTable[65]);
        String allow = document.getMeta((String)stringTable[67]);

        if(userPassword != null || ownerPassword != null || allow != null) 
        {
            StandardEncryptionHandler sch = new StandardEncryptionHandler();
            if(userPassword != null)
                sch.setUserPassword(userPassword);
            if(ownerPassword != null)
                sch.setOwnerPassword(ownerPassword);

            // A missing allow list or encryption value is treated as empty, so the tokenizer and
            // indexOf below never see null.
            if(allow == null)
                allow = "";
            if(encryption == null)
                encryption = "";

            String allowentry;
            StringTokenizer st;

            // One token in the encryption value selects the permission set passed to
            // setAcrobat6Level; without it, the four flags passed to setAcrobat3Level are used.
            if(encryption.indexOf((String)stringTable[73]) >= 0)
            {
                int ver = 0;
                int prn = 0;
                int acc = 0;
                boolean encryptmetadata = (true);
                st = new StringTokenizer(allow, (String)stringTable[79], false);
                while(st.hasMoreTokens())
                {
                    // Tokens are lower-cased and interned so that == can compare them with the
                    // table entries, which fromKeyedChars also interns.
                    allowentry = (st.nextToken().toLowerCase()).intern();
                    // The two tests guarded by ver==0 and prn==0 do not lower a value an earlier
                    // token already set; every other match assigns outright, so the last matching
                    // token wins.
                    if(allowentry == (String)stringTable[69] && ver==0) ver = 4;
                    if(allowentry == (String)stringTable[75]) ver = 2052;
                    if(allowentry == (String)stringTable[80] && prn==0) prn = 512;
                    if(allowentry == (String)stringTable[64]) prn = 528;
                    // These four tokens OR bits into acc, so two of them give 0x400|0x20 = 0x420;
                    // a later token that assigns acc directly, such as the one setting 256,
                    // discards the collected bits.
                    if(allowentry == (String)stringTable[70]) acc |= 0x400;
                    if(allowentry == (String)stringTable[57]) acc |= 0x100;
                    if(allowentry == (String)stringTable[71]) acc |= 0x20;
                    if(allowentry == (String)stringTable[61]) acc |= 8;
                    if(allowentry == (String)stringTable[74]) ver = 0;
                    if(allowentry == (String)stringTable[68]) ver = 4;
                    if(allowentry == (String)stringTable[78]) ver = 2052;
                    if(allowentry == (String)stringTable[82]) ver = 2052;
                    if(allowentry == (String)stringTable[59]) prn = 0;
                    if(allowentry == (String)stringTable[81]) prn = 512;
                    if(allowentry == (String)stringTable[60]) prn = 528;
                    if(allowentry == (String)stringTable[56]) acc = 0;
                    if(allowentry == (String)stringTable[76]) acc = 1024;
                    if(allowentry == (String)stringTable[63]) acc = 256;
                    if(allowentry == (String)stringTable[72]) acc = 288;
                    if(allowentry == (String)stringTable[62]) acc = 296;
                    // Metadata is encrypted unless one token in the list turns it off.
                    if(allowentry == (String)stringTable[58]) encryptmetadata = false;
                }
                sch.setAcrobat6Level(ver, prn, acc, encryptmetadata);
            }
            else
            {
                boolean print    = false;
                boolean copy     = false;
                boolean modify   = false;
                boolean annotate = false;
                st = new StringTokenizer(allow, (String)stringTable[79], false);
                while(st.hasMoreTokens())
                {
                    allowentry = (st.nextToken().toLowerCase()).intern();
                    if(allowentry == (String)stringTable[69]) print = true;
                    if(allowentry == (String)stringTable[71]) copy = true;
                    if(allowentry == (String)stringTable[61]) modify = true;
                    if(allowentry == (String)stringTable[64]) annotate = true;
                    if(allowentry == (String)stringTable[68]) print = true;
                    if(allowentry == (String)stringTable[78]) print = true;
                    if(allowentry == (String)stringTable[82]) print = true;
                    if(allowentry == (String)stringTable[60]) annotate = true;
                    // One token allows both modify and copy while another allows copy and clears
                    // modify, so for modify the later of the two in the list wins.
                    if(allowentry == (String)stringTable[62]) { modify = true;copy = true; }
                    if(allowentry == (String)stringTable[72]) { modify = false; copy = true; }
                }
                sch.setAcrobat3Level(print, copy, annotate, modify);
            }

            // The handler is installed even when the allow list is empty, in which case every
            // permission stays at its default of off or 0.
            getPDF().setEncryptionHandler(sch);
        }
    }

    /**
     * Set the ONLOAD action, finish drawing the document and then apply encryption
     */
    public void postdraw() throws SAXException
    {
if(debug) logDebug((String)stringTable[13]);
        // The open action is set from the ONLOAD attribute before the children finish, and
        // encryption is applied last of all.
        getPDF().setAction(Event.OPEN, Action.parse(getStringAttribute(Atts.ONLOAD), this));
        super.postdraw();
        applyEncryption();
    }

    /**
     * Get the child node corresponding to the Body tag
     */
    public Body getBody()
    {
        return body;
    }

    /**
     * Allow an arbitrary XMP file to be attached to this PDF file
     */
    public void setXMP(String data)
    {
        // Each call replaces any XMP data set before.
        pdf.setMetaData(data);
    }

    /**
     * Add <b>command</b> to the end of the Document's javascript
     */
    public void addJavascript(String command)
    {
        // The first command is stored as it is; later commands are joined with a newline, so "a()"
        // and then "b()" give "a()\nb()".
        String js = pdf.getJavaScript();
        js = (js==null) ? command : (js+"\n"+command);
        pdf.setJavaScript(js);
    }

// Decoding of the string table
private static char[] toKeyedChars(String s) {
    char[] chars = s.toCharArray();
    if(chars.length < 2)
        chars[0] ^= 0x6a;
    return chars;
}

/**
 * XORs each character with a key that repeats every five positions and interns the result, so
 * table entries can be compared with == against other interned strings.
 */
private static String fromKeyedChars(char[] chars) {
    for(int i = 0, j = chars.length; i < j; i++) {
        chars[i] ^= ((char)(i%5==0 ? 0x76 : (i%5==1 ? 0x54 : (i%5==2 ? 0x5e : (i%5==3 ? 0x23 : 0x6a)))));
    }
    return new String(chars).intern();
}
/**
 * Built during class initialisation; all string table lookups in this class index into it.
 */
private static String[] stringTable = new String[] {
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars("")),
    fromKeyedChars(toKeyedChars(""))
};

    /**
     * Lists the 17 built-in names that getFont accepts without a linked resource, alias names
     * included. It must come after stringTable, because static fields are initialised in textual
     * order and it reads table entries.
     */
    private static final String[] fontNames = new String[] {
        (String)stringTable[42], (String)stringTable[46], (String)stringTable[41],
        (String)stringTable[39], (String)stringTable[40],
        (String)stringTable[49], (String)stringTable[45], (String)stringTable[48],
        (String)stringTable[53], (String)stringTable[55], (String)stringTable[51],
        (String)stringTable[54], (String)stringTable[50], (String)stringTable[52],
        (String)stringTable[47], (String)stringTable[44], (String)stringTable[43]
    };


}
