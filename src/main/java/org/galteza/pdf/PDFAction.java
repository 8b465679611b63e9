package org.galteza.pdf;

import java.net.URL;

/**
 * A PDF action, which can be performed in response to a trigger such as a
 * document opening or a mouse action.
  **/

public final class PDFAction extends NativeWrapper {
  final org.galteza.pdf2.PDFAction pdfAction;

  Object unwrap() { return pdfAction; }

  PDFAction(org.galteza.pdf2.PDFAction ac) {
    this.pdfAction = ac;
  }                                                                                                                 
  
  /**
   * Create an action which goes to the specified page in the document
   * @param page the page in this document
   */
  public static PDFAction goTo(PDFPage page) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goTo(page.pdfPage));
  }

  /**
   * Create an action which displays the specified page in the document, at the specified 
   * coordinates and zoom level.
   * @param page the page in this document
   */
  public static PDFAction goTo(PDFPage page, float x, float y, float zoom) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goTo(page.pdfPage, x, y, zoom));
  }
  /**
   * Create an action which displays the specified page in the document, and zooms to
   * fit the window.
   * @param page the page in this document
   */
  public static PDFAction goToFit(PDFPage page) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToFit(page.pdfPage));
  }
  /**
   * Create an action which displays the specified page in the document, fitting its width.
   * @param page the page in this document
   */
  public static PDFAction goToFitWidth(PDFPage page, float x) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToFitWidth(page.pdfPage, x));
  }
  /**
   * Create an action which displays the specified page in the document, fitting its height.
   * @param page the page in this document
   */
  public static PDFAction goToFitHeight(PDFPage page, float y) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToFitHeight(page.pdfPage, y));
  }
  /**
   * Create an action which displays the specified page in the document, and zooms to
   * fit the specified rectangle coordinates on the page.
   * @param page the page in this document
   */
  public static PDFAction goToFitRectangle(PDFPage page, float left, float bottom, float right, float top) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToFitRectangle(page.pdfPage, left, bottom, right, top));
  }
  /**
   * Create an action which goes to the specified URL
   */
  public static PDFAction goToURL(URL url) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToURL(url));
  }
  /**
   * Create an action which goes to the specified URL, optionally in a new window
   */
  public static PDFAction goToURL(URL url, boolean newWindow) {
    return new PDFAction(org.galteza.pdf2.PDFAction.goToURL(url, newWindow));
  }
  /**
   * Create an action which plays the specified sound.
   */
  public static PDFAction playSound(PDFSound sound) {
    return new PDFAction(org.galteza.pdf2.PDFAction.playSound(sound.pdfSound));
  }
  /**
   * Create an action which plays the specified sound with the specified options.
   */
  public static PDFAction playSound(PDFSound sound, int flags, boolean sync, boolean loop) {
    return new PDFAction(org.galteza.pdf2.PDFAction.playSound(sound.pdfSound, flags, sync, loop));
  }
  /**
   * Create an action which performs the named action
   */
  public static PDFAction named(String text) {
    return new PDFAction(org.galteza.pdf2.PDFAction.named(text));
  }
  /**
   * Create an action which unhides a form element
   */
  public static PDFAction showElement(FormElement element) {
    return (PDFAction)wrap(org.galteza.pdf2.PDFAction.showWidget(element.nativeAnnotation.getAnnotation(0)));
  }

  /**
   * Create an action which hides a form element
   */
  public static PDFAction hideElement(FormElement element) {
    return (PDFAction)wrap(org.galteza.pdf2.PDFAction.hideWidget(element.nativeAnnotation.getAnnotation(0)));
  }

  // Form actions

  /**
   * The Submission Method is FDF (Acrobat Forms Data Format)
   * @see #formSubmit
   */
  public static final int METHOD_FDF = 0;
  /**
   * The Submission Method is HTTP GET
   * @see #formSubmit
   */
  public static final int METHOD_HTTP_GET = 12;
  /**
   * The Submission Method is HTTP GET with image parameter (x,y) included
   * @see #formSubmit
   */
  public static final int METHOD_HTTP_IMAGEMAP_GET = 28;
  /**
   * The Submission Method is HTTP POST
   * @see #formSubmit
   */
  public static final int METHOD_HTTP_POST = 4;
  /**
   * The Submission Method is HTTP POST with image parameter (x,y) included
   * @see #formSubmit
   */
  public static final int METHOD_HTTP_IMAGEMAP_POST = 20;

  /**
   * The Submission Method is FDF with all annotations
   * @see #formSubmit
   */
  public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 128;
  /**
   * The Submission Method is FDF with my annotations
   * @see #formSubmit
   */
  public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 128|1024;
  /**
   * The Submission Method is XML
   * @see #formSubmit
   */
  public static final int METHOD_XML = 32;
  /**
   * The Submission Method is PDF 
   * @see #formSubmit
   */
  public static final int METHOD_PDF = 256;

  /**
   * Create an action which submits the form to the specified URL 
   * using the specified submission method.
   * @param method one of PDFAction.METHOD_*
   * @throws IllegalArgumentException if the method is not supported
   */
  public static PDFAction formSubmit(String url, int method) {
    int m;
    if (method==METHOD_FDF) m = METHOD_FDF;
    else if (method==METHOD_PDF) m = METHOD_PDF;
    else if (method==METHOD_HTTP_POST) m = METHOD_HTTP_POST;
    else if (method==METHOD_HTTP_IMAGEMAP_POST) m = METHOD_HTTP_IMAGEMAP_POST;
    else if (method==METHOD_XML) m = METHOD_XML;
    else if (method==METHOD_FDF_WITH_ALL_ANNOTATIONS) m = METHOD_FDF_WITH_ALL_ANNOTATIONS;
    else if (method==METHOD_FDF_WITH_MY_ANNOTATIONS) m = METHOD_FDF_WITH_MY_ANNOTATIONS;
    else throw new IllegalArgumentException(strings[0]);
    return new PDFAction(org.galteza.pdf2.PDFAction.formSubmit(url, m));
  }
  /**
   * Create an action which resets the form
   */
  public static PDFAction formReset() {
    return new PDFAction(org.galteza.pdf2.PDFAction.formReset());
  }
  /**
   * Create an action which imports data into the form from the specified URL.
   */
  public static PDFAction formImportData(String url) {
    return new PDFAction(org.galteza.pdf2.PDFAction.formImportData(url));
  }
  /**
   * Create an action which executes the specified JavaScript.
   */
  public static PDFAction formJavaScript(String js) {
    return new PDFAction(org.galteza.pdf2.PDFAction.formJavaScript(js));
  }

  /**
   * Set the action to call next when this one has finished
   */
  public void setNext(PDFAction action) {
    this.pdfAction.setNext(action==null?null:action.pdfAction);
  }
  /**
   * Get the action to call next when this one has finished
   */
  public PDFAction getNext() {
    return (PDFAction)wrap(pdfAction.getNext());
  }

  /** Return the action type */
  public String getType() { return pdfAction.getType(); }

  /** Return the Page, if any, referenced by this Action */
  public PDFPage getPage() { return (PDFPage)wrap(pdfAction.getPage()); }
  /** Return the Sound, if any, referenced by this Action */
  public PDFSound getSound() { return (PDFSound)wrap(pdfAction.getSound()); }
  /** Return the Annotation, if any, referenced by this Action */
  public PDFAnnotation getAnnotation() { return (PDFAnnotation)wrap(pdfAction.getAnnotation()); }

  /** Return the JavaScript text, if any, referenced by this Action */
  public String getJavaScript() { return pdfAction.getJavaScript(); }
  /** Return the URL, if any, referenced by this Action */
  public String getURL() { return pdfAction.getURL(); }

  /** Return the FormSubmit method, one of the METHOD_ constants */
  public int getFormSubmitMethod() { return pdfAction.getFormSubmitMethod(); }
  /** Return the array of floats referenced by the GoTo action */
  public float[] getGoToCoordinates() { return pdfAction.getGoToCoordinates(); }

  /**
   * Return a String for the PDFAction
   */
  public String toString() {
    String type = getType();
    String s = strings[7] + type + "";
    if (getJavaScript() != null) s += strings[3] + getJavaScript() + "";
    if (getSound() != null)      s += strings[5] + getSound() + "";
    if (getPage() != null)       s += strings[1] + getPage() + "";
    if (getNext() != null)       s += strings[2] + getNext() + "";
    float[] f = getGoToCoordinates();
    if (f.length > 0) {
      s += strings[6];
      for (int i=0;i<f.length;i++) {
        s += (i==0 ? "" : "") + f[i];
      }
      s += "";
    }
    return s + strings[4];
  }

  // helpers used to build the string table below
  private static char[] stringToChars(String text) {
    char[] result = text.toCharArray();
    if (result.length < 2) result[0] ^= 2;
    return result;
  }
  private static String charsToString(char[] text) {
    for (int i=0, j=text.length; i<j; i++) {
      switch (i%5) {
        case 0:
          text[i] = (char)(text[i] ^ 46);
          break;
        case 1:
          text[i] = (char)(text[i] ^ 56);
          break;
        case 2:
          text[i] = (char)(text[i] ^ 93);
          break;
        case 3:
          text[i] = (char)(text[i] ^ 83);
          break;
        default:
          text[i] = (char)(text[i] ^ 2);
      }
    }
    return new String(text).intern();
  }
  private static String[] strings = {
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars(""))
  };
}
