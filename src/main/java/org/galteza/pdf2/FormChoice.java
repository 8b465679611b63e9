package org.galteza.pdf2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.util.OrderedMap;

/**
 * <p>A form element which represents a choice of several options.</p>
 */
public final class FormChoice extends FormElement {

  /** Display as a scrollable list */
  public static final int TYPE_SCROLLABLE = 0;
  /** Display as a scrollable list which allows more than one item to be selected */
  public static final int TYPE_MULTISCROLLABLE = 3145728;
  /** Display as a dropdown list */
  public static final int TYPE_DROPDOWN = 131072;
  /** Display as a combo box */
  public static final int TYPE_COMBO = 393216;

   private static final String[] encodedStrings = {
      unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), // 0-3
      unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), // 4-6
      unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")) // 7-9
   };

  private Map<String,String> options;

  /**
   * Create a new FormChoice of the given type.
   * @param type The field flags, normally one of the <code>TYPE_*</code> constants.
   */
  public FormChoice(int type) {
    put(encodedStrings[1], new PdfName(encodedStrings[2]));
    put(encodedStrings[0], new PdfNumber(type));
    options = new OrderedMap();
  }

  /**
   * Create a new FormChoice of the given type and add an annotation for it to the page.
   * @param type The field flags, normally one of the <code>TYPE_*</code> constants.
   * @param page The page
   * @param x1 Left edge of entry field. 
   * @param y1 Bottom edge of entry field. 
   * @param x2 Right edge of entry field. 
   * @param y2 Top edge of entry field. 
   */
  public FormChoice(int type, PDFPage page, float x1, float y1, float x2, float y2) {
    this(type);
    addAnnotation(page, x1, y1, x2, y2);
  }

  /**
   * Add a Widget Annotation for this field to the page, returning the new annotation.
   * @param page The page
   * @param x1 Left edge of entry field. 
   * @param y1 Bottom edge of entry field. 
   * @param x2 Right edge of entry field. 
   * @param y2 Top edge of entry field. 
   */
  public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
    WidgetAnnotation a = new WidgetAnnotation();
    a.setField(this);
    a.setRectangle(x1,y1,x2,y2);
    a.setPage(page);
    getAnnotations().add(a);
    return a;
  }

  /** 
   * Get the type of this field - one of the TYPE_* constants.
   */
  public int getType() {
    PdfNumber n = getNumber(encodedStrings[0]);
    return n==null ? 0 : (n.intValue() & 0x360000);
  }

  /**
   * Return a mutable Map representing the possible values that can be
   * selected for this FormChoice.
   * 
   *
   * @return An ordered Map. Changes to this map will be reflected in the
   *   widget
   */
  public Map<String,String> getOptions() {
    return options;
  } 

  PdfObject shallowCopy() {
    FormChoice fc = (FormChoice)super.shallowCopy();
    fc.options = new OrderedMap(options);
    return fc;
  } 

  public void setImmediatelyCommitted(boolean v) {
    setFlag(27,v);
  } 

  public boolean isImmediatelyCommitted() {
    return getFlag(27);
  } 

  // Read the specified key, which returns either a PDFString or
  // a PdfArray of PDFStrings. Always return as a String, delimited
  // by "\n"s
  private String readText(String key) {
    String s = null;
    if (containsKey(key)) {
      FontEncoding enc = getEncoding();
      try {
        PdfArray arr = getArray(key);
        String s2 = "";
        for (int i=0,len=arr.length();i<len;i++)
          s2 = s2 + arr.getString(i).getText(enc)+"\n";
        s = s2.substring(0, s2.length()-1);
      }
      catch (ClassCastException e) {
        s = getString(key).getText(enc);
      }
    }
    return s;
  } 

  // Set the "value" or "defaultValue" of this field. <code>s</code> contains
  // the value(s) therein, each value delimited by a "\n".
  private void setFieldValue(String key, String s) {
    if (s==null || (s.length()==0 && !getOptions().containsKey(""))) {
      remove(key);
      return;
    } 
    if (s.indexOf("\n")>=0 && getType() != TYPE_MULTISCROLLABLE)
      throw new IllegalArgumentException(encodedStrings[5]);
    if (getType()!=TYPE_COMBO && s.indexOf("\n")<0 && !getOptions().containsKey(s))
      throw new IllegalArgumentException(encodedStrings[6]+s+"");
    FontEncoding enc = getEncoding();
    if (s.indexOf("\n")>=0) {
      PdfArray arr = new PdfArray(5);
      for (StringTokenizer st = new StringTokenizer(s,"\n");st.hasMoreTokens();) {
        String s2 = st.nextToken();
        if (!getOptions().containsKey(s2))
          throw new IllegalArgumentException(encodedStrings[6]+s2+"");
        arr.add(new PDFString(s2,enc));
      }
      put(key,arr);
    }
    else {
      PDFString str = new PDFString(s,enc);
      put(key,str);
    }
  }

  /**
   * <p>Set the value of this FormField, if the field allows multiple
   * selections delimit multiple options with "\n"s.</p>
   *
   * <p>Unless this is a combo box, each value must match one of the keys of
   * <code>getOptions()</code>, otherwise an IllegalArgumentException is thrown.
   * A null value removes the value.</p>
   */
  public void setValue(String s) {
    setFieldValue("", s);
  }

  /**
   * Set the default value of this form (ie reset it to this value).
   * May be null for no default value. Unless this is a combo box, it must
   * match one of the options, otherwise an IllegalArgumentException is thrown.
   */
  public void setDefaultValue(String s) {
    setFieldValue(encodedStrings[4], s);
  }

  /**
   * <p>Return the value of this FormField.</p>
   *
   */
  public String getValue() {
    return readText("");
  }

  /**
   * <p>Return the default value of this FormField.</p>
   *
   */
  public String getDefaultValue() {
    return readText(encodedStrings[4]);
  }


  void bindAnnotations() {
    super.bindAnnotations();

    // Load the options, adding an empty list first if there is none
    if (getArray(encodedStrings[3])==null)
      put(encodedStrings[3], new PdfArray(1));
    loadOptions(getArray(encodedStrings[3]));

    // Rebuild the value from a list of selected option indices
    if (containsKey("") && !containsKey("")) {
      String val = "";
      PdfArray indices = getArray("");
      Iterator it = getOptions().keySet().iterator();
      int pos=0, i=0;
      for (int j=0;j<indices.length();j++) {
        int v = indices.getNumber(j).intValue();
        for (;pos<v;pos++)
          it.next();
        val += (String)it.next()+"\n";
        pos++;
      }
      setValue(val.substring(0,val.length()-1));
    }
  }

  void loadOptions(PdfArray arr) {
    for (int i=0;i<arr.length();i++) {
      PDFString key, val;
      if (arr.get(i) instanceof PdfArray) {
        PdfArray sub = arr.getArray(i);
        key = sub.getString(0);
        val = sub.getString(1);
      }
      else {
        key = val = arr.getString(i);
      }
      options.put(key.getText(TextEncoding.UTF16),val.getText(TextEncoding.UTF16));
    }
  }

  void removeInvalidAnnotations() {
    super.removeInvalidAnnotations();

    FontEncoding enc = getEncoding();

    // Write the options back, as key/value pairs only if any value differs from its key
    PdfArray out = new PdfArray(options.size());
    boolean keypairs = false;
    for (Iterator it = options.entrySet().iterator();it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      if (e.getKey()==null)
        throw new NullPointerException(encodedStrings[7]);
      if (e.getValue()==null)
        e.setValue(e.getKey());
      if (!e.getKey().equals(e.getValue()))
        keypairs = true;
    }
    for (Iterator it = options.entrySet().iterator();it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      if (!keypairs) {
        out.add(new PDFString(e.getKey().toString(),enc));
      }
      else {
        PdfArray sub = new PdfArray(2);
        sub.add(new PDFString(e.getKey().toString(),enc));
        sub.add(new PDFString(e.getValue().toString(),enc));
        out.add(sub);
      }
    }
    put(encodedStrings[3], out);

    List l = getAnnotations();
    for (int i=0;i<l.size();i++) {
      WidgetAnnotation a = (WidgetAnnotation)l.get(i);
      float[] bbox = a.getInnerRectangle();
      PDFCanvas out2 = a.createAppearance("",null);
      PDFStyle ts = new PDFStyle(a.getTextStyle());
      ts.setTextAlign(33);
      drawChoiceContent(out2,ts,bbox);
      out2.flush();
    }
    possibleMerge();
  }

  private void drawChoiceContent(PDFCanvas out, PDFStyle ts, float[] bbox) {
    float w = bbox[2] - bbox[0], h = bbox[3] - bbox[1];
    float left = bbox[0];
    float top = bbox[3];
    float fw = 0;
    String str = null;
    for (Iterator it = options.entrySet().iterator();it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      if (e.getKey().equals(getValue())) {
        str = (String)e.getValue();
        break;
      }
    }
    if (str==null)
      str = getValue();
    if (ts.getFontSize()==0) {
      if (getType() == TYPE_SCROLLABLE || getType() == TYPE_MULTISCROLLABLE) {
        ts.setFont(ts.getFont(), (h<12) ? h : 12);
      }
      else {
        ts.setFont(ts.getFont(), h*0.865f);
        fw = ts.getTextLength(str+"");
        if (fw>w) {
          ts.setFont(ts.getFont(), h*(w/fw));
        }
      }
    }
    out.writeObject(PdfObject.createMarker(encodedStrings[9]));
    out.save();
    out.clipRectangle(bbox[0],bbox[1],bbox[2],bbox[3]);
    LayoutBox lb = new LayoutBox(w);
    if (getType()==TYPE_SCROLLABLE || getType()==TYPE_MULTISCROLLABLE) {
      // Render to layoutbox so we can highlight the values individually.
      PDFStyle selts = new PDFStyle(ts);
      selts.setFillColor(Color.white);
      PDFStyle st = new PDFStyle();
      st.setFillColor(new Color(0,0,0.5f));
      List selected = new ArrayList();
      String values = (getValue()==null) ? "" : (getValue()+"\n");
      for (Iterator it = getOptions().entrySet().iterator();it.hasNext();) {
        Map.Entry e = (Map.Entry)it.next();
        String t = (String)e.getValue();
        if (values.indexOf(e.getKey()+"\n")>=0) {
          selected.add(lb.addText(t.toCharArray(),0,t.length(),selts,null));
          lb.addLineBreak(ts);
        }
        else {
          lb.addText(t.toCharArray(),0,t.length(),ts,null);
          lb.addLineBreak(ts);
        }
      }
      lb.flush();
      if (selected.size()>0) { // Highlight selected items
        out.setStyle(st);
        for (int i=0;i<selected.size();i++) {
          LayoutBox.Box b = (LayoutBox.Box)selected.get(i);
          out.drawRectangle(left+b.getLeft(),top+b.getBottom(),left+w,top+b.getTop());
        }
      }
    }
    else {
      if (getValue()!=null) {
        lb.addTextNoBreak(str.toCharArray(),0,str.length(),ts,null);
        lb.flush();
        top -= (h-lb.getHeight())/2;
      }
    }
    out.drawLayoutBox(lb,left,top);
    out.restore();
    out.writeObject(PdfObject.createMarker(encodedStrings[8]));
  } 



  private static char[] scramble(String s) {
    char[] c = s.toCharArray();
    if (c.length < 2)
      c[0] ^= 'q';
    return c;
  }

  private static String unscramble(char[] c) {
    for (int i=0,len=c.length;i<len;i++) {
      int k;
      switch (i%5) {
        case 0:  k = 0x4b; break;
        case 1:  k = 0x7b; break; // 123
        case 2:  k = 0x5c; break; // 92
        case 3:  k = 0x39; break;
        default: k = 0x71; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  } 

}
