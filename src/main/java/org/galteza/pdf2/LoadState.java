package org.galteza.pdf2;

/**
 * How far a part of a document that is still being fetched has loaded.
 */
public interface LoadState {

    /** The number of bytes this part needs in all */
    long getBytes();

    /** The number of bytes still to be fetched */
    long getBytesRemaining();

    /** An estimate of the seconds until the part has loaded, or -1 if unknown */
    int getTimeRemaining();
}
