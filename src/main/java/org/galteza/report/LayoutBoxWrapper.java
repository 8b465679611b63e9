package org.galteza.report;

import org.galteza.pdf2.LayoutBox;

/**
 * Wrapper for a LayoutBox.Box. The values of the Box are copied on first access, after which
 * the wrapper can be moved and combined with others without changing the original Box.
 */
final class LayoutBoxWrapper {

    /**
     * A non-null source means the values have not been copied yet. It is cleared once they are
     * copied.
     */
    private LayoutBox.Box source;
    private float left, top, right, bottom;
    private float lineTop, lineBottom;
    private int lineNumber;

    public LayoutBoxWrapper() {
    }

    public LayoutBoxWrapper(LayoutBox.Box b) {
        source = b;
    }

    public String toString() {
        return "[l="+getLeft()+" t="+getTop()+" r="+getRight()+" b="+getBottom()+" lt="+lineTop+" lb="+lineBottom+" #"+lineNumber+"]";
    }

    private void captureSource() {
        left = source.getLeft();
        right = source.getRight();
        top = source.getTop();
        bottom = source.getBottom();
        lineTop = source.getLineTop();
        lineBottom = source.getLineBottom();
        lineNumber = source.getLineNumber();
        // Clearing the source ensures the copy happens only once. Otherwise a later read would
        // overwrite any moves made since.
        source = null;
    }

    /*
     * Getters for state variables.
     */
    public float getLeft() {
        if (source!=null) captureSource();
        return left;
    }
    public float getRight() {
        if (source!=null) captureSource();
        return right;
    }
    public float getTop() {
        if (source!=null) captureSource();
        return top;
    }
    public float getBottom() {
        if (source!=null) captureSource();
        return bottom;
    }
    public float getWidth() {
        if (source!=null) captureSource();
        return right-left;
    }
    public float getHeight() {
        if (source!=null) captureSource();
        return top-bottom;
    }
    public float getLineNumber() {
        if (source!=null) captureSource();
        return lineNumber;
    }

    /**
     * Move the box by the specified X and Y distance, and decrement the line count by the specified value
     */
    public void moveBy(final float x, final float y, final int ld) {
        // Copy from the source first, or a later read would replace the moved values.
        if (source!=null) captureSource();
        left += x;
        right += x;
        top += y;
        bottom += y;
        lineTop += y;
        lineBottom += y;
        lineNumber -= ld;
    }

    /**
     * Return a new Box which is the union of a pair of Boxes, or null if they are on different lines
     */
    public static LayoutBoxWrapper union(final LayoutBoxWrapper a, final LayoutBoxWrapper b) {
        LayoutBoxWrapper n; 
        // a may be null, but b must not be. Both are copied so their fields are valid before
        // comparing.
        if (a==null || a.source==null) ;
        else a.captureSource();
        if (b.source==null) ;
        else b.captureSource();
        // When a is null, b itself is returned rather than a copy.
        if (a==null) return b;
        // The result covers both boxes, with line extents taken from b. For example, left 0..10
        // and 5..20 give 0..20.
        if (b.lineNumber==a.lineNumber) {
            n = new LayoutBoxWrapper();
            n.left = a.left<b.left ? a.left : b.left;
            n.bottom = a.bottom<b.bottom ? a.bottom : b.bottom;
            n.right = a.right>b.right ? a.right : b.right;
            n.top = a.top>b.top ? a.top : b.top;
            n.lineTop = b.lineTop;
            n.lineBottom = b.lineBottom;
            n.lineNumber = a.lineNumber;
        } else {
            n = null;
        }
        return n;
    }
}
