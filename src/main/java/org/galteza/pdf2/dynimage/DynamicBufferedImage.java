package org.galteza.pdf2.dynimage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.galteza.pdf2.DeviceNColorSpace;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFPattern;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.SpotColorSpace;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.FixedColor;

/**
 * <p>A more flexible alternative to {@link BufferedImage} that allows the data in the
 * raster of an arbitrary image to be accessed or manipulated an ink at a time.</p>
 *
 * <p>For example, if an image
 * has a CMYK colorspace and there is an
 * ink <code>"Spot1"</code>, then the channel used by
 * <code>"Spot1"</code> can be switched off using
 * {@link #setInkSelected setInkSelected("Spot1", false)}.</p>
 *
 * <p>Each channel of the image is identified by its
 * {@link #getNames name}.</p>
 */
public class DynamicBufferedImage extends BufferedImage {

    /**
     * {@link DynamicGraphicsConfiguration} wraps around the graphics
     * configuration of the image.
     */
    final DynamicGraphicsConfiguration graphicsConfiguration;

    private List<String> names;
    private List<InkGraphics> listeners = new CopyOnWriteArrayList<InkGraphics>();
    private ColorModel colorModel;
    private final boolean additive;

    private DynamicBufferedImage allImage;

    private BitSet selectedChannels = new BitSet();

    /**
     * Unicode special character for the Alpha channel
     */
    public static final String ALPHA = "\ud835\udefc";
   
    /**
     * The superclass receives a colour model built from the data buffer's bank names, so channel
     * names and colour model components line up from the start.
     */
    private DynamicBufferedImage(ColorSpace colorSpace, DynamicWritableRaster raster) {
        super(
            new DynamicComponentColorModel(
                colorSpace, 
                ((DynamicByteDataBuffer)raster.getDataBuffer()).getBankNames()
            ), 
            raster,
            false,
            null
        );
        // The model is kept in a field because addInk replaces it; getColorModel returns this
        // field, not the one the superclass was built with.
        this.colorModel = super.getColorModel();
        this.names = ((DynamicByteDataBuffer)raster.getDataBuffer()).getBankNames();
        this.graphicsConfiguration = new DynamicGraphicsConfiguration(this);
        this.additive = isAdditiveSpace(colorSpace);
    }

    DynamicBufferedImage(ColorSpace colorSpace, int width, int height, byte[][] imageData) {
        this(colorSpace,
             new DynamicWritableRaster(
                     new DynamicBandedSampleModel(width, height, getComponentNames(colorSpace), isAdditiveSpace(colorSpace)),
                     new DynamicByteDataBuffer(imageData, getComponentNames(colorSpace), isAdditiveSpace(colorSpace))
             )
        );
    }

    /**
     * Create a new DynamicBufferedImage with space for an image of
     * the specified width, height and colorspace
     *
     * @param colorSpace The colorspace of the image
     * @param width The width of the new image
     * @param height The height of the new image
     */
    public DynamicBufferedImage(ColorSpace colorSpace, int width, int height) {
        this(colorSpace,
             new DynamicWritableRaster(width, height, getComponentNames(colorSpace), isAdditiveSpace(colorSpace)));
    }

    /**
     * Returns one name per colour component with ALPHA appended last, so the list always has
     * getNumComponents() + 1 entries and alpha is the final channel.
     */
    private static List<String> getComponentNames(ColorSpace colorSpace) {
        List<String> componentNames = new ArrayList<String>(colorSpace.getNumComponents() + 1);
        for (int i = 0; i < colorSpace.getNumComponents(); i++) {
            colorSpace.getName(i);
            componentNames.add(colorSpace.getName(i));
        }
        componentNames.add(ALPHA);
        return componentNames;
    }

    /**
     * LinearColorSpace decides for itself, RGB is additive, and a DeviceN space is additive only
     * when its fallback space is RGB. Every other type, such as gray or CMYK, is treated as
     * subtractive.
     */
    static boolean isAdditiveSpace(ColorSpace colorSpace) {
        if (colorSpace instanceof LinearColorSpace) {
            return ((LinearColorSpace) colorSpace).isAdditive();
        }
        switch (colorSpace.getType()) {
            case ColorSpace.TYPE_RGB:
                return true;

            default:
                if (colorSpace instanceof DeviceNColorSpace &&
                    ((DeviceNColorSpace)colorSpace).getFallbackColorSpace().getType() == ColorSpace.TYPE_RGB
                ) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Construct a DynamicBufferedImage from an ordinary BufferedImage,
     * optionally giving it a new color space
     * 
     * @param bufferedImage The image to wrap.
     * This can either be a BufferedImage with any sort of color model,
     * or DynamicBufferedImage.
     * @param cs The new color space. If not specified it will default to
     * the colorspace of <code>bufferedImage</code>. The image data is converted
     * to the new color space.
     */
    public DynamicBufferedImage(BufferedImage bufferedImage, ColorSpace cs) {
        this(cs != null ? cs : bufferedImage.getColorModel().getColorSpace(), bufferedImage.getWidth(), bufferedImage.getHeight());

        int height = getHeight();
        int width = getWidth();

        ColorSpace thisColorSpace = getColorModel().getColorSpace();
        
        // The sample in band 0 of an indexed image is a palette index. Each of the 256 entries is
        // converted once, and each pixel then only needs a lookup instead of a colour conversion.
        if (bufferedImage.getColorModel() instanceof IndexColorModel) {
            // Convert each palette entry once, then look up the converted components per pixel
            int[][] colorEntries = new int[256][];

            for (int i = 0; i < 256; i++) {
                colorEntries[i] = 
                    getColorModel().
                    getUnnormalizedComponents(
                            new FixedColor(bufferedImage.getColorModel().getRGB(i), true).getComponents(thisColorSpace, null), 
                            0, 
                            null, 
                            0
                    );
            }

            WritableRaster thisRaster = getRaster();
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    thisRaster.setPixel(i, j, colorEntries[bufferedImage.getRaster().getSample(i, j, 0)]);
                }
            }
        }
        else {
            WritableRaster sourceRaster = bufferedImage.getRaster();
            WritableRaster thisRaster = getRaster();
            ColorModel sourceColorModel = bufferedImage.getColorModel();
            ColorSpace sourceColorSpace = sourceColorModel.getColorSpace();

            // Separation inks of a DeviceN source are added before any pixels are copied, so the
            // target colour model has a channel for each one. Process components are not added,
            // and names already present are skipped, which avoids the duplicate-name exception in
            // addInk.
            if (sourceColorSpace instanceof DeviceNColorSpace) {
                DeviceNColorSpace dsourceColorSpace = (DeviceNColorSpace)sourceColorSpace;
                for (int i = 0; i < dsourceColorSpace.getNumComponents(); i++) {
                    if (!dsourceColorSpace.isProcessComponent(i) && !getNames().contains(dsourceColorSpace.getName(i))) {
                        addInk(dsourceColorSpace.getComponentColorSpace(i));
                    }
                }
            }
            // Re-read after the addInk calls, because addInk replaces the colour model and its
            // component count grows by one per added ink.
            ColorModel thisColorModel = getColorModel();
            thisColorSpace = thisColorModel.getColorSpace();
            float[] sourceValue = new float[sourceColorModel.getNumComponents()];
            float[] targetValue = new float[thisColorModel.getNumComponents()];
            int[] thisValue = new int[thisColorModel.getNumComponents()];
            Object rasterPixel = null;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    rasterPixel = sourceRaster.getDataElements(i, j, rasterPixel);
                    sourceColorModel.getNormalizedComponents(rasterPixel, sourceValue, 0);
                    // Without a source alpha channel, every pixel is treated as fully opaque.
                    float alpha = sourceColorModel.hasAlpha() ? sourceValue[sourceValue.length -1] : 1f;
                    FixedColor.convert(sourceColorSpace, sourceValue, alpha, thisColorSpace, targetValue, 0);
                    thisRaster.setPixel(i, j, thisColorModel.getUnnormalizedComponents(targetValue, 0, thisValue, 0));
                }
            }
        }
        // Selects every colour channel but not alpha, whose index equals the component count. For
        // example, four components plus one added ink selects bits 0 to 4.
        selectedChannels.set(0, thisColorSpace.getNumComponents(), true);
    }

    /**
     * Returns the {@link DeviceNColorSpace} of this image. If the image
     * is not based on a DeviceNColorSpace, a new one is generated with
     * one ink for each component of the image's colorspace. The alpha
     * channel, if any, is not returned as part of the DeviceNColorSpace.
     *
     * @return A DeviceNColorSpace
     */
    public DeviceNColorSpace getDeviceNColorSpace() {
        ColorSpace cs = getColorModel().getColorSpace();
        if (cs instanceof DeviceNColorSpace) {
            return (DeviceNColorSpace)cs;
        }

        // Each component becomes a spot ink whose colour is that component at full value and all
        // others at zero; in a four-component space, ink 2 is {0, 0, 1, 0}.
        DeviceNColorSpace.Builder dncBuilder = new DeviceNColorSpace.Builder();
        dncBuilder.setColorSpace(cs);
        for (int i = 0; i < cs.getNumComponents(); i++) {
            float[] components = new float[cs.getNumComponents()];
            components[i] = 1f;
            dncBuilder.addInk(new SpotColorSpace(cs.getName(i), new FixedColor(cs, components, 1f)));
        }
        return dncBuilder.create();
    }

    /**
     * Returns the list of names for all channels in the image
     *
     * @return The list of names in the image. If this image was created by a call to
     * {@link #getChannelImage(java.util.List) getChannelImage()}, only the names passed
     * to that call will be returned. 
     */
    public List<String> getNames() {
        return this.names;
    }

    List<String> getSelectedNames() {
        List<String> selectedNames = new ArrayList<String>();
        // Set bits are visited in ascending order, so the returned names follow channel order.
        for (int i = selectedChannels.nextSetBit(0); i >= 0; i = selectedChannels.nextSetBit(i+1)) {
            selectedNames.add(names.get(i));
        }
        return selectedNames;
    }

    // Marks the named channels as selected, unless every channel is already selected
    void setSelectedNames(List<String> selectedNames) {
        // Nothing changes when the number of selected channels already equals the number of names.
        // "All", "None" and ALPHA are never marked. An unknown name throws, but channels marked
        // before it stay selected.
        if (selectedChannels.cardinality() != names.size()) {
            for (String s : selectedNames) {
                if (s.equals("All")) continue;
                if (s.equals("None")) continue;
                if (s.equals(DynamicBufferedImage.ALPHA)) continue;
                int index = names.indexOf(s);
                if (index < 0) throw new IllegalArgumentException("Ink \"" + s + "\" is not in the output");
                selectedChannels.set(index);
            }
        }
    }

    /**
     * Add a new ink to this image.
     *
     * <p>The data for the new channel is copied from the "All" channel
     * image if one has been created, otherwise it starts empty.</p>
     *
     * @param spotColorSpace The colorspace of the new ink
     * @throws IllegalStateException if this image is not based on a {@link DeviceNColorSpace}
     * @throws IllegalArgumentException if the new ink name
     * is the same as one that already exists in the
     * colorspace, or the same as one of the predefined reserved names "None" and "All"
     */
    public void addInk(SpotColorSpace spotColorSpace) {
        // Only DeviceN-based images can grow; the checks below run before any state changes, so a
        // rejected ink leaves the image untouched.
        if (!(getColorModel().getColorSpace() instanceof DeviceNColorSpace)) {
            throw new IllegalStateException("DynamicBufferedImage is not based on a DeviceNColorSpace, so inks cannot be added");
        }

        String inkName = spotColorSpace.getName(0);
        if (inkName.equals("All") || inkName.equals("None")) {
            throw new IllegalArgumentException("Ink \"" + inkName + "\" is invalid");
        }

        if (names.contains(inkName)) {
            throw new IllegalArgumentException("Ink \"" + inkName + "\" already defined");
        }

        ColorSpace oldColorSpace = getColorModel().getColorSpace();

        DeviceNColorSpace.Builder dncBuilder = new DeviceNColorSpace.Builder();

        ColorSpace targetColorSpace = oldColorSpace instanceof DeviceNColorSpace ? 
            ((DeviceNColorSpace)oldColorSpace).getFallbackColorSpace() :
            oldColorSpace;

        dncBuilder.setColorSpace(targetColorSpace);

        // Existing inks are copied in their current order and the new ink goes last, so colour
        // component indices keep matching the channel names.
        if (oldColorSpace instanceof DeviceNColorSpace) {
            for (int i = 0; i < oldColorSpace.getNumComponents(); i++) {
                dncBuilder.addInk(((DeviceNColorSpace)oldColorSpace).getComponentColorSpace(i));
            }
        }
        else {
            for (int i = 0; i < oldColorSpace.getNumComponents(); i++) {
                float[] components = new float[oldColorSpace.getNumComponents()];
                components[i] = 1f;
                dncBuilder.addInk(new SpotColorSpace(oldColorSpace.getName(i), new FixedColor(oldColorSpace, components, 1f)));
            }
        }
        
        // The new ink must share the fallback space of the other inks; otherwise it is remapped
        // into that space and a message is printed.
        if (!spotColorSpace.getFallbackColorSpace().equals(targetColorSpace)) {
            logMessage("SCM.1", "Ink \"" + inkName + "\" specified in different colorspace to target: remapping");
            spotColorSpace = (SpotColorSpace)spotColorSpace.remap(targetColorSpace);
        }
        dncBuilder.addInk(spotColorSpace);
        ColorSpace newColorSpace = dncBuilder.create();

        List<String> newNames = new ArrayList<String>(names);
        // Inserts before the last entry so ALPHA stays last; [C, M, Y, K, ALPHA] plus "Spot1"
        // becomes [C, M, Y, K, Spot1, ALPHA].
        newNames.add(newNames.size()-1, inkName);
        names = Collections.unmodifiableList(newNames);

        colorModel = new DynamicComponentColorModel(newColorSpace, names);
        // The new channel has one byte per pixel. It starts at zero unless the "All" image exists,
        // in which case it starts as a copy of the All channel's data.
        byte[] newInkData = new byte[getWidth() * getHeight()];
        if (allImage != null) {
            byte[] oldInkData = ((DynamicByteDataBuffer)allImage.getRaster().getDataBuffer()).getData(0);
            System.arraycopy(oldInkData, 0, newInkData, 0, oldInkData.length);
        }
        ((DynamicWritableRaster)getRaster()).addInk(names, newInkData);

        // Listeners are told only after the names, colour model and raster all include the new
        // ink. The copy-on-write list lets a listener remove itself during this loop.
        for (InkGraphics listener : listeners) {
            listener.inkAdded(inkName);
        }
    }

    /**
     * Return true if the specified component is a process component.
     *
     * @param index The component to query
     * @return true if the specified component is a process component,
     * false if it's a separation 
     */
    public boolean isProcessComponent(int index) {
        ColorSpace colorSpace = getColorModel().getColorSpace();
        int components = colorSpace.getNumComponents();
        // Negative or out-of-range indices return false rather than throwing.
        if (index < 0 || index >= components) {
            return false;
        }
        if (colorSpace instanceof DeviceNColorSpace) {
            return ((DeviceNColorSpace)colorSpace).isProcessComponent(index);
        }
        return true;
    }

    // Returns a single-channel image for the named ink plus alpha; the "All" image is created once and cached
    DynamicBufferedImage getInkImage(String inkName) {
        // The "All" image is built once and cached. Its first band starts empty, and its alpha
        // band is the same array as this image's alpha band, so alpha edits show in both. addInk
        // copies its first band into new channels.
        if (inkName.equals("All")) {
            if (allImage == null) {
                List<String> allNames = Collections.unmodifiableList(Arrays.asList("All", ALPHA));
                byte[][] data = new byte[2][];
                data[0] = new byte[getWidth() * getHeight()];
                data[1] = ((DynamicByteDataBuffer)getRaster().getDataBuffer()).getData(getNames().indexOf(ALPHA));
                DynamicByteDataBuffer idbdb = new DynamicByteDataBuffer(data, allNames, additive);
                DynamicBandedSampleModel idbsm = new DynamicBandedSampleModel(getWidth(), getHeight(), allNames, additive);
                DynamicWritableRaster iwr = new DynamicWritableRaster(idbsm, idbdb, getRaster());
                allImage = new DynamicBufferedImage(
                    new LinearColorSpace("All", additive),
                    iwr
                );
            }
            return allImage;
        }

        // Every other ink gets a new single-channel image on each call, sharing its byte arrays
        // with this image.
        return createChannelImage(Arrays.asList(inkName, ALPHA), new LinearColorSpace(inkName, additive));
    }

    void setInkSelected(String inkName, boolean isSelected) {
        ((DynamicWritableRaster)getRaster()).addSeparation(inkName, isSelected);
    }
    
    /**
     * Return a new image enclosing a subset of the channels in the image,
     * with a colormodel generated by treating the channels in the image
     * as spot inks in a {@link DeviceNColorSpace}.
     *
     * <p>The names for the channels must be listed in the order they're
     * specified in the output {@link DeviceNColorSpace}. If the alpha
     * channel is included it must be last.</p>
     *
     * <p>The underlying raster data and channels of the returned image are
     * linked to those of the original, so manipulation of the channels in
     * any image will automatically update the others, without any need
     * to explicitly copy anything.</p>
     *
     * @param channelNames the names of the channels to include
     * @return A new image with the specified image channels mapped to the appropriate channels of the
     * output {@link DeviceNColorSpace}.
     * @throws IllegalArgumentException if any channels are repeated or not in this image,
     * or if the alpha channel is not last
     */
    public DynamicBufferedImage getChannelImage(List<String> channelNames) {
        return createChannelImage(channelNames, null);
    }

    private DynamicBufferedImage createChannelImage(List<String> channelNames, ColorSpace colorSpace) {
        // Alpha only counts when at least one other channel precedes it in last position.
        boolean hasAlpha = channelNames.size() > 1 && channelNames.get(channelNames.size()-1).equals(ALPHA);
        byte[][] data = new byte[channelNames.size()][];
        for (int i = 0; i < channelNames.size(); i++) {
            String s = channelNames.get(i);
            // indexOf returns the first match, so a position different from i means the name
            // appeared earlier in the list.
            int index = channelNames.indexOf(s);

            if (index != i) throw new IllegalArgumentException("Channel \"" + s + "\" is repeated");
            if (s.equals(ALPHA) && i != channelNames.size() -1) throw new IllegalArgumentException("Channel \"" + s + "\" must be last");
        
            index = getNames().indexOf(s);
            if (index < 0) throw new IllegalArgumentException("Channel \"" + s + "\" not in source image");
            // The byte arrays are shared, not copied; this is what links the channels of the
            // returned image to this one.
            data[i] = ((DynamicByteDataBuffer)getRaster().getDataBuffer()).getData(index);
        }

        if (colorSpace == null) {
            DeviceNColorSpace.Builder dncBuilder = new DeviceNColorSpace.Builder();
            ColorSpace oldColorSpace = getColorModel().getColorSpace();
            ColorSpace targetColorSpace = oldColorSpace instanceof DeviceNColorSpace ? 
                ((DeviceNColorSpace)oldColorSpace).getFallbackColorSpace() :
                oldColorSpace;
            dncBuilder.setColorSpace(targetColorSpace);
            // With a DeviceN source, the original ink definitions are reused; otherwise each
            // channel becomes a spot ink at full value of that component.
            for (int i = 0; i < channelNames.size() - (hasAlpha ? 1 : 0); i++) {
                String s = channelNames.get(i);
                int index = getNames().indexOf(s);
                if (oldColorSpace instanceof DeviceNColorSpace) {
                    dncBuilder.addInk(((DeviceNColorSpace)oldColorSpace).getComponentColorSpace(index));
                }
                else {
                    float[] components = new float[oldColorSpace.getNumComponents()];
                    components[index] = 1f;
                    dncBuilder.addInk(new SpotColorSpace(oldColorSpace.getName(index), new FixedColor(oldColorSpace, components, 1f)));
                }
            }

            colorSpace = dncBuilder.create();
        }

        // The colour space must supply one component per non-alpha channel. For example, [Cyan,
        // Magenta, ALPHA] needs two components, and getInkImage's one-component LinearColorSpace
        // plus alpha gives 2.
        if (colorSpace.getNumComponents() + (hasAlpha ? 1 : 0) != channelNames.size()) {
            throw new IllegalArgumentException("Wrong number of components in ColorSpace");
        }

        List<String> imageNames = Collections.unmodifiableList(new ArrayList<String>(channelNames));
        DynamicByteDataBuffer idbdb = new DynamicByteDataBuffer(data, imageNames, additive);
        DynamicBandedSampleModel idbsm = new DynamicBandedSampleModel(getWidth(), getHeight(), imageNames, additive);
        DynamicWritableRaster iwr = new DynamicWritableRaster(idbsm, idbdb, getRaster());

        DynamicBufferedImage idbi = new DynamicBufferedImage(
            colorSpace,
            iwr
        );

        // The new image starts with no selection, so this selects every listed channel except
        // ALPHA.
        idbi.setSelectedNames(imageNames);

        return idbi;
    }

    /**
     * Save the image to a file.
     *
     * @param filename The name of the file to write. Files ending in
     * <code>.pdf</code> are written as a PDF, files ending in <code>.tif</code>
     * as a TIFF, and anything else is saved using
     * {@link ImageIO#write(java.awt.image.RenderedImage, java.lang.String, java.io.File) ImageIO.write()}
     * with the last three characters of the filename as the format name, which
     * is only possible for RGB or grayscale images.
     *
     * @throws RuntimeException if the image cannot be saved in the requested format, or
     * any other kind of error occurs while saving the image. 
     */
    public void save(String filename) {
        try {
            if (filename.endsWith(".pdf")) {
                PDF pdf = new PDF();
                PDFPage page = pdf.newPage(getWidth(), getHeight());

                // A striped grey background is drawn under the image so transparent areas are
                // visible in the PDF.
                PDFPattern tridyPattern = new PDFPattern(
                    "Stripe045",
                    0f,
                    0f, 10f, 10f,
                    new Color(0xff808080, true),
                    new Color(0xffa0a0a0, true)
                );

                PDFStyle style = new PDFStyle();
                style.setFillColor(tridyPattern);
                page.setStyle(style);
                page.drawRectangle(0f, 0f, getWidth(), getHeight());

                PDFImage pdfImage = new PDFImage(this);
                page.drawImage(pdfImage, 0, 0, getWidth(), getHeight());

                FileOutputStream fout = new FileOutputStream(filename);
                try {
                    pdf.render(fout);
                } finally {
                    fout.close();
                }
            }
            else if (filename.endsWith(".tif")) {
                FileOutputStream fout = new FileOutputStream(filename);
                try {
                    Tiff tiff = new Tiff(fout);
                    TiffImage tiffImage = new TiffImage(this);
                    tiff.addImage(tiffImage);
                    tiff.close();
                } finally {
                    fout.close();
                }
            }
            else {
                if (getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB ||
                    getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY
                ) {
                    // The format name is the last three characters, so "out.png" gives "png" while
                    // "out.jpeg" gives "peg".
                    if (!ImageIO.write(this, filename.substring(filename.length()-3), new File(filename))) {
                        throw new IllegalArgumentException("Cannot save image with inks " + getNames() + " to \"" + filename + "\"");
                    }
                }
                else {
                    throw new IllegalArgumentException("Cannot save image with inks " + getNames() + " to \"" + filename + "\"");
                }
            }
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void logMessage(String code, String text) {
        System.out.println(code + " " + text);
    }

    void addListener(InkGraphics listener) {
        listeners.add(listener);
    }

    void removeListener(InkGraphics listener) {
        listeners.remove(listener);
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public WritableRaster getAlphaRaster() {
        return getColorModel().getAlphaRaster(getRaster());
    }

    @Override
    public int[] getRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize) {
        int yoff = offset;
        int off;
        Raster raster = this.getRaster();
        ColorModel cm = this.getColorModel();
        int nbands = raster.getNumBands();
        // One buffer, one byte per band, is reused for every pixel. Each value goes through the
        // current colour model, so added inks take part in the RGB result.
        byte[] data = new byte[nbands];

        if (rgbArray == null) {
            // Allocated to hold all rows; offset 0, h 3 and scansize 100 gives 300 entries, and
            // row 2 starts at index 200.
            rgbArray = new int[offset+h*scansize];
        }

        for (int y = startY; y < startY+h; y++) {
            off = yoff;
            for (int x = startX; x < startX+w; x++) {
                rgbArray[off++] = cm.getRGB(raster.getDataElements(x, y, data));
            }
            yoff += scansize;
        }
        return rgbArray;
    }


    @Override
    public void setRGB(int x, int y, int rgb) {
        getRaster().setDataElements(x, y, getColorModel().getDataElements(rgb, null));
    }

    @Override
    public void setRGB(int startX, int startY, int w, int h,
                       int[] rgbArray, int offset, int scansize) {
        int yoff = offset;
        int off;
        // The data object from the first conversion is passed back in, so later pixels reuse it.
        Object data = null;
        ColorModel cm = this.getColorModel();
        WritableRaster raster = this.getRaster();

        for (int y = startY; y < startY+h; y++) {
            off = yoff;
            for (int x = startX; x < startX+w; x++) {
                data = cm.getDataElements(rgbArray[off++], data);
                raster.setDataElements(x, y, data);
            }
            yoff += scansize;
        }
    }

    @Override
    public BufferedImage getSubimage(int x, int y, int width, int height) {
        return new BufferedImage(
            getColorModel(),
            getRaster().createWritableChild(x, y, width, height, 0, 0, null),
            getColorModel().isAlphaPremultiplied(),
            null
        );
    }

    @Override
    public boolean isAlphaPremultiplied() {
        return false;
    }

    @Override
    public int getTransparency() {
        return getColorModel().getTransparency();
    }

    @Override
    public void coerceData(boolean isAlphaPremultiplied) {
        if (isAlphaPremultiplied) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getRGB(int x, int y) {
        return getColorModel().getRGB(getRaster().getDataElements(x, y, null));
    }

    @Override
    public Graphics2D createGraphics() {
        // A raster with a parent gets ChannelGraphics. Channel and ink images pass this image's
        // raster when their raster is built; any other image gets InkGraphics.
        boolean isChildRaster = (getRaster().getParent() == null) == false;
        Graphics2D g2d = super.createGraphics();
        return isChildRaster ? 
            new ChannelGraphics(g2d, this) :
            new InkGraphics(g2d, this);
    }

    @Override
    public WritableRaster getRaster() {
        return (WritableRaster)super.getRaster();
    }

    @Override
    public Raster getData() {
        byte[][] data = new byte[getRaster().getNumBands()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = ((byte[])((DynamicByteDataBuffer)getRaster().getDataBuffer()).getData(i).clone());
        }

        DynamicBandedSampleModel idbsm = new DynamicBandedSampleModel(getWidth(), getHeight(), getNames(), additive);
        DynamicByteDataBuffer idbdb = new DynamicByteDataBuffer(data, getNames(), additive);
        return new DynamicWritableRaster(idbsm, idbdb);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("DynamicBufferedImage@" + (Integer.toHexString(hashCode())));
        buffer.append("{names=" + this.names.toString());
        buffer.append(" usernames=" + getSelectedNames());
        buffer.append(" raster=");
        String rasterString = getRaster().toString();
        buffer.append(rasterString.substring(rasterString.indexOf("{")));      
        buffer.append("}");
        return buffer.toString();
    }

    // Special LinearColorSpace when the data model is not actually a standard one
    // (eg Luminance, or Separation)
    static class LinearColorSpace extends ColorSpace {
        final String name;
        final boolean additive;

        LinearColorSpace(String name, boolean additive) {
            super(ColorSpace.TYPE_GRAY, 1);
            this.name = name;
            this.additive = additive;
        }

        public String toString() {
            return "LinearColorSpace(" + name + ")";
        }
        
        public String getName(int idx) {
            return name;
        }

        /**
         * The value is repeated for red, green and blue, and fromRGB averages them, so (0.9, 0.3,
         * 0.3) gives 0.5.
         */
        public float[] toRGB(float[] colorvalue) {
            return new float[] { colorvalue[0], colorvalue[0], colorvalue[0] };
        }

        public float[] fromRGB(float[] rgbvalue) {
            return new float[] {  (rgbvalue[0] + rgbvalue[1] + rgbvalue[2]) / 3f };
        }

        public float[] toCIEXYZ(float[] colorvalue) {
            throw new UnsupportedOperationException();
        }

        public float[] fromCIEXYZ(float[] colorvalue) {
            throw new UnsupportedOperationException();
        }

        /**
         * True only when the flag is set and the name is "Red", "Green" or "Blue". An "All" space
         * is therefore never additive here, even if the image it was made from is.
         */
        public boolean isAdditive() {
            return this.additive && 
                ("Red".equals(name) || "Green".equals(name) || "Blue".equals(name));
        }
    }
}
