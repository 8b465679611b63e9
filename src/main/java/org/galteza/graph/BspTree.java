/*
 * Builds a binary space partition tree over a list of shapes and paints them back to front from a
 * viewpoint. The constructor picks a partition face, keeps it and the faces lying in its plane at
 * this node, splits every other visible shape by that plane, and recurses on the front and back
 * pieces. render walks the subtree away from the viewer first, then this node's faces, then the
 * subtree on the viewer's side.
 */
package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

class BspTree {
    private List coplanar;
    private List skewed;
    private BspTree back;
    private BspTree front;

    public BspTree(List shapes) {
	// Recursion only builds subtrees for non-empty lists, so only an outside caller can reach
	// this.
	if (shapes.size()==0)
	    throw new Error("Trying to make empty BSP!");
	List b=new ArrayList();
	List f=new ArrayList();
	coplanar=new ArrayList();
	skewed=new ArrayList();
	Shape2 partition=pickPartition(shapes);
	Plane partitionPlane=partition.plane();
	coplanar.add(partition);
	int size=shapes.size();
	for (int i=0;i<size;i++) {
	    Shape2 shape=(Shape2)shapes.get(i);
	    // Invisible shapes are dropped from the tree entirely rather than stored.
	    if (shape.isInvisible() || shape==partition)
		continue;
	    Shape2[] split=shape.split(partitionPlane);
	    if (split[0]!=null && !split[0].isNull())
		f.add(split[0]);
	    if (split[1]!=null && !split[1].isNull())
		b.add(split[1]);
	    // Both halves null marks a shape lying in the partition plane; those tilted by more than
	    // 10 are painted after the plain coplanar ones.
	    if (split[0]==null && split[1]==null) { // coplanar
		if (partitionPlane.angle(shape.plane()) > 10)
		    skewed.add(shape);
		else
		    coplanar.add(shape);
	    }
	}
	if (f.size()!=0)
	    front=new BspTree(f);
	if (b.size()!=0)
	    back=new BspTree(b);
    }

    @Override
    public String toString() {
	return format(0);
    }

    private String format(int level) {
	String depth="          ";
	// Three quintuplings of the ten spaces give 6250, which bounds the indent that substring can
	// take.
	depth=depth+depth+depth+depth+depth;
	depth=depth+depth+depth+depth+depth;
	depth=depth+depth+depth+depth+depth;
	depth=depth+depth+depth+depth+depth;

	String out="";
	if (front!=null)
	    out+=front.format(level+2);
	out+="[BSP] " + depth.substring(0,level) + " { ";
	Iterator i=coplanar.iterator();
	while (i.hasNext())
	    out+=i.next();
	out+=" } { ";
	i=skewed.iterator();
	while (i.hasNext())
	    out+=i.next();
	out+=" }\n";
	if (back!=null)
	    out+=back.format(level+2);
	return out;
    }

    // Pick a polygon and return it.
    // Current criteria - minimize number of splits among the last 15 polygons added
    private Shape2 pickPartition(List shapes) {
	int size=shapes.size();
	int score=Integer.MAX_VALUE;
	// Each rejected candidate lowers min by one, so up to 15 eligible faces are still scored; for
	// example, with 20 shapes min starts at 5 and one rejection makes it 4.
	int min=size>15 ? size-15 : 0;
	Shape2 best=(Shape2)shapes.get(0);
	for (int i=size-1;i>=min;i--) {
	    Shape2 shape=(Shape2)shapes.get(i);
	    if (!(shape instanceof FaceElement) || ((FaceElement)shape).getNumVertices()<3 || shape.isInvisible()) {
		if (--min < 0)
		    min=0;
		continue;
	    }
	    Plane plane=shape.plane();
	    int thisscore=0;
	    for (int j=0;j<size;j++) {
		Shape2 s2=(Shape2)shapes.get(j);
		// side 3: the shape would be split by the plane
		if (shape==s2 || !(s2 instanceof FaceElement) || ((FaceElement)s2).side(plane)!=3 || s2.isInvisible())
		    continue;
		thisscore++;
	    }
	    // Strict less-than keeps the first-scored, highest-index face on ties, and shapes.get(0)
	    // is returned if none qualify.
	    if (thisscore<score) {
		score=thisscore;
		best=shape;
	    }
	}
	return best;
    }

    public void render(Point p, Output o) {
	Plane partitionPlane=((Shape2)coplanar.get(0)).plane();
	// A side of 2 is taken as in front; the far subtree paints first so nearer faces overdraw it.
	boolean inFront=(partitionPlane.side(p)==2);
	if (inFront) {
	    if (front!=null) front.render(p,o);
	} else {
	    if (back!=null) back.render(p,o);
	}
	for (int i=0,len=coplanar.size();i<len;i++)
	    ((Shape2)coplanar.get(i)).paint(o);
	for (int i=0,len=skewed.size();i<len;i++)
	    ((Shape2)skewed.get(i)).paint(o);
	if (inFront) {
	    if (back!=null) back.render(p,o);
	} else {
	    if (front!=null) front.render(p,o);
	}
    }
}
