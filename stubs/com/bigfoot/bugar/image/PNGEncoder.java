/*
 * Stand-in for com.bigfoot.bugar.image.PNGEncoder from an outside PNG encoder that no registry
 * serves. It hands on to javax.imageio: the text chunks become tEXt entries and the creation time
 * a tIME entry of the PNG metadata.
 */
package com.bigfoot.bugar.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class PNGEncoder {
    private final BufferedImage image;
    private final OutputStream out;
    private boolean creationTime;
    private final List texts = new ArrayList();

    public PNGEncoder(BufferedImage image, OutputStream out) {
        this.image = image;
        this.out = out;
    }

    /**
     * If true, the time of encoding is written into the image.
     */
    public void setOutputCreationTime(boolean creationTime) {
        this.creationTime = creationTime;
    }

    public void addTextChunk(String keyword, String text) {
        texts.add(new String[] { keyword, text });
    }

    public void encodeImage() throws PNGException {
        Iterator it = ImageIO.getImageWritersByFormatName("png");
        if (!it.hasNext()) {
            throw new PNGException("No PNG writer");
        }
        ImageWriter writer = (ImageWriter)it.next();
        try {
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = "javax_imageio_png_1.0";
            IIOMetadataNode root = new IIOMetadataNode(format);
            if (!texts.isEmpty()) {
                IIOMetadataNode text = new IIOMetadataNode("tEXt");
                for (int i = 0; i < texts.size(); i++) {
                    String[] kv = (String[])texts.get(i);
                    IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
                    entry.setAttribute("keyword", kv[0]);
                    entry.setAttribute("value", kv[1]);
                    text.appendChild(entry);
                }
                root.appendChild(text);
            }
            if (creationTime) {
                Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                IIOMetadataNode time = new IIOMetadataNode("tIME");
                time.setAttribute("year", "" + c.get(Calendar.YEAR));
                time.setAttribute("month", "" + (c.get(Calendar.MONTH) + 1));
                time.setAttribute("day", "" + c.get(Calendar.DAY_OF_MONTH));
                time.setAttribute("hour", "" + c.get(Calendar.HOUR_OF_DAY));
                time.setAttribute("minute", "" + c.get(Calendar.MINUTE));
                time.setAttribute("second", "" + c.get(Calendar.SECOND));
                root.appendChild(time);
            }
            meta.mergeTree(format, root);
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            writer.write(new IIOImage(image, null, meta));
            ios.flush();
        } catch (IOException e) {
            throw new PNGException(e.getMessage(), e);
        } finally {
            writer.dispose();
        }
    }
}
