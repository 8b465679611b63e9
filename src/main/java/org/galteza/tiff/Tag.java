/*
 * Holds the numbers of the TIFF tags as int constants, which TiffImage and the decoders use to
 * read tags and to write them back.
 */
package org.galteza.tiff;

/**
 * The numbers of the TIFF tags this package reads or writes.
 */
public final class Tag {

    /**
     * Private, so no instance is ever made; only the constants are used.
     */
    private Tag() {
    }

    public static final int ImageWidth = 256;
    public static final int ImageLength = 257;
    public static final int BitsPerSample = 258;
    public static final int Compression = 259;
    public static final int PhotometricInterpretation = 262;
    public static final int FillOrder = 266;
    public static final int StripOffsets = 273;
    public static final int SamplesPerPixel = 277;
    /**
     * If unset, TiffImage.getTagInt returns ImageLength, so the whole image is one strip.
     */
    public static final int RowsPerStrip = 278;
    public static final int StripByteCounts = 279;
    public static final int XResolution = 282;
    public static final int YResolution = 283;
    public static final int PlanarConfiguration = 284;
    /**
     * For Compression 3, CCITTDecoder tests the bits with values 1 and 4 of this.
     */
    public static final int T4Options = 292;
    public static final int ResolutionUnit = 296;
    public static final int Predictor = 317;
    public static final int ColorMap = 320;
    public static final int TileWidth = 322;
    public static final int TileLength = 323;
    public static final int TileOffsets = 324;
    public static final int TileByteCounts = 325;
    public static final int ExtraSamples = 338;
    /**
     * JpegDecoder ignores a value of four bytes or fewer.
     */
    public static final int JPEGTables = 347;
    public static final int JPEGInterchangeFormat = 513;
    public static final int JPEGInterchangeFormatLength = 514;
    public static final int YCbCrCoefficients = 529;
    public static final int YCbCrSubSampling = 530;
    public static final int XMP = 700;
    /**
     * TiffImage.encode writes these bytes as type 7, not 1.
     */
    public static final int ICCProfile = 34675;
}
