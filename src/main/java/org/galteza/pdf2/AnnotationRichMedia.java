package org.galteza.pdf2;

/**
 * A rich media annotation, which plays an embedded Flash movie in the area of the annotation.
 */
public final class AnnotationRichMedia extends PDFAnnotation {

    /**
     * Create a new rich media annotation with no movie
     */
    public AnnotationRichMedia() {
        super("RichMedia");
    }

    /**
     * Set the movie to play: the file becomes the content's only asset, played by one
     * Flash instance of one configuration.
     * @param file the embedded movie file
     */
    public void setFile(EmbeddedFile file) {
        if (file == null || file.isFolder()) {
            throw new IllegalArgumentException("File is null or a folder");
        }
        file.markIndirect();
        PdfArray assets = new PdfArray(2);
        assets.add(new PDFString(file.getName()));
        assets.add(file);
        TypedDictionary content = new TypedDictionary();
        content.getOrCreateDictionary("Assets").put("Names", assets);
        TypedDictionary instance = new TypedDictionary("RichMediaInstance");
        instance.put("Subtype", PdfName.valueOf("Flash"));
        instance.put("Asset", file);
        TypedDictionary configuration = new TypedDictionary("RichMediaConfiguration");
        configuration.put("Subtype", PdfName.valueOf("Flash"));
        configuration.getOrCreateArray("Instances", 1).add(instance);
        content.getOrCreateArray("Configurations", 1).add(configuration);
        put("RichMediaContent", content);
        fireChange("file", null, file);
    }
}
