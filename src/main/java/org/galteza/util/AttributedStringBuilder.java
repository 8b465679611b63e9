package org.galteza.util;

import java.io.IOException;
import java.io.Writer;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A variant on StringBuffer for AttributedStrings. The content is held
 * as a list of appended AttributedCharacterIterators which are presented
 * as a single concatenated iterator.
 */
public class AttributedStringBuilder {

    /**
     * All text and attributes live in this iterator, and every read moves its single shared
     * cursor.
     */
    private ConcatenatedIterator runs;

    /**
     * Create a new, empty StringBuilder
     */
    public AttributedStringBuilder() {
        runs = new ConcatenatedIterator();
    }

    /**
     * Create a new StringBuilder with initial content
     * @param as an AttributedString containing the initial content
     */
    public AttributedStringBuilder(AttributedString as) {
        this();
        append(as);
    }

    /**
     * Create a new StringBuilder with initial content
     * @param s a String containing the initial content
     */
    public AttributedStringBuilder(String s) {
        this();
        append(s);
    }

    /**
     * Create a new StringBuilder with initial content
     * @param aci an AttributedCharacterIterator providing the initial content
     */
    public AttributedStringBuilder(AttributedCharacterIterator aci) {
        this();
        append(aci);
    }

    /**
     * Create a new StringBuilder that is a copy of an existing one.
     */
    public AttributedStringBuilder(AttributedStringBuilder that) {
        this();
        this.append(that);
    }

    /**
     * Append content from another StringBuilder.
     */
    public void append(AttributedStringBuilder asb) {
        // A copy of the other builder's content is appended as one run, with its length fixed at
        // the moment of this call.
        append(asb.toAttributedString().getIterator());
    }

    /**
     * Append some content into the StringBuilder.
     * @param aci an AttributedCharacterIterator providing the text to append;
     * the text will have the same attributes as the appended character iterator. 
     */
    public void append(AttributedCharacterIterator aci) {
        runs.appendIterator(aci);
    }

    /**
     * Append some content into the StringBuilder.
     * @param as an AttributedString providing the text to append;
     * the text will have the same attributes as the appended AttributedString. 
     */
    public void append(AttributedString as) {
        runs.appendString(as);
    }

    /**
     * Append plain text to the StringBuilder, with no attributes.
     * @param s a String containing the text to append.
     */
    public void append(String s) {
        runs.appendString(new AttributedString(s));
    }

    /**
     * Append text to the StringBuilder with an attributed value.
     */
    public void append(String value, AttributedCharacterIterator.Attribute attribute, Object attval) {
        // AttributedString rejects empty text with a non-empty attribute map, so an empty value
        // here throws IllegalArgumentException.
        runs.appendString(new AttributedString(value, Collections.singletonMap(attribute, attval)));
    }

    /**
     * Get the length of the StringBuilder.
     */
    public int length() {
        return runs.getEndIndex();
    }

    /**
     * Get the character at the specified position of the StringBuilder.
     */
    public char charAt(int i) {
        // This moves the shared cursor. i equal to length() is accepted and yields
        // CharacterIterator.DONE from the last run.
        return runs.setIndex(i);
    }

    /**
     * Unimplemented.
     */
    public AttributedStringBuilder substring(int start, int end) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the text of the StringBuilder as a String.
     */
    public String toString() {
        int len = length();
        StringBuilder s = new StringBuilder(len);
        for (int i=0;i<len;i++) {
            // Each setIndex does a binary search over the runs, so this costs about n log(runs).
            s.append(runs.setIndex(i));
        }
        return s.toString();
    }

    /**
     * Write the text of the StringBuilder to a Writer.
     * This may be more convenient than having to go via {@link #toString}
     */
    public void write(Writer writer) throws IOException {
        int len = length();
        for (int i=0;i<len;i++) {
            writer.write(runs.setIndex(i));
        }
    }

    /**
     * Convert the content of the StringBuilder to an AttributedString.
     * The AttributedString is guaranteed not to reflect future changes
     * to either the content or attributes of this StringBuilder.
     */
    public AttributedString toAttributedString() {
        // With no runs setIndex always throws, so an empty builder cannot be passed to
        // AttributedString as an iterator.
        if (length() == 0) {
            return new AttributedString("");
        }
        else {
            return new AttributedString(runs);
        }
    }

    /**
     * ends[i] is the cumulative end offset of run i in global coordinates. Runs of length 3 and 2
     * give ends {3,5}, and global indices run from 0 to 5.
     */
    private static class ConcatenatedIterator implements AttributedCharacterIterator {
        AttributedCharacterIterator[] iterators;
        private int[] ends;
        private int index;
        private int runIndex;
        private int count;

        void appendString(AttributedString as) {
            appendIterator(as.getIterator());
        }

        /**
         * Called with the current count. The arrays start at 16 slots and grow by 16 when count
         * reaches the capacity.
         */
        private void ensureCapacity(int extra) {
            if (ends == null) {
                iterators = new AttributedCharacterIterator[16];
                ends = new int[16];
            }
            else if (extra == ends.length) {
                AttributedCharacterIterator[] ac = new AttributedCharacterIterator[ends.length+16];
                System.arraycopy(iterators, 0, ac, 0, count);
                iterators = ac;
                int[] aa = new int[ends.length+16];
                System.arraycopy(ends, 0, aa, 0, count);
                ends = aa;
            }
        }

        void appendIterator(AttributedCharacterIterator aci) {
            ensureCapacity(count);
            iterators[count] = aci;
            // Each end adds this run's length to the previous total. Begin indices are subtracted
            // because a sub-iterator need not start at 0.
            ends[count] = (count==0) ? 0 : ends[count-1];
            ends[count] += (aci.getEndIndex()-aci.getBeginIndex());
            count++;
        }

        /**
         * Object.clone is shallow, so the clone shares the iterators and ends arrays with this
         * object.
         */
        public Object clone() {
            try {
                return super.clone();
            }
            catch (CloneNotSupportedException e) {
                // CharacterIterator extends Cloneable, so this is never reached.
                throw new Error();
            }
        }

        @Override
        public int getIndex() {
            return index;
        }

        /**
         * Requires count > 0. An offset that equals a run's end belongs to the next run. With ends
         * {3,5}, pos 3 gives run 1, and pos 5 (the total length) gives run 1 at its end.
         */
        private int findRun(final int pos) {
            if (pos == ends[count-1]) {
                return count-1;
            }
            int low = 0;
            int high = count-1;
            while (low <= high) {
                final int mid = (low + high) >>> 1;
                final int midVal = ends[mid];
                if (midVal < pos) {
                    low = mid + 1;
                }
                else if (midVal > pos) {
                    high = mid - 1;
                }
                else {
                    // A boundary offset is the first character of the following run.
                    return mid+1; 
                }
            }
            // low is the first run whose end exceeds pos.
            return low;
        }

        public char current() {
            return setIndex(index);
        }

        public char first() {
            return setIndex(0);
        }

        public int getBeginIndex() {
            return 0;
        }

        public int getEndIndex() {
            // An empty builder has length 0.
            return count==0 ? 0 : ends[count-1];
        }

        public char last() {
            return setIndex(ends[count-1]-1);
        }

        @Override
        public char next() {
            return setIndex(index+1);
        }

        @Override
        public char previous() {
            return setIndex(index-1);
        }

        public char setIndex(int pos) {
            // pos may equal the total length, which selects the end position of the last run.
            if (count == 0 || pos < 0 || pos > ends[count-1])
                throw new IllegalArgumentException(Integer.toString(pos));
            index = pos;
            runIndex = findRun(pos);
            if (runIndex > 0) {
                // Converts the global offset to run-local. With ends {3,5}, pos 4 becomes offset 1
                // in run 1.
                pos -= ends[runIndex-1];
            }
            AttributedCharacterIterator aci = iterators[runIndex];
            return aci.setIndex(pos+aci.getBeginIndex());
        }

        public Set<Attribute> getAllAttributeKeys() {
            HashSet act = new HashSet();
            for (int i=0;i<count;i++) {
                act.addAll(iterators[i].getAllAttributeKeys());
            }
            return act;
        }

        public Object getAttribute(Attribute a) {
            // This reads the run chosen by the most recent setIndex.
            return iterators[runIndex].getAttribute(a); 
        }

        public Map<Attribute,Object> getAttributes() {
            throw new UnsupportedOperationException();
        }

        public int getRunLimit() {
            return getRunLimit(getAllAttributeKeys());
        }

        public int getRunLimit(Set<? extends Attribute> set) {
            // Not that useful - runLimits for different attributes could
            // be anywhere
            throw new UnsupportedOperationException();
        }

        public int getRunStart() {
            return getRunStart(getAllAttributeKeys());
        }

        /**
         * A run start from one sub-iterator may be a false boundary. The scan keeps stepping back
         * while the attribute values on both sides of a junction are equal, with two nulls
         * counting as equal.
         */
        public int getRunStart(Attribute a) {
            int temp = index;
            int run = runIndex;
            int pos = iterators[run].getRunStart(a);
            while (pos == iterators[run].getBeginIndex() && run > 0) {
                // first() and last() move the sub-iterators. The setIndex(temp) at the end
                // restores the cursor and runIndex.
                iterators[run].first();
                Object o1 = iterators[run].getAttribute(a);
                iterators[run-1].last();
                Object o2 = iterators[run-1].getAttribute(a);
                if ((o1==null && o2==null) || (o1!=null && o1.equals(o2))) {
                    run--;
                    pos = iterators[run].getRunStart(a);
                }
                else break;
            }
            // Converts the run-local result back to a global offset.
            pos -= iterators[run].getBeginIndex();
            if (run > 0) {
                pos += ends[run-1];
            }
            setIndex(temp);
            return pos;
        }

        public int getRunLimit(Attribute a) {
            int temp = index;
            int run = runIndex;
            int pos = iterators[run].getRunLimit(a);
            // This mirrors getRunStart: the scan steps forward across junctions while the
            // attribute values on both sides are equal.
            while (pos == iterators[run].getEndIndex() && run < count-1) {
                iterators[run].last();
                Object o1 = iterators[run].getAttribute(a);
                iterators[run+1].first();
                Object o2 = iterators[run+1].getAttribute(a);
                if ((o1==null && o2==null) || (o1!=null && o1.equals(o2))) {
                    run++;
                    pos = iterators[run].getRunLimit(a);
                }
                else break;
            }
            pos -= iterators[run].getBeginIndex();
            if (run > 0) {
                pos += ends[run-1];
            }
            setIndex(temp);
            return pos;
        }

        public int getRunStart(Set<? extends Attribute> set) {
            throw new UnsupportedOperationException();
        }

    }

}
