/*
 * Holds a [ul] or [ol] list, numbers its ListElement kids as they are added and draws each kid's
 * label beside it. addKid gives every accepted kid a sortIndex from a running counter, which an
 * integer attribute 111 on a kid can reset. drawLabel later turns that index into text through
 * buildNumberLabel, which calls formatCounter and, when attribute 245 is set, puts the numbers of
 * enclosing lists in front. formatCounter is static and turns a list-style-type name and a number
 * into counter text.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A [ul] or [ol] list.
 */

class HtmlList extends AbstractBlock {

  /**
   * Next number given to a kid whose sortIndex is still unset; it starts from integer attribute
   * 74, or 1 when that attribute is missing or not a number.
   */
  private int itemIndex;
  
  public HtmlList(Map attributes) throws SAXException {
    super(attributes);
    try {
      itemIndex = getIntAttribute(74);
    } catch (Exception e) {
      itemIndex = 1;
    }
  }
  
  @Override
  public void addKid(Node node) throws SAXException {
    // Kids that are not ListElements get a warning and are dropped before super.addKid, so they
    // never join the tree or take a number.
    if (!(node instanceof ListElement)) {
      document.warning("<" + getTag() + "> kid is <'" + node.getTag() + "'> not <li>: ignoring");
      return;
    }
    super.addKid(node);
    try {
      // A kid with an integer attribute 111 moves the counter to that value; any parse failure,
      // including a missing value, leaves the counter unchanged. Example: with the counter at 3, a
      // kid with "10" gets 10 and the next plain kid gets 11.
      itemIndex = Integer.parseInt(node.getStringAttribute(111));
    } catch (Exception e) {
      /* empty */
    }
    // Integer.MAX_VALUE marks an index not yet set; only then is the counter used and advanced, so
    // a kid that already has an index keeps it.
    if (((ListElement)node).sortIndex == Integer.MAX_VALUE) {
      ((ListElement)node).sortIndex = itemIndex++;
    }
  }

  void drawLabel(ListElement node) throws SAXException {
    boolean tagged = false;
    // The label is wrapped in an Lbl structure tag only for a tagged document whose list carries
    // bfo:tag "LI"; beginTag and endTag must stay paired under the same flag.
    if (document.isTagged() && "LI".equals(getTagAttributes().get("bfo:tag"))) {
      tagged = true;
    }
    if (tagged) {
      p.beginTag("Lbl", null);
    }
    // The text is attribute 162, then the number, then attribute 163; with "" and "." in those,
    // item 3 in decimal gives "3.".
    String label = getStringAttribute(162)
                 + buildNumberLabel(node.sortIndex, node.getStringAttribute(111))
                 + getStringAttribute(163);
    // The list's own 116, 117 and 118 values are saved, replaced by 124, 123 and 122 unless those
    // read "inherit", used by getTextStyle, then restored at the end, so the label's style does
    // not stay on the list.
    Object fg = getAttribute(116);
    Object style = getAttribute(117);
    Object font = getAttribute(118);
    
    if (!"inherit".equals(getAttribute(124))) {
      setAttribute(116, getAttribute(124));
    }
    if (!"inherit".equals(getAttribute(123))) {
      setAttribute(117, getAttribute(123));
    }
    if (!"inherit".equals(getAttribute(122))) {
      setAttribute(118, getAttribute(122));
    }
    PDFStyle pdfstyle = getTextStyle(0f);
    pdfstyle.setTextAlign(1);

    float y = node.y;
    // When the item starts with a Paragraph, its top offset is subtracted so the label lines up
    // with that paragraph rather than the item's box top.
    if (!node.isLeaf() && (node.getFirstChild() instanceof Paragraph)) {
      y -= ((Paragraph)node.getFirstChild()).getTopOffset();
    }

    // For "rtl" in attribute 133 the label goes right of the item, at x+w plus numeric attribute
    // 21; otherwise it goes at the item's content left edge minus that amount.
    LayoutBox box = new LayoutBox(1000);
    box.addText(label, pdfstyle, node.getLocale());
    if ("rtl".equals(getAttribute(133))) {
      p.drawLayoutBox(box, node.x + node.w + getNumAttribute(21, w), y + node.pt + node.mt + node.bt);
    } else {
      p.drawLayoutBox(box, node.x + node.pl + node.ml + node.bl - getNumAttribute(21, w), y + node.pt + node.mt + node.bt);
    }

    setAttribute(116, fg);
    setAttribute(117, style);
    setAttribute(118, font);
    if (tagged) {
      p.endTag();
    }
  }

  /**
   * Returns one item's label: the raw value when it is present but not an integer, otherwise
   * number formatted with the style in attribute 164.
   */
  private String buildNumberLabel(int number, String value) throws SAXException {
    String label = value;
    try {
      // A non-numeric value is used as the label itself
      if (value != null) {
        // parseInt only serves to throw on non-numeric text, which skips formatCounter and keeps
        // the raw value.
        Integer.parseInt(value);
      }
      label = formatCounter(number, getStringAttribute(164));
    } catch (Exception e) {
      /* ignore */
    }
    // With attribute 245 on, the nearest ancestor ListElement whose own list also has 245 puts its
    // label and that list's attribute 165 in front; the call recurses, so deeper nesting chains,
    // e.g. "2", "." and "3" give "2.3".
    if (getBooleanAttribute(245)) {
      Node n = getParent();
      while (n != null && n.getParent() != null) {
        if (n instanceof ListElement && n.getParent() instanceof HtmlList && n.getParent().getBooleanAttribute(245)) {
          HtmlList parent = (HtmlList)n.getParent();
          label = parent.buildNumberLabel(((ListElement)n).sortIndex, n.getStringAttribute(111))
                + parent.getStringAttribute(165)+label;
          break;
        }
        n = n.getParent();
      }
    }
    return label;
  }

  /**
   * Roman digits by place; thousands run to nine m's, so every value up to 9999 has an entry.
   */
  private static final String[] romanOnes = new String[] {"","i","ii","iii","iv","v","vi","vii","viii","ix"};
  private static final String[] romanTens = new String[] {"","x","xx","xxx","xl","l","lx","lxx","lxxx","xc"};
  private static final String[] romanHundreds = new String[] {"","c","cc","ccc","cd","d","dc","dcc","dccc", "cm"};
  private static final String[] romanThousands = new String[] {"","m","mm","mmm","mmmm","mmmmm","mmmmmm","mmmmmmm","mmmmmmmm","mmmmmmmmm"};

  public static final int TYPE_DECIMAL = 0;
  public static final int TYPE_ROMAN_LOWER = 1;
  public static final int TYPE_ROMAN_UPPER = 2;
  public static final int TYPE_ALPHA_LOWER = 3;
  public static final int TYPE_ALPHA_UPPER = 4;
  public static final int TYPE_CIRCLED_NUMBER = 5;
  public static final int TYPE_CIRCLED_ALPHA_UPPER = 6;
  public static final int TYPE_CIRCLED_ALPHA_LOWER = 7;
  public static final int TYPE_DINGBAT_NEGATIVE_CIRCLED_DIGIT = 8;
  public static final int TYPE_DINGBAT_CIRCLED_SANS_SERIF_DIGIT = 9;
  public static final int TYPE_DINGBAT_NEGATIVE_CIRCLED_SANS_SERIF_DIGIT = 10;
  public static final int TYPE_PARENTHESIZED_NUMBER = 11;
  public static final int TYPE_ARABIC = 12;
  public static final int TYPE_EASTERN_ARABIC = 13;
  public static final int TYPE_DEVANAGARI = 14;
  public static final int TYPE_BENGALI = 15;
  public static final int TYPE_GURMUKHI = 16;
  public static final int TYPE_GUJARATI = 17; 
  public static final int TYPE_ORIYA = 18;
  public static final int TYPE_TELUGU = 19;
  public static final int TYPE_KANNADA = 20;
  public static final int TYPE_MALAYAM = 21;
  public static final int TYPE_THAI = 22;
  public static final int TYPE_LAO = 23;
  public static final int TYPE_TIBETAN = 24;
  public static final int TYPE_MYANMAR = 25;
  public static final int TYPE_KHMER = 26;
  
  /**
   * A style's position in this array is its number, and formatCounter branches on these positions.
   */
  private static final String[] counterStyleNames = new String[] {
    "decimal", "lower-roman", "upper-roman", "lower-alpha", "upper-alpha",
    "circled-number", "circled-alpha-upper", "circled-alpha-lower", "dingbat-negative-circled-digit",
    "dingbat-circled-sans-serif-digit", "dingbat-negative-circled-sans-serif-digit",
    "parenthesized-number", "arabic", "eastern-arabic", "devenagari",
    "bengali", "gurmukhi", "gujarati", "oriya", "telugu", "kannada", "malayam",
    "thai", "lao", "tibetan", "myanmar", "khmer"
    };
    
  /**
   * Convert an integer into a stylized counter based on the type specification of the CSS3 "list-style-type"
   * property.
   */
  static final String formatCounter(int counter, String type) {
    // A null type gives the plain decimal number.
    if (type == null) 
      return String.valueOf(counter);

    /* 
     * Leading spaces and "0"s are removed from the type and counted; they set the
     * width the number is padded to with spaces or zeros
     */
    if (type.equals("decimal-leading-zero")) {
      // decimal-leading-zero becomes one leading zero, so 7 gives "07" and 12 gives "12".
      type = "0decimal";
    }
    // Leading spaces count into prefix and the zeros after them into pad; pad asks for width pad+1
    // filled with zeros, prefix for width prefix+1 filled with spaces.
    int pad = 0, prefix = 0;
    for (;type.length() > 0 && type.charAt(0) == ' ';type=type.substring(1)) 
      prefix++;
    for (;type.length() > 0 && type.charAt(0) == '0';type=type.substring(1)) 
      pad++;
    
    // org keeps the stripped type in its own case and is returned when no name matches, so an
    // unknown type shows as literal text.
    String org = type;

    type = type.toLowerCase();

    // disc and middle-dot ignore the counter and return a fixed bullet.
    if (type.equals("disc"))
      return "" + (char)0x2022;
    if (type.equals("middle-dot"))
      return "" + (char)0xB7;

    for (int i=0;i<counterStyleNames.length;i++) {
      if (type.equals(counterStyleNames[i])) {
        if (i == 1) {   // Lower Roman, wraps above 9999
          // floorMod keeps the index non-negative and wraps above 9999; 1994 gives "mcmxciv" and
          // 10001 gives "i".
          counter = Math.floorMod(counter, 10000);
          return romanThousands[counter % 10000 / 1000] + romanHundreds[counter % 1000 / 100] + romanTens[counter % 100 / 10] + romanOnes[counter % 10];
        } else if (i == 2) {
          counter = Math.floorMod(counter, 10000);
          return (romanThousands[counter % 10000 / 1000] + romanHundreds[counter % 1000 / 100] + romanTens[counter % 100 / 10] + romanOnes[counter % 10]).toUpperCase();
        } else if (i == 4) {
          // Base 26 with no zero digit: 1 is A and 27 is AA; 28 gives 27%26=1, so B, then counter
          // 1 gives A, so "AB". Zero or a negative counter gives an empty string.
          String s = "";
          while (counter > 0) {
            s = ((char)((counter - 1) % 26 + 65)) + s;
            counter = (counter - 1) / 26;
          }
          return s;
        } else if (i == 3) {
          String s = "";
          while (counter > 0) {
            s = ((char)((counter - 1) % 26 + 97)) + s;
            counter = (counter - 1) / 26;
          }
          return s;
        } else if (i == 5) {
          // Single-character styles add counter-1 to a base code point, so counter 1 is the base
          // character.
          return Character.valueOf((char)(counter-1+0x2460)).toString();
        } else if (i == 6) {
          return Character.valueOf((char)(counter-1+0x24B6)).toString();
        } else if (i == 7) {
          return Character.valueOf((char)(counter-1+0x24D0)).toString();
        } else if (i == 11) {
          return Character.valueOf((char)(counter-1+0x2474)).toString();
        } else if (i == 8) {
          return Character.valueOf((char)(counter-1+0x2776)).toString();
        } else if (i == 9) {
          return Character.valueOf((char)(counter-1+0x2780)).toString();
        } else if (i == 10) {
          return Character.valueOf((char)(counter-1+0x278A)).toString();
        } else {
          // Digit styles shift each ASCII digit by zeroChar, and decimal keeps zeroChar 0; with
          // 0x630, '0' (0x30) becomes 0x660.
          int zeroChar = 0;
          if (i == 12) {
            zeroChar = 0x630;
          } else if (i == 13) {
            zeroChar = 0x6C0;
          } else if (i == 14) {
            zeroChar = 0x936;
          } else if (i == 15) {
            zeroChar = 0x9B6;
          } else if (i == 16) {
            zeroChar = 0xA36;
          } else if (i == 17) {
            zeroChar = 0xAB6;
          } else if (i == 18) {
            zeroChar = 0xB36;
          } else if (i == 19) {
            zeroChar = 0xC36;
          } else if (i == 20) {
            zeroChar = 0xCB6;
          } else if (i == 21) {
            zeroChar = 0xD36;
          } else if (i == 21) {
            zeroChar = 0xD36;
          } else if (i == 22) {
            zeroChar = 0xE20;
          } else if (i == 23) {
            zeroChar = 0xEA0;
          } else if (i == 24) {
            zeroChar = 0xEF0;
          } else if (i == 25) {
            zeroChar = 0x1010;
          } else if (i == 26) {
            zeroChar = 0x17B0;
          }
          String s = String.valueOf(counter);
          // pad and prefix shrink by the digits already present, so they fill only the gap to the
          // asked width and never go below zero.
          pad -= (s.length()-1);
          if (pad < 0) 
            pad = 0;
          prefix = prefix - (s.length()+pad-1);
          if (prefix < 0)
            prefix = 0;
          if (zeroChar == 0 && pad == 0 && prefix == 0)
            return s;
          StringBuffer sb = new StringBuffer(s.length() + pad + prefix);
          for (int j=0; j < prefix; j++) {
            sb.append(' ');
          }
          for (int j=0; j < pad; j++) {
            // Padding zeros are shifted by zeroChar too, so they match the chosen digits.
            sb.append((char)(0x30+zeroChar));
          }
          for (int j=0; j < s.length(); j++) {
            sb.append((char)(s.charAt(j) + zeroChar));
          }
          return sb.toString();
        }
      }
    }
    return org;
    
  }
}
