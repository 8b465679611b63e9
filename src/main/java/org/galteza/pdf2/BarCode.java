package org.galteza.pdf2;

/**
 * A bar code symbol that can be drawn on a page or canvas. Each symbology is a subclass that
 * sizes the symbol and draws its modules with {@link #drawRectangle}.
 */
public abstract class BarCode {

    /** Set the width of the symbol, in points */
    public abstract void setWidth(float width);

    /** Set the height of the symbol, in points */
    public abstract void setHeight(float height);

    /** Return the height of the symbol, in points */
    public abstract float getHeight();

    /**
     * Draw the symbol's modules on the output with {@link #drawRectangle}, with the bottom left
     * corner of the symbol at (0,0)
     * @param canvas the output, as given to drawRectangle
     */
    protected abstract void doBarcodeOutput(Object canvas);

    /**
     * Draw the symbol on the canvas, its left edge at x and its middle at y
     */
    public void draw(PDFCanvas canvas, float x, float y) {
        canvas.save();
        canvas.transform(java.awt.geom.AffineTransform.getTranslateInstance(x, y - getHeight() / 2));
        doBarcodeOutput(canvas);
        canvas.restore();
    }

    /**
     * Fill a rectangle on the output in the fill colour of the canvas's style
     * @param canvas the output given to doBarcodeOutput
     */
    protected void drawRectangle(Object canvas, float x, float y, float width, float height) {
        ((PDFCanvas) canvas).drawRectangle(x, y, x + width, y + height);
    }
}
