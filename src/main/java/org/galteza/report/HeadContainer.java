package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A class to represent the "head" of the document. The document
 * is specced with a [head][/head] tag enclosing a gamut of other
 * objects specifying styles, macros and other properties of the
 * document.
 */

class HeadContainer extends Node {

  /**
   * The attribute map is passed unchanged to Node; this tag's kids are checked in addKid.
   */
  public HeadContainer(Map attributes) throws SAXException {
    super(attributes);
  }

  /**
   * Only accept kids that are allowed inside this tag
   */
  @Override
  public void addKid(Node node) throws SAXException {
    String tag = node.getTag();
    boolean ok = false;
    // Each container tag has its own set of allowed kid tags. Any other container tag name accepts
    // no kids at all.
    if (getTag().equals("head")) {
      if (tag.equals("style") ||
        tag.equals("script") ||
        tag.equals("macrolist") ||
        tag.equals("meta") ||
        tag.equals("bookmarklist")) {
        ok = true;
      }
    } else if (getTag().equals("bookmarklist")) {
      if (tag.equals("bookmark")) {
        ok = true;
      }
    } else if (getTag().equals("macrolist")) {
      if (tag.equals("macro")) {
        ok = true;
      }
    }
    if (ok) {
      super.addKid(node);
    } else {
      // Kids that are not allowed are dropped with a warning rather than failing the parse.
      document.warning("<" + getTag() + "> kid is <" + tag + ">: ignoring");
    }
  }

}
