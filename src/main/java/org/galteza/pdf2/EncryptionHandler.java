package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This abstract class is used by PDF2 to support PDF encryption methods.
 * Use the {@link #prepareToEncrypt} and {@link #prepareToDecrypt} methods to signal when
 * the object is about to be used, the {@link #setObject} method to indicate when it's being
 * used to process a new object, and the {@link #getEncryptionStream} and 
 * {@link #getDecryptionStream} methods to actually do the work.
 */
public abstract class EncryptionHandler implements Cloneable {
   
   private byte[] fileId;
   private TypedDictionary root = new TypedDictionary();
   private Object owner;

   private static String[] strings = {
    decodeChars(toXorChars("")),
    decodeChars(toXorChars("")),
    decodeChars(toXorChars("")),
    decodeChars(toXorChars("")),
    decodeChars(toXorChars("")),
};

   
   /**
    * Get the filter name for this Encryption handler.
    */
   public abstract String getFilterName();
   
   /**
    * Get the subfilter name for this Encryption handler.
    */
   public abstract String getSubFilterName();
   
   /**
    * Prepare for encryption of objects.
    * @throws IOException if there are problems preparing the handler for encryption
    */
   public abstract void prepareToEncrypt() throws IOException;

   /**
    * Prepare for decryption of objects. 
    * @throws IOException if there are problems preparing the handler for decryption
    */
   public abstract void prepareToDecrypt() throws IOException;
   

   /**
    * Indicates that the handler has finished decrypting.
    */
   public abstract void finishedDecrypt();
   
   /**
    * Indicates that the handler has finished encrypting.
    */
   public abstract void finishedEncrypt();
   
   /**
    * Returns whether the handler actually filters anything.
    */
   public abstract boolean isRequired();

   //------------------------------------------------------------------------------------
   // The older per-object members, for handlers that implement the newer forms that take the
   // object's number and generation: each hands on to its newer form.

   private int objectNumber, objectGeneration;

   /**
    * Indicates which object the handler is about to process.
    */
   public void setObject(int objectNumber, int generation) {
      this.objectNumber = objectNumber;
      this.objectGeneration = generation;
   }

   /**
    * Encrypt a string or stream.
    * @param out the OutputStream the encrypted data is to be written to
    * @return the OutputStream to write the data to be encrypted to
    */
   public OutputStream getEncryptionStream(OutputStream out) {
      return getEncryptionStream(out, objectNumber, objectGeneration);
   }

   /**
    * Decrypt a string or stream. The decrypted data is written to <code>out</code>, and
    * <code>out</code> closed, when the returned stream is closed.
    * @param out the OutputStream the decrypted data is to be written to
    * @return the OutputStream to write the data to be decrypted to
    */
   public OutputStream getDecryptionStream(final OutputStream out) {
      final int num = objectNumber, gen = objectGeneration;
      return new ByteArrayOutputStream() {
         public void close() throws IOException {
            PdfObject.copyStream(getDecryptionStream(new ByteArrayInputStream(toByteArray()), num, gen), out);
            out.close();
         }
      };
   }

   //------------------------------------------------------------------------------------
   
   /**
    * Return an OutputStream that encrypts what is written to it for the object with this number
    * and generation, and writes the result to <code>out</code>.
    */
   public OutputStream getEncryptionStream(OutputStream out, int objectNumber, int generation) {
      setObject(objectNumber, generation);
      return getEncryptionStream(out);
   }

   /**
    * Return an InputStream that decrypts <code>in</code>, the data of the object with this
    * number and generation.
    */
   public InputStream getDecryptionStream(InputStream in, int objectNumber, int generation) throws IOException {
      setObject(objectNumber, generation);
      ByteArrayOutputStream plain = new ByteArrayOutputStream();
      OutputStream out = getDecryptionStream(plain);
      PdfObject.copyStream(in, out);
      out.close();
      finishedDecrypt();
      return new ByteArrayInputStream(plain.toByteArray());
   }

   /**
    * Return the length of <code>length</code> bytes once encrypted. This default leaves it
    * unchanged, as stream ciphers do.
    */
   public int getEncryptedStreamLength(int length) {
      return length;
   }

   /**
    * Return true if the permissions give the right. This default gives every right.
    */
   public boolean hasRight(String right) {
      return true;
   }

   /**
    * Return true if the document's XMP metadata is encrypted with the rest.
    */
   public boolean isMetadataEncrypted() {
      return true;
   }

   /**
    * Record in the profile the features this handler makes the document use.
    */
   void declareFeatures(OutputProfile profile) {
      profile.addFeature(OutputProfile.Feature.Encryption);
   }

   /**
    * Called when a setting of the handler changes, so the encryption dictionary is rebuilt.
    */
   protected void markChanged() {
      root.setModified(true);
   }

   /**
    * Return the encryption dictionary, filled in for writing as the trailer's /Encrypt.
    */
   final TypedDictionary getEncryptDictionary() {
      root.put("Filter", PdfName.valueOf(getFilterName()));
      String sub = getSubFilterName();
      if (sub != null) {
         root.put("SubFilter", PdfName.valueOf(sub));
      }
      return root;
   }

   /**
    * Set the ID of the file the handler is being used to encrypt/decrypt
    */
   public final void setFileId(byte[] fileId) {
      this.fileId = fileId;
   }

   /**
    * Retrieve the ID of the file the handler is being used to encrypt/decrypt
    */
   protected final byte[] getFileId() {
      return fileId;
   }

   /**
    * Creates a new EncryptionHandler with an empty root dictionary
    */
   protected EncryptionHandler() {
      root.markIndirect();
   }

   final TypedDictionary getRoot() {
      return root;
   }

   // A handler can only belong to one owner at a time
   final void setOwner(Object o) {
      if (owner != null && o != null && owner != o) {
         throw new IllegalStateException(strings[4]);
      }
      owner=o;
   }

   /** 
    * Clone the handler. The clone has no owner.
    */
   public Object clone() {
      EncryptionHandler h = null;
      try { 
         h = (EncryptionHandler)super.clone();
      } catch(CloneNotSupportedException e) { }
      h.owner = null;
      h.root = (TypedDictionary)root.deepCopy(new IdentityHashMap<Object,Object>());
      return h;
   }

   
   /**
    * Return true if there is an object stored in the root dictionary structure at the location
    * specified by this path, where any named elements are in dictionaries and all number elements are in arrays.
    * @param item the path to the item
    * @return true if there is an object at that point
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected boolean containsKey(String item) {
      return findValue(item)!=null;
   }
   
   /**
    * Return the bytes of the string stored in the root dictionary structure at the location
    * specified by this path, where any named elements are in dictionaries and all number elements are in arrays.
    *
    * @param item the path to a single item in the dictionary structure
    * @return the bytes of the string, or null if there is no object there
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final byte[] getStringValue(String item) {
      PdfObject val=findValue(item);
      return (val==null ? null : ((PDFString)val).getBytes());
   }
      
   /**
    * Return the text of the string stored in the root dictionary structure at the location
    * specified by this path, where any named elements are in dictionaries and all number elements are in arrays.
    *
    * @param item the path to a single item in the dictionary structure
    * @return the text of the string, or null if there is no object there
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final String getTextStringValue(String item) {
      PdfObject val=findValue(item);
      return (val==null ? null : ((PDFString)val).getText(PdfEncoding.UCS));
   }
   
   /**
    * Return the name stored in the root dictionary structure at the location
    * specified by this path, where any named elements are in dictionaries and all number elements are in arrays.
    *
    * @param item the path to a single item in the dictionary structure
    * @return a String containing the name, or null if there is no object there
    * @exception IllegalArgumentException if the path is ill-formed or the object is not a name
    */
   protected final String getNameValue(String item) {
      PdfObject val=findValue(item);
      return (val==null ? null : ((PdfName)val).getName());
   }
   
   /**
    * Return the number stored in the root dictionary structure at the location
    * specified by this path, where any named elements are in dictionaries and all number elements are in arrays.
    *
    * @param item the path to a single item in the dictionary structure
    * @return the number, or NaN if there is no object there
    * @exception IllegalArgumentException if the path is ill-formed or the object is not a number
    */
   protected final float getNumericValue(String item) {
      PdfObject val=findValue(item);
      return (val==null ? Float.NaN : ((PdfNumber)val).floatValue());
   }
   
   /**
    * Return the boolean stored in the root dictionary structure at the location
    * specified by this path, where any named elements are in dictionaries and all number elements are in arrays.
    *
    * @param item the path to a single item in the dictionary structure
    * @return the boolean, or false if there is no object there
    * @exception IllegalArgumentException if the path is ill-formed or the object is not a boolean
    */
   protected final boolean getBooleanValue(String item) {
      PdfObject val=findValue(item);
      return (val==null ? false : ((PdfBoolean)val).booleanValue());
   }
   
   /**
    * Return the size of the array stored in the root dictionary structure at the location
    * specified by this path, where any named elements are in dictionaries and all number elements are in arrays.
    *
    * @param item the path to a single item in the dictionary structure
    * @return the size of the array, or -1 if there is no object there
    * @exception IllegalArgumentException if the path is ill-formed or the object is not an array
    */
   protected final int getArrayValueSize(String item) {
      PdfArray val=(PdfArray)findValue(item);
      return (val==null ? -1 : val.length());
   }

   /**
    * Return the keys of the subdictionary stored in the root dictionary structure at the location
    * specified by this path, where any named elements are in dictionaries and all number elements are in arrays.
    *
    * @param item the path to a single item in the dictionary structure
    * @return the Set of keys, or null if there is no object there
    * @exception IllegalArgumentException if the path is ill-formed or the object is not a dictionary
    */
   protected final Set getDictionaryValueKeys(String item) {
      TypedDictionary val=(TypedDictionary)findValue(item);
      return (val==null ? null : val.keys());
   }

   /**
    * Set the given item in the root dictionary structure to a string made of these bytes,
    * or clear it if the value is null. In a dictionary a cleared item is removed, in an
    * array it is set to the null PDF object.
    *
    * @param item the path to a single item in the dictionary structure
    * @param val the bytes of the string, or null
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final void putStringValue(String item, byte[] val) {
      PDFString pval=null;
      if (val!=null) {
         pval=new PDFString(val);
         pval.setBinary(true);
      }
      setValueAt(item, pval);
   }

   /**
    * Set the given item in the root dictionary structure to a text string,
    * or clear it if the value is null.
    *
    * @param item the path to a single item in the dictionary structure
    * @param val the text, or null
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final void putTextStringValue(String item, String val) {
      setValueAt(item, val==null ? null : new PDFString(val, PdfEncoding.UCS));
   }
   
   /**
    * Set the given item in the root dictionary structure to a number,
    * or clear it if the value is NaN. Whole numbers are stored as integers.
    *
    * @param item the path to a single item in the dictionary structure
    * @param val the number
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final void putNumericValue(String item, float val) {
      setValueAt(item, Float.isNaN(val) ? null :
               (float)(int)val == val ? new PdfNumber((int)val) : new PdfNumber(val));
   }

   /**
    * Set the given item in the root dictionary structure to a name,
    * or clear it if the value is null.
    *
    * @param item the path to a single item in the dictionary structure
    * @param val the name, or null
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final void putNameValue(String item, String val) {
      setValueAt(item, val==null ? null : new PdfName(val));
   }
   
   
   /**
    * Set the given item in the root dictionary structure to a boolean.
    *
    * @param item the path to a single item in the dictionary structure
    * @param val the boolean value
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final void putBooleanValue(String item, boolean val) {
      setValueAt(item, val ? PdfBoolean.TRUE : PdfBoolean.FALSE);
   }
   
   /**
    * Set the given item in the root dictionary structure to a new empty array.
    *
    * @param item the path to a single item in the dictionary structure
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final void putArrayValue(String item) {
      setValueAt(item, new PdfArray(4));
   }
   
   /**
    * Set the given item in the root dictionary structure to a new empty dictionary.
    *
    * @param item the path to a single item in the dictionary structure
    * @exception IllegalArgumentException if the path is ill-formed
    */
   protected final void putDictionaryValue(String item) {
      setValueAt(item, new TypedDictionary());
   }

   // Internal method to return object at item in dictionary
   private PdfObject findValue(String item) {
      if (item.length()==0||item==null) {
         throw new IllegalArgumentException(strings[2]);
      }
      PdfObject obj=root;
      StringTokenizer st=new StringTokenizer(item,"");
      try {
         while (st.hasMoreTokens()) {
            String token=st.nextToken();
            if (obj instanceof PdfArray) {
               obj=((PdfArray)obj).getResolved(Integer.parseInt(token));
            } else {
               obj=((TypedDictionary)obj).getResolved(token);
            }
         }
         return obj;
      } catch(ClassCastException e) {
         throw new IllegalArgumentException(new StringBuffer().append(strings[0]).append(item).append("").toString());
      } catch(NumberFormatException e) {
         throw new IllegalArgumentException(new StringBuffer().append(strings[1]).append(item).append("").toString());
      }
   }
   
   // Internal method to set the value of an item in the dictionary
   private void setValueAt(String item, PdfObject val) {
      if (item.length()==0||item==null) {
         throw new IllegalArgumentException(strings[2]);
      }
      final String member = item.substring(item.lastIndexOf("")+1);
      final String subitem = item.substring(0,item.lastIndexOf("")+1);
      final PdfObject obj = subitem.length()==0 ? root : findValue(subitem);
      try {
         if (obj==null) {
            throw new IllegalArgumentException(new StringBuffer().append(strings[3]).append(item).append("").toString());
         } else if (obj instanceof PdfArray) {
            final PdfArray array=(PdfArray)obj;
            final int i=Integer.parseInt(member);
            if (i>array.length()) {
               throw new ArrayIndexOutOfBoundsException(array.length());
            } else if (i==array.length()) {
               array.add(val);
            } else if (val==null) {
               array.set(i, PdfObject.NULL);
            } else {
               array.set(i, val);
            }
         } else {
            if (val==null) {
               ((TypedDictionary)obj).remove(member);
            } else {
               ((TypedDictionary)obj).put(member, val);
            }
         }
      } catch(ClassCastException e) {
         throw new IllegalArgumentException(new StringBuffer().append(strings[0]).append(item).append("").toString());
      } catch(NumberFormatException e) {
         throw new IllegalArgumentException(new StringBuffer().append(strings[1]).append(item).append("").toString());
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
         d[i] ^= i%5==0 ? 5 : i%5==1 ? 68 : i%5==2 ? 123 : i%5==3 ? 26 : 73;
      }
      return new String(d).intern();
   }
}
