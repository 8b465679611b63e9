/*
 * Builds one interactive PDF form field from a report tag. The constructor checks the tag's type
 * and name. It then either reuses the form element already registered under that name, or creates
 * and registers a new one, and in both cases it attaches a widget annotation with an empty
 * rectangle. The layout code calls setWidth first: it applies styles, values, options, flags and
 * actions from the attributes and fixes the width. setHeight comes next and relies on the line
 * count that setWidth stored. draw then gives the annotation its page and rectangle. Both sizes
 * are kept once they are non-zero, so repeated layout passes return them unchanged.
 */
package org.galteza.report;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;

import org.galteza.pdf2.DSE200HandlerFactory;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.FormButton;
import org.galteza.pdf2.FormCheckbox;
import org.galteza.pdf2.FormChoice;
import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.FormRadioButton;
import org.galteza.pdf2.FormSignature;
import org.galteza.pdf2.FormText;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.PKCS7SignatureHandler;
import org.galteza.pdf2.SignatureHandlerFactory;
import org.galteza.pdf2.WidgetAnnotation;
import org.xml.sax.SAXException;

/**
 * Form field block. The inherited w and h start at 0 and are filled in by setWidth and setHeight.
 */
class Input extends AbstractBlock {
    
    /**
     * The form element this tag adds to. Earlier Input tags with the same name share it. It is
     * null for an unrecognised type or when the signature field could not be built.
     */
    private final FormElement element;
    /**
     * This tag's own widget on the element. A named field can gather several of them, one per tag,
     * such as one per radio option.
     */
    private final WidgetAnnotation annotation;
    /**
     * The type is lower-cased and interned so that the == tests against the interned strings
     * entries match equal text.
     */
    private final String fieldName, fieldType;
    /**
     * Number of visible lines. setWidth reads it from the lines attribute for text and choice
     * fields and raises it to at least 1, and setHeight multiplies the row height by it.
     */
    private int lineCount;

    public Input (Map atts) throws SAXException {
        super(atts);
        // Type and name are both required, and each is reported through document.error when it is
        // missing or empty.
        if (getStringAttribute(Atts.TYPE)==null || getStringAttribute(Atts.TYPE).length()==0)
            document.error(strings[19]+getTag()+"");
        if (getStringAttribute(Atts.NAME)==null || getStringAttribute(Atts.NAME).length()==0)
            document.error(strings[27]+getTag()+"");
        fieldType = getStringAttribute(Atts.TYPE).toLowerCase().intern();
        fieldName = getStringAttribute(Atts.NAME);
        // Fields are keyed by name in the PDF's form, so a second tag with an existing name adds a
        // widget instead of a new field.
        java.util.Map elements = document.getPDF().getForm().getElements();
        if (elements.containsKey(fieldName)) {
            // The field already exists, so add another widget annotation to it
            element = (FormElement)elements.get(fieldName);
            // Radio and checkbox widgets need a value, because the value names the state that this
            // particular widget turns on.
            if (element instanceof FormRadioButton) {
                if (getStringAttribute(Atts.VALUE)==null || getStringAttribute(Atts.VALUE).length()==0)
                    document.error(strings[34]+getTag()+strings[23]+fieldType+strings[14]);
                annotation = ((FormRadioButton)element).addAnnotation(getStringAttribute(Atts.VALUE), null, 0f,0f,0f,0f);
            } else if (element instanceof FormCheckbox) {
                if (getStringAttribute(Atts.VALUE)==null || getStringAttribute(Atts.VALUE).length()==0)
                    document.error(strings[34]+getTag()+strings[23]+fieldType+strings[14]);
                annotation = ((FormCheckbox)element).addAnnotation(getStringAttribute(Atts.VALUE), null, 0f,0f,0f,0f);
            } else if (element instanceof FormText) {
                annotation = ((FormText)element).addAnnotation(null, 0f,0f,0f,0f);
            } else if (element instanceof FormChoice) {
                annotation = ((FormChoice)element).addAnnotation(null, 0f,0f,0f,0f);
            } else if (element instanceof FormButton) {
                annotation = ((FormButton)element).addAnnotation(null, 0f,0f,0f,0f);
            } else if (element instanceof FormSignature) {
                annotation = ((FormSignature)element).addAnnotation(null, 0f,0f,0f,0f);
            } else {
                // Other element kinds get no widget, and the later annotation-specific steps are
                // skipped for this tag.
                annotation = null;
            }
        } else if (fieldType==strings[6]||fieldType==strings[8]||fieldType==strings[10]) {
            element = new FormText();
            elements.put(fieldName,element);
            annotation = ((FormText)element).addAnnotation(null, 0f,0f,0f,0f);
        } else if (fieldType==strings[38]) {
            // With more than one line the choice uses flag 0. A single-line choice takes one of
            // two other flag values, chosen by the editable attribute.
            if (getNumAttribute(Atts.LINES)>1)
                element = new FormChoice(0);
            else
                element = getBooleanAttribute(Atts.EDITABLE) ? new FormChoice(393216) : new FormChoice(131072);
            elements.put(fieldName,element);
            annotation = ((FormChoice)element).addAnnotation(null, 0f,0f,0f,0f);
        } else if (fieldType==strings[30]) {
            element = new FormButton();
            elements.put(fieldName,element);
            annotation = ((FormButton)element).addAnnotation(null, 0f,0f,0f,0f);
        } else if (fieldType==strings[39]) {
            element = new FormCheckbox();
            elements.put(fieldName,element);
            String value = getStringAttribute(Atts.VALUE);
            // A checkbox without a value falls back to a default on value, so unlike the radio
            // case below it is not rejected.
            if (value==null) value = strings[5];
            annotation = ((FormCheckbox)element).addAnnotation(value, null, 0f,0f,0f,0f);
        } else if (fieldType==strings[25]) {
            // A new radio group needs a value for its first widget, just like a reused one does
            // above.
            String value = getStringAttribute(Atts.VALUE);
            if (value==null || value.length()==0) 
                document.error(strings[34]+getTag()+strings[32]);
            element = new FormRadioButton();
            elements.put(fieldName,element);
            annotation = ((FormRadioButton)element).addAnnotation(value, null, 0f,0f,0f,0f);  
        } else if (getStringAttribute(Atts.TYPE).equalsIgnoreCase(strings[41])) {
            String keystore = getStringAttribute(Atts.KEYSTORE);
            String password = getStringAttribute(Atts.PASSWORD);
            String keypassword = getStringAttribute(Atts.KEYPASSWORD);
            String alias = getStringAttribute(Atts.ALIAS);
            SignatureHandlerFactory handler = null;
            boolean pkcs7 = false;
            // The handler attribute picks how signing is done. The three named handlers set pkcs7,
            // which means a key store is loaded from the keystore attribute further down.
            if (strings[37].equalsIgnoreCase(getStringAttribute(Atts.HANDLER))) {
                handler = FormSignature.HANDLER_VERISIGN; pkcs7 = true;
            } else if (strings[18].equalsIgnoreCase(getStringAttribute(Atts.HANDLER))) {
                handler = FormSignature.HANDLER_SELFSIGN; pkcs7 = true;
            } else if (strings[16].equalsIgnoreCase(getStringAttribute(Atts.HANDLER))) {
                handler = FormSignature.HANDLER_ACROBATSIX; pkcs7 = true;
            } else if (strings[40].equalsIgnoreCase(getStringAttribute(Atts.HANDLER))) {
                // The smart-card handler reuses the keystore attribute as the card name and the
                // alias attribute as a slot choice. A null alias or one word selects slot 0,
                // another word selects slot 1, and anything else is an error.
                String smartcardname = getStringAttribute(Atts.KEYSTORE);
                if (smartcardname==null)
                    document.error(getTag()+strings[36]);
                String whichSlot = getStringAttribute(Atts.ALIAS);
                int slot = 0;
                if (whichSlot==null || whichSlot.toLowerCase().equals(strings[33])) {
                    slot = 0;
                } else if (whichSlot.toLowerCase().equals(strings[28])) {
                    slot = 1;
                } else {
                    document.error(getTag()+strings[12]+whichSlot+"");
                }
                handler = new DSE200HandlerFactory(smartcardname, slot);
            } else {
                // Assume the handler attribute names a SignatureHandlerFactory
                // class we can simply instantiate
                String classname = getStringAttribute(Atts.HANDLER);
                // Any other handler value is treated as a class name. The class must implement
                // SignatureHandlerFactory and is created through its no-argument constructor. A
                // failure is swallowed and leaves handler null, which the check below then
                // reports.
                try {
                    Class c = Class.forName(classname, false, Input.class.getClassLoader());
                    if (SignatureHandlerFactory.class.isAssignableFrom(c)) {
                        handler = (SignatureHandlerFactory)c.newInstance();
                    }
                } catch (Throwable t) {
                    // Ignore
                }
                if (handler==null)
                    document.error(getTag()+strings[35]+getStringAttribute(Atts.HANDLER)+"");
            }
            FormSignature fs = null;
            KeyStore store = null;
            // A key store is loaded only for the three key-store handlers. Any failure while
            // loading becomes a warning, and store stays null.
            if (pkcs7) {
                try {
                    String storetype = getStringAttribute(Atts.KEYSTORETYPE);
                    if (storetype==null) storetype = strings[20];
                    String provider = null;
                    if (storetype.indexOf("")>0) {
                        provider = storetype.substring(storetype.indexOf("")+1);
                        storetype = storetype.substring(0,  storetype.indexOf(""));
                    }
                    // When no separate key password is given, the store password is also used for
                    // the key.
                    if (keypassword==null) keypassword = password;
                    if (keystore==null || alias==null)
                        document.error(getTag()+strings[15]);
                    // The keystore attribute is resolved to a URL and its stream is passed to
                    // KeyStore.load. The store type comes from an attribute, or from a default
                    // entry when the attribute is missing.
                    URL url = toURL(getStringAttribute(Atts.KEYSTORE));
                    InputStream in = url.openStream();
                    if (provider==null) {
                        store = KeyStore.getInstance(storetype);
                    } else {
                        store = KeyStore.getInstance(storetype, provider);
                    }
                    // With a null password, KeyStore.load reads the store without checking its
                    // integrity.
                    store.load(in, password==null ? null : password.toCharArray());
                } catch (Exception e) {
                    document.warning(strings[17]+fieldName+"", e);
                }
            } 
            // Create the signature field; any failure is reported as a warning
            try {
                // The field is built even when store is null, as it is for the smart-card and
                // class-name handlers. If construction throws, fs stays null and no field is
                // registered.
                fs = new FormSignature(store, alias, keypassword==null ? null : keypassword.toCharArray(), handler);
                // An explicit signer attribute wins. Otherwise, for key-store handlers, the name
                // is read from a subject field of the first certificate, and a fixed fallback name
                // is used if that lookup throws.
                if (getStringAttribute(Atts.SIGNER)!=null) {
                    fs.setName(getStringAttribute(Atts.SIGNER));
                } else if (pkcs7) {
                    try {
                        fs.setName(FormSignature.getSubjectField(((PKCS7SignatureHandler)fs.getSignatureHandler()).getCertificates()[0], strings[22]));
                    } catch (Exception e) {
                        fs.setName(strings[21]);
                    }                                
                }
                fs.setReason(getStringAttribute(Atts.REASON));
                fs.setLocation(getStringAttribute(Atts.LOCATION));
            } catch (Exception e) {
                document.warning(strings[17]+fieldName+"", e);
            }
            element = fs;
            // A background image is drawn into a canvas of the image's own size, so a 200 by 80
            // image fills a 200 by 80 canvas, which then becomes the signature's custom
            // appearance. A background PDF is tried only when there is no image.
            MyURL backgroundImage = getURLAttribute(Atts.BACKGROUND_IMAGE);
            if (backgroundImage!=null) {
                try {
                    PDFImage image = document.getImage(backgroundImage);
                    PKCS7SignatureHandler handler2 = ((PKCS7SignatureHandler)fs.getSignatureHandler());
                    PDFCanvas canvas = new PDFCanvas(image.getWidth(), image.getHeight());
                    canvas.drawImage(image, 0,0,canvas.getWidth(),canvas.getHeight());
                    handler2.setCustomAppearance(canvas, 0,0,0,0);
                    canvas.flush();
                } catch (Exception e) {
                    document.warning(strings[24]+fieldName+"", e);
                }
            } else {
                MyURL backgroundPDF = getURLAttribute(Atts.BACKGROUND_PDF);
                if (backgroundPDF!=null) {
                    try {
                        PDFCanvas canvas = document.getCanvas(backgroundPDF,0);
                        PKCS7SignatureHandler handler2 = ((PKCS7SignatureHandler)fs.getSignatureHandler());
                        handler2.setCustomAppearance(canvas, 0,0,0,0);
                    } catch (Exception e) {
                        document.warning(strings[29]+fieldName+"", e);
                    }
                } 
            }
            // Only a signature field that was actually created is registered and gets a widget, so
            // a failed setup leaves nothing in the form.
            if (fs!=null)
                elements.put(fieldName,element);
            annotation = fs==null ? null : fs.addAnnotation(null, 0f,0f,0f,0f);
        } else {
            // Must be a type we don't recognise
            element = null;
            annotation = null;
            // An unknown type only triggers a warning, so the tag stays in the layout but produces
            // no field.
            document.warning(strings[26]+getTag()+strings[13]+getStringAttribute(Atts.TYPE)+strings[31]);
        }
    }

    /**
     * Children are kept only when they fit the field: options under a choice and character data
     * under a text field. Any other child is reported as a warning and dropped.
     */
    public void addKid(Node kid) throws SAXException {
        // Only options in a choice and text in a text field are accepted
        if (this.element instanceof FormChoice && kid instanceof Option) {
            super.addKid(kid);
        } else if (this.element instanceof FormText && kid instanceof CData) {
            super.addKid(kid);
        } else {
            document.warning(getTag()+strings[45]+kid.getTag()+strings[44]);
        }
    }

    /**
     * setWidth keeps the width once it is set, so the minimum and maximum widths are the same
     * fixed value. The argument only matters on the very first call.
     */
    public float getMCW(float minwidth) throws SAXException {
        return setWidth(minwidth);
    }

    public float getOCW(float maxwidth) throws SAXException {
        return setWidth(maxwidth);
    }

    /**
     * A form field is never divided, so it always returns itself whatever width is offered.
     */
    public AbstractBlock split(float width) {
        return this;
    }

    /**
     * Computes the width once and returns it unchanged on later calls. The edges are set from lM
     * before any style is read, then each field kind is configured, and the edge width is added at
     * the end.
     */
    public float setWidth(float lM) throws SAXException {
        if (w != 0 ) {
            return w;
        }
        if (debug) logDebug(strings[4]+lM);
        setEdges(lM);
        if (this.element instanceof FormText) {
            final FormText text = (FormText)this.element;
            annotation.setTextStyle(getTextStyle(0));
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            // When no width is given, text and choice fields share the same default width entry.
            if (!hasAttribute(Atts.WIDTH)) {
                setAttribute(Atts.WIDTH,strings[11]);
            }
            // The text type flag follows fieldType. The lines type gets its flag only when more
            // than one line is requested, so a single-line field of that type stays plain.
            if (fieldType==strings[6]){
                text.setType(8192);
            }
            if (fieldType==strings[10]){
                text.setType(16384);
            }
            if (fieldType==strings[8]){
                lineCount=(int)getNumAttribute(Atts.LINES);
                if (lineCount > 1 ){
                	text.setType(4096);
                	}
            }
            if (hasAttribute(Atts.SCROLLABLE)){
                text.setScrollable(getBooleanAttribute(Atts.SCROLLABLE));
            }
            
            // The value attribute takes priority. Without it, the text is joined from the kids,
            // with each Break turned into a newline, so the kids "A", Break, "B" give "A\nB".
            text.setValue(getStringAttribute(Atts.VALUE));
            if (!hasAttribute(Atts.VALUE) && kids.size()>0){
            	String value="";
	            for (int i=0; i<kids.size(); i++) {
	            	if(kids.get(i) instanceof Break){
	                    value+="\n";
	                }else{
	                    value+=((CData)kids.get(i)).toLongString();
	                }
	            }
	            text.setValue(value);
            }
            text.setDefaultValue(getStringAttribute(Atts.DEFAULT_VALUE));
            if  (hasAttribute(Atts.MAXLENGTH)){
                text.setMaxLength((int)getNumAttribute(Atts.MAXLENGTH));
            }
        } else if (this.element instanceof FormCheckbox) {
            final FormCheckbox cb = (FormCheckbox)this.element;
            PDFStyle style = getTextStyle(0);
            // Checkboxes draw their mark in a fixed font taken from the document, while keeping
            // the tag's own text style otherwise.
            style.setFont(document.getFont(strings[7],0),0);
            annotation.setTextStyle(style);
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            // Checked, the box takes the on value its annotation was made with
            cb.setValue(getBooleanAttribute(Atts.CHECKED) ? annotation.getValue() : null);
            if (!hasAttribute(Atts.HEIGHT)) {
                // Without an explicit size the box is square at 0.6 times the font size, so a
                // 10-point font gives 6 by 6.
                setAttribute(Atts.HEIGHT,getTextStyle(0).getFontSize()*0.6f);
            }
            if (!hasAttribute(Atts.WIDTH)) {
                setAttribute(Atts.WIDTH,getTextStyle(0).getFontSize()*0.6f);
            }
        } else if (this.element instanceof FormButton) {
            final FormButton jb = (FormButton)this.element;
            annotation.setTextStyle(getTextStyle(0));
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            String value = getStringAttribute(Atts.VALUE);
            if (value==null) value=strings[3];
            annotation.setValue(value);
            if (!hasAttribute(Atts.WIDTH)) {
            	// The default button width is the label length plus 2, followed by a unit suffix
            	// from strings, so "Submit" gives 8 with that suffix.
            	setAttribute(Atts.WIDTH,(value.length()+2)+strings[9]);
            }
            // An src attribute loads an image through the document and puts it on the button face.
            if (hasAttribute(Atts.SRC)) {
                MyURL src = getURLAttribute(Atts.SRC);
                PDFImage image = document.getImage(src);
                annotation.setButtonImage(image);
            }
        } else if (this.element instanceof FormChoice) {
            final FormChoice jc = (FormChoice)this.element;
            annotation.setTextStyle(getTextStyle(0));
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            if (!hasAttribute(Atts.WIDTH)) {
                setAttribute(Atts.WIDTH,strings[11]);
            }
            lineCount=(int)getNumAttribute(Atts.LINES);
            Map options = jc.getOptions();
            // Each Option kid becomes an entry mapping its content to its value, and an option
            // without content is skipped. The cast holds because addKid only admits Option kids
            // for choices.
            for (int i=0; i<kids.size(); i++) {
                Option ko = (Option)kids.get(i);
                String value = ko.getStringAttribute(Atts.VALUE);
                String content = ko.getContent();
                if (content!=null)
                    options.put(content, value);
            }
            // The value and the default value both go through setValue, so when both name valid
            // options the default, applied second, is the one kept. Strings that are not among the
            // options are ignored.
            if (hasAttribute(Atts.VALUE)) {
            	try {
                    	jc.setValue(getStringAttribute(Atts.VALUE));        // Throws IllegalArgumentException if string not in options
	            } catch (IllegalArgumentException e) {
	                // Ignore
	            }
            }
            if (hasAttribute(Atts.DEFAULT_VALUE)) {
            	try {
            	    jc.setValue(getStringAttribute(Atts.DEFAULT_VALUE));        // Throws IllegalArgumentException if string not in options
                } catch (IllegalArgumentException e) {
                    // Ignore
                }
            }
        } else if (this.element instanceof FormRadioButton) {
            final FormRadioButton jrb = (FormRadioButton)this.element;
            PDFStyle style = getTextStyle(0);
            style.setFont(document.getFont(strings[7],0),0);
            annotation.setTextStyle(style);
            annotation.setBackgroundStyle(getGraphicsStyle(getNumAttribute(Atts.BORDER_LEFT_WIDTH),0,null));
            // A checked radio sets the field's value to this widget's value. When several tags on
            // one group are checked, the last one laid out wins.
            if (getBooleanAttribute(Atts.CHECKED)) {
                jrb.setValue(getStringAttribute(Atts.VALUE));
            }
            if (!hasAttribute(Atts.HEIGHT)) {
                setAttribute(Atts.HEIGHT,getTextStyle(0).getFontSize()*0.6f);
            }
            if (!hasAttribute(Atts.WIDTH)) {
                setAttribute(Atts.WIDTH,getTextStyle(0).getFontSize()*0.6f);
            }
        }
        // Every field shows at least one line, so setHeight only multiplies when the count is
        // above 1.
        if (lineCount < 1){
            lineCount = 1;
        }
        // The width is read only after the defaults above have been written, so every field kind
        // that got a default ends up with a width.
        w = getNumAttribute(Atts.WIDTH);
               
        // Generic parameters that apply to all tags; an unknown type has no element or annotation
        if (element!=null) {
            // Read-only, required and submitted flags apply to the shared element, so the last tag
            // laid out for a name decides them.
            element.setReadOnly(getBooleanAttribute(Atts.READONLY));
            element.setRequired(getBooleanAttribute(Atts.REQUIRED));
            element.setSubmitted(getBooleanAttribute(Atts.SUBMITTED));
        }
        // The widget is hidden when the visibility attribute is identical to the strings entry it
        // is compared with.
        if (annotation!=null && getStringAttribute(Atts.VISIBILITY)==strings[2]) {
        	annotation.setVisible(false);
        }
        if (annotation!=null) {
            // href and onclick both bind the click event. When both are present, onclick is set
            // second and replaces the href action.
            if (hasAttribute(Atts.HREF))annotation.setAction(Event.CLICK, Action.parse(getStringAttribute(Atts.HREF), document));
            if (hasAttribute(Atts.ONCLICK))annotation.setAction(Event.CLICK, Action.parse(getStringAttribute(Atts.ONCLICK),document));
            if (hasAttribute(Atts.ONMOUSEOVER))annotation.setAction(Event.MOUSEOVER, Action.parse(getStringAttribute(Atts.ONMOUSEOVER),document));
            if (hasAttribute(Atts.ONMOUSEOUT))annotation.setAction(Event.MOUSEOUT, Action.parse(getStringAttribute(Atts.ONMOUSEOUT),document));
            if (hasAttribute(Atts.ONMOUSEUP))annotation.setAction(Event.MOUSEUP, Action.parse(getStringAttribute(Atts.ONMOUSEUP),document));
            if (hasAttribute(Atts.ONMOUSEDOWN))annotation.setAction(Event.MOUSEDOWN, Action.parse(getStringAttribute(Atts.ONMOUSEDOWN),document));
            if (hasAttribute(Atts.ONFOCUS))annotation.setAction(Event.FOCUS, Action.parse(getStringAttribute(Atts.ONFOCUS),document));
            if (hasAttribute(Atts.ONBLUR))annotation.setAction(Event.BLUR, Action.parse(getStringAttribute(Atts.ONBLUR),document));
            if (hasAttribute(Atts.ONKEYPRESS))annotation.setAction(Event.KEYPRESS, Action.parse(getStringAttribute(Atts.ONKEYPRESS),document));
            if (hasAttribute(Atts.ONFORMAT))annotation.setAction(Event.FORMAT, Action.parse(getStringAttribute(Atts.ONFORMAT),document));
            if (hasAttribute(Atts.ONCHANGE))annotation.setAction(Event.CHANGE, Action.parse(getStringAttribute(Atts.ONCHANGE),document));
            if (hasAttribute(Atts.ONOTHERCHANGE))annotation.setAction(Event.OTHERCHANGE, Action.parse(getStringAttribute(Atts.ONOTHERCHANGE),document));
        }

        // The edges are added after the field's own width, so a width of 100 with 4 units of edges
        // returns 104.
        w+=edgew();
        if (debug) logDebug(strings[0]+w+strings[1]+h);
        return w;
    }


    /**
     * Computes the height once and keeps it. It must run after setWidth, which sets lineCount. The
     * base row is the height attribute or else the font leading.
     */
    public float setHeight() throws SAXException {
        if (h!=0)
            return h;
        if (debug) logDebug(strings[43]);
        if (hasAttribute(Atts.HEIGHT)) {
            h = getNumAttribute(Atts.HEIGHT);
        } else {
            h = getTextStyle(0).getFontLeading();
        }
        if (lineCount>1){
            // Multi-line fields get an extra fifth of a row, so a 12-point leading with 3 lines
            // gives 12 times 3.2, which is 38.4, before the edges are added.
            h*= lineCount + 0.2f;
        }    
        h+= edgeh();
        if (debug) logDebug(strings[42]);
        return h;
    }

    /**
     * Places the widget only when one exists. setPos runs first so that the position used for the
     * rectangle is current.
     */
    void draw() throws SAXException {
        if (debug) logDebug(strings[46]);
        if (annotation!=null) {
            setPos();
            annotation.setPage(p);
            annotation.setRectangle(x+ml, p.getHeight()-y+mb, x+w-mr, p.getHeight()-y-(h-mb-mt));
        }
        if (debug) logDebug(strings[47]);
    }
    
    /**
     * Copies the string into a new array. A string shorter than two characters also has its first
     * character XORed before the general pass.
     */
    private static char[] prepareChars(String s) {
        final char[] c = s.toCharArray();
        if (c.length < 2) c[0]^=0x38;
        return c;
    }
    
    /**
     * XORs each character in place with a key that cycles by position modulo 5, so positions 0 and
     * 5 share a key. The result is interned so that the == tests elsewhere match it.
     */
    private static String decodeString(char[] c) {
        for(int i=0, l=c.length; i<l; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 78; break;
                case 1: key = 75; break;
                case 2: key = 36; break;
                case 3: key = 43; break;
                default: key = 56; break;
            }
            c[i]^=key;
        }
        return (new String(c)).intern();
    }

    /**
     * Built once when the class loads and read by index throughout. Because every entry is
     * interned, the identity comparisons with fieldType work.
     */
    private static String[] strings = {
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars("")),
        decodeString(prepareChars("")), decodeString(prepareChars(""))
    };
}
