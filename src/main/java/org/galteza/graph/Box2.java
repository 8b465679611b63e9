package org.galteza.graph;

import org.galteza.util.SuperBitSet;

/**
 * Utility subclass of Canvas - a rectangular prism, converted into FaceElements
 * by the constructor. Only the top, front and right faces are added.
 */
class Box2 extends Canvas {
    public Box2(String name,Point corner1,Point corner2,Style st) {
	super();
	BoundingBox bound=new BoundingBox(corner1,corner2);

	SuperBitSet nf=new SuperBitSet(4);
	SuperBitSet fr=new SuperBitSet(4);
	SuperBitSet bz=new SuperBitSet(4);
	SuperBitSet lf=new SuperBitSet(4);
	SuperBitSet tp=new SuperBitSet(4);
	SuperBitSet bt=new SuperBitSet(4);
	// Each style bit that is on sets matching bits in the per-face sets that are handed to the
	// faces below.
	if (st.getBits().get(3)) { nf.set(3); nf.set(1); tp.set(3); bt.set(1); };
	if (st.getBits().get(1)) { fr.set(3); fr.set(1); tp.set(1); bt.set(3); };
	if (st.getBits().get(0)) { bz.set(0); bz.set(1); bz.set(2); bz.set(3); tp.set(0); bt.set(0); fr.set(0); nf.set(0); };
	if (st.getBits().get(2)) { lf.set(0); lf.set(1); lf.set(2); lf.set(3); tp.set(2); bt.set(2); fr.set(2); nf.set(2); };

	// Points of cube
	Point p2_ = new Point(bound.getMinX(),bound.getMaxY(),bound.getMinZ());
	// The corners at max Y form the top face, those at max Z the front face, and those at max X
	// the right face.
	Point p4=new Point(bound.getMaxX(),bound.getMaxY(),bound.getMinZ());
	Point p5=new Point(bound.getMaxX(),bound.getMaxY(),bound.getMaxZ());
	Point p1=new Point(bound.getMinX(),bound.getMaxY(),bound.getMaxZ());
	Point p3=new Point(bound.getMinX(),bound.getMinY(),bound.getMinZ());
	Point p8=new Point(bound.getMaxX(),bound.getMinY(),bound.getMinZ());
	Point p6=new Point(bound.getMaxX(),bound.getMinY(),bound.getMaxZ());
	Point p7=new Point(bound.getMinX(),bound.getMinY(),bound.getMaxZ());

	// One clone is shared by all the faces, with its bits reset before each add.
	Style tmp = (Style)st.clone();
	// A face is only added if the box has extent in both of its directions
	if (corner1.x()!=corner2.x() && corner1.z()!=corner2.z()) { tmp.setBits(tp);add(new FaceElement(name+"Top",p1,p2_,p4,p5,tmp)); }
	if (corner1.y()!=corner2.y() && corner1.x()!=corner2.x()) { tmp.setBits(nf);add(new FaceElement(name+"Frt",p1,p5,p6,p7,tmp)); }
	if (corner1.y()!=corner2.y() && corner1.z()!=corner2.z()) { tmp.setBits(fr);add(new FaceElement(name+"Rgt",p5,p4,p8,p6,tmp)); }
    }
}
