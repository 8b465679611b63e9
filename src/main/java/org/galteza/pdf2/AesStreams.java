/*
 * Wraps streams with AES ciphers from the standard JCE provider. The two mode-checked methods
 * handle self-describing streams: encryption makes a random IV and writes it in the clear ahead of
 * the ciphertext, and decryption reads that prefix back before building the matching CBC or GCM
 * cipher. The other methods build ECB or CBC streams without padding, with an IV the caller gives
 * or a freshly allocated one. Every method narrows the key through copyKey. Decrypting streams
 * report damage sensed by the stream beneath them.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.galteza.util.DamageSensing;

/**
 * Helper class for AES encryption flows.
 *
 */
class AesStreams {

    /**
     * Only the two accepted mode values pass; any other throws IllegalArgumentException. The first
     * selects CBC with PKCS5 padding and a 16-byte IV, and the second selects GCM with a 12-byte
     * IV and a 128-bit tag.
     */
    static OutputStream wrapEncryptingOutput(final OutputStream plainout, final int mode, byte[] key, int keyOff, int keyLen) throws GeneralSecurityException, IOException {
        if (mode != 3260 && mode != 4047) {
            throw new IllegalArgumentException("Wrong mode");
        }
        final byte[] iv = new byte[mode == 4047 ? 12 : 16];
        new SecureRandom().nextBytes(iv);
        Cipher c = null;
        if (mode == 3260) {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec spec = new IvParameterSpec(iv);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(copyKey(key, keyOff, keyLen), "AES"), spec);
        } else if (mode == 4047) {
            c = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(copyKey(key, keyOff, keyLen), "AES"), spec);
        }
        // Each write, flush and close first writes the IV straight to plainout, bypassing the
        // cipher. It does this once, before anything reaches the CipherOutputStream, so the IV
        // precedes all ciphertext even when no data is ever written.
        return new FilterOutputStream(new CipherOutputStream(plainout, c)) {

            boolean ivWritten = false;

            private void writeIv() throws IOException {
                plainout.write(iv);
                ivWritten = true;
            }

            @Override
            public void write(byte[] b) throws IOException {
                // Routed through the three-argument write so the IV check is not repeated here.
                write(b, 0, b.length);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!ivWritten) {
                    writeIv();
                }
                super.write(b, off, len);
            }

            @Override
            public void write(int i) throws IOException {
                if (!ivWritten) {
                    writeIv();
                }
                super.write(i);
            }

            @Override
            public void flush() throws IOException {
                if (!ivWritten) {
                    writeIv();
                }
                super.flush();
            }

            @Override
            public void close() throws IOException {
                if (!ivWritten) {
                    writeIv();
                }
                super.close();
            }
        };
    }

    /**
     * Reads the IV prefix one byte at a time. Input that ends before the first byte gives an empty
     * stream, while input that ends inside the IV throws EOFException with the count read. For
     * example, 5 bytes of input in the 12-byte IV case fail with EOF at 5.
     */
    static InputStream wrapDecryptingInput(InputStream in, final int mode, byte[] key, int keyOff, int keyLen) throws GeneralSecurityException, IOException {
        if (mode != 3260 && mode != 4047) {
            throw new IllegalArgumentException("Wrong mode");
        }
        byte[] iv = new byte[mode == 3260 ? 16 : 12];
        for (int i = 0; i < iv.length; i++) {
            int c = in.read();
            if (c < 0) {
                if (i == 0) {
                    return new ByteArrayInputStream(new byte[]{});
                } else {
                    throw new EOFException("EOF at " + i + " for " + in);
                }
            }
            iv[i] = (byte) c;
        }
        Cipher c;
        if (mode == 3260) {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(copyKey(key, keyOff, keyLen), "AES"), new IvParameterSpec(iv));
        } else {
            c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(copyKey(key, keyOff, keyLen), "AES"), new GCMParameterSpec(128, iv));
        }
        // The bytes after the IV are decrypted lazily as the caller reads them.
        return new DamageSensingCipherInputStream(in, c);
    }

    /**
     * No IV and no padding, so data is handled in whole 16-byte AES blocks and its length is
     * expected to be a multiple of 16.
     */
    static InputStream wrapEcbDecryptInput(InputStream in, byte[] key, int keyOff, int keyLen) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(copyKey(key, keyOff, keyLen), "AES"));
        return new DamageSensingCipherInputStream(in, c);
    }

    static OutputStream wrapEcbEncryptOutput(OutputStream out, byte[] key, int keyOff, int keyLen) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(copyKey(key, keyOff, keyLen), "AES"));
        return new CipherOutputStream(out, c);
    }

    static InputStream wrapCbcDecryptInput(InputStream in, byte[] key, int keyOff, int keyLen) throws GeneralSecurityException {
        // Passes a newly allocated 16-byte IV array; callers that need a specific IV use
        // wrapCbcDecryptIv directly.
        byte[] iv = new byte[16];
        return wrapCbcDecryptIv(in, key, keyOff, keyLen, iv, 0);
    }

    /**
     * Uses the 16 IV bytes starting at ivoff, so iv needs at least ivoff + 16 bytes. With
     * NoPadding, ciphertext must be whole blocks, and no padding is stripped from the output.
     */
    static InputStream wrapCbcDecryptIv(InputStream in, byte[] key, int keyOff, int keyLen, byte[] iv, int ivoff) throws GeneralSecurityException {
        Cipher c;
        c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(copyKey(key, keyOff, keyLen), "AES"), new IvParameterSpec(iv, ivoff, 16));
        return new DamageSensingCipherInputStream(in, c);
    }

    /**
     * Same IV handling as wrapCbcDecryptInput, but for encryption; no padding is added, so the
     * caller supplies whole 16-byte blocks.
     */
    static OutputStream wrapCbcEncryptOutput(OutputStream out, byte[] key, int keyOff, int keyLen) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        return wrapCbcEncryptIv(out, key, keyOff, keyLen, iv, 0);
    }

    static OutputStream wrapCbcEncryptIv(OutputStream out, byte[] key, int keyOff, int keyLen, byte[] iv, int ivoff) throws GeneralSecurityException {
        Cipher c;
        c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(copyKey(key, keyOff, keyLen), "AES"), new IvParameterSpec(iv, ivoff, 16));
        return new CipherOutputStream(out, c);
    }

    /**
     * Returns the array itself when its length already equals keyLen, and in that case keyOff is
     * not read. Otherwise it copies keyLen bytes from keyOff; for example, a 48-byte buffer with
     * keyOff 16 and keyLen 32 gives a new 32-byte key from bytes 16 to 47.
     */
    private static byte[] copyKey(byte[] key, int keyOff, int keyLen) {
        if (key.length != keyLen) {
            byte[] nk = new byte[keyLen];
            System.arraycopy(key, keyOff, nk, 0, keyLen);
            key = nk;
        }
        return key;
    }

    /**
     * isDamaged passes on the flag of the wrapped stream held in the inherited in field, and
     * returns false when that stream does not implement DamageSensing.
     */
    private static class DamageSensingCipherInputStream extends CipherInputStream implements DamageSensing {

        DamageSensingCipherInputStream(InputStream in, Cipher c) {
            super(in, c);
        }

        @Override
        public boolean isDamaged() {
            return in instanceof DamageSensing && ((DamageSensing) in).isDamaged();
        }
    }
}
