package org.galteza.pdf2;

import java.util.List;

import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.OkapiInputException;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Rectangle;

/**
 * A bar code whose bars okapibarcode places: Australia Post 4-state, Intelligent Mail and GS1
 * DataBar. Setting the width scales the bars across, setting the height scales them up and down.
 */
class OkapiBarCode extends BarCode {

    // The bars in modules, each y down from the top of the symbol
    private final List<Rectangle> bars;
    private final double modules, rows;
    private float width, height;

    /**
     * @param module the width of a module, in points
     * @param height the height of the symbol, in points
     */
    OkapiBarCode(Symbol symbol, String value, float module, float height) {
        symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
        try {
            symbol.setContent(value);
        } catch (OkapiInputException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        bars = symbol.getRectangles();
        double right = 0;
        for (Rectangle r : bars)
            right = Math.max(right, r.x + r.width);
        modules = right;
        rows = symbol.getHeight();
        width = (float) modules * module;
        this.height = height;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void setWidth(float width) {
        this.width = width;
    }

    @Override
    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    protected void doBarcodeOutput(Object canvas) {
        double sx = width / modules, sy = height / rows;
        for (Rectangle r : bars)
            drawRectangle(canvas, (float) (r.x * sx), (float) ((rows - r.y - r.height) * sy), (float) (r.width * sx), (float) (r.height * sy));
    }
}
