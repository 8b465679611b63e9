package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * An axis-aligned bounding box in 3D.
 */

public final class BoundingBox {
    private double minX, minY, minZ;
    private double maxX, maxY, maxZ;
    
    /**
     * Create a bounding box that spans from point p0 to point p1
     */
    public BoundingBox(Point p0, Point p1) {
        // Corners may be given in any order. Taking min and max keeps min <= max on every axis.
        minX = Math.min(p0.x(), p1.x());
        maxX = Math.max(p0.x(), p1.x());
        minY = Math.min(p0.y(), p1.y());
        maxY = Math.max(p0.y(), p1.y());
        minZ = Math.min(p0.z(), p1.z());
        maxZ = Math.max(p0.z(), p1.z());
    }

    /**
     * Create a bounding box large enough to contain all the points in the
     * specified array.
     */
    public BoundingBox(Point[] pp) {
        // The array needs at least one point; an empty array throws
        // ArrayIndexOutOfBoundsException.
        minX = maxX = pp[0].x();
        minY = maxY = pp[0].y();
        minZ = maxZ = pp[0].z();
        for (int i=1;i<pp.length;i++) {
            if (pp[i].x()<minX) minX = pp[i].x();
            if (pp[i].y()<minY) minY = pp[i].y();
            if (pp[i].z()<minZ) minZ = pp[i].z();
            if (pp[i].x()>maxX) maxX = pp[i].x();
            if (pp[i].y()>maxY) maxY = pp[i].y();
            if (pp[i].z()>maxZ) maxZ = pp[i].z();
        }
    }

    /**
     * Expand the bounding box to the smallest size required to contain the supplied point
     */
    public void expand(Point p0) {
        // The box only ever grows here. A point already inside leaves it unchanged.
        minX = Math.min(minX, p0.x());
        maxX = Math.max(maxX, p0.x());
        minY = Math.min(minY, p0.y());
        maxY = Math.max(maxY, p0.y());
        minZ = Math.min(minZ, p0.z());
        maxZ = Math.max(maxZ, p0.z());
    }
    
    /**
     * Return true if all of the supplied bounding box is also inside this bounding box
     */
    public boolean contains(BoundingBox bb) {
        // Touching edges count as inside, so every box contains itself.
        return bb.minX >= minX && bb.minY >= minY && bb.minZ >= minZ
            && bb.maxX <= maxX && bb.maxY <= maxY && bb.maxZ <= maxZ;
    }
    
    /**
     * Return the smallest bounding box that contains this one and the other one supplied
     */
    public BoundingBox superset(BoundingBox bb) {
        return new BoundingBox(new Point(Math.min(bb.minX, minX), Math.min(bb.minY, minY), Math.min(bb.minZ, minZ)),
                               new Point(Math.max(bb.maxX, maxX), Math.max(bb.maxY, maxY), Math.max(bb.maxZ, maxZ)));
    }

    /**
     * Return the bounding box that is the intersection of the two boxes, or
     * null if the two boxes do not intersect at all.
     */
    public BoundingBox intersection(BoundingBox bb) {
        // The test is strict, so boxes that only share a face give a zero-thickness box rather
        // than null.
        if (Math.max(bb.minX, minX)>Math.min(bb.maxX, maxX))
            return null;
        if (Math.max(bb.minY, minY)>Math.min(bb.maxY, maxY))
            return null;
        if (Math.max(bb.minZ, minZ)>Math.min(bb.maxZ, maxZ))
            return null;
        return new BoundingBox(new Point(Math.max(bb.minX, minX), Math.max(bb.minY, minY), Math.max(bb.minZ, minZ)),
                               new Point(Math.min(bb.maxX, maxX), Math.min(bb.maxY, maxY), Math.min(bb.maxZ, maxZ)));
    }
    
    /**
     * Return the midpoint of the bounding box
     */
    public Point center() {
        // For example, a box from (2,0,0) to (6,2,2) gives (4,1,1).
        return new Point((minX+maxX)/2, (minY+maxY)/2, (minZ+maxZ)/2);
    }
    
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidth() { return maxX-minX; }
    public double getHeight() { return maxY-minY; }
    public double getDepth() { return maxZ-minZ; }
    @Override
    public String toString() {
        // Two decimal places, for example "[BB: 0.00,1.50,0.00-4.00,3.00,1.00]".
        DecimalFormat df = new DecimalFormat("#0.00");
        return "[BB: " + df.format(minX) + "," + df.format(minY)+","+df.format(minZ)+"-"+df.format(maxX)+","+df.format(maxY)+","+df.format(maxZ)+"]";
    }
}
