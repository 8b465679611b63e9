package org.galteza.util;

import java.util.Arrays;

/**
 * <P>A dynamically resizeable BitSet, with additional functionality.</P>
 * <P>Unlike {@link java.util.BitSet BitSet}, the size of a SuperBitSet is always a specified
 * number of bits, and instead of growing when a bit beyond that size is set with
 * {@link #set(int)}, it throws an ArrayIndexOutOfBoundsException.
 * SuperBitSet also supports a number of new methods including {@link #startsWith}, {@link #shift},
 * {@link #parse} and {@link #rot}.</p>
 */

public class SuperBitSet implements Cloneable {

  private int bitCount = 0;
  private int[] words;

  public SuperBitSet(SuperBitSet other) {
    this(other.bitCount);
    // Copies only the words this size needs; other.words can hold a spare word after resize.
    System.arraycopy(other.words,0,words,0,words.length);
  }

  public Object clone() {
    try {
      SuperBitSet bits = (SuperBitSet)super.clone();
      // The word array is copied so the clone and this set never share storage.
      bits.words = (int[])this.words.clone();
      return bits;
    } catch(CloneNotSupportedException e) {
      // Unreachable, since this class implements Cloneable.
      throw new Error();
    }
  }

  /**
   * Create a SuperBitSet capable of holding the given number of bits.
   * @param size The number of bits required.
   */
  public SuperBitSet(int size) {
    this.bitCount = size;
    // Rounds up to whole 32-bit words: size 33 gives 2 words, size 0 gives none.
    this.words = new int[(size+32-1)>>5];
  }

  /**
   * Set every bit that is set in the low bits of the supplied value.
   * Bits that are already set stay set.
   */
  public void parse(long l) {
    // Bit i of l maps to bit i here, for i below size only. parse(5) on a 4-bit set sets bits 0
    // and 2.
    for(int i=0;i<bitCount && i<64;i++) {
      if((l&(1L<<i))!=0L) {
        set(i);
      }
    }
  }

  /**
   * Return the number of bits allocated for this SuperBitSet. Bits outside the
   * allocated range will cause an exception when set. Bits inside may be set, but may or may not
   * be preserved if the SuperBitSet is resized.
   * @see #resize
   */
  public int size() {
    return bitCount;
  }

  /**
   * Clear all bits in this SuperBitSet. 
   */
  public void clearAll() {
    try {
      for(int i=0;i<words.length;i++) {
        words[i] = 0;
      }
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Set all bits in this SuperBitSet.
   */
  public void setAll() {
    clearAll();
    // Inverting zeroed words sets every bit below size; bits above size stay clear.
    invert();
  }

  /**
   * Set a specific bit. Bit values start at zero.
   * @param i The bit number to set
   * @exception ArrayIndexOutOfBoundsException If i is outside the allocated bit range.
   * @see #get
   * @see #clear
   */
  public void set(int i) {
    try {
      // Checked against bitCount, not the array length, because the array can hold more bits than
      // the size allows.
      if (i<0 || i>=bitCount) {
        throw new ArrayIndexOutOfBoundsException("Bit "+i+" is outside range 0-"+(bitCount-1));
      }
      // Example: i=37 is word 1, bit 5. i is known to be non-negative here, so % gives 0-31.
      words[i >> 5] |= (1 << (i%32));
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Clear a specific bit. Bit values start at zero.
   *
   * @param i The bit number to clear
   * @exception ArrayIndexOutOfBoundsException if i is outside the allocated bit range.
   * @see #set
   * @see #get
   */

  public void clear(int i) {
    try {
      if (i<0 || i>=bitCount) {
        throw new ArrayIndexOutOfBoundsException("Bit "+i+" is outside range 0-"+(bitCount-1));
      }
      words[i >> 5] &= ~(1 << (i%32));
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Get a specific bit. Bit values start at zero.
   *
   * @param i The bit number to get
   * @return the state of the i'th bit
   * @exception ArrayIndexOutOfBoundsException if i is outside the allocated bit range.
   * @see #set
   * @see #clear
   */
  public boolean get(int i) {
    try {
      if (i<0 || i>=bitCount) {
        throw new ArrayIndexOutOfBoundsException("Bit "+i+" is outside range 0-"+(bitCount-1));
      }
      return (words[i >> 5] & (1 << (i%32))) != 0;
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Return <code>true</code> if all bits in this SuperBitSet are set
   */
  public boolean allSet() {
    // Only bits below size are tested; a size-0 set is both allSet and allClear.
    for(int i=0;i<bitCount;i++) {
      if(!get(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Return <code>true</code> if all bits in this SuperBitSet are clear
   */
  public boolean allClear() {
    for(int i=0;i<bitCount;i++) {
      if(get(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Invert all bits in this SuperBitSet.
   */
  public void invert() {
    try {
      for (int i=0; i<words.length; i++) {
        words[i]=~words[i];
      }
      clearUnused();
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Calculate the result of ANDing this set with the supplied 
   * set, and make that result this set.
   */
  public void and(SuperBitSet andSet) {
    try {
      // Only the words both sets have are combined; words beyond the shorter array are left
      // unchanged.
      final int imax = (words.length<andSet.words.length) ? words.length : andSet.words.length;
      for (int i=0; i<imax; i++) {
        words[i]&=andSet.words[i];
      }
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Calculate the result of ANDing this set with the complement of 
   * another set, and make that result this set.
   * @see #and
   */ 
  public void andNot(SuperBitSet notSet) {
    try {
      final int imax = (words.length<notSet.words.length) ? words.length : notSet.words.length;
      for (int i=0; i<imax; i++) {
        words[i]&=~notSet.words[i];
      }
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Calculate the result of ORing this set with another set
   *
   */
  public void or(SuperBitSet orSet) {
    try {
      final int imax = (words.length<orSet.words.length) ? words.length : orSet.words.length;
      for (int i=0; i<imax; i++) {
        words[i]|=orSet.words[i];
      }
      clearUnused();
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Calculate the result of XORing this set with another set
   * @see #and
   */

  public void xor(SuperBitSet xorSet) {
    try {
      final int imax = (words.length<xorSet.words.length) ? words.length : xorSet.words.length;
      for (int i=0; i<imax; i++) {
        words[i]^=xorSet.words[i];
      }
      clearUnused();
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Resize the number of bits this SuperBitSet can hold. If the SuperBitSet is being enlarged,
   * the bits already set are preserved.
   *
   * @param size The new number of bits to allocate
   * @see #size
   */
  public void resize(int size) {
    try {
      if (size==this.bitCount) {
        return;
      }
      // Reallocates when the word holding bit 'size' changes or does not exist. The extra word
      // lets the masking below index words[size>>5] even when size is a multiple of 32: size 64
      // gives 3 words.
      if (size>>5 != this.bitCount>>5 || size>>5 >= words.length) {
        int[] newWords = new int[((size+32-1)>>5)+1];
        System.arraycopy(words, 0, newWords, 0, words.length<newWords.length?words.length:newWords.length);
        words=newWords;
      }
      this.bitCount = size;
      // Clears bits at or above the new size. Size 40 masks words[1] with 0xFF, keeping bits
      // 32-39, and zeroes any later words.
      clearUnused();
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Rotates all the bits in this SuperBitSet towards the higher bit numbers by the
   * specified number of bits, wrapping around at the end.
   */
  public void rot(int rot) {
    try {
      // Normalises rot to a non-negative offset. With size 10, rot -3 and rot -13 both give d=7.
      // Size 0 makes this throw ArithmeticException.
      int d=rot>0 ? rot % bitCount : rot + bitCount - (rot/bitCount)*bitCount;
      // Writing into a fresh array keeps get(i) reading the unrotated bits throughout the loop.
      int[] newWords = new int[words.length];
      for(int i = 0; i < bitCount; i++) {
        if(get(i)) {
          newWords[((i+d)%bitCount)>>5] |= (1 << (((i+d)%bitCount)%32));
        }
      }
      words = newWords;
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Shift all the bits in this SuperBitSet by the specified number of bits
   * <i>without wrapping around</i>.
   */
  public void shift(int bitCount) {
    // The parameter hides the field: bitCount is the shift distance, this.bitCount the size.
    int[] newWords = new int[words.length];
    try {
      // Bounds skip bits that would land outside 0..size-1. With size 8, shift(3) moves bits 0-4
      // to 3-7, and shift(-3) moves bits 3-7 to 0-4. A distance of at least the size clears
      // everything.
      int start=bitCount>0 ? 0 : -bitCount;
      int limit=bitCount>0 ? this.bitCount-bitCount : this.bitCount;
      for(int i = start; i < limit; i++) {
        if (get(i)) {
          newWords[(i+bitCount) >> 5] |= (1 << ((i+bitCount) % 32));
        }
      }
      words = newWords;
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  // ---------------------------------- Edit functions ----------------------------------

  public SuperBitSet copy(int start, int end) {
    try {
      // end is exclusive and start==end gives an empty set.
      if (end>=start && start>=0 && end<=bitCount) {
        SuperBitSet newBits = new SuperBitSet(end-start);
        for(int i=start;i<end;i++) {
          if (get(i)) {
            newBits.set(i-start);
          }
        }
        return newBits;
      } else {
        throw new ArrayIndexOutOfBoundsException("bits "+start+" to "+end+" are outside the range 0-"+bitCount);
      }
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Cut a section of this SuperBitSet, starting at <code>start</code> and finishing at
   * <code>end</code>, returning that section as a SuperBitSet. <code>this</code> will be made
   * smaller, as if bit <code>end</code> was moved to bit <code>start</code>, bit
   * <code>end</code>+1 to bit <code>start</code>+1 etc, and in addition, the size of this is
   * decreased by <code>end</code>-<code>start</code>.
   *
   * @return the cut part of this SuperBitSet, of size <code>end</code>-<code>start</code>
   */
  public SuperBitSet cut(int start, int end) {
    try {
      if (end>=start && start>=0 && end<=bitCount) {
        SuperBitSet newBits = new SuperBitSet(end-start);
        // One ascending pass both collects [start,end) and slides the tail down. Each source bit
        // i+(end-start) is read before bit i is written. Size 10, cut(2,5): bits 2-4 are returned,
        // bits 5-9 move to 2-6, size becomes 7.
        for(int i=start;i<bitCount;i++) {
          if (i<end && get(i)) {
            newBits.set(i-start);
          }
          if (i+(end-start)<bitCount) {
            if (get(i+(end-start))) {
              set(i);
            } else {
              clear(i);
            }
          }
        }
        // Shrinking drops the now-stale top bits.
        resize(bitCount-(end-start));
        return newBits;
      } else {
        throw new ArrayIndexOutOfBoundsException("bits "+start+" to "+end+" are outside the range 0-"+bitCount);
      }
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Paste or insert another SuperBitSet at a specific index, preserving any existing bits.
   */
  public void paste(SuperBitSet paste, int index) {
    try {
      // index equal to size is allowed and appends at the end.
      if (index<0 || index>bitCount) {
        throw new ArrayIndexOutOfBoundsException("bit "+index+" is outside the range 0-"+bitCount);
      }
      int extra = paste.bitCount;
      // Grow first so the set and clear calls below stay in range.
      resize(bitCount+extra);
      // Runs from the top down so each bit is read before it is overwritten. Size 6, pasting 3
      // bits at 2: bits 2-5 move to 5-8, then 2-4 receive the pasted bits.
      for(int i = this.bitCount-1;i>=extra+index;i--) {
        if (get(i-extra)) {
          set(i);
        } else {
          clear(i);
        }
      }
      for(int i = 0;i<extra;i++) {
        if (paste.get(i)) {
          set(i+index);
        } else {
          clear(i+index);
        }
      }
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

    /**
     * Return the hash code.
     */
  public int hashCode() {
    int hash=0;
    // Words beyond the size are always zero, so this XOR agrees with equals.
    for(int i=0; i<words.length; i++)  {
      hash^=words[i];
    }
    return hash;
  }

  /**
   * Compare this SuperBitSet to another.
   */
  public boolean equals(Object ob) {
    try {
      if (!(ob instanceof SuperBitSet) || ((SuperBitSet)ob).bitCount!=bitCount) {
        return false;
      }
      int[] other = ((SuperBitSet)ob).words;
      for (int i=0; i<((bitCount+32-1)>>5); i++) {
        if (other[i]!=words[i]) {
          return false;
        }
      }
      return true;
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Return <code>true</code> if the supplied SuperBitSet starts with the bits of this SuperBitSet.
   */
  public boolean startsWith(SuperBitSet bs) {
    try {
      // True when bs is at least this long and its low bitCount bits match; an empty set is a
      // prefix of anything.
      if (bs.bitCount<bitCount) {
        return false;
      }
      for(int i=0;i<bitCount;i++) {
        if (bs.get(i)!=get(i)) {
          return false;
        }
      }
      return true;
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

  /**
   * Return the SuperBitSet as a String of 1's and 0's, highest bit first.
   */
  public String toString() {
    String s="";
    try {
      // Highest bit first: a 3-bit set with only bit 0 set prints "(001)".
      for(int i=bitCount-1;i>=0;i--) {
        s+=get(i)?"1":"0";
      }
      return "("+s+")";
    } catch(ArrayIndexOutOfBoundsException e) {
      throw unwrapIndexError(e);
    }
  }

    /**
     * Return the ArrayIndexOutOfBoundsException in e.
     */
    private static ArrayIndexOutOfBoundsException unwrapIndexError(ArrayIndexOutOfBoundsException e) {
        return e;
    }

    /**
     * Clear every stored bit at or above the size.
     */
    private void clearUnused() {
        for (int i=bitCount>>5; i<words.length; i++) {
            words[i] &= (i==bitCount>>5) ? (1<<(bitCount%32))-1 : 0;
        }
    }
}
