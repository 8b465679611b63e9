package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackedInputStreamTest {

    private static final byte[] DATA = { 9, 0x12, 0x34, 0, 0, 0, 1, (byte)0x80, 0, 0, 0, 7 };

    @Test
    void randomAccessOverBytesAndFiles(@TempDir Path dir) throws Exception {
        File file = dir.resolve("data.bin").toFile();
        Files.write(file.toPath(), DATA);
        try (FileInputStream fin = new FileInputStream(file)) {
            List<BackedInputStream> streams = new ArrayList<>();
            streams.add(BackedInputStream.getInstance(DATA));
            streams.add(BackedInputStream.getInstance(file));
            streams.add(BackedInputStream.getInstance(fin, false));
            for (BackedInputStream in : streams) {
                assertEquals(12, in.length());
                in.seek(1);
                assertEquals(0x1234, in.readUShort());
                // bytes 00 00 00 01 80 00 00 00: the low word's top bit must not spread upwards
                assertEquals(0x180000000L, in.readLong());
                in.setBigEndian(false);
                in.seek(1);
                assertEquals(0x3412, in.readUShort());
                BackedInputStream sub = in.createSubStream(8, -1);
                assertEquals(4, sub.length());
                sub.setBigEndian(false);
                assertEquals(0x07000000, sub.readInt());
                assertEquals(-1, sub.read());
                assertEquals(3, in.tell());
            }
        }
    }
}
