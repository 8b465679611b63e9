package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * An object to represent an "action" in a PDF Document - either a hyperlink, a javascript,
 * formfield submission, etc.
 *
 */
public final class PDFAction extends TypedDictionary {

    /**
     * Used as the second argument to {@link #formSubmit}, specifies that the submitted
     * data should be sent as an HTTP POST.
     */
    public static final int METHOD_HTTP_POST = 4;

    /**
     * Used as the second argument to {@link #formSubmit}, specifies that the submitted
     * data should be as the "coordinates on a HTML mapped image", as defined in the PDF specification,
     * sent back as an HTTP POST.
     */
     public static final int METHOD_HTTP_IMAGEMAP_POST = METHOD_HTTP_POST | 1<<4;

    /**
     * Used as the second argument to {@link #formSubmit}, specifies that the submitted
     * data should be in FDF format.
     */
   public static final int METHOD_FDF = 0x00;

    /**
     * Used as the second argument to {@link #formSubmit}, specifies that the submitted
     * data should be in the Adobe-specific XFDF format.
     */
    public static final int METHOD_XML = 1<<5;

    /**
     * Used as the second argument to {@link #formSubmit}, specifies that the submitted
     * data should include the Annotations in the submitted form
     */
    public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 1<<7;

    /**
     * Used as the second argument to {@link #formSubmit}, specifies that the submitted
     * data should include the Annotations added or modified by this user
     * in the submitted form
     */
    public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 1<<7|1<<10;

    /**
     * Used as the second argument to {@link #formSubmit}, specifies that the submitted
     * data should be the full PDF.
     */
    public static final int METHOD_PDF = 1<<8;

    static final PDFAction UNKNOWN_ACTION;

    PDFAction() {
        super(strings[1]);
    }

    PDFAction(PdfArray arr) {
        super(strings[1]);
        put("", new PdfName(strings[22]));
        put("", arr);
    }

    private PDFAction(String type) {
        super(strings[1]);
        put("", new PdfName(type));
    }

    /**
     * Create a new Action that will open the specified Page
     * @param page The page to open
     */
    public static PDFAction goTo(PDFPage page) {
        return goTo(page, Float.NaN, Float.NaN, Float.NaN);
    }

    /**
     * Create a new Action that will open the specified Page at the specified content position
     * @param page The page to open
     * @param left The horizontal position, measured in points from the left, to display at the left of the screen. The value Float.NaN means "leave this position unchanged".
     * @param top The vertical position, measured in points from the top, to display at the top of the screen. The value Float.NaN means "leave this position unchanged".
     * @param zoom The zoom factor to be set. The value Float.NaN means "leave this position unchanged".
     */
    public static PDFAction goTo(PDFPage page, float left, float top, float zoom) {
        PdfArray param = new PdfArray(5);
        param.add(page);
        param.add(new PdfName(strings[37]));
        if (Float.isNaN(left)) {
            param.add(PdfObject.NULL);
        } else {
            param.add(new PdfNumber(left));
        }
        if (Float.isNaN(top))  {
            param.add(PdfObject.NULL);
        } else {
            param.add(new PdfNumber(top));
        }
        if (Float.isNaN(zoom)) {
            param.add(PdfObject.NULL);
        } else {
            param.add(new PdfNumber(zoom));
        }
        return new PDFAction(param);
    }

    /**
     * Create a new Action that will open the specified Page
     * @param page The page to open
     */
    public static PDFAction goToFit(PDFPage page) {
        PdfArray param = new PdfArray(2);
        param.add(page);
        param.add(new PdfName(strings[12]));
        return new PDFAction(param);
    }

    /**
     * Create a new Action that will open the specified Page at the specified vertical position
     * @param page The page to open
     * @param top The vertical position, measured in points from the top, to display at the top of the screen.
     */
    public static PDFAction goToFitWidth(PDFPage page, float top) {
        PdfArray param = new PdfArray(3);
        param.add(page);
        param.add(new PdfName(strings[5]));
        param.add(new PdfNumber(top));
        return new PDFAction(param);
    }

    /**
     * Create a new Action that will open the specified Page at the specified horizontal position
     * @param page The page to open
     * @param left The horizontal position, measured in points from the left, to display at the left of the screen.
     */
    public static PDFAction goToFitHeight(PDFPage page, float left) {
        PdfArray param = new PdfArray(3);
        param.add(page);
        param.add(new PdfName(strings[43]));
        param.add(new PdfNumber(left));
        return new PDFAction(param);
    }

    /**
     * Create a new Action that will open the specified Page fitted so that the specified
     * rectangle fills the visible page as much as possible
     * @param page The page to open
     * @param left the left edge of the rectangle to fit
     * @param bottom the bottom edge of the rectangle to fit
     * @param width the width of the rectangle to fit
     * @param height the height of the rectangle to fit
     */
    public static PDFAction goToFitRectangle(PDFPage page, float left, float bottom, float width, float height) {
        PdfArray param = new PdfArray(6);
        param.add(page);
        param.add(new PdfName(strings[9]));
        param.add(new PdfNumber(left));
        param.add(new PdfNumber(bottom));
        param.add(new PdfNumber(left + width));
        param.add(new PdfNumber(bottom + height));
        return new PDFAction(param);
    }

    /**
     * Create a new Action that will open the specified URL in the browser. By default
     * this will navigate the current window.
     * @param url The URL to open
     */
    public static PDFAction goToURL(URL url) {
        return goToURL(url, false);
    }

    /**
     * Create a new Action that will open the specified URL in the browser
     * @param url The URL to open
     * @param newWindow if true, open the URL in a new window rather than the current window
     */
    public static PDFAction goToURL(URL url, boolean newWindow) {
        PDFAction action = new PDFAction(strings[16]);
        action.put(strings[16], new PDFString(url.toString(), TextEncoding.PDFDocEncoding));
        if (newWindow) {
            action.put(strings[21], PdfBoolean.TRUE);
        }
        return action;
    }

    /**
     * Create a new Action that will play the specified sound
     * @param sound the sound to play
     */
    public static PDFAction playSound(PDFSound sound) {
        return playSound(sound, 100, false, false);
    }
    
    /**
     * Create a new Action that will play the specified sound
     * @param sound the sound to play
     * @param volume the volume to play it as, as a percentage of its "natural" volume, from 0 to 100.
     * @param synchronous If true, pause all other PDFActions from executing while the sound is played, analogous to an
     * alert panel
     * @param repeat if true, repeat the sound indefinitely.
     */
    public static PDFAction playSound(PDFSound sound, int volume, boolean synchronous, boolean repeat) {
        PDFAction action = new PDFAction(strings[20]);
        action.put(strings[20], sound);
        if (volume > 100) {
            volume = 100;
        }
        if (volume < 0) {
            volume = 0;
        }
        action.put(strings[17], new PdfNumber(volume / 100f));
        if (synchronous) {
            action.put(strings[19], PdfBoolean.TRUE);
        }
        if (repeat) {
            action.put(strings[18], PdfBoolean.TRUE);
        }
        return action;
    }

    /**
     * Create a new Action that triggers a named event, such as "NextPage".
     * @param name The name of the event to trigger
     */
    public static PDFAction named(String name) {
        PDFAction action = new PDFAction(strings[0]);
        action.put("", new PdfName(name));
        return action;
    }

    /**
     * Create a new Action that will set the specified <tt>WidgetAnnotation</tt>
     * visible on the current page
     * @param widget the <tt>WidgetAnnotation</tt> to show
     */
    public static PDFAction showWidget(WidgetAnnotation widget) {
        return createWidgetAction(widget, true);
    }

    /**
     * Create a new Action that will set the specified <tt>WidgetAnnotation</tt>
     * invisible on the current page
     * @param widget the <tt>WidgetAnnotation</tt> to hide
     */
    public static PDFAction hideWidget(WidgetAnnotation widget) {
        return createWidgetAction(widget, false);
    }

    private static PDFAction createWidgetAction(WidgetAnnotation widget, boolean show) {
        PDFAction action = new PDFAction(strings[40]);
        action.put("", widget);
        action.put("", show ? PdfBoolean.FALSE : PdfBoolean.TRUE);
        return action;
    }

    /**
     * Create a new Action that will submit the form data to the specified
     * URL. 
     * @param url The URL to submit the form to.
     * @param method The method of submission, can be OR-combination of the following: <tt>METHOD_HTTP_POST, METHOD_HTTP_IMAGEMAP_POST, METHOD_FDF,
     * METHOD_XML, METHOD_FDF_WITH_ALL_ANNOTATIONS, METHOD_FDF_WITH_MY_ANNOTATIONS</tt> or <tt>METHOD_PDF</tt>
     */
    public static PDFAction formSubmit(String url, int method) {
        PDFAction action = new PDFAction(strings[8]);
        // Append a suffix to the URL for these submission methods, unless it is already there
        if ((method == METHOD_FDF || method == METHOD_FDF_WITH_ALL_ANNOTATIONS || method == METHOD_FDF_WITH_MY_ANNOTATIONS) && !url.endsWith(strings[7])) {
			url = url + strings[7];
        }
        TypedDictionary dict = new TypedDictionary(strings[3]);
        dict.put(strings[2], new PdfName(strings[3]));
        dict.put("", new PDFString(url, TextEncoding.PDFDocEncoding));
        action.put("", dict);
        action.put(strings[6], new PdfNumber(method));
        return action;
    }

    /**
     * Create a new Action that will reset the form to defaults
     */
    public static PDFAction formReset() {
        return new PDFAction(strings[41]);
    }

    /**
     * Create a new Action that import form data from the specified URL
     * @param url The URL to import form data from.
     */
    public static PDFAction formImportData(String url) {
        PDFAction action = new PDFAction(strings[4]);
        TypedDictionary dict = new TypedDictionary(strings[3]);
        dict.put(strings[2], new PdfName(strings[3]));
        dict.put("", new PDFString(url, TextEncoding.PDFDocEncoding));
        action.put("", dict);
        return action;
    }

    /**
     * Create a new Action that will execute the specified Javascript.
     * @param javascript The script to execute
     */
    public static PDFAction formJavaScript(String javascript) {
        PDFAction action = new PDFAction(strings[27]);
        if (javascript.length()<100) {
            action.put(strings[10], new PDFString(javascript.replace('\n','\r'), TextEncoding.PDFDocEncoding));
        } else {
            PDFStream stream = new PDFStream();
            stream.setData(PdfObject.asciiBytes(javascript.replace('\n','\r')));
            try { stream.compress(); } catch (java.io.IOException e) { throw PdfObject.wrap(e); }
            action.put(strings[10], stream);
        }
        return action;
    }

    /**
     * Specify the next action to trigger after this one has completed. By default, actions do not have
     * a next action.
     * @param next The next action to trigger, or null to define no action
     */
    public void setNext(PDFAction next) {
        if (next == null) {
            remove(strings[44]);
        } else {
            put(strings[44], next);
        }
    }

    /**
     * Return the next action to trigger after this one has completed. By default, actions do not have
     * a next action.
     * @return the next action to trigger, or null if this action has no next action
     */
    public PDFAction getNext() {
        return (PDFAction)getDictionary(strings[44]);
    }

    /**
     * Return the type of this action. To find details of the action, use {@link #getAnnotation},
     * {@link #getJavaScript}, {@link #getURL} or {@link #getGoToCoordinates} as appropriate.
     * @return the type of this action
     */
    public String getType() {
        String type = getName("").stringValue();
        if (type == strings[22]) {
            if (getDestinationArray()!=null) {
                type = getDestinationArray().getNameAt(1).stringValue();
            } else {
                put("", new PdfName(strings[0]));
                put("", new PdfName(strings[30]));
            }
        }
        if (type == strings[37]) {
            type = strings[22];
        } else if (type == strings[43] || type == strings[23]) {
            type = strings[42];
        } else if (type == strings[5] || type == strings[35]) {
            type = strings[33];
        } else if (type == strings[12] || type == strings[26]) {
            type = strings[31];
        } else if (type == strings[9]) {
            type = strings[36];
        } else if (type == strings[16]) {
            type = strings[3];
        } else if (type == strings[41]) {
            type = strings[24];
        } else if (type == strings[8]) {
            type = strings[38];
        } else if (type == strings[4]) {
            type = strings[32];
        } else if (type == strings[27]) {
            type = strings[29];
        } else if (type == strings[40]) {
            PdfBoolean vis = getBoolean("");
            if (vis == null || vis.toString().equals(strings[25]))
                type = strings[39];
            else
                type = strings[34];
        } else if (type==strings[0]) {
            type = strings[28] + getName("").stringValue();
        }
        return type;
    }


    /**
     * Return the destination page for this action, if applicable.
     * @return the destination page for this action, if applicable, or null if not
     * @see #getType
     */
    public PDFPage getPage() {
        PDFPage page = null;
        try {
            page = (PDFPage)getDestinationArray().getDictionary(0);
        } catch (Exception e) {
        }
        return page;
    }

    /**
     * Return the sound played by this action, if applicable.
     * @return the sound played by this action, or null if not a sound action
     * @see #getType
     */
    public PDFSound getSound() {
        return (PDFSound)getStream(strings[20]);
    }

    /**
     * Return the annotation affected by this action, if applicable and only if
     * this is an action that hides or shows an annotation.
     * @return the annotation affected by this action, or null if not a Hide action
     * @see #getType
     */
    public WidgetAnnotation getAnnotation() {
        String type = getType();
        if (type.equals(strings[39]) || type.equals(strings[34])) {
            PdfObject obj = getResolved("");
            if (obj instanceof PdfArray) {
                obj = ((PdfArray)obj).get(0);
            }
            return (WidgetAnnotation)obj;
        }
        return null;
    }

    /**
     * Return the Javascript to run when this action is executed.
     * @return the Javascript to run when this action is executed, or null if not a
     * Javascript action
     * @see #getType
     */
    public String getJavaScript() {
        PdfObject obj = getResolved(strings[10]);
        if (obj == null)
            return null;
        if (obj instanceof PDFString || obj instanceof PDFStream) {
            if (obj instanceof PDFStream) {
                try {
                    SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
                    InputStream in = ((PDFStream)obj).getInputStream();
                    PdfObject.copyStream(in, out, new byte[1024]);
                    in.close();
                    obj = new PDFString(out.getUnderlyingByteArray());
                } catch (IOException e) {
                    throw new IllegalArgumentException(strings[11]+e);
                }
            }
            return ((PDFString)obj).getText(TextEncoding.UTF16).replace('\r','\n');
        }
        return null;
    }

    /**
     * Return the URL to be opened or submitted to for this action, if applicable.
     * @return the URL to be opened or submitted to for this action, or null if there is no
     * URL associated with it
     * @see #getType
     */
    public String getURL() {
        String str = null;
        try {
            str = getString(strings[16]).getText(TextEncoding.PDFDocEncoding);
        } catch (Exception e) {
            try {
                str = getDictionary("").getString("").getText(TextEncoding.PDFDocEncoding);
            } catch (Exception e2) {
            }
        }
        return str;
    }

    /**
     * Return the method used to submit form data for this action, if applicable.
     * @return the method used to submit form data, or <tt>-1</tt> if it cannot be read
     * @see #getType
     */
    public int getFormSubmitMethod() {
        int flags = -1;
        try {
            flags = (getNumber(strings[6])).intValue()&0x5bc;
        } catch (ClassCastException e) {
        }
        return flags;
    }

    /**
     * Return the set of coordinate elements used by GoTo-type actions.
     *
     * @return
     *  the coordinate values that follow the destination type, with <tt>Float.NaN</tt>
     *  for each value that is not specified, or an empty array if this action has
     *  no destination.
     */
    public float[] getGoToCoordinates() {
        PdfArray arr = getDestinationArray();
        float[] out = new float[0];
        if (arr != null) {
            out = new float[arr.length()-2];
            for (int j=2;j<arr.length();j++) {
                if (arr.get(j) instanceof PdfNumber) {
                    out[j-2] = arr.getNumber(j).floatValue();
                } else {
                    out[j-2] = Float.NaN;
                }
            }
        }
        // With three values, an unset zoom following a set position is reported as 0
        if (out.length==3 && Float.isNaN(out[2]) && !Float.isNaN(out[0])) {
            out[2] = 0f;
        }
        return out;
    }

    // Returns the destination array, resolving a named destination through the document's named actions
    private final PdfArray getDestinationArray() {
        if (getName("").stringValue().equals(strings[45])) {
            return null;
        }
        PdfObject dest = getResolved("");
        if (dest == null)
            return null;
        if (dest instanceof PdfArray)
            return (PdfArray)dest;
        String name = null;
        if (dest instanceof PDFString)
            name = ((PDFString)dest).getText(TextEncoding.PDFDocEncoding);
        else if (dest instanceof PdfName)
            name = ((PdfName)dest).stringValue();
        PDFAction action = (PDFAction)getDocument().getNamedActions().get(name);
        return (action==null) ? null : action.getArray("");
    }

    /**
     * Check this action against the profile of the page it is placed on, which must not deny
     * actions.
     * @param context the object to name in the exception, such as the document
     * @throws ProfileComplianceException if the profile denies actions
     */
    void checkProfile(Object context, OutputProfile profile) {
        if (profile.isDenied(OutputProfile.Feature.Actions)) {
            throw new ProfileComplianceException("Actions are denied by the profile of " + context, OutputProfile.Feature.Actions, false);
        }
    }

    static final PDFAction fromObject(PdfObject obj, PDF pdf) {
        if (obj == null || obj instanceof PDFAction) {
            return (PDFAction)obj;
        } else if (obj instanceof PdfArray) {
            return new PDFAction((PdfArray)obj);
        } else if (obj instanceof TypedDictionary && ((TypedDictionary)obj).containsKey("")) {
            PDFAction action = new PDFAction(((TypedDictionary)obj).getName("").stringValue());
            action.putAll((TypedDictionary)obj);
            return action;
        } else if (obj instanceof PdfName || obj instanceof PDFString) {
            String name = (obj instanceof PdfName) ? ((PdfName)obj).stringValue() : ((PDFString)obj).getText(TextEncoding.UTF16);
            Map dests = pdf.getNamedActions();
            PDFAction dd = (PDFAction)dests.get(name);
            if (dd == null) {
                PDF.warning(strings[13], strings[14]+name+"");
                dd = UNKNOWN_ACTION;
                dests.put(name, dd);
            }
            return dd;
        }
        throw new IllegalArgumentException(strings[15]+obj+"");
    }

    // Encoded string constants, decoded when the class is loaded
    private static String strings[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    static {
        UNKNOWN_ACTION = named(decodeString(decodeChars("")));
    }

    private static char[] decodeChars(String s) {
        char[] buf = s.toCharArray();
        if (buf.length<2) {
            buf[0] ^= (char)57;
        }
        return buf;
    }

    private static String decodeString(char[] buf) {
        for (int i=0,ilen=buf.length;i<ilen;i++) {
            buf[i] ^= ("\u0046\u0020\u0037\u0058\u0039".charAt(i%5));
        }
        return new String(buf).intern();
    }
}
