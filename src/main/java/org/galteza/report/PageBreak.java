/*
 * Defines a zero-size block with all edges at zero and no children. It draws nothing and reports 0
 * for both width and height. It only keeps any XMP string it is given.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class PageBreak extends AbstractBlock {
    String xmp;
    public PageBreak(Map attributes) throws SAXException {
        super(attributes);
        h=w=0f;
        br=bl=bb=bt=pr=pl=pb=pt=mr=ml=mb=mt=0f;
    }

    @Override
    public void addKid(Node node) throws SAXException {
        // Any child is discarded after a warning.
        document.warning("<"+getTag()+"> tag can't have kids: ignoring "+node);
    }

    @Override
    public void draw() {
    }

    @Override
    public float setWidth(float w) {
        return 0;
    }

    @Override
    public float setHeight() {
        return 0;
    }

    @Override
    public void setXMP(String xmp) {
        this.xmp = xmp;
    }
}
