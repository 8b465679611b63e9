package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.galteza.util.IteratorWrapper;

/**
 * A Form holds the interactive {@link FormElement}s of a PDF document.
 * All FormElements are available from the Map returned by {@link #getElements}.
 */
public final class Form extends TypedDictionary {
   
   /**
    * Create a new empty form
    */
   Form() {
      markIndirect();
      put(strings[0], new TypedDictionary());
      PDFStyle bg = new PDFStyle();
      bg.setLineColor(CMYKColorSpace.BLACK);
      bg.setFillColor(CMYKColorSpace.WHITE);
      bg.setFormRadioButtonStyle('\u25CF');
      bg.setFormCheckboxStyle('\u2714');
      setBackgroundStyle(bg);
      PDFStyle text = new PDFStyle();
      text.setFont(new StandardFont(4), 0);
      text.getFont().setEncoding(TextEncoding.FORM_FONT);
      text.setFillColor(CMYKColorSpace.BLACK);
      setTextStyle(text);
      put(strings[6], new TypedDictionary());
   }

   Iterator elementIterator() {
      return new IteratorWrapper(entryIterator()) {
          // The one key starting with a null character that is not skipped
          private static String allowedKey = decodeChars(toXorChars(""));

          protected boolean skip(Object val) {
             String key = (String)((Map.Entry)val).getKey();
             return key.charAt(0)=='\0' && !key.equals(allowedKey);
          }
          public Object next() {
             return ((Map.Entry)super.next()).getValue();
          }
          public void remove() {
             throw new UnsupportedOperationException();
          }

          private static char[] toXorChars(String s) {
             char[] d = s.toCharArray();
             if (d.length < 2) {
                d[0] ^= 0x1e;
             }
             return d;
          }

          private static String decodeChars(char[] d) {
             for (int i = 0, l = d.length ; i < l ; i++) {
                d[i] ^= i%5==0 ? 103 : i%5==1 ? 48 : i%5==2 ? 26 : i%5==3 ? 9 : 30;
             }
             return new String(d).intern();
          }
      };
   }

   /**
    * Return a <tt>Map</tt> of all the {@link FormElement}s that make up this Form.
    * Keys are field names, made of parts delimited by "."s. If there is a problem with a
    * value being added, either an {@link IllegalArgumentException}
    * or {@link IllegalStateException} will be thrown.
    * 
    * @return a <tt>Map</tt> of all elements added to this <tt>Form</tt>
    */
   public Map getElements() {
      return new DictionaryMap(this, getDictionary(strings[0])) {
         private static String[] strings = {
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
         };

         public Object put(Object key, Object val) {
            if (key==null) {
               throw new NullPointerException(strings[1]);
            } else if (val==null) {
               throw new NullPointerException(strings[6]);
            } else if (!(key instanceof String)) {
               throw new ClassCastException(new StringBuffer().append(strings[4]).append(key.getClass()).toString());
            } else if (!(val instanceof FormElement)) {
               throw new ClassCastException(new StringBuffer().append(strings[5]).append(val.getClass()).toString());
            } else {
               final String fqn = (String)key;
               final FormElement fe = (FormElement)val;
               if (fqn.charAt(0)=='.' || fqn.charAt(fqn.length()-1)=='.' || fqn.indexOf(strings[3])>=0) {
                  throw new IllegalArgumentException(new StringBuffer().append(strings[2]).append(fqn).append("").toString());
               }
               String name = "";
               StringTokenizer st = new StringTokenizer(fqn, "");
               while (st.hasMoreTokens()) {
                  String pname = name+st.nextToken();
                  if (dictionary.containsKey(pname)) {
                     throw new IllegalArgumentException(new StringBuffer().append(strings[7]).append(pname).append("").toString());
                  }
                  name = pname+"";
               }
               fe.markIndirect();
               if (fe instanceof FormSignature && getSignatureFields()!=null)
                  throw new IllegalStateException(strings[0]);
               Object oldval = super.put(key, fe);
               fe.attachToForm((Form)owner);
               return oldval;
            }
         }

         protected void postRemove(Object o) {
            FormElement fe = (FormElement)((Map.Entry)o).getValue();
            List an = fe.getAnnotations();
            for(int i=0;i<an.size();i++) {
               WidgetAnnotation wa = (WidgetAnnotation)an.get(i);
               wa.setPage(null);
            }
         }

         private static char[] toXorChars(String s) {
            char[] d = s.toCharArray();
            if (d.length < 2) {
               d[0] ^= 0x49;
            }
            return d;
         }

         private static String decodeChars(char[] d) {
            for (int i = 0, l = d.length ; i < l ; i++) {
               d[i] ^= i%5==0 ? 107 : i%5==1 ? 19 : i%5==2 ? 29 : i%5==3 ? 3 : 73;
            }
            return new String(d).intern();
         }
      };
   }

   /**
    * Add the FormElement <tt>fe</tt> to the specified location in the Form.
    * If a FormElement already exists at the specified location it will be replaced.
    * @param fqn a string representing the field to add this FormElement to, consisting of any non-null
    * string delimited by periods, eg "customer.address.name.first"
    * @param fe the FormElement to add to the Form
    * @throws NullPointerException if either parameter is null
    * @throws IllegalArgumentException if the fully-qualified name is illegal or would interfere with
    * an existing element already in the Form
    * @throws IllegalStateException if <tt>fe</tt> is a signature and the Form already contains
    * a signed signature
    */
   public void addElement(String fqn, FormElement fe) {
      getElements().put(fqn, fe);
   }

   /**
    * Remove the FormElement for the field of the specified name
    * from the Form and return it.
    * @param fqn a string representing the field to return in the Form, consisting of any non-null
    * string delimited by periods, eg "customer.address.name.first"
    * @return the FormElement for the field, or null if it doesn't exist
    */
   public FormElement removeElement(String fqn) {
      return (FormElement)getDictionary(strings[0]).remove(fqn);
   }

   /**
    * Return the FormElement for the field of the specified name,
    * or <tt>null</tt> if there isn't one
    * @param fqn a string representing the field to return in the Form, consisting of any non-null
    * string delimited by periods, eg "customer.address.name.first"
    * @return the FormElement
    */
   public FormElement getElement(String fqn) {
      return (FormElement)getDictionary(strings[0]).getDictionary(fqn);
   }

   /**
    * Rename the FormElement for the field of the specified name
    * @param fromName the current name of the FormElement
    * @param toName - the new name of the FormElement, consisting
    * of any non-null string delimited by periods, eg "customer.address.name.first"
    */
   public void renameElement(String fromName, String toName) {
      getDictionary(strings[0]).renameKey(fromName, toName);
   }

   /**
    * renameAllElements - a convenience method to rename all FormElements in this
    * Form from [name] to [prefix][name][suffix]
    */
   public void renameAllElements(String prefix, String suffix) {
      if (prefix==null) prefix="";
      if (suffix==null) suffix="";
      TypedDictionary dict=getDictionary(strings[0]);
      Set names=dict.keys();
      for(Iterator i=names.iterator();i.hasNext();) {
         String name=(String)i.next();
         dict.renameKey(name, new StringBuffer().append(prefix).append(name).append(suffix).toString());
      }
   }

   /**
    * Returns the name associated with this FormElement,
    * or <tt>null</tt> if it hasn't been added to the <tt>Form</tt> yet.
    * @return the name of the FormElement, consisting
    * of any non-null string delimited by periods, eg "customer.address.name.first"
    */
   public String getName(FormElement fe) {
      TypedDictionary dict=getDictionary(strings[0]);
      for(Iterator i=dict.entryIterator();i.hasNext();) {
         Map.Entry en = (Map.Entry)i.next();
         if (en.getValue()==fe) {
            return (String)en.getKey();
         }
      }
      return null;
   }
      
   /**
    * Remove all FormElements from this <tt>Form</tt>.
    */
   public void clear() {
      getDictionary(strings[0]).clear();
   }

   // Collect the elements in the field tree under kids into col, keyed by their full names
   private void collectElements(TypedDictionary col, PdfArray kids, String prefix, int level) {
      for (int i=0;kids!=null && i<kids.length();i++) {
         PdfObject k = kids.getResolved(i);
         if (k instanceof TypedDictionary) {
            TypedDictionary kd = kids.getDictionary(i);
            String name;
            if (kd.containsKey("")) {
               name = prefix + "" + kd.getString("").getText(TextEncoding.PDFDocEncoding);
               kd.remove("");
            } else {
               name = prefix;
            }
            if (kd instanceof FormElement) {
               if (name.length()<2) {
                  PDF.warning(strings[5], strings[22]);
                  kids.set(i, PdfObject.NULL);
               } else {
                  col.put(name.substring(1), kd);
                  ((FormElement)kd).convertToWidget();
               }
            } else if (kd instanceof WidgetAnnotation) {
               if (kd.getDictionary(strings[15]) instanceof FormElement) {
                  if (name.length()<2) {
                     PDF.warning(strings[24], strings[19]);
                     kids.set(i, PdfObject.NULL);
                  } else {
                     col.put(name.substring(1), kd.getDictionary(strings[15]));
                  }
               } else {
                  PDF.warning(strings[20], new StringBuffer().append(strings[23]).append(kd).append(strings[21]).append(name).toString());
               }
            } else if (kd.containsKey(strings[14])) {
               collectElements(col, kd.getArray(strings[14]), name, level+2);
            }
         }
      }
   }

   // Drop top-level fields that claim a parent, then collect the field tree into the element dictionary
   void fixElementTree() {
      PdfArray kids = getArray(strings[13]);
      for (int i=0;kids!=null && i<kids.length();i++) {
         PdfObject o = kids.getResolved(i);
         if (o instanceof TypedDictionary) {
            TypedDictionary d = kids.getDictionary(i);
            if (d.containsKey(strings[15])) {
               PDF.warning(strings[17], new StringBuffer().append(strings[18]).append(d).toString());
               kids.set(i, PdfObject.NULL);
            }
         }
      }
      collectElements(getDictionary(strings[0]), getArray(strings[13]), "", 0);
   }

   void prepareForWrite() {
      TypedDictionary col = getDictionary(strings[0]);
      PDFStyle textstyle = PDFStyle.readDefaultAppearance(this);
      if (textstyle != null) {
         this.textStyle = textstyle;
      }

      // Attach every element to this form, dropping entries without an element
      for (Iterator i = col.entryIterator() ; i.hasNext() ;) {
         Map.Entry en = (Map.Entry)i.next();
         String name = (String)en.getKey();
         FormElement fe = (FormElement)en.getValue();
         if (fe != null) {
            fe.attachToForm(this);
         } else {
            PDF.warning(strings[5], new StringBuffer().append(strings[4]).append(name).toString());
            i.remove();
         }
      }
      super.prepareForWrite();
   }

   private PDFStyle backgroundStyle;
   private PDFStyle textStyle;
   /**
    * Set the style used for drawing the "background" of a FormElement, ie the border and
    * background of a field or radio button group.
    * @param s the style
    * @throws IllegalArgumentException if the style contains a fill color but not
    * in a colorspace supported by PDF2
    */
   public void setBackgroundStyle(PDFStyle s) {
      if (s.getFillColor() != null && !PDFStyle.isColor(s.getFillColor())) {
         throw new IllegalArgumentException(strings[1]);
      }
      this.backgroundStyle = s;
   }

   /**
    * Set the style used for drawing the "content" of all FormElements,
    * ie the content of what's entered into a field. A copy of the style is stored.
    * @param s the style
    * @throws IllegalArgumentException if the style has no fill color or one not
    * in a colorspace supported by PDF2, or if the font in the style is <tt>null</tt>
    */
   public void setTextStyle(PDFStyle s) {
      if (s.getFillColor() == null || !PDFStyle.isColor(s.getFillColor())) {
         throw new IllegalArgumentException(strings[3]);
      } else if (s.getFont() == null) {
         throw new IllegalArgumentException(strings[2]);
      }
      this.textStyle = new PDFStyle(s);
      this.textStyle.setFont(getCachedFont(s.getFont()), s.getFontSize());
   }

   PDFStyle getBackgroundStyle() {
      return backgroundStyle;
   }

   PDFStyle getTextStyle2() {
      return textStyle;
   }

   private static WeakHashMap fontCache = new WeakHashMap();
   private static final PDFFont[] standardFonts = new PDFFont[14];

   static final synchronized PDFFont getCachedFont(PDFFont font) {
      if (font instanceof StandardFont) {
         int sfx = ((StandardFont)font).getType();
         PDFFont tmp = standardFonts[sfx];
         if (tmp == null) {
            tmp = font.derive();
            standardFonts[sfx] = tmp;
         }
         return tmp;
      } else { 
         PDFFont tmp = (PDFFont)fontCache.get(font);
         if (tmp == null) {
            tmp = font.derive();
            fontCache.put(font, tmp);
         }
         return tmp;
      }
   }
   
   PdfObject shallowCopy() {
      Form c = (Form)super.shallowCopy();
      if (textStyle != null) {
        textStyle = new PDFStyle(textStyle);
      }
      return c;
   }

   void updateFonts() {
      // Make sure the fonts of every element and widget are in the form's default
      // resources, and drop an entry from an element's own resources where they
      // are not the form's.
      final TypedDictionary defres = getOrCreateDictionary(strings[8]).
         getOrCreateDictionary(strings[9]);
      for(Iterator i=getElements().values().iterator();i.hasNext();) {
         FormElement fe = (FormElement)i.next();
         PDFFont f = fe.getEffectiveStyle().getFont();
         if (f != null) {
            defres.put(f.getFontName(), f);
         }
         List awl = fe.getAnnotations();
         for (int a=0;a<awl.size();a++) {
            WidgetAnnotation wa = fe.getAnnotation(a);
            f = wa.getTextStyle().getFont();
            if (f!=null) {
               defres.put(f.getFontName(), f);
            }
         }
         TypedDictionary feres = fe.getDictionary(strings[8]);
         if (feres!=null && feres!=getDictionary(strings[8])) {
            feres.remove(strings[7]);
         }
      }
   }

   // Rebuild the field tree from the elements, readying them for writing
   void updateFields() {
      TypedDictionary col = getDictionary(strings[0]);
      if (col.size() == 0) {
         // No elements, so remove the keys
         remove(strings[13]);
         remove(strings[11]);
         remove(strings[10]);
         remove(strings[8]);
      } else {
         // Make sure the textStyle is preserved in the Form dictionary
         PDFStyle.writeDefaultAppearance(this, textStyle);

         // Work out if there's signatures
         int sigflags = 0;
         put(strings[13], new PdfArray(col.size()));
         for (Iterator i = col.entryIterator() ; i.hasNext() ;) {
            Map.Entry en = (Map.Entry)i.next();
            String name = (String)en.getKey();
            FormElement fe = (FormElement)en.getValue();
            PdfArray parent = getArray(strings[13]);
            TypedDictionary parentdict = null;
            int period;
            while ((period = name.indexOf('.'))>0) {
               String el = name.substring(0,period);
               TypedDictionary dict = null;
               for (int i2 = 0 ; dict == null && i2<parent.length() ; i2++) {
                  dict = parent.getDictionary(i2);
                  if (!dict.getString("").getText(TextEncoding.PDFDocEncoding).equals(el)) {
                     dict = null;
                  }
               }
               if (dict == null) {
                  dict = new TypedDictionary();
                  dict.markIndirect();
                  dict.put("", new PDFString(el, TextEncoding.PDFDocEncoding));
                  dict.put(strings[14], new PdfArray(4));
                  parent.add(dict);
               }
               if (parentdict != null) {
                  dict.put(strings[15], parentdict);
               }
               fe.put(strings[15], dict);
               parentdict = dict;
               name = name.substring(period+1);
               parent = dict.getArray(strings[14]);
            }
            fe.put("", new PDFString(name, TextEncoding.PDFDocEncoding));
            parent.add(fe);
            if (fe instanceof FormSignature) {
               if (sigflags==0) sigflags=1;
               if (((FormSignature)fe).getState()==1) {
                  sigflags=3;
               }
            }
         }
         put(strings[11], new PdfNumber(sigflags));
         final PdfArray co = new PdfArray(4);
         for (Iterator i=getElements().values().iterator();i.hasNext();) {
            FormElement fe = (FormElement)i.next();
            if (fe.getAction(Event.OTHERCHANGE)!=null) {
               co.add(fe);
            }
         }
         if (co.length()>0) {
            put(strings[12], co);
         } else {
            remove(strings[12]);
         }
      }
   }

   ArrayList getSignatureFields() {
      TypedDictionary col = getDictionary(strings[0]);
      ArrayList list = new ArrayList();
      for (Iterator i = col.entryIterator() ; i.hasNext() ;) {
         Map.Entry en = (Map.Entry)i.next();
         FormElement fe = (FormElement)en.getValue();
         if (fe instanceof FormSignature && ((FormSignature)fe).getState()==1) {
            list.add(fe);
         }
      }
      return list.isEmpty() ? null : list;
   }

   /**
    * Flatten the Form so the FormElement's appearances are rendered on the
    * page, and remove the elements from the Form.
    */
   public void flatten() {
      for(Iterator i=getDictionary(strings[0]).entryIterator();i.hasNext();) {
         FormElement fe = (FormElement)((Map.Entry)i.next()).getValue();
         fe.put("", new PDFString(strings[16], TextEncoding.PDFDocEncoding));
         fe.flatten();
         fe.remove("");
         i.remove();
      }
   }
   
    private static char[] toXorChars(String s) {
        char[] d = s.toCharArray();
        if (d.length < 2) {
            d[0] ^= 0x7b;
        }
        return d;
    }


    private static String decodeChars(char[] d) {
        for (int i = 0, l = d.length ; i < l ; i++) {
            d[i] ^= i%5==0 ? 18 : i%5==1 ? 99 : i%5==2 ? 17 : i%5==3 ? 80 : 123;
        }
        return new String(d).intern();
    }

   private static String[] strings = {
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
    decodeChars(toXorChars("")),
    decodeChars(toXorChars("")),
    decodeChars(toXorChars("")),
    decodeChars(toXorChars("")),
};
   
}
