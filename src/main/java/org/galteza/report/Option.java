package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Option extends Node {
  /**
   * Content starts empty, so appended text builds on "".
   */
  private String content = "";
  /**
   * Create a <code>&lt;option&gt;</code> tag with the specified characteristics
   */
  public Option(Map atts) throws SAXException {
    super(atts);
  }
  
  /**
   * Child tags are dropped with a warning. Only text content is kept.
   */
  public void addKid(Node kid) throws SAXException {
    document.warning("<"+getTag()+"> kid is <"+kid.getTag()+">: ignoring");
  }
  
  /**
   * Append content to this node.
   */
  public void addContent(String content) {
    this.content = this.content==null ? content : this.content+content;
  }
  
  public String getContent() { return content; }

}
