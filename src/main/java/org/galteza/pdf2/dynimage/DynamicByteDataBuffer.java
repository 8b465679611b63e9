/*
 * Holds image samples as named byte banks and lets each bank be made read-only, silently dropping
 * writes to it. The originalBanks array holds the data and is what reads use. The parallel banks
 * array holds the same arrays, or null where a bank is read-only, and is what writes use. addBank
 * grows both arrays by inserting a bank just before the last one.
 */
package org.galteza.pdf2.dynimage;

import java.awt.image.DataBuffer;
import java.util.Arrays;
import java.util.List;

class DynamicByteDataBuffer extends DataBuffer {
    private byte[][] originalBanks; // bank data 
    /**
     * Entries point at the same arrays as originalBanks, so a write shows up in reads at once.
     */
    private byte[][] banks; // bank data, or null if it's read-only
    private int bankCount;
    private List<String> bankNames;
    private final boolean fillDefaults;

    DynamicByteDataBuffer(byte[][] data, List<String> bankNames,boolean fillDefaults) { 
        super(TYPE_BYTE,data[0].length,data.length);
        // The clones are shallow: the outer arrays are copied, but the byte arrays are still
        // shared with the caller.
        originalBanks = data.clone();
        this.banks = originalBanks.clone();
        bankCount = bankNames.size();
        this.bankNames = bankNames;
        this.fillDefaults = fillDefaults;
        if (data.length != bankNames.size()) {
            throw new IllegalArgumentException();
        }
    }

    DynamicByteDataBuffer(int size, List<String> names,boolean fillDefaults) {
        super(TYPE_BYTE,size,names.size());
        bankCount = names.size();
        originalBanks = new byte[bankCount][];
        banks = new byte[bankCount][];
        for (int i = 0; i < bankCount; i++) {
            originalBanks[i] = banks[i] = new byte[size];
            String name = names.get(i);
            if (fillDefaults) {
                // Only banks named Red, Green or Blue start at 255, so the default pixel is white;
                // any other bank starts at zero.
                if (name.equals("Red") || name.equals("Green") || name.equals("Blue")) {
                    Arrays.fill(originalBanks[i],(byte)255);
                }
            }
        }
        this.bankNames = names;
        this.fillDefaults = fillDefaults;
    }

    public byte[] getData(int b) {
        return originalBanks[b];
    }

    public int[] getOffsets() {
        return new int[getNumBanks()];
    }

    public int getNumBanks() {
        return bankCount;
    }

    public int getElem(int i) {
        // Masking with 255 makes the signed byte unsigned, so a stored (byte)-1 reads back as 255.
        return originalBanks[0][i]&255;
    }

    public int getElem(int b,int i) {
        return originalBanks[b][i]&255;
    }

    public void setElem(int i,int d) {
        setElem(0,i,d);
    }

    public void setElem(int b,int i,int d) {
        final byte[] data = banks[b];
        if (data != null) {
            // The cast keeps only the low 8 bits, so writing 300 stores 44.
            data[i] = (byte)d;
        }
    }

    void setReadOnly(int bank, boolean readOnly) {
        banks[bank] = readOnly ? null : originalBanks[bank];
    }
    void setReadOnly(String name, boolean readOnly) {
        // An unknown name gives index -1, which throws ArrayIndexOutOfBoundsException.
        setReadOnly(bankNames.indexOf(name), readOnly);
    }
    boolean isReadOnly(int bank) {
        return banks[bank] == null;
    }

    /**
     * newNames must be the old names with one name inserted just before the last. For example,
     * [Red,Green,Blue,Alpha] can become [Red,Green,Blue,X,Alpha].
     */
    void addBank(List<String> newNames, byte[] inbanks) {
        if (newNames.size() != bankNames.size()+1) {
            throw new IllegalArgumentException("oldnames="+bankNames+" newnames="+newNames);
        }
        for (int i=0;i<bankNames.size()-1;i++) {
           if (!bankNames.get(i).equals(newNames.get(i))) {
              throw new IllegalArgumentException("oldnames="+bankNames+" newnames="+newNames);
           }
        } 
        if (!newNames.get(newNames.size()-1).equals(bankNames.get(bankNames.size()-1))) {
            throw new IllegalArgumentException("oldnames="+bankNames+" newnames="+newNames);
        }
        bankNames = newNames;
        originalBanks = Arrays.copyOf(originalBanks, bankCount+1);
        banks = Arrays.copyOf(banks, bankCount+1);
        originalBanks[bankCount] = originalBanks[bankCount-1]; // move the last bank up one position
        // The last bank moves up with its read-only state kept, since a null entry is copied as
        // null.
        banks[bankCount] = banks[bankCount-1];

        if (inbanks == null) {
            // With no data given, the new bank is zero-filled and as long as bank 0.
            inbanks =  new byte[originalBanks[0].length];
        }        
        originalBanks[bankCount-1] = banks[bankCount-1] = inbanks;
        bankCount++;
    }
    List<String> getBankNames() {
        return bankNames;
    }
    boolean getFillDefaults() {
        return fillDefaults;
    }
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists the bank names in order and marks each read-only bank.
        sb.append("DynamicDataBufferByte@"+Integer.toHexString(hashCode()));
        sb.append("[");
        for (int i=0;i<bankNames.size();i++) {
            String name = bankNames.get(i);
            if (i>0) {
                sb.append(",");
            }
            sb.append(name);
            if (isReadOnly(i)) {
                sb.append(" (read-only)");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
