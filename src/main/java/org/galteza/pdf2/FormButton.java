package org.galteza.pdf2;

import java.util.List;

/**
 * <p>A form element which represents a clickable button on the page.</p>
 */
public final class FormButton extends FormElement {

   private static final String[] encodedStrings = {
      unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), // 0-3
      unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")), // 4-6
      unscramble(scramble("")), unscramble(scramble("")), unscramble(scramble("")) // 7-9
   };

  /**
   * Create a new button
   */
  public FormButton() {
    put(encodedStrings[1], new PdfName(encodedStrings[2]));
    put(encodedStrings[0], new PdfNumber(0x10000));
  }

  /**
   * Create a new button and add an annotation for it to the page.
   * @param page The page
   * @param x1 Left edge of button. 
   * @param y1 Bottom edge of button. 
   * @param x2 Right edge of button. 
   * @param y2 Top edge of button. 
   */
  public FormButton(PDFPage page, float x1, float y1, float x2, float y2) {
    this();
    addAnnotation(page, x1, y1, x2, y2);
  }

  /**
   * Add a Widget Annotation for this field to the page, returning the new annotation.
   * @param page The page
   * @param x1 Left edge of button. 
   * @param y1 Bottom edge of button. 
   * @param x2 Right edge of button. 
   * @param y2 Top edge of button. 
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
   * <p>Return the value of this field. A button has no value.</p>
   *
   * @return null
   */
  public String getValue() {
     return null;
  }
  
  // Regenerates the appearance streams of every annotation of this button
  void removeInvalidAnnotations() {
    super.removeInvalidAnnotations();
    List l = getAnnotations();
    for (int i=0;i<l.size();i++) {
      WidgetAnnotation a = (WidgetAnnotation)l.get(i);
      TypedDictionary ap = a.getAppearance();
      PDFStyle ts = new PDFStyle(a.getTextStyle());
      FontEncoding enc = null;
      if (ts.getFont()!=null)
        enc = ts.getFont().getEncoding();
      ts.setTextAlign(36);
      if (ap.containsKey(encodedStrings[3])) {
	int[] align = new int[] {};
        int index = ap.getNumber(encodedStrings[3]).getValue();
	if (index>=0 && index<align.length)
	  ts.setTextAlign(align[index]);
      }
      float[] bbox = a.getInnerRectangle();
      String rollover = null;
      PDFImage img = null;
      String text = a.getValue();
      PDFImage down = (PDFImage)ap.getObject("");

      // First appearance, from the annotation's value
      PDFCanvas out = a.createAppearance("",null);
      drawButtonContent(out, ts, bbox, ap, down, text);
      out.flush();

      // Second appearance, drawn offset by one unit, with the text and image
      // replaced where the appearance dictionary supplies its own
      if (ap.containsKey(encodedStrings[6]))
        text = ap.getString(encodedStrings[6]).decode(enc);
      if (ap.containsKey(encodedStrings[7])) {
        down   = (PDFImage)ap.getObject(encodedStrings[7]);
      }
      if (text!=null || down!=null) {
       out = a.createAppearance("",null);
       if (out != null) {
         drawButtonContent(out, ts, new float[] { bbox[0]+1, bbox[1]-1, bbox[2]+1, bbox[3]-1 }, ap, down, text);
         out.flush();
       }
      }
      // Third appearance, only drawn if it has its own text or image
      rollover = null;
      img = null;
      if (ap.containsKey(encodedStrings[4]))
      	rollover = ap.getString(encodedStrings[4]).decode(enc);
      if (ap.containsKey(encodedStrings[5]))
        img = (PDFImage)ap.getObject(encodedStrings[5]);
      if (rollover!=null||img!=null) {
       out = a.createAppearance("",null);
       if (out != null) {
        drawButtonContent(out, ts, bbox, ap, img, rollover);
        out.flush();
       }
      }
    }
    possibleMerge();
  }

  private void drawButtonContent(PDFCanvas out, PDFStyle ts, float[] bbox, TypedDictionary ap, PDFImage img, String text) {
    // Draws an optional image and an optional single line of text, clipped to bbox
    float w = bbox[2] - bbox[0], h = bbox[3] - bbox[1];
    float fw = 0;
    if (text!=null) {
      if (ts.getFontSize()==0) {
        ts.setFont(ts.getFont(), h*0.865f);
        fw = ts.getTextLength(text);
        if (fw>w) {
          ts.setFont(ts.getFont(), ts.getFontSize()*(w/fw));
          fw = w;
        }
      }
      else {
        fw = ts.getTextLength(text);
      }
    }
    if (text!=null || img!=null) {
      out.save();
      out.clipRectangle(bbox[0],bbox[1],bbox[2],bbox[3]);
    }
    if (img!=null) {
      float tx = w, ty = h, x = bbox[0], y = bbox[1];
      float imgx = img.getWidth(), imgy = img.getHeight();
      if (fw!=0) {
        int vp = ts.getTextAlign()&0x8f;
        int hp = ts.getTextAlign()&0x70;
        float th = ts.getFontSize();
        if (vp==1) {
          tx -= fw;
          x  += fw;
        }
        else if (vp==2) {
          tx -= fw;
        }
        else if (hp==64) {
          ty -= th;
          y  += th;
        }
        else if (hp==16) {
          ty -= th;
        }
      }
      float scalex = tx/imgx, scaley = ty/imgy;
      char aspect='A', align='P';
      float alignx = 0.5f, aligny = 0.5f;
      if (ap.containsKey(encodedStrings[9])) {
        try {
          aspect = ap.getDictionary(encodedStrings[9]).getName(encodedStrings[8]).getValue().charAt(0);
        }catch(Exception e) {}
        try {
          align = ap.getDictionary(encodedStrings[9]).getName("").getValue().charAt(0);
        }catch(Exception e) {}
        try {
          PdfArray ia = ap.getDictionary(encodedStrings[9]).getArray("");
          alignx = ia.getNumber(0).floatValue();
          aligny = ia.getNumber(1).floatValue();
        }catch(Exception e){}
      }
      if  (align=='P') { // Prop
        scalex = scaley = Math.min(scalex,scaley);
      }
      if (aspect=='N') { // Never scale
        scaley = scalex = 1f;
      } else if (aspect=='B') { // Scale if too big
        scalex = Math.min(1f,scalex);
        scaley = Math.min(1f,scaley);
      } else if (aspect=='S') { // Scale if too small
        scalex = Math.max(1f,scalex);
        scaley = Math.max(1f,scaley);
      }
      tx = x + (tx-(imgx*scalex))*alignx;
      ty = y + (ty-(imgy*scaley))*aligny;
      out.drawImage(img, tx, ty, tx+imgx*scalex, ty+imgy*scaley);
    }
    if (text!=null) {
      out.setStyle(ts);
      LayoutBox lb = new LayoutBox(w+1);
      int len = text.length();
      lb.addTextNoBreak(text.toCharArray(),0,len,ts,null);
      lb.flush();
      float th = lb.getHeight();
      float ty = bbox[3];
      int align = ts.getTextAlign()&0x70;
      if (align==32)
        ty -= (h-th)/2;
      else if (align==64)
        ty -= h-th;
      out.drawLayoutBox(lb,bbox[0],ty);
    }
    if (text!=null||img!=null) {
      out.restore();
    }
  } 






  private static char[] scramble(String s) {
    char[] c = s.toCharArray();
    if (c.length < 2)
      c[0] ^= 'd';
    return c;
  }

  private static String unscramble(char[] c) {
    for (int i=0,len=c.length;i<len;i++) {
      int k;
      switch (i%5) {
        case 0:  k = 0x73; break;
        case 1:  k = 0x14; break;
        case 2:  k = 0x28; break;
        case 3:  k = 0x7a; break; // 122
        default: k = 0x64; break; // 100
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  } 

}
