/*
 * Embeds a movie as a rich-media PDF annotation. The constructor accepts the map only if its
 * classid matches one required value. <param> kids add name/value pairs to params, and any other
 * kid is warned about and dropped. setWidth computes both w and h, and setHeight only returns that
 * h, so setWidth must run first. On draw, the annotation is built once from the "movie" param and
 * placed over the content box.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

import org.galteza.pdf2.AnnotationRichMedia;
import org.galteza.pdf2.EmbeddedFile;
import org.xml.sax.SAXException;

class FlashObject extends AbstractBlock {
    private AnnotationRichMedia annotation2;
    /**
     * A later <param> with the same name overwrites the earlier value.
     */
    private Map params = new HashMap();

	public FlashObject(Map m) throws SAXException {
		super(checkClassId(m));
	}

	private static Map checkClassId(Map m) {
		// Removing classid keeps it out of the attribute map passed to the superclass. The
		// comparison is made in lower case, so letter case does not matter.
		String classid = (String)m.remove("classid");
        if (classid==null || !classid.toLowerCase().equals("clsid:d27cdb6e-ae6d-11cf-96b8-444553540000"))
            throw new IllegalArgumentException("\"classid\" attribute for object must be \"clsid:d27cdb6e-ae6d-11cf-96b8-444553540000\"");
        return m;
	}
	
    public void addKid(Node n) throws SAXException {
        if (n.getTag().equals("param")) {
            String key = n.getStringAttribute(109);
            String value = n.getStringAttribute(111);
            params.put(key,value);
            // A <param> is kept as a kid as well as recorded in params.
            super.addKid(n);
        } else {
            document.warning("<"+getTag()+"> can't have kids other than <param>: <"+n.getTag()+"> ignored");
        }
    }
    
	public float setWidth(float width) throws SAXException {
        setEdges(width);
        // Attribute 64, when present, sets a minimum for w.
        w = getNumAttribute(16, width-edgew());            
        if (hasAttribute(64))
            w = Math.max(w, getNumAttribute(64, width));
        float containerheight = 0;
        // The height reference is the parent's attribute 17 minus the parent's edges, never below
        // 0. It is 0 when the parent is not an AbstractBlock.
        if (getParent() instanceof AbstractBlock) {
            float ph = getParent().getNumAttribute(17, 0);
            containerheight = Math.max(0,ph-((AbstractBlock)getParent()).edgeh());
        }
        h = getNumAttribute(17, containerheight);
        if (w == 0 || h == 0)
            document.error("Must specify width and height for <"+getTag()+">");

        // Edges are added after the zero check, so the returned width includes margins, borders
        // and padding.
        w += edgew();
        h += edgeh();
        h = Math.max(h, getNumAttribute(63, 0));
        return w;
	}
    
	public float setHeight() {
		return h;
	}
    
    public float getMCW(float availwidth) throws SAXException {
        return setWidth(availwidth);
    }

    public float getOCW(float availwidth) throws SAXException {
        return setWidth(availwidth);
    }
    
    private void loadMovie() throws SAXException {
        // The annotation is built at most once. If the movie param is missing or the file resource
        // is not found, nothing is built and the next draw tries again.
        if (annotation2==null && params.containsKey("movie")) {
            MyURL file = toMyURL((String)params.get("movie"));
            EmbeddedFile f = document.getFileResource(file);
            if (f!=null) {
                // activation and deactivation conditions, not applied to the annotation
                String activation, deactivation;
                String play = (String)params.get("play");
                if ("false".equals(play) || "manual".equals(play)) {
                    activation = "XA"; deactivation = "XD";
                } else if ("focus".equals(play)) {
                    activation = "PO"; deactivation = "PC";
                } else {
                    activation = "PV"; deactivation = "PI";
                }
                if ("focus".equals(params.get("stop"))) {
                    deactivation = "PC";
                } else if ("visible".equals(params.get("stop"))) {
                    deactivation = "PI";
                } else if ("manual".equals(params.get("stop"))) {
                    deactivation = "XD";
                }
                annotation2 = new AnnotationRichMedia();
                annotation2.setFile(f);
            }
        }
    }
        
    void draw() throws SAXException {
        if (debug)
			logDebug("in FlashObject.draw()");

        // The annotation is only placed when drawBackground returns true, but postDrawBackground
        // always runs.
        if (drawBackground()) {
            loadMovie();
            if (annotation2!=null) {
            p.getAnnotations().add(annotation2);
            // PDF y runs upward from the bottom, so both edges are flipped. With H=800, y=100,
            // h=50 and no edges, the rectangle spans 650 to 700.
            int H = p.getHeight();
            annotation2.setRectangle(x+ml+pl+bl,
              H-(y+h-mb-pb-bb),
              x+w-mr-pr-br,
              H-(y+mt+pt+bt));
            }
        }
        postDrawBackground();

        if (debug)
			logDebug("out FlashObject.draw()");
    }

    public AbstractBlock split(float height) {
        return this;
    }

}
