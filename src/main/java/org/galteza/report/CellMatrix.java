package org.galteza.report;

import java.util.Arrays;

/**
 * This class allows easy position of cells into a matrix. 
 * The matrix is initially empty and dynamically grows in both
 * axes
 */
final class CellMatrix {
    /**
     * Indexed [row][column]. Only the first height rows and width columns are in use, and the rest
     * is spare capacity.
     */
    private Td[][] grid = new Td[16][8];
    
    private int width, height;
    
    public CellMatrix() {
    }
    
    /**
     * Shifts the later rows up by one. Removing the last row copies nothing.
     */
    private void removeRow(int offset) {
        if (offset < height)
            System.arraycopy(grid, offset+1, grid, offset, height-offset-1);
        height--;
    }

    /**
     * Insert a row just before offset. offset==height is OK
     */
    private void insertRow(int offset) {
        // Grows by 32 rows. New rows get the current column capacity, because insertColumn reads
        // grid[0].length for every row.
        if (height==grid.length) {
            Td[][] tmp = new Td[height+32][];
            System.arraycopy(grid, 0, tmp, 0, height);
            grid = tmp;
            for (int i=height;i<grid.length;i++) {
                grid[i] = new Td[grid[0].length];
            }
        }
        System.arraycopy(grid, offset, grid, offset+1, height-offset);
        height++;
    }

    private void insertColumn(int offset) {
        if (width==grid[0].length) {
            // Rebuilds every row, including spare ones, with 8 more columns.
            Td[][] tmp = new Td[grid.length][width+8];
            for (int y=0;y<height;y++) {
                System.arraycopy(grid[y], 0, tmp[y], 0, width);
            }
            grid = tmp;
                
        }
        for (int y=0;y<height;y++) {
            System.arraycopy(grid[y], offset, grid[y], offset+1, width-offset);
        }
        width++;
    }
    
    /**
     * The cell goes into the first free column of the row, which skips columns filled by spans
     * from rows above. The indexes are set to -1 so close() can find each cell's first occurrence.
     */
    public void add(Td td, int row, int column) {
        while (row + td.rowSpan > height) {
            insertRow(height);
        }
        // first free column in the row
        int x = 0;
        while (x < width && grid[row][x] != null) {
            x++;
        }
        while (x + td.colSpan > width) {
            insertColumn(width);
        }
        
        for (int y=0;y<td.rowSpan;y++) {
            for (int x2=0;x2<td.colSpan;x2++) {
                grid[row+y][x+x2] = td;
            }
        }
        td.rowIndex = -1;
        td.columnIndex = -1;
    }

    /**
     * When finished filling in the matrix, call this to update the 
     * rowIndex/columnIndex and span values of the Td's correctly
     */
    public void close() {
        // Drops a row identical to the one above it, so a span whose extra rows hold no other cell
        // collapses. Scanning upward keeps removals from skipping rows, and row 0 is never
        // removed.
        for (int y=height-1;y>0;y--) {
            if (Arrays.equals(grid[y-1], grid[y])) {
                removeRow(y);
            }
        }
        
        // First scan, from top-left: the first time a cell is seen gives its origin. Spans are set
        // to -1 to mark it for the second scan.
        for (int y=0;y<height;y++) {
            for (int x=0;x<width;x++) {
                Td td = grid[y][x];
                if (td == null || td.columnIndex >= 0) {
                    continue;
                }
                td.columnIndex = x;
                td.rowIndex = y;
                td.rowSpan = -1;
                td.colSpan = -1;
            }
        }
        // Second scan, from bottom-right: the first time a cell is seen is its far corner. For
        // example, a cell covering columns 1-3 and rows 2-4 gets colSpan 3 and rowSpan 3.
        for (int y=height-1;y>=0;y--) {
            for (int x=width-1;x>=0;x--) {
                Td td = grid[y][x];
                if (td == null || td.rowSpan >= 0) {
                    continue;
                }
                td.colSpan = x - td.columnIndex +1;
                td.rowSpan = y - td.rowIndex + 1;
            }
        }
    }
    
    public Td getCell(int x, int y) {
        return grid[y][x];
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    /**
     * Append the rows of <code>matrix</code> to this CellMatrix, first widening
     * whichever of the two is narrower so both have the same width
     */
    public void append(CellMatrix matrix) {
        while (width < matrix.width) {
            insertColumn(width);
        }
        while (matrix.width < width) {
            matrix.insertColumn(matrix.width);
        }
        if (height + matrix.height > grid.length) {
            Td[][] tmp = new Td[height+matrix.height][];
            System.arraycopy(grid, 0, tmp, 0, height);
            grid = tmp;
        }
        System.arraycopy(matrix.grid, 0, grid, height, matrix.height);
        height += matrix.height;
    }
    
}
