package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

/**
 * A collection of shapes that is transformed and painted as a whole.
 */

class Canvas extends Shape2 {
    private boolean fixedAspect;
    private boolean removeBackface;

    private List children;

    public Canvas() {
	fixedAspect=false;
	removeBackface=true;
	children=new ArrayList();
    }

    public boolean getFixedAspect() { return fixedAspect; }

    public boolean getRemoveBackface() { return removeBackface; }

    public void setFixedAspect(boolean f) { fixedAspect=f; }

    public void setRemoveBackface(boolean b) { removeBackface=b; }

    @Override
    public void setInvisible() {
	// Only the children are hidden. The canvas's own flag is left as it was.
	int len=children.size();
	for (int i=0;i<len;i++) {
	    ((Shape2)children.get(i)).setInvisible();
	}
    }

    @Override
    public boolean isNull() { return children.size()==0; }    

    /**
     * Add a Shape to this Canvas. If the Shape is a canvas, its contents are
     * added instead.
     */
    public void add(Shape2 s) { 
	// Nested canvases are flattened so that children never holds a Canvas, whose split and plane
	// throw. Empty shapes are dropped.
	if (s instanceof Canvas) {
	    int len=((Canvas)s).children.size();
	    for (int i=0;i<len;i++)
		add((Shape2)((Canvas)s).children.get(i));
	} else if (!s.isNull()) {
	    children.add(s);
	    s.added(this);
	}
    }

    /**
     * Return a BoundingBox encapsulating the canvas
     */
    @Override
    public BoundingBox getBoundingBox() {
	// The result is null when there are no visible children.
	BoundingBox bound=null;
	int len=children.size();
	for (int i=0;i<len;i++) {
	    Shape2 s=(Shape2)children.get(i);
	    if (s.isInvisible())
		continue;
	    bound= bound==null ? s.getBoundingBox() : bound.superset(s.getBoundingBox());
	}
	return bound;
    }

    /**
     * Transform all objects in this canvas
     */
    @Override
    public void transform(Transform t) {
        for (int i=0;i<children.size();i++) 
	    ((Shape2)children.get(i)).transform(t);
    }

    @Override
    public Shape2[] split(Plane p) { throw new Error("Internal Error - can't split a canvas, only it's parts"); }

    @Override
    public Plane plane() { throw new Error("Internal Error - can't get plane for a canvas, only it's parts"); }

    @Override
    public void paint(Output o) {
	if (children.size()==0)
	    return; // Cheap quick break out
	Vector3 eye=new Vector3(0, 0, 1000000); // Faking infinite distance
	// Remove backface polygons
	if (removeBackface) {
	    // Culled children are removed from the list itself, so they are also gone for later paints
	    // and bounding boxes.
	    for (Iterator i=children.iterator();i.hasNext();) {
		Shape2 s = (Shape2)i.next();
		double angle=eye.angle(s.plane().normal());
		// Drop invisible shapes and those facing away, but keep two-vertex edges
		if (s.isInvisible() || (angle>90.05 && !((s instanceof FaceElement)&&((FaceElement)s).getNumVertices()==2))) {
		    i.remove();
		}
	    }
	}
	if (children.size()==0)
	    return;
	// BspTree rejects an empty list.
	BspTree bsp=new BspTree(children);
	// The viewpoint is the box centre pushed a million units toward +z. The tree uses it to order
	// painting.
	Point orig=(getBoundingBox()).center();
	orig.moveBy(eye);
	bsp.render(orig,o);  
    }

    public void scaleTo(BoundingBox dst) {
	if (children.size()==0) return;
	BoundingBox src=getBoundingBox();
	// The layout counts as flat if either box has no depth. In that case z is scaled by the mean
	// of the x and y factors.
	boolean twod=src.getDepth()*dst.getDepth()==0;
	double sx=dst.getWidth()/src.getWidth();
	double sy=dst.getHeight()/src.getHeight();
	double sz=twod ? (sx+sy)/2 : dst.getDepth()/src.getDepth();
	if (fixedAspect) {
	    if (twod)
		sx=sy=sz=Math.min(sx,sy);
	    else
		sx=sy=sz=Math.min(Math.min(sx,sy),sz);
	}
	int iters=0;
	// Each pass re-measures the box and applies the remaining factor. It stops once all factors
	// lie within 0.9999 to 1.01, or after 10 passes.
	while ((sx>1.01 || sy>1.01 || sz>1.01 || sz<0.9999 || sx<0.9999 || sy<0.9999)
				&& iters<10) {
	    iters++;
	    transform(new Transform(0,0,0,sx,sy,sz,0,0,0));
	    src=getBoundingBox();
	    sx=dst.getWidth()/src.getWidth();
	    sy=dst.getHeight()/src.getHeight();
	    sz=twod ? (sx+sy)/2 : dst.getDepth()/src.getDepth();
	    if (fixedAspect) {
		if (twod)
		    sx=sy=sz=Math.min(sx,sy);
		else
		    sx=sy=sz=Math.min(Math.min(sx,sy),sz);
	    }
	}
	// This shift centres src on dst. With src at 0..10 and dst at 20..40, it gives (20+30)/2 = 25,
	// moving centre 5 to 30.
	double dx=(dst.getMinX() - src.getMinX() + dst.getMaxX() - src.getMaxX())/2;
	double dy=(dst.getMinY() - src.getMinY() + dst.getMaxY() - src.getMaxY())/2;
	double dz=twod ? 0 : (dst.getMinZ() - src.getMinZ() + dst.getMaxZ() - src.getMaxZ())/2;
	transform(new Transform(0,0,0,1,1,1,dx,dy,dz));
    }

    public void slideTo(BoundingBox dst,int align) {
	BoundingBox src=getBoundingBox();
	double dx=0;
	double dy=0;
	// The alignment bits pick the edge to line up on each axis, otherwise centre
	if ((align & 8)==8) dx=dst.getMinX()-src.getMinX();
	else if ((align & 2)==2) dx=dst.getMaxX()-src.getMaxX();
	else dx=(dst.getMinX() - src.getMinX() + dst.getMaxX() - src.getMaxX())/2;
	// For x, bit 8 wins over bit 2. For y, bit 1 wins over bit 4.
	if ((align & 1)==1) dy=dst.getMinY()-src.getMinY();
	else if ((align & 4)==4) dy=dst.getMaxY()-src.getMaxY();
	else dy=(dst.getMinY() - src.getMinY() + dst.getMaxY() - src.getMaxY())/2;
	transform(new Transform(0,0,0,1,1,1,dx,dy,0));
    }

    @Override
    public void setAspectLock(int flags,Point p) {
	// Passed to the children only. The canvas keeps its own settings.
	for (int i=0;i<children.size();i++)
	    ((Shape2)children.get(i)).setAspectLock(flags,p);
    }

/**
* Labels waiting to be laid out together.
*/
   List pending=new ArrayList();
   /**
    * Cleared after layout so the same labels are not laid out again.
    */
   void flushPending() { ArrowLabel.layoutGroups(pending); pending.clear(); }
}
