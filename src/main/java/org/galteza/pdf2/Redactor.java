package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>This class removes content from areas of a page, or content belonging
 * to structure elements, optionally covering the redacted area with a color.</p>
 * <p>All pages given to a Redactor must belong to the same <code>PDF</code>.</p>
 * <p><code>Redactor</code> cannot redact a digitally signed document, a PDF with an
 * XFA form, or a PDF set to store multiple revisions.</p>
 */
public class Redactor {

    /**
     * Redact text
     */
    public static final int REDACT_TEXT = 1;
    
    /**
     * Redact vector graphics
     */
    public static final int REDACT_VECTOR = 2;
    
    /**
     * Redact bitmap images
     */
    public static final int REDACT_BITMAP = 4;
    
    /**
     * Redact both vector graphics and bitmap images
     */
    public static final int REDACT_GRAPHICS = REDACT_VECTOR | REDACT_BITMAP;

    /**
     * Redact text, vector graphics and bitmap images
     */
    public static final int REDACT_ALL = REDACT_TEXT | REDACT_GRAPHICS;

    /**
     * Linked maps keep pages in the order they were added, and redact() follows that order.
     */
    private Map<PDFPage,Area> areas;
    private Map<PDFPage,Collection<String>> structureIds; 
	private Paint redactionColor;
    private List<PDFAnnotation> annotations;
    private PDF pdf;
    private NumberTree<PdfObject> parentTree;
    private int redactionMode = REDACT_ALL;
    
    public Redactor() {
        areas = new LinkedHashMap<PDFPage,Area>();
        structureIds = new LinkedHashMap<PDFPage,Collection<String>>();
    }
	
    /**
     * Return the current redaction mode
     * @return the current redaction mode
     */
    public int getRedactionMode() {
        return redactionMode;
    }
    
    /**
     * Set the redaction mode, a combination of the three <code>REDACT_</code> flags. REDACT_ALL is the default
     * @param mode the mode
     * @exception IllegalArgumentException if the provided mode is invalid (ie does not contain any REDACT_ flags)
     */
    public void setRedactionMode(int mode) {
        // Any value with at least one of bits 1, 2 or 4 is accepted. Other bits are kept as given.
        if ((mode & REDACT_ALL)==0) throw new IllegalArgumentException("Mode "+mode+" is not a valid redaction mode");
        this.redactionMode= mode;
    }
    
	/**
	 * <p>Add an area to redact.</p>
     * @param page the <code>PDFPage</code> with content to redact
	 * @param area the <code>Area</code> to redact
	 */
	public synchronized void addArea(PDFPage page,Area area) {
		if (page==null || area==null) throw new NullPointerException();
        // The first page added fixes the PDF. Later pages must come from that same instance.
        if (pdf==null)
            pdf=page.getPDF();
        else if (pdf!=page.getPDF())
            throw new IllegalArgumentException("Page belongs to a different PDF");
		// When the transform is identity, the caller's Area is stored as is. Later areas for that
		// page are then added into it, so the caller's object changes.
		AffineTransform tx = page.getPageTransform();
		if (!tx.isIdentity())
			area = new Area(tx.createTransformedShape(area));
		Area a = (Area)areas.get(page);
		if (a==null)
			areas.put(page,area);
		else
			a.add(area);
	}
    
    /**
     * <p>Add a structure element to redact.</p>
     * @param page the <code>PDFPage</code> with content to redact
     * @param id the ID of the structure element to redact
     * @see #addArea
     */
    public synchronized void addStructuredElementByID(PDFPage page, String id) {
        if (page==null || id==null) throw new NullPointerException();
        if (pdf==null)
            pdf=page.getPDF();
        else if (pdf!=page.getPDF())
            throw new IllegalArgumentException("Page belongs to a different PDF");
        // Each page's IDs are in a set, so an ID added twice is redacted once.
        Collection<String> idset = structureIds.get(page);
        if (idset==null) {
            idset = new HashSet<String>();
            structureIds.put(page, idset);
        }
        idset.add(id);
    }

	/**
	 * Set the color of the obscuring rectangles drawn across the redacted area.
     * @param color the <code>Paint</code> to cover the redacted area with
	 */
	public void setRedactionColor(Paint color) {
		this.redactionColor = color;
	}
    
    /**
     * All refusals come before anything is changed, so a refused document is left untouched.
     */
    private void prepareForRedaction(PDF pdf) {
        PDFForm form = pdf.getForm();
        for (Map.Entry<String,FormElement> e : form.getElements().entrySet()) {
            FormElement fe = e.getValue();
            if (fe instanceof FormSignature && ((FormSignature)fe).getState()==0)
                throw new IllegalStateException("Can't redact a digitally signed document");
        }
        if (form.isXFA())
            throw new IllegalStateException("Can't redact a PDF with an XFA Form");
        OutputProfile op = pdf.getOutputProfile();
        if (op.isRequired(OutputProfile.Feature.MultipleRevisions))
            throw new IllegalStateException("Can't redact a PDF set to store multiple revisions");
        TypedDictionary perms = pdf.getTrailerDictionary("Root").getDictionary("Perms");
        if (perms!=null) {
            perms.remove("UR");
            perms.remove("UR3");
        }
        op.removeFeature(OutputProfile.Feature.ReaderExtensions);

        // Cache the annotations list
        findAnnotations();

        TypedDictionary catalog = pdf.getTrailerDictionary("Root");
        TypedDictionary structroot = catalog.getDictionary("StructTreeRoot");
        // parentTree stays null when there is no structure tree.
        if (structroot!=null)
            parentTree = NumberTree.forDictionary(structroot.getDictionary("ParentTree"));
    }

    /**
     * <p>Actually redact - removing any content that is in the added areas
     * or structure elements, replacing it with the redaction color
     * </p>
     * @exception IOException if there is a problem parsing a page
     * and the <code>FatalRenderErrors</code> property is set.
     */
	public synchronized void redact() throws IOException {
        // The PDF is locked when known. With no pages added, pdf is null and the loop below runs
        // over nothing.
        synchronized(pdf==null ? this : pdf) {
            if (pdf!=null)
                prepareForRedaction(pdf);
            // One engine serves every page. Each page's processor is removed in the finally block,
            // so it never sees the next page.
            DocumentResources docres = new DocumentResources(new ResourceFactory());
            ContentEngine ce = new ContentEngine(docres);
            Set<PDFPage> pages = new LinkedHashSet<PDFPage>();
            pages.addAll(areas.keySet());
            pages.addAll(structureIds.keySet());
            for (PDFPage pg : pages) {
                // Either value may be null when the page was only added by area or only by ID.
                Area a = areas.get(pg);
                Collection<String> s = structureIds.get(pg);
                synchronized(pg) {
                    // The page is flushed before parsing and again afterwards.
                    pg.flush();
                    // Annotations are only warned about here. They are not removed.
                    if (pg.getAnnotations().size()>0)
                        PDF.LOGGER.warning("RN1","Page has annotations that will not be redacted. Ensure that all annotations are flattened if you want to redact them.",pg.getLogContext());
                    RedactionProcessor processor = new RedactionProcessor(pg, parentTree);
                    processor.setColor(redactionColor);
                    processor.setArea(a);
                    processor.setStructureIds(s);
                    processor.setMode(redactionMode);
                    ce.addProcessor(processor);
                    try {
                        ce.parsePage(pg, new AffineTransform());
                    } catch (IOException ioe) {
                        // The error is rethrown only when FatalRenderErrors is set. Otherwise it
                        // is logged and the next page still runs.
                        if (PDF.getPropertyManager().getProperty("FatalRenderErrors")!=null)
                            throw ioe;
                        PDF.LOGGER.warning("PP2","IOException during redact",ioe,pdf);
                    } finally {
                        // Errors from removal are dropped so they cannot replace the parse
                        // exception.
                        try { ce.removeProcessor(processor); } catch (Exception ekk) { /* ignore */ }
                    }
                    pg.flush();
                }
            }
        }
	}

	/**
	 * Utility method that adjusts, in place, each quadrilateral of eight values in the array,
	 * moving its first two points and its last two points towards each other
	 * by an amount proportional to the given value.
	 * @param areas an array of quadrilaterals, eight values each
	 * @param adjustby the amount to contract by
	 */
	public static void contractAreaAlongBaseline(float[] areas,float adjustby) {
		// The array length must be a multiple of 8, or reading i+7 runs past the end.
		for (int i=0;i<areas.length;i+=8) {
			double dxa = areas[i+2]-areas[i+0];
			double dya = areas[i+3]-areas[i+1];
			double la = Math.sqrt(dxa*dxa + dya*dya);
			double dxb = areas[i+6]-areas[i+0];
			double dyb = areas[i+7]-areas[i+1];
			double lb = Math.sqrt(dxb*dxb + dyb*dyb);
			// Each side moves adjustby times the length of the first edge. With corners
			// (0,0),(10,0),(10,2),(0,2) and adjustby 0.05, each side moves 0.5 and the height
			// drops from 2 to 1.
			double ra = lb/la;
			double dx = dxb * (adjustby/ra);
			double dy = dyb * (adjustby/ra);
			areas[i+0]+=dx; areas[i+1]+=dy;
			areas[i+2]+=dx; areas[i+3]+=dy;
			areas[i+4]-=dx; areas[i+5]-=dy;
			areas[i+6]-=dx; areas[i+7]-=dy;
		}
	}
    
    /**
     * Get a list of all annotations that will be redacted. This is calculated by
     * finding all annotations that intersect a redaction area that was added
     * to the page containing that annotation.
     * @return a list of annotations that will be redacted
     */
    public List<PDFAnnotation> findAnnotations() {
        // The result is cached on the first call. Areas added later do not change it, and
        // structure IDs are never considered.
        if (annotations==null) {
            List<PDFAnnotation> a = new ArrayList<PDFAnnotation>();
            for (Map.Entry<PDFPage,Area> e : areas.entrySet()) {
                PDFPage p = e.getKey();
                Area area = e.getValue();
                List<PDFAnnotation> a2 = p.getAnnotations();
                for (int i=0;i<a2.size();i++) {
                    PDFAnnotation an = a2.get(i);
                    float[] r = an.getRectangle();
                    // The rectangle's corners may be in either order, so they are normalised
                    // before the test.
                    if (area.intersects(Math.min(r[0],r[2]),Math.min(r[1],r[3]), Math.abs(r[2]-r[0]),Math.abs(r[3]-r[1])))
                        a.add(an);
                }
            }
            annotations = a;
        }
        return annotations;
    }
}
