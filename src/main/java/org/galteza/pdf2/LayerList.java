/*
 * Lists a PDF's optional content layers; clear also calls the PDF's invalidateLayers after
 * emptying the list.
 */
package org.galteza.pdf2;

import java.util.ArrayList;

class LayerList extends ArrayList<OptionalContentLayer> {

    final PDF pdf;
    
    LayerList(PDF pdf) {
        super();
        this.pdf = pdf;
    }
    
    @Override
    public void clear() {
        super.clear();
        pdf.invalidateLayers();
    }
    
}
