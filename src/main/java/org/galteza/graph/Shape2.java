package org.galteza.graph;

import org.galteza.graph.output.Output;

/**
 * Base class for shapes being drawn in the canvas.
 */
abstract class Shape2 {
    /**
     * This is the point the aspect lock works around. It is set only by setAspectLock.
     */
    protected Point centroid;

    public abstract BoundingBox getBoundingBox();
    public abstract void transform(Transform t);

    /**
     * This shape has been added to an editable canvas. Some elements may require this.
     */
    protected void added(Canvas canvas) { }

    /**
     * Return the Style for this Shape object
     */
    public Style getStyle() { return style; }

    /**
     * Paint the shape on the specified Output
     */
    public abstract void paint(Output o);

    /**
     * Split this shape along the specified plane, returning two parts as an array.
     * On return, <code>split[0]</code> should contain the portion on the front
     * side of the plane, and <code>split[1]</code> the back.
     */
    public abstract Shape2[] split(Plane p);

    /**
     * Return the plane this shape sits in
     */
    public abstract Plane plane();

    /**
     * Return true if this shape is empty, that is contains nothing that should be drawn.
     * Usually this only applies to canvases, but is tested after being split, just in case.
     */
    public abstract boolean isNull();

    static final Vector3 defaultNormal=new Vector3(0,0,-1);
    protected Style style;

    /**
     * Lock flags are separate bits and may be ORed together. For example, LOCK_XTOY|LOCK_YTOX is
     * 5.
     */
    public static final int LOCK_NONE  =0;
    public static final int LOCK_XTOY  =1;
    public static final int LOCK_XTOZ  =1 <<1;
    public static final int LOCK_YTOX  =1 <<2;
    public static final int LOCK_YTOZ  =1 <<3;
    public static final int LOCK_ZTOX  =1 <<4;
    public static final int LOCK_ZTOY  =1 <<5;

    private int aspectlock;
    /**
     * Once set, this is never cleared here. BspTree and Canvas skip shapes that have it.
     */
    private boolean invisible;

    /**
     * Set the aspect locking flags for this object and the point they lock around.
     */
    public void setAspectLock(int flags,Point p) {
	// Replaces any earlier flags rather than adding to them.
	aspectlock=flags;
	centroid=p;
    }

    /**
     * Return aspect locking information for this object
     */
    public int getAspectLock() {
	return aspectlock;
    }

    /**
     * Hide this shape. An invisible shape is never drawn on a medium.
     */
    public void setInvisible() { invisible=true; }

    /**
     * Return <code>true</code> if this shape is invisible.
     */
    public boolean isInvisible() { return invisible; }
}
