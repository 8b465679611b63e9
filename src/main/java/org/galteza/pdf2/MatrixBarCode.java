package org.galteza.pdf2;

/**
 * A two-dimensional bar code of rectangular modules in rows and columns. Setting the width or
 * the height scales the whole symbol.
 */
class MatrixBarCode extends BarCode {

    // [row][column], the top row first; true for a dark module
    private final boolean[][] modules;
    private float moduleWidth, moduleHeight;

    MatrixBarCode(boolean[][] modules, float moduleWidth, float moduleHeight) {
        this.modules = modules;
        this.moduleWidth = moduleWidth;
        this.moduleHeight = moduleHeight;
    }

    @Override
    public float getWidth() {
        return modules[0].length * moduleWidth;
    }

    @Override
    public float getHeight() {
        return modules.length * moduleHeight;
    }

    @Override
    public void setWidth(float width) {
        moduleHeight *= width / getWidth();
        moduleWidth = width / modules[0].length;
    }

    @Override
    public void setHeight(float height) {
        moduleWidth *= height / getHeight();
        moduleHeight = height / modules.length;
    }

    @Override
    protected void doBarcodeOutput(Object canvas) {
        for (int row = 0; row < modules.length; row++) {
            float y = (modules.length - 1 - row) * moduleHeight;
            for (int x = 0, start = 0; x <= modules[row].length; x++) {
                // one rectangle for each run of dark modules
                if (x == modules[row].length || !modules[row][x]) {
                    if (x > start)
                        drawRectangle(canvas, start * moduleWidth, y, (x - start) * moduleWidth, moduleHeight);
                    start = x + 1;
                }
            }
        }
    }
}
