/*
 * Renders a Graph into an image through ImageOutput and writes it as PNG to a stream. The palette
 * may be reduced to a set number of colours, and a translucent background is passed to the
 * reduction step. The PNG gets its creation time and one text chunk.
 */
package org.galteza.graph.output;

import com.bigfoot.bugar.image.PNGEncoder;
import com.bigfoot.bugar.image.PNGException;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.graph.Graph;

/**
 * Output a Graph as a PNG image
 */

public class PNGOutput extends ImageOutput {

    private OutputStream output;
    /**
     * 256 (the default) and 0 leave the image unreduced; 2 to 255 reduce it to that many colours.
     */
    private int colorCount;
    /**
     * Stays null when the background is fully opaque.
     */
    private Color background;

    public PNGOutput(int width, int height, OutputStream output) {
        this(width,height,Color.white,output);
    }
    public PNGOutput(int width, int height, Color background, OutputStream output) {
        super(width,height,background);
        // Only a background with alpha below 0xff is kept for getReducedColorImage.
        if (background.getAlpha()!=0xff)
            this.background = background;
        this.output = output;
        this.colorCount=256;
    }
    public void setNumColors(int colors) {
        // Accepted values are 0 and 2 to 256; a single colour is rejected.
        if (colors<0 || colors>256 || colors==1)
            throw new IllegalArgumentException(strings[0]);
        colorCount=colors;
    }
    public void render(Graph graph) throws IOException {
        super.render(graph);
        if(colorCount>=2&&colorCount<=255) {
            image = getReducedColorImage(colorCount,background);
        }
        PNGEncoder e=new PNGEncoder(image, output);
        e.setOutputCreationTime(true);
        // The key is strings[2] and the value is strings[1].
        e.addTextChunk(strings[2],strings[1]);
        try {
            e.encodeImage();
        } catch (PNGException ex) {
            // Encoder errors reach callers as IOException, the only checked type render declares.
            throw new IOException(ex.toString());
        }
        // Reached only when encoding succeeds; a thrown exception skips it.
        g.dispose();
    }
    private static String[] strings = {xorToString(toXorChars("")),
                                        xorToString(toXorChars("")),
                                        xorToString(toXorChars("")),
                                      };
    /**
     * Same scheme as in PDFOutput, with 0x14 for one-char names.
     */
    private static char[] toXorChars(String name) {
	char[] chars = name.toCharArray();
	if (chars.length < 2) { chars[0] ^= 0x14; }
	return chars;
    }
    private static String xorToString(char[] encryptString) {
	int pwLength = 5;
	int n=0;
	int codes[]=new int[pwLength];
	// Key values for the XOR in the loop below, repeating every five chars.
	codes[n++]=117; codes[n++]=15; codes[n++]=64; codes[n++]=37; codes[n++]=20;
       	for (int i=0;i<encryptString.length;i++)
	    { encryptString[i]=(char)(encryptString[i]^codes[i%pwLength]); }
    	return new String(encryptString).intern();
    }
}
