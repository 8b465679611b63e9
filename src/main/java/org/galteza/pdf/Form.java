package org.galteza.pdf;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.galteza.util.OrderedMap;

/**
 * A wrapper class for a PDF Form Object. A Form object provides an interface for 
 * adding and removing FormElements.
  **/

public final class Form extends NativeWrapper {
  private final org.galteza.pdf2.Form pdfForm;
  private PDFStyle style;
  private int radiooptionstyle = 0x25CF; // bullet
  private int checkboxstyle = 0x2714; // tick

  Form(org.galteza.pdf2.Form form) {
    this.pdfForm = form;
  }

  Object unwrap() { return pdfForm; }

  /**
   * Add an element to the Form with the specified name.
   */
  public void addElement(String name, FormElement element) {
    pdfForm.addElement(name, element.nativeAnnotation);
  }

  /**
   * Return the element in the Form with the specified name.
   */
  public FormElement getElement(String name) {
    return (FormElement)wrap(pdfForm.getElement(name));
  }

  /**
   * Remove the specified element from the Form.
   */
  public void removeElement(String name) {
    pdfForm.removeElement(name);
  }
  
  /**
   * Rename an element.
   */
  public void renameElement(String oldname, String newname) {
    pdfForm.renameElement(oldname, newname);
  }

  /**
   * Remove all elements from the Form.
   */
  public void clear() {
    pdfForm.clear();
  }

  /**
   * Return an unmodifiable Map of all the elements in the Form. The key is the
   * element name, and the value is a FormElement instance.
   */
  public Map getElements() {
    Map m = new OrderedMap();
    for (Object o : pdfForm.getElements().entrySet()) {
      Map.Entry e = (Map.Entry)o;
      m.put(e.getKey(), NativeWrapper.wrap(e.getValue()));
    }
    return Collections.unmodifiableMap(m);
  }

  /**
   * Return the name the specified element is registered under
   */
  public String getName(FormElement element) {
    return pdfForm.getName(element.nativeAnnotation);
  }

  /**
   * Set the PDFStyle used to draw the background of the form elements. The current
   * checkbox and radio button styles are applied to it as well.
   */
  public void setBackgroundStyle(PDFStyle style) {
    org.galteza.pdf2.PDFStyle pdfstyle = style.pdfStyle;
    int buttonstyle = checkboxstyle == 0x25CF? '\u25cf' : (checkboxstyle == 0x2718? '\u2718' : (checkboxstyle == 0x25C6? '\u25c6' : (checkboxstyle == 0x25A0? '\u25a0' : (checkboxstyle == 0x2605? '\u2605' : '\u2714'))));
    int radiooptionstyle = this.radiooptionstyle == 0x25CF? '\u25cf' : (this.radiooptionstyle == 0x2718? '\u2718' : (this.radiooptionstyle == 0x25C6? '\u25c6' : (this.radiooptionstyle == 0x25A0? '\u25a0' : (this.radiooptionstyle == 0x2605? '\u2605' : '\u2714'))));
    pdfstyle.setFormRadioButtonStyle((char)radiooptionstyle);
    pdfstyle.setFormCheckboxStyle((char)buttonstyle);
    this.pdfForm.setBackgroundStyle(pdfstyle);
    this.style = style;
  }

  /**
   * Set the PDFStyle used for the text of the form elements.
   */
  public void setTextStyle(PDFStyle style) {
    pdfForm.setTextStyle(style.pdfStyle); 
  }
  
  /**
   * Set the characters used to draw checkboxes and radio buttons. Unrecognised
   * values fall back to a tick (0x2714).
   * @param check the unicode character value for check buttons
   * @param bullet the unicode character value for radio buttons
   */
  public void setButtonStyle(int check, int bullet) {
    this.checkboxstyle = check;
    this.radiooptionstyle = bullet;
    // Just call setBackgroundStyle() and it'll do the test
    if (this.style != null) setBackgroundStyle(this.style);
  }
  
  /**
   * Return a String listing the elements in the form, with each element's name
   * inserted into its own string representation
   */
  public String toString() {
    Map m = getElements();
    String s = strings[1];
    for (String name : ((Map<String,FormElement>)m).keySet()) {
      FormElement e = (FormElement)m.get(name);
      String str = e.toString();
      int i = Math.min(str.indexOf(' '), str.indexOf('>'));
      str = str.substring(0, i) + strings[2] + name + "" + str.substring(i);
      s += strings[0] + str + "\n";
    }
    return s + strings[3];
  }

  // helpers used to build the string table below
  private static char[] stringToChars(String text) {
    char[] result = text.toCharArray();
    if (result.length < 2) result[0] ^= 110;
    return result;
  }
  private static String charsToString(char[] text) {
    for (int i=0, j=text.length; i<j; i++) {
      switch (i%5) {
        case 0:
          text[i] = (char)(text[i] ^ 27);
          break;
        case 1:
          text[i] = (char)(text[i] ^ 10);
          break;
        case 2:
          text[i] = (char)(text[i] ^ 17);
          break;
        case 3:
          text[i] = (char)(text[i] ^ 1);
          break;
        default:
          text[i] = (char)(text[i] ^ 110);
      }
    }
    return new String(text).intern();
  }
  private static String[] strings = {
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars(""))
  };
}
