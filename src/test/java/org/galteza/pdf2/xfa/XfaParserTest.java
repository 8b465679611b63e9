/*
 * Parses XDP packets with a namespace-aware SAX parser through XfaParser. It then checks the node
 * tree, the template version and the dynamicRender flag, and resolves SOM expressions with
 * SomParser. select compiles an expression, binds it to a node and collects the matches into a
 * list. The tests cover dotted paths, the [*] and indexed forms, the "!" shorthand, the parent
 * step and rejection of a malformed expression.
 */
package org.galteza.pdf2.xfa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class XfaParserTest {

    /**
     * The template namespace carries version 3.3 and its config sets dynamicRender; the data holds
     * two item elements and a total.
     */
    private static final String PACKET =
        "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"
        + "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">"
        + "<subform name=\"form1\"><field name=\"total\"/></subform>"
        + "<config><dynamicRender>required</dynamicRender></config></template>"
        + "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
        + "<form1><item>apple</item><item>pear</item><total>2</total></form1>"
        + "</xfa:data></xfa:datasets></xdp:xdp>";

    private static XfaParser parse() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The packets tell the xdp, template and data namespaces apart by URI.
        factory.setNamespaceAware(true);
        XfaParser parser = new XfaParser();
        parser.parse(PACKET.getBytes(StandardCharsets.UTF_8), factory);
        return parser;
    }

    private static List<XfaNode> select(XfaNode root, String som) throws Exception {
        List<XfaNode> result = new ArrayList<XfaNode>();
        // Matches are appended to result in document order, as the apple-then-pear check below
        // relies on.
        new SomParser(som).parse(root).collect(root, result, null);
        return result;
    }

    @Test
    void parsesPacketAndSelectsDataBySom() throws Exception {
        XfaParser parser = parse();
        assertEquals("xdp", parser.root.getName());
        // The template namespace's "3.3" is read as 33.
        assertEquals(33, parser.templateVersion);
        // The value "required" turns dynamic rendering on.
        assertTrue(parser.dynamicRender);

        List<XfaNode> total = select(parser.root, "xfa.datasets.data.form1.total");
        assertEquals(1, total.size());
        assertEquals("2", total.get(0).getText());

        // [*] selects every same-named sibling.
        List<XfaNode> items = select(parser.root, "xfa.datasets.data.form1.item[*]");
        assertEquals(2, items.size());
        assertEquals("apple", items.get(0).getText());
        assertEquals("pear", items.get(1).getText());
        // "!data" resolves like xfa.datasets.data, and the index counts from zero, so [1] is the
        // second item.
        assertEquals("pear", select(parser.root, "!data.form1.item[1]").get(0).getText());
    }

    @Test
    void laterTemplateChildrenKeepTheTemplateCategory() throws Exception {
        // Two sibling subforms, so a name lookup past the first child is needed to reach form2.
        String packet = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"
            + "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">"
            + "<subform name=\"form1\"><field name=\"total\"/></subform>"
            + "<subform name=\"form2\"><field name=\"sum\"/></subform></template></xdp:xdp>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XfaParser parser = new XfaParser();
        parser.parse(packet.getBytes(StandardCharsets.UTF_8), factory);
        // the second subform is found by its name, and its path leads back to it
        List<XfaNode> sum = select(parser.root, "xfa.template.form2.sum");
        assertEquals(1, sum.size());
        // getPath(null) rebuilds the full SOM path from the node back to the root.
        assertEquals("xfa.template.form2.sum", sum.get(0).getPath(null));
        assertEquals("xfa.template.form1.total", select(parser.root, "xfa.template.form1.total").get(0).getPath(null));
    }

    @Test
    void parentStepGivesTheParentOfTheStepBefore() throws Exception {
        XfaParser parser = parse();
        List<XfaNode> form = select(parser.root, "xfa.datasets.data.form1.total.parent");
        assertEquals(1, form.size());
        assertEquals("form1", form.get(0).getName());
        // as the first step it is the parent of the node the path is resolved against
        assertEquals("form1", select(select(parser.root, "xfa.datasets.data.form1.total").get(0), "parent").get(0).getName());
    }

    @Test
    void rejectsMalformedSom() {
        // The root can be null because "+" fails during parsing, before any node is needed.
        assertThrows(java.text.ParseException.class, () -> new SomParser("a.+b").parse(null));
    }
}
