package org.galteza.pdf2;

import java.awt.Color;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Rich text field values: the XHTML subset of a form field's rich value (body, p, span, b, i
 * and br elements with CSS style attributes).
 */
final class RichText {

    private RichText() {
    }

    /**
     * Lays out a rich text value into a {@link LayoutBox}. Each paragraph ends a line; text takes
     * the style of the field, changed by the default style strings of the field and by the
     * style attributes and elements that enclose it. The CSS properties read are color,
     * font-size, font-weight (bold), font-style (italic) and text-decoration (underline).
     */
    static final class TextLayouter {

        TextLayouter() {
        }

        /**
         * Add the text of <code>value</code> to <code>block</code>.
         * @param value the XHTML value, or plain text if it isn't XML
         * @param block the box to fill
         * @param style the style of the field
         * @param defaults an array of default CSS style strings, or null
         */
        void layout(String value, final LayoutBox block, PDFStyle style, PdfArray defaults) {
            PDFStyle base = new PDFStyle(style);
            for (int i=0;defaults!=null && i<defaults.length();i++) {
                PDFString s = defaults.getString(i);
                if (s!=null) {
                    applyCss(base, s.getText());
                }
            }
            final Deque<PDFStyle> styles = new ArrayDeque<PDFStyle>();
            styles.push(base);
            final boolean[] xml = new boolean[1];
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.newSAXParser().parse(new InputSource(new StringReader(value)), new DefaultHandler() {
                    private boolean lineStarted;
                    public void startElement(String uri, String local, String qname, Attributes atts) {
                        xml[0] = true;
                        PDFStyle s = new PDFStyle(styles.peek());
                        if (local.equals("b")) {
                            applyCss(s, "font-weight:bold");
                        } else if (local.equals("i")) {
                            applyCss(s, "font-style:italic");
                        } else if (local.equals("br")) {
                            block.addLineBreak(s);
                        }
                        String css = atts.getValue("style");
                        if (css!=null) {
                            applyCss(s, css);
                        }
                        styles.push(s);
                    }
                    public void endElement(String uri, String local, String qname) {
                        PDFStyle s = styles.pop();
                        if (local.equals("p") && lineStarted) {
                            block.addLineBreak(s);
                            lineStarted = false;
                        }
                    }
                    public void characters(char[] ch, int start, int length) {
                        block.addText(ch, start, length, styles.peek(), Locale.getDefault());
                        lineStarted = true;
                    }
                });
            } catch (Exception e) {
                // Not XHTML: lay it out as plain text
                if (!xml[0]) {
                    block.addText(value, base, Locale.getDefault());
                }
            }
        }

        /** Apply the CSS declarations in css ("name:value; ...") that this layouter knows */
        static void applyCss(PDFStyle style, String css) {
            for (String decl : css.split(";")) {
                int ix = decl.indexOf(':');
                if (ix<0) {
                    continue;
                }
                String name = decl.substring(0,ix).trim().toLowerCase(Locale.ENGLISH);
                String val = decl.substring(ix+1).trim();
                if (name.equals("color")) {
                    Color c = parseColor(val);
                    if (c!=null) {
                        style.setFillColor(c);
                    }
                } else if (name.equals("font-size")) {
                    float size = parseSize(val);
                    if (size>0 && style.getFont()!=null) {
                        style.setFont(style.getFont(), size);
                    }
                } else if (name.equals("font-weight") && style.getFont()!=null) {
                    boolean bold = val.equals("bold") || val.matches("[6-9]00");
                    style.setFont(restyle(style.getFont(), bold, isItalic(style.getFont())), style.getFontSize());
                } else if (name.equals("font-style") && style.getFont()!=null) {
                    boolean italic = val.equals("italic") || val.equals("oblique");
                    style.setFont(restyle(style.getFont(), isBold(style.getFont()), italic), style.getFontSize());
                } else if (name.equals("text-decoration")) {
                    style.setTextUnderline(val.indexOf("underline")>=0);
                }
            }
        }

        private static boolean isBold(PDFFont font) {
            return font.getFontName().indexOf("Bold")>=0;
        }

        private static boolean isItalic(PDFFont font) {
            String n = font.getFontName();
            return n.indexOf("Italic")>=0 || n.indexOf("Oblique")>=0;
        }

        // Change a standard font to its bold or italic face; other fonts are kept
        private static PDFFont restyle(PDFFont font, boolean bold, boolean italic) {
            if (!(font instanceof StandardFont)) {
                return font;
            }
            String name = font.getFontName();
            String family = name.startsWith("Times") ? "Times" : name.startsWith("Courier") ? "Courier" : name.startsWith("Helvetica") ? "Helvetica" : null;
            if (family==null) {
                return font;
            }
            String face;
            if (family.equals("Times")) {
                face = bold ? (italic ? "Times-BoldItalic" : "Times-Bold") : (italic ? "Times-Italic" : "Times-Roman");
            } else {
                face = family + (bold ? (italic ? "-BoldOblique" : "-Bold") : (italic ? "-Oblique" : ""));
            }
            PDFFont f = StandardFont.forName(face);
            return f==null ? font : f;
        }

        private static float parseSize(String val) {
            try {
                return Float.parseFloat(val.replaceAll("(pt|px)$", "").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private static Color parseColor(String val) {
            try {
                if (val.startsWith("#") && val.length()==7) {
                    return new Color(Integer.parseInt(val.substring(1), 16));
                }
                if (val.startsWith("#") && val.length()==4) {
                    int r = Integer.parseInt(val.substring(1,2), 16), g = Integer.parseInt(val.substring(2,3), 16), b = Integer.parseInt(val.substring(3,4), 16);
                    return new Color(r*17, g*17, b*17);
                }
                if (val.startsWith("rgb(") && val.endsWith(")")) {
                    String[] p = val.substring(4, val.length()-1).split(",");
                    return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
                }
            } catch (RuntimeException e) {
                // unknown colour: keep the current one
            }
            return null;
        }
    }
}
