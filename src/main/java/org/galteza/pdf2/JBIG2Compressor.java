/*
 * Collects CCITT-compressed PDF image streams, writes their raw data as pages of a multi-image
 * TIFF in a temporary file, and runs an external JBIG2 encoder whose path comes from a configured
 * property. addStream queues streams and, once ten are queued, encodes the batch and opens a fresh
 * TIFF for the next one. Encoding rewrites each queued stream in place as JBIG2Decode data; a
 * batch of several pages shares one symbol-dictionary stream. finish must be called after the last
 * addStream to encode the remaining streams and delete the temporary file.
 */
package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.Langolier;

/**
 * Utility class used to compress CCITT Image batches into JBIG2 streams
 */
final class JBIG2Compressor
{
    private OutputStream output;
    private Tiff tiff;
    /**
     * Streams queued for the current batch, in the same order as their pages in the TIFF file;
     * encodeBatch relies on that order to pair stream i with the encoder's output file numbered i.
     */
    private List<PDFStream> pendingStreams;
    /**
     * Temporary TIFF that receives the raw CCITT data of each batch; it is truncated and rewritten
     * for every new batch and deleted by finish or when encoding fails.
     */
    private File tempFile;
    /**
     * Deletes tempFile; it is registered with Langolier in the constructor and removed again in
     * finish or on an encoder failure.
     */
    private TempFileCleaner cleaner;
    /**
     * Property key naming the path of the encoder executable; when it is unset, isAvailable is
     * false and the constructor throws.
     */
    private static String encoderProperty = "JBIG2.jbig2enc";

    static boolean isAvailable() {
        return PDF.getPropertyManager().getProperty(encoderProperty) != null;
    }

    JBIG2Compressor() throws IOException {
        if (!isAvailable())
            throw new RuntimeException("Unable to compress to JBIG2 stream: Encoder path not specified");
        pendingStreams = new ArrayList<PDFStream>();
        // deleteOnExit is a fallback, since finish normally deletes the file itself through the
        // cleaner.
        tempFile = File.createTempFile("jbig2enc", ".tif");
        tempFile.deleteOnExit();
        cleaner = new TempFileCleaner(tempFile);
        Langolier.cleanup(this, cleaner);
        output = new FileOutputStream(tempFile);
        tiff = new Tiff(output);
    }

    /**
     * Queues a CCITT stream and appends its data as a new TIFF page; every tenth stream triggers
     * encodeBatch, so streams 1 to 10 are encoded together and stream 11 starts a fresh TIFF.
     * Queued streams are only rewritten when their batch is encoded.
     */
    void addStream(PDFStream stream) throws IOException {
        if (PDFStream.getFilterType(stream.get("Filter"))!=2)
            throw new IllegalArgumentException("Stream not compressed with CCITT");
        pendingStreams.add(stream);
        tiff.addImage(toTiffImage(stream));
        if (pendingStreams.size()==10) {
            encodeBatch();
            // encodeBatch closed the previous writer, so a new FileOutputStream, which truncates
            // tempFile, and a new Tiff are needed before the next page is added.
            output = new FileOutputStream(tempFile);
            tiff = new Tiff(output);
        }
    }

    // Return TiffImage object that contains mapping between CCITT and TIFF data
    private TiffImage toTiffImage(PDFStream stream) throws IOException {
        // Missing DecodeParms or missing entries fall back to BlackIs1 false, K 0 and
        // EncodedByteAlign false, the PDF defaults for CCITT data.
        TypedDictionary parms = stream.getDictionary("DecodeParms");
        boolean blackIs1 = parms != null && parms.hasBoolean("BlackIs1") ? parms.getBoolean("BlackIs1").booleanValue() : false;
        int k = parms != null && parms.hasNumber("K") ? parms.getNumber("K").intValue() : 0;
        boolean byteAlign = parms != null && parms.hasBoolean("EncodedByteAlign") ? parms.getBoolean("EncodedByteAlign").booleanValue() : false;
        int width = stream.getNumber("Width").intValue();
        int height = stream.getNumber("Height").intValue();
        // K follows the PDF CCITT meaning: negative selects Group 4 coding and becomes 4, positive
        // selects mixed one- and two-dimensional coding and becomes 3, zero selects pure
        // one-dimensional coding and becomes 2; for example K = -1 gives 4.
        int t4 = k<0?4:k>0?3:2;
        int fillOrder = blackIs1 ? 0 : 1;
        TiffImage image = new TiffImage(stream.getRawData(), width, height, t4, fillOrder, new int[] { 1 }, false);
        // Value 4 is the TIFF T4Options bit for fill bits that byte-align the coded lines,
        // matching EncodedByteAlign.
        if (byteAlign)
            image.setTagInt(Tag.T4Options, 4);
        return image;
    }

    /**
     * Encodes whatever is still queued, then deletes the temp file and deregisters the cleaner;
     * without this call the final partial batch is never converted.
     */
    void finish() throws IOException {
        if (pendingStreams.size() > 0)
            encodeBatch();
        else {
            // With nothing queued, for example after exactly ten streams, the empty writer opened
            // after the last batch still has to be closed before the file is deleted.
            tiff.close();
            output.close();
        }
        cleaner.run();
        Langolier.remove(cleaner);
        tempFile = null;
        cleaner = null;
    }

    /**
     * Closes the TIFF so the encoder reads a complete file, runs the encoder and writes its result
     * into every queued stream, switching its filter to JBIG2Decode; pendingStreams is emptied at
     * the end.
     */
    private void encodeBatch() throws IOException {
        tiff.close();
        output.close();
        String encoderPath = PDF.getPropertyManager().getProperty(encoderProperty);
        Process p;
        if (pendingStreams.size() == 1) {
            // If there's only one stream, there's no need to create a symbols stream
            String[] args = new String[] { encoderPath, "-S", "-p",
                tempFile.getCanonicalPath() };
            // The single-page encoding is read straight from the process's standard output.
            p = Runtime.getRuntime().exec(args);
            PDFStream stream = pendingStreams.get(0);
            stream.remove("DecodeParms");
            stream.put("Filter", PdfName.valueOf("JBIG2Decode"));
            FlateEncoder out = new FlateEncoder(stream, true);
            try {
                // The output is drained while the process runs and only then is waitFor called;
                // waiting first could block once the pipe buffer fills.
                PdfObject.copyStream(new BufferedInputStream(p.getInputStream()), out);
                out.complete();
            } finally {
                out.close();
            }
            // An interrupted wait leaves ret at -1, which is handled as a failed encoding.
            int ret = -1;
            try {
                ret = p.waitFor();
            }
            catch (InterruptedException e) {
            }
            if (ret != 0) {
                InputStream in=new BufferedInputStream(p.getErrorStream());
                FastByteArrayOutputStream fbos=new FastByteArrayOutputStream();
                PdfObject.copyStream(in,fbos);
                byte[] bytes=fbos.toByteArray();
                for (int i = 0; i < bytes.length; i++) {
                    // Put the error output on a single line
                    if (bytes[i] == '\r' || bytes[i] == '\n') {
                        bytes[i] = ' ';
                    }
                }
                // The temp file is deleted and the cleaner deregistered before the IOException,
                // whose message carries the encoder's standard error on one line.
                cleaner.run();
                Langolier.remove(cleaner);
                throw new IOException("Failed converting JBIG2: "+encoderPath+": \""+PdfObject.bytesToString(bytes)+"\"");
            }
        }
        else {
            // Create an output filename to get the prefix for the
            // generated output files
            File outfile2 = File.createTempFile("jbig2out", "");
            // The empty temp file only reserves a unique path used as prefix; the encoder's
            // prefix.sym and prefix.0000, prefix.0001 and so on are read back, and the reserved
            // file is deleted after the last page.
            outfile2.deleteOnExit();
            String prefix = outfile2.getCanonicalPath();

            // Run the encoder
            String[] args2 = new String[] { encoderPath, "-S", "-s", "-p", "-b", prefix, tempFile.getCanonicalPath() };
            // In this mode results go to files, so the process is waited for without reading its
            // standard output.
            p = Runtime.getRuntime().exec(args2);
            int ret2 = -1;
            try {
                ret2 = p.waitFor();
            }
            catch (InterruptedException e) {
            }
            if (ret2 != 0) {
                InputStream in=new BufferedInputStream(p.getErrorStream());
                FastByteArrayOutputStream fbos=new FastByteArrayOutputStream();
                PdfObject.copyStream(in,fbos);
                byte[] bytes=fbos.toByteArray();
                for (int i = 0; i < bytes.length; i++) {
                    // Put the error output on a single line
                    if (bytes[i] == '\r' || bytes[i] == '\n')
                        bytes[i] = ' ';
                }
                cleaner.run();
                Langolier.remove(cleaner);
                throw new IOException("Failed converting JBIG2: "+encoderPath+": \""+PdfObject.bytesToString(bytes)+"\"");
            }

            // The symbol file becomes one stream that every page of the batch references through
            // JBIG2Globals.
            File symbols = new File(prefix + ".sym");
            PDFStream globalStream = new PDFStream();
            InputStream in = new BufferedInputStream(new FileInputStream(symbols));
            FlateEncoder out = new FlateEncoder(globalStream, true);
            try {
                PdfObject.copyStream(in, out);
                out.complete();
            }
            finally {
                out.close();
                in.close();
            }

            symbols.delete();

            DecimalFormat df = new DecimalFormat("0000");
            for (int i = 0; i < pendingStreams.size(); i++) {
                PDFStream nextStream = pendingStreams.get(i);
                // Removing DecodeParms first drops the old CCITT entries such as K and BlackIs1
                // before a fresh dictionary holding only JBIG2Globals is created.
                nextStream.remove("DecodeParms");
                nextStream.getOrCreateDictionary("DecodeParms").put("JBIG2Globals", globalStream);
                nextStream.put("Filter", PdfName.valueOf("JBIG2Decode"));

                // The four-digit format pairs index i with the encoder's file, e.g. i = 3 reads
                // prefix.0003, so pendingStreams order must match the TIFF page order.
                File f = new File(prefix + "." + df.format(i));
                in = new BufferedInputStream(new FileInputStream(f));
                out = new FlateEncoder(nextStream, true);
                try {
                    PdfObject.copyStream(in, out);
                    out.complete();
                } finally {
                    out.close();
                    in.close();
                }

                f.delete();
            }
            outfile2.delete();
        }
        // Clearing the queue lets addStream count the next batch from zero.
        pendingStreams.clear();
    }

    /**
     * Runnable that deletes one file, shared by finish, the failure paths and the Langolier
     * registration.
     */
    private static class TempFileCleaner implements Runnable
    {
        File file;
        TempFileCleaner(File file) {
            this.file = file;
        }
        @Override
        public void run() {
            if (file != null)
                file.delete();
        }
    }
}
