/*
 * Maps names to PDFAction values for a PDF over a ProxyMap; bulk copies skip null actions.
 */
package org.galteza.pdf2;

import java.util.Map;

import org.galteza.util.ProxyMap;

/* package */ class ActionMap extends ProxyMap<String,PDFAction> {

    final PDF pdf;
    
    ActionMap(PDF pdf, Map map) {
        super(map);
        this.pdf = pdf;
    }
    
    @Override
    public void putAll(Map<? extends String, ? extends PDFAction> map) {
        for (Map.Entry<? extends String, ? extends PDFAction> e : map.entrySet()) {
            // Null values are logged and skipped, so the other entries are still copied.
            if (e.getValue() == null) {
                PDF.LOGGER.warning("PD7", "Skipping null action \""+e.getKey()+"\"", this);
                continue;
            }
            put(e.getKey(), e.getValue());
        }
    }
    
}
