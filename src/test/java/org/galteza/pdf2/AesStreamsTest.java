/*
 * Encrypts data through the AesStreams output wrapper and reads it back through the input wrapper
 * with the same mode, key and trailing arguments, for both mode numbers. In the authenticated
 * mode, a changed byte must raise an IOException when the data is read.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AesStreamsTest {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private static byte[] encrypt(int mode, byte[] plain) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        OutputStream out = AesStreams.wrapEncryptingOutput(b, mode, KEY, 0, 32);
        out.write(plain);
        // The stream is closed before the buffer is read, so whatever the wrapper writes on close
        // is part of the returned bytes.
        out.close();
        return b.toByteArray();
    }

    @Test
    void cbcAndGcmRoundTrip() throws Exception {
        byte[] plain = "stream data that is not a whole number of blocks".getBytes(StandardCharsets.US_ASCII);
        for (int mode : new int[] { 3260, 4047 }) {
            byte[] enc = encrypt(mode, plain);
            assertArrayEquals(plain, AesStreams.wrapDecryptingInput(new ByteArrayInputStream(enc), mode, KEY, 0, 32).readAllBytes());
        }
    }

    @Test
    void gcmRefusesChangedData() throws Exception {
        byte[] enc = encrypt(4047, "authenticated".getBytes(StandardCharsets.US_ASCII));
        // Flipping one bit of a byte inside the output must make the read fail rather than return
        // changed plaintext.
        enc[14] ^= 1;
        assertThrows(IOException.class, () -> AesStreams.wrapDecryptingInput(new ByteArrayInputStream(enc), 4047, KEY, 0, 32).readAllBytes());
    }
}
