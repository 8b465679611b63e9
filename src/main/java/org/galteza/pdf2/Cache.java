package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.galteza.util.FastByteArrayOutputStream;

/**
 * Temporary storage for data written once and read back once, for example the body of an
 * object stream while its header is built. Data is kept in memory up to a limit and moved to a
 * temporary file beyond it; the file is deleted when the data has been read.
 */
class Cache {

    private final int memoryLimit;

    /**
     * @param memoryLimit the number of bytes an entry keeps in memory before it moves to a file
     */
    Cache(int memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    /** Return a new entry, expecting about this many bytes */
    Entry newEntry(int size) {
        return new Entry(size);
    }

    /**
     * One piece of cached data: write it through {@link #getOutputStream}, close that, then
     * read it through {@link #getInputStream}.
     */
    final class Entry {
        private final FastByteArrayOutputStream memory;
        private File file;
        private OutputStream out;
        private int size;

        private Entry(int size) {
            memory = new FastByteArrayOutputStream(Math.min(size, memoryLimit));
        }

        OutputStream getOutputStream() {
            return out = new OutputStream() {
                private OutputStream fileout;

                private OutputStream target(int len) throws IOException {
                    if (fileout == null && memory.size() + len > memoryLimit) {
                        file = File.createTempFile("cache", ".tmp");
                        file.deleteOnExit();
                        fileout = new FileOutputStream(file);
                        memory.writeTo(fileout);
                        memory.reset();
                    }
                    return fileout != null ? fileout : memory;
                }

                @Override
                public void write(int b) throws IOException {
                    target(1).write(b);
                    size++;
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    target(len).write(b, off, len);
                    size += len;
                }

                @Override
                public void close() throws IOException {
                    if (fileout != null) {
                        fileout.close();
                    }
                }
            };
        }

        /** Return the number of bytes written */
        int size() {
            return size;
        }

        /** Return the data written; the output stream must have been closed if it moved to a file */
        InputStream getInputStream() throws IOException {
            if (file == null) {
                return new ByteArrayInputStream(memory.toByteArray());
            }
            out.close();
            final File f = file;
            return new FilterInputStream(new FileInputStream(f)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    f.delete();
                }
            };
        }
    }
}
