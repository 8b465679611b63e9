/*
 * Applies a meta element to the document being built. A base-URL setting takes effect as soon as
 * the element is constructed, while everything else waits for draw. draw matches the lowercased
 * name against a fixed table and routes the value to PDF info entries, page layout and layout
 * option, viewer preference flags, stored document metadata, or an output profile. Layout and
 * layout option share the document's layout fields. Any other named value goes to the document's
 * meta handler.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.OutputProfile;
import org.xml.sax.SAXException;

/**
 * This class represents a meta tag.
 */
class Meta extends Node {

    /**
     * Construct a new meta tag with the supplied attributes.
     */
    public Meta(Map atts) throws SAXException {
        super(atts);
        String name = getStringAttribute(Atts.NAME);
        // The base URL is set during construction rather than in draw, so it is already in place
        // for elements built after this one. A value the document rejects produces a warning
        // instead of failing.
        if (strings[49].equalsIgnoreCase(name)) {
            String value = getStringAttribute(Atts.VALUE);
            try {
                document.setBaseURL(value);
            } catch (Exception e) {
                document.warning(strings[51]+value+strings[50]);
            }
        }
    }

    /**
     * Set metadata for the document
     */
    public void draw() throws SAXException {
        String name = getStringAttribute(Atts.NAME);
        String value = getStringAttribute(Atts.VALUE);
        // Comparisons below use equals on the lowercased name. A null name matches no branch and,
        // because of the final null check, does nothing.
        if (name!=null) {
            name = name.toLowerCase();
        }
        if (strings[30].equals(name)) {
            document.getPDF().setInfo(strings[44], value);
        } else if (strings[47].equals(name)) {
            document.getPDF().setInfo(strings[3], value);
        } else if (strings[17].equals(name)) {
            document.getPDF().setInfo(strings[46], value);
        } else if (strings[8].equals(name)) {
            document.getPDF().setInfo(strings[38], value);
        } else if (strings[45].equals(name)) {
            document.getPDF().setInfo(strings[31], value);
        } else if (strings[9].equals(name)) {
            document.getPDF().setInfo(strings[48], value);
        } else if (strings[43].equals(name)) {
            // Only the four recognised values change document.layout. Any other value keeps the
            // previous layout, but setLayout is still called with the current layout and option.
            if (strings[32].equalsIgnoreCase(value))
                document.layout=strings[39];
            if (strings[40].equalsIgnoreCase(value))
                document.layout=strings[22];
            if (strings[35].equalsIgnoreCase(value))
                document.layout=strings[4];
            if (strings[37].equalsIgnoreCase(value))
                document.layout=strings[14];
            document.getPDF().setLayout(document.layout, document.layoutOption);
        } else if (strings[23].equals(name)) {
            // The option is reset on every such tag, so it switches to strings[26] only when the
            // value matches strings[21] and otherwise reverts to strings[36].
            document.layoutOption=strings[36];
            if (strings[21].equalsIgnoreCase(value))
                document.layoutOption=strings[26];
            document.getPDF().setLayout(document.layout, document.layoutOption);
        } else if (strings[24].equals(name)) {
            // Each of these six flags is true only when the value equals strings[21] ignoring
            // case. Any other value, including null, sets false.
            document.getPDF().setViewerPreference(strings[19], strings[21].equalsIgnoreCase(value));
        } else if (strings[42].equals(name)) {
            document.getPDF().setViewerPreference(strings[1], strings[21].equalsIgnoreCase(value));
        } else if (strings[10].equals(name)) {
            document.getPDF().setViewerPreference(strings[41], strings[21].equalsIgnoreCase(value));
        } else if (strings[29].equals(name)) {
            document.getPDF().setViewerPreference(strings[33], strings[21].equalsIgnoreCase(value));
        } else if (strings[18].equals(name)) {
            document.getPDF().setViewerPreference(strings[28], strings[21].equalsIgnoreCase(value));
        } else if (strings[2].equals(name)) {
            document.getPDF().setViewerPreference(strings[25], strings[21].equalsIgnoreCase(value));
        } else if (strings[34].equals(name)) {
            document.setMeta(strings[34], value);
        } else if (strings[5].equals(name)) {
            document.setMeta(strings[5], value);
        } else if (strings[27].equals(name)) {
            document.setMeta(strings[27], value);
        } else if (strings[11].equals(name)) {
            // append to any existing value, separated by a space
            String d = document.getMeta(strings[11]);
            // Repeated tags with this name accumulate: values "a" then "b" give "a b". The other
            // three setMeta branches replace the stored value instead.
            document.setMeta(strings[11], (d==null) ? value : d+" "+value);
        } else if (strings[13].equals(name)) {
            OutputProfile profile = null;
            if (strings[7].equalsIgnoreCase(value)) {
                profile = OutputProfile.PDFX1a;
            }
            else if (strings[6].equalsIgnoreCase(value)) {
                profile = OutputProfile.PDFX3_NoICC;
            }
            else if (strings[12].equalsIgnoreCase(value)) {
                profile = OutputProfile.PDFX3_ICC;
            }
            else if (strings[0].equalsIgnoreCase(value)) {
                profile = OutputProfile.NoCompression;
            }
            else if (strings[15].equalsIgnoreCase(value)) {
                profile = OutputProfile.Acrobat4Compatible;
            }
            else if (strings[16].equalsIgnoreCase(value)) {
                profile = OutputProfile.Acrobat5Compatible;
            }
            else if (strings[20].equalsIgnoreCase(value)) {
                profile = OutputProfile.Default;
            }
            // An unrecognised profile value leaves the PDF's current output profile unchanged.
            if (profile != null) {
                document.getPDF().setOutputProfile(profile);
            }
        } else if (name!=null && value!=null) {
            // The name is read again rather than reusing the lowercased copy, so the handler
            // receives it in its original case.
            document.getMetaHandler().handleMetaTag(getStringAttribute(Atts.NAME), value);
        }
    }

    /**
     * A separate table from GraphCurve's, so the same index refers to a different constant in each
     * class. Entries are built once, at class initialisation, by toKeyedChars followed by
     * fromKeyedChars.
     */
    private static String[] strings = {
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
        fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars(""))};

        private static char[] toKeyedChars(final String s) {
            final char[] chars = s.toCharArray();
            // For a one-character input, the first character gets an extra XOR with 0x34 before
            // the positional key is applied.
            if (chars.length < 2) chars[0] ^= 0x34;
            return chars;
        }

        private static String fromKeyedChars(final char[] str) {
            final char[] chars = str;
            for (int i=0,len=chars.length;i<len;i++) {
                // Each character is XORed in place with a key chosen by its position modulo 5,
                // cycling through 24, 78, 32, 65 and 52. For example, position 4 gives key 52.
                chars[i] ^= i%5==0?24:i%5==1?78:i%5==2?32:i%5==3?65:52;
            }
            return new String(chars).intern();
        }
}
