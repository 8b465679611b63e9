package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Optional-content layers: their radio-button groups, and the layers of a catalog read back.
 * Writing layers stops at PdfEncoding (a layer's name is UCS text, and PdfEncoding's tables are
 * blank), see HiddenTableStopsTest.
 */
class OptionalContentJobTest {

    @Test
    void exclusionsSetOnOneLayerAreSeenFromEveryMember() {
        OptionalContentLayer l1 = new OptionalContentLayer(), l2 = new OptionalContentLayer(), l3 = new OptionalContentLayer();
        l1.setExclusions(Arrays.asList(l2, l3));
        assertTrue(l2.getExclusions().containsAll(Arrays.asList(l1, l3)));
        assertTrue(l3.getExclusions().containsAll(Arrays.asList(l1, l2)));
        // Joining another group leaves the old one
        OptionalContentLayer l4 = new OptionalContentLayer();
        l2.setExclusions(Arrays.asList(l4));
        assertFalse(l1.getExclusions().contains(l2));
        assertTrue(l4.getExclusions().contains(l2));
    }

    @Test
    void layersReadFromACatalogTakeTheirStatesAndGroups() {
        // The catalog as a file gives it: plain dictionaries for the layers, which the arrays
        // refer to by number
        PDF pdf = new PDF();
        TypedDictionary a = new TypedDictionary("OCG"), b = new TypedDictionary("OCG");
        PDFReference ra = PDFReference.create(pdf.getXRef().addObject(a).getObjectNumber(), 0, pdf.getXRef());
        PDFReference rb = PDFReference.create(pdf.getXRef().addObject(b).getObjectNumber(), 0, pdf.getXRef());
        PdfArray ocgs = new PdfArray(2);
        ocgs.add(ra);
        ocgs.add(rb);
        PdfArray off = new PdfArray(1);
        off.add(rb);
        PdfArray group = new PdfArray(2);
        group.add(ra);
        group.add(rb);
        PdfArray groups = new PdfArray(1);
        groups.add(group);
        TypedDictionary config = new TypedDictionary();
        config.put("OFF", off);
        config.put("RBGroups", groups);
        TypedDictionary ocp = new TypedDictionary();
        ocp.put("OCGs", ocgs);
        ocp.put("D", config);
        pdf.getTrailerDictionary("Root").put("OCProperties", ocp);

        List<OptionalContentLayer> layers = pdf.getOptionalContentLayers();
        assertEquals(2, layers.size());
        assertTrue(layers.get(0).isEnabled());
        assertFalse(layers.get(1).isEnabled());
        assertTrue(layers.get(1).getExclusions().contains(layers.get(0)));
    }
}
