package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A PDF signer and/or verifier
 */
public abstract class SignatureHandler {

    private TypedDictionary signature;


    protected boolean containsKey(String key) {
        return findObject(key)!=null;
    }    
    
    protected final byte[] getStringValue(String key) {
        PdfObject obj = findObject(key);
        return obj==null ? null : ((PDFString)obj).getBytes();
    }

    protected final String getTextStringValue(String key) {
        PdfObject obj = findObject(key);
        return obj==null ? null : ((PDFString)obj).getText(TextEncoding.UTF16);
    }

    protected final String getNameValue(String key) {
        PdfObject obj = findObject(key);
        return obj==null ? null : ((PdfName)obj).getName();
    }

    protected final float getNumericValue(String key) {
        PdfObject obj = findObject(key);
        return obj==null ? Float.NaN : ((PdfNumber)obj).floatValue();
    }

    protected final boolean getBooleanValue(String key) {
        PdfObject obj = findObject(key);
        return obj==null ? false : ((PdfBoolean)obj).booleanValue();
    }
    
    protected final int getArrayValueSize(String key) {
        PdfArray obj = (PdfArray)findObject(key);
        return obj==null ? -1 : obj.size();
    }

    protected final Set getDictionaryValueKeys(String key) {
        TypedDictionary obj = (TypedDictionary)findObject(key);
        return obj==null ? null : obj.keySet();
    }

    protected final void putStringValue(String key, byte[] data) {
        PDFString obj = null;
        if (data!=null) {
            obj = new PDFString(data);
            obj.setBinary(true);
        }
        setValue(key, obj);
    }

    protected final void putTextStringValue(String key, String text) {
        setValue(key, text==null?null:new PDFString(text, TextEncoding.UTF16));
    }

    protected final void putNumericValue(String key, float value) {
        setValue(key, Float.isNaN(value)?null:(value==(int)value?new PdfNumber((int)value):new PdfNumber(value)));
    }

    protected final void putNameValue(String key, String value) {
        setValue(key, value==null?null:new PdfName(value));
    }

    protected final void putBooleanValue(String key, boolean value) {
        setValue(key, value?PdfBoolean.TRUE:PdfBoolean.FALSE);
    }

    protected final void putArrayValue(String key) {
        setValue(key, new PdfArray(4));
    }

    protected final void putDictionaryValue(String key) {
        setValue(key, new TypedDictionary());
    }

    protected boolean isPDFObjectSignature() {
        return false;
    }

    // Resolves a key path against the signature dictionary, descending into arrays and dictionaries
    private PdfObject findObject(String key) {
        if (key==null || key.length()==0) {
            throw new IllegalArgumentException(strings[17]);
        }
        PdfObject obj = signature;
        StringTokenizer st = new StringTokenizer(key,"");
        try {
            while (st.hasMoreTokens()) {
                String path = st.nextToken();
                if (obj instanceof PdfArray) {
                    obj = ((PdfArray)obj).get(Integer.parseInt(path));
                } else {
                    obj = ((TypedDictionary)obj).get(path);
                }
            }
        } catch (ClassCastException t) {
            throw new IllegalArgumentException(strings[14]+key+"");
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException(strings[15]+key+"");
        }
        return obj;
    }

    private void setValue(String key, PdfObject obj) {
        if (key==null || key.length()==0) {
            throw new IllegalArgumentException(strings[17]);
        }
        String substring = key.substring(key.lastIndexOf("")+1);
        String parentKey = key.substring(0,key.lastIndexOf("")+1);
        PdfObject target = (parentKey.length()==0) ? signature : findObject(parentKey);
        try {
            if (target==null) {
                throw new IllegalArgumentException(strings[16]+key+"");
            } else if (target instanceof PdfArray) {
                PdfArray array = (PdfArray)target;
                int i = Integer.parseInt(substring);
                if (i>array.size()) {
                    throw new ArrayIndexOutOfBoundsException(array.size());
                } else if (i==array.size()) {
                    array.add(obj);
                } else {
                    if (obj==null) {
                        obj = PdfObject.NULL;
                    }
                    array.set(i , obj);
                }
            } else {
                if (obj==null) {
                    ((TypedDictionary)target).remove(substring);
                } else {
                    ((TypedDictionary)target).put(substring, obj);
                }
            }
        } catch (ClassCastException t) {
            throw new IllegalArgumentException(strings[14]+key+"");
        } catch (NumberFormatException ne) {
            throw new IllegalArgumentException(strings[15]+key+"");
        }
    }

    void setDictionary(TypedDictionary dictionary) {
        this.signature = dictionary;
    }

    final String getName2() {
        PDFString str = this.signature.getString(strings[18]);
        return str==null ? null : str.getText(TextEncoding.UTF16);
    }

    final String getReason2() {
        PDFString str = this.signature.getString(strings[0]);
        return str==null ? null : str.getText(TextEncoding.UTF16);
    }

    final String getLocation2() {
        PDFString str = this.signature.getString(strings[19]);
        return str==null ? null : str.getText(TextEncoding.UTF16);
    }

    Calendar getSignatureDate() {
        return PDFString.parseDate(this.signature.getString("").getText(TextEncoding.PDFDocEncoding));
    }

    final void setName2(String name) {
        if (name==null) {
            this.signature.remove(strings[18]);
        } else {
            this.signature.put(strings[18], new PDFString(name, TextEncoding.UTF16));
        }
    }

    final void setReason2(String reason) {
        if (reason==null) {
            this.signature.remove(strings[0]);
        } else {
            this.signature.put(strings[0], new PDFString(reason, TextEncoding.UTF16));
        }
    }

    final void setLocation2(String location) {
        if (location==null) {
            this.signature.remove(strings[19]);
        } else {
            this.signature.put(strings[19], new PDFString(location, TextEncoding.UTF16));
        }
    }

    final void setSignatureDate(Calendar date) {
        this.signature.put("", new PDFString(date));
    }

    public Map getVariables() throws GeneralSecurityException {
        Map m = new HashMap();
        try {
            byte[] c = sign(new ByteArrayInputStream(new byte[0]));
            for (int i=0; i<c.length; i++) {
                c[0] = ' ';
            }
            byte[] b = new byte[c.length*2+2];
            m.put(strings[21], b);
        } catch (IOException ioe) {
            throw new Error(strings[20]+ioe);
        }
        return m;
    }

    public byte[] getVariable(String variable) throws GeneralSecurityException {
        return null;
    }

    public abstract String getFilter();

    public abstract byte[] sign(InputStream in) throws GeneralSecurityException, IOException;

    public abstract boolean verify(InputStream in) throws GeneralSecurityException, IOException;

    protected void prepareToSign(KeyStore ks, String alias, char[] pw) throws GeneralSecurityException {
        putNameValue(strings[10], getFilter());
        putDictionaryValue(strings[12]);
        putDictionaryValue(strings[2]);
        putNameValue(strings[6], strings[3]+PDF.VERSION);
        try {
            putNumericValue(strings[7],Float.parseFloat(PDF.VERSION));
        } catch (Throwable t) {}
        try {
        putTextStringValue(strings[8], ""+System.getProperty(strings[5])+""+System.getProperty(strings[4])+strings[11]+System.getProperty(strings[9])+""+System.getProperty(strings[1])+""+System.getProperty(strings[13])+"");
        } catch (Throwable t) {}
    }

    public abstract String[] getLayerNames();

    public abstract PDFCanvas getLayerAppearance(String layername, PDFStyle style);

                                       
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x6a;
        }
        return chars;
    }

    // Decodes a string constant with a repeating five-value XOR key
    private static String decodeChars(char[] chars) {
        for (int i=0, len=chars.length; i<len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 46; break;
                case 1: key = 43; break;
                case 2: key = 91; break;
                case 3: key = 37; break;
                default: key = 106; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    private static String[] strings = new String[]{
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars(""))};

}
