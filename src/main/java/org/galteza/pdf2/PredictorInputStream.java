/*
 * Undoes PNG-style row filters on a stream whose rows each begin with one filter-type byte
 * followed by rowSize data bytes. Rows are decoded one at a time into currentRow, with previousRow
 * kept for the Up, Average and Paeth filters. The read and skip methods serve bytes from
 * currentRow and call decodeRow whenever position reaches rowSize.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class PredictorInputStream extends FilterInputStream {

    private int rowSize;
    private int bytesPerPixel;
    private int position;
    private byte[] previousRow;
    private byte[] currentRow;

    public PredictorInputStream(InputStream in, int predictor, int columns, int bitsPerComponent) {
        super(in);
        // Row length in bytes, rounded up: 10 columns at 8 bits gives 10, and 10 columns at 1 bit
        // gives 2. Out-of-range column counts give 0, which decodeRow treats as one row holding
        // the rest of the input.
        rowSize = (columns>655350 || columns<0) ? 0 : (columns * bitsPerComponent + 7) >> 3;
        previousRow = new byte[rowSize];
        currentRow = new byte[rowSize];
        // Filter look-back distance, derived only from bits per component, so 8 bits gives 1 and
        // 16 bits gives 2.
        bytesPerPixel = (bitsPerComponent + 7) >> 3;
        position = rowSize; // force reading new currentRow on next read
    }
    
    private boolean decodeRow() throws IOException {
        byte[] swap;
        // The row just decoded becomes the previous row, and the old previous buffer is reused for
        // the new row.
        swap = previousRow; previousRow = currentRow; currentRow = swap;
        
        int filter = in.read();
        if (filter<0) {
            return false; // end of stream
        }
        
        int i,q,r;
        i = 0;
        do {
            // With a zero-length row, the whole remaining input becomes a single row and rowSize
            // is reset to its length.
            if (currentRow.length == 0) {
            	// Damaged row size, assume 1 row
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                PdfObject.copyStream(in, ba);
                currentRow = ba.toByteArray();
                previousRow = new byte[currentRow.length];
                rowSize = currentRow.length;
                i = rowSize;
    			break;
            }
            
            // Loops because a single read may return fewer bytes than asked; a negative result
            // leaves i short, and the padding below fills the rest.
            q = in.read(currentRow, i, rowSize - i);
            if (q<0) {
                break;
            }
            i += q;
        } while (i != rowSize);
        switch (filter) {
        case 0: // None
            break;
        case 1: // Sub
            // The first bytesPerPixel bytes have no left neighbour and are left as they are.
            for (r=bytesPerPixel;r<rowSize;r++) {
                currentRow[r] += currentRow[r-bytesPerPixel];
            }
            break;
        case 2: // Up
            for (r=0;r<rowSize;r++) {
                currentRow[r] += previousRow[r];
            }
            break;
        case 3: // Average
            // Bytes are treated as unsigned and a missing left neighbour counts as 0; for example,
            // left 200 and up 100 add 150.
            for (r=0;r<rowSize;r++) {
                final int left = r<bytesPerPixel ? 0 : (currentRow[r-bytesPerPixel] & 0xff);
                final int up = (previousRow[r] & 0xff);
                currentRow[r] += (byte)((left + up) >> 1);
            }
            break;
        case 4: // Paeth
            // For the first pixel, a and c are 0, so Paeth reduces to adding the byte above.
            q = 0;
            for (r=0; r < bytesPerPixel; r++) {
                currentRow[q] += (previousRow[q]&0xff);
                q++;
            }
            int a, b, c;
            for (r=bytesPerPixel; r < rowSize; r++) {
                a = currentRow[q - bytesPerPixel] & 0xff;
                b = previousRow[q] & 0xff;
                c = previousRow[q - bytesPerPixel] & 0xff;
                
                int p = a + b - c;
                int pa = p > a ? p - a : a - p;
                int pb = p > b ? p - b : b - p;
                int pc = p > c ? p - c : c - p;
                // Ties go first to a, then to b. For a=10, b=20, c=15, p is 15, giving pa=5, pb=5,
                // pc=0, so c is added.
                int predictor = (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
                currentRow[q++] += (byte) predictor;
            }
            break;
        default:
            throw new IOException("Unknown PNG filter "+filter);
        }

        // If fewer bytes than a full row were read,
        // pad the rest of the row out with zeros
        while (i<rowSize) {
			currentRow[i++] = 0;
		}

        position = 0;
        return true;
    }

    @Override
    public int read() throws IOException {
        if (position==rowSize) {
            if (!decodeRow()) {
                return -1;
            }
        }
        // Masking returns the byte as 0..255 so it is never mistaken for -1, the end-of-stream
        // value.
        return currentRow[position++] & 0xff;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (position==rowSize) {
            if (!decodeRow()) {
                return -1;
            }
        }
        // At most the rest of the current row is returned, so a call never spans two rows.
        len = Math.min(len, rowSize-position);
        System.arraycopy(currentRow, position, buf, off, len);
        position = position + len;
        return len;
    }

    @Override
    public long skip(long n) throws IOException {
        if (position!=rowSize) {
            // Still data in current row, simply update position
            n = Math.min(n, rowSize-position);
            // Only the unread part of the current row is skipped, so the count may be less than n.
            position = (int)(position + n);
            return n;
        }
        else if (n>=rowSize) {
            // Skipping over entire rows, each preceded by its filter byte. Each row is decoded so
            // that the rows after it see the right previous row.
            int rows = (int)(n / (long)rowSize);
            // Only whole rows are skipped and any remainder is left: with rowSize 10 and n 25, two
            // rows are decoded and 20 is returned.
            long skipped = 0;
            for (int k = 0; k < rows; k++) {
                if (!decodeRow()) {
                    break;
                }
                skipped += rowSize;
                position = rowSize;
            }
            return skipped;
        }
        else {
            // else just decode the row and do it the regular way
            if (!decodeRow()) {
                return 0;
            }
            // A fresh row starts at 0, so this skips n bytes into it, n being less than rowSize.
            position = (int)(position+n);
            return n;
        }
    }

    public String toString() {
        return "{\"type\":\"predictor\",\"in\":"+in+"}";
    }

}
