package org.galteza.pdf2;

// A task that records the annotation to rebuild and the PagePainter
// doing the request.
class RebuildTask implements Runnable {

    final PagePainter painter;
    final PDFAnnotation annotation;
    
	RebuildTask(PagePainter painter,PDFAnnotation annotation) {
		this.painter = painter;
		this.annotation = annotation;
	}
    
    /**
     * Only the annotation is used here. The painter is kept as a field.
     */
    public void run() {
        annotation.rebuild();
    }
    
}
