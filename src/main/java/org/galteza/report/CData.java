/*
 * A run of character data inside a report node. It is measured for column sizing, added to a
 * paragraph's LayoutBox as text, and finally given page-number values when drawn. The text lives
 * in a window of a char array (chars, offset, length) that append, the case transforms and
 * trimming adjust in place. The first call to getOCW, getMCW or addToParagraph runs prepare(),
 * which sets the line-break mode and the optimum width. addToParagraph stores the LayoutBox.Text
 * that draw() and sizeAndSplitInlines later read. draw() fills in page-number placeholders, then
 * drops both the text array and the layout text.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

class CData extends Node implements VisibleInlineNode
{
    /**
     * The visible text is chars[offset] to chars[offset+length-1]; the array may hold more than
     * that window.
     */
    private char[] chars;
	/**
	 * capacity is set to chars.length wherever the array is replaced.
	 */
	private int offset, length, capacity;
    private boolean prepared;
    private int lineBreak;
    /**
     * Zero means not yet computed; getMCW fills it lazily from optimumWidth.
     */
    private float minWidth;
    private float optimumWidth;
    /**
     * Set by addToParagraph and cleared by draw(); while it is null, sizeAndSplitInlines returns
     * no boxes.
     */
    private LayoutBox.Text layoutText;

    public CData(char[] chars, int offset, int len, Node parent)
        throws SAXException
    {
        super(parent);
        // Copies the caller's text into a private array with two spare slots, so later in-place
        // edits never touch the caller's buffer.
        this.chars = new char[len+2];
        System.arraycopy(chars, offset, this.chars, 0, len);
        this.offset = 0;
		capacity = this.chars.length;
        length = len;
    }

    public void append(CData other)
    {
		// When the other node views the same array right after this range, only the length grows.
		// Example: offset 0, length 5 followed by offset 5, length 3 becomes length 8 with no
		// copy.
		if (chars==other.chars && other.offset==offset+length) {
	    	length += other.length;
	    } else {
	    	// Otherwise both ranges are copied into a new array of exactly the combined length.
	    	char[] newchars = new char[length + other.length];
	    	System.arraycopy(chars, offset, newchars, 0, length);
	    	System.arraycopy(other.chars, other.offset, newchars, length, other.length);
	    	chars = newchars;
	    	offset = 0;
	    	length += other.length;
	    	capacity = newchars.length;
		}
    }

	/**
	 * Return true if this cdata node begins with the given string. This only
	 * exists because arrays don't support native <code>equals</code> methods.
	 */
	private boolean startsWith(char[] comparison)
	{
		if (length<comparison.length) {
			return false;
		} else if (comparison==chars) {
			return true;
		} else {
			for (int i=0;i< comparison.length;i++) {
				if (chars[offset+i]!=comparison[i]) {
					return false;
				}
			}
			return true;
		}
	}

    public void postdraw()
    {
        // no op
    }

    public void addKid(Node node)
    {
        throw new InternalError("CData can have no children");
    }

	/**
	 * Placeholder text for page numbers. Its content is the marker, then a digit count, ':', a
	 * counter style, and for page numbers an optional ':' and element id.
	 */
	static final char[] pageNumberMarker =
		"<![PAGENUMBERVOODOO]]>".toCharArray();
	static final char[] totalPagesMarker =
		"<![TOTALPAGESVOODOO]]>".toCharArray();

	/**
	 * Layout box size is now known, so set the text
	 */
	void draw() 
		throws SAXException
	{
		if (layoutText!=null) {
			char[] marker = null;
			if (startsWith(pageNumberMarker)) {
				marker = pageNumberMarker;
			} else if (startsWith(totalPagesMarker)) {
				marker = totalPagesMarker;
			}
			if (marker!=null) {
		        // Parses the text after the marker. For marker+"3:roman:ch1", off becomes 3,
		        // counter is "roman", and the id is "ch1". With no second ':', format is the
		        // content length and there is no id.
		        String content = new String(chars, offset, length);
				int off = marker.length;
				int nextMarker = content.indexOf(':', off+1);
				int format = content.indexOf(':', nextMarker+1);
				if (format<0) {
					format = content.length();
				}
				off = Integer.parseInt(content.substring(off, nextMarker));
		        String counter = content.substring(nextMarker+1, format);
		
				int pageNumber;
				if (marker==pageNumberMarker) {
					// Without an id, the page is the one containing this node; with an id, it is
					// the page containing that element. Both are found by walking up to the
					// nearest Page ancestor.
					Node source = this;
					if (format<content.length()) {
						String id = content.substring(format+1);
						source = document.getNodeByID(id);
						if (source==null) {
							document.error("Can't find pagenumber of \""+id+"\": no such element");
						}
					}
					while (!(source instanceof Page)) {
						source = source.parent;
					}
			        pageNumber = ((Page)source).pagenumber;
			    } else {
			    	// The total-pages marker takes the body's page count instead.
			    	pageNumber = document.getBody().getNumPages();
			    }
				// Both values are shifted by the document's page number offset before formatting.
				pageNumber += document.getPageNumberOffset();
		        // replace the placeholder with the formatted page number
				layoutText.setText(HtmlList.formatCounter(pageNumber, counter));
			}
		}
		// Releasing these marks the node as drawn; the text is no longer held afterwards.
		this.layoutText = null;
		this.chars = null;
	}

    public String toString() 
    {
        return "CDATA: \"" + new String(chars, offset, length) + "\"";
    }
    public String toLongString() 
    {
        return new String(chars, offset, length);
    }

    public float getOCW(float percentageWidth)
        throws SAXException
    {
        if (debug) logDebug("in CData.getOCW: " + this);
        if (!prepared) prepare();
        if (debug) logDebug("out CData.getOCW: " + optimumWidth);
        return optimumWidth;
    }

    public float getMCW(float percentageWidth)
        throws SAXException
    {
        if (debug) logDebug("in CData.getMCW: " + this);
        if (!prepared) prepare();
		// A zero minWidth triggers the estimate once; when the wrap mode disables wrapping, the
		// minimum stays equal to the optimum.
		if (minWidth==0f) {
			minWidth = optimumWidth;
			if (lineBreak!=-12345) {
				// estimate the minimum width from the longest run between spaces
				if (length>40) {
					// Long text is not scanned; the estimate is twelve average character widths.
					// Example: 60 chars measuring 300 give 300/60*12 = 60.
					minWidth = optimumWidth / length * 12f;
				} else {
					// Finds the longest space-separated word. For "ab cdef g" the runs are 2, 4
					// and 1, so minWidth is optimumWidth/9*4. With no space, max stays 0 and
					// minWidth stays the full optimum width.
					int max = 0;
					int wordStart = 0;
					for (int i=0;i<length;i++) {
						if (chars[offset+i]==' ') {
							if (i-wordStart>max) {
								max = i-wordStart;
							}
							wordStart = i+1;
						}
					}
					if (wordStart>0 && length-wordStart>max) {
						max = length-wordStart;
					}
					if (max>0) {
						minWidth = optimumWidth / length * max;
					}
				}
			}
		}
        if (debug) logDebug("out CData.getMCW: " + minWidth + " (ocw=" + optimumWidth + ")");
        return minWidth;
    }

    private void prepare() 
        throws SAXException
    {
		// The PDF locale is switched to the parent's locale for measuring and restored at the end
		// of this method.
		Locale mylocale = parent.getLocale();
		Locale locale = document.getPDF().getLocale();
		if (mylocale!=null && mylocale!=locale) { 
			document.getPDF().setLocale(mylocale);
		}
        PDFStyle textStyle = parent.getTextStyle(0f);
        // Set before the work so that later callers skip preparation.
        prepared = true;
        if (debug) logDebug("length=" +length + " parent=" + parent.getStringAttribute(155) + " parent=" + parent);

        // The three attribute values are the wrap mode, the "anywhere" value and the "word" value;
        // missing ones default to "auto".
        String wrap = parent.getStringAttribute(155);
        String anywhere = parent.getStringAttribute(156);
        String word = parent.getStringAttribute(157);
        if (anywhere==null) anywhere = "auto";
        if (word==null) word = "auto";
        
        if (anywhere.equals("auto") && word.equals("auto")) {
            // neither is set: use the legacy behaviour
            anywhere = word = "-bfo-legacy";
        }
        if (anywhere.equals("auto")) {
            anywhere = "normal";
        }
        if (word.equals("auto")) {
            word = "normal";
        }
        
        if ("nowrap".equals(wrap) || "pre".equals(wrap)) {
            // no wrapping at all
            lineBreak = -12345;
        } else if ("forced".equals(wrap)) {
            lineBreak = -2;
        } else if ("-bfo-legacy".equals(anywhere) || "-bfo-legacy".equals(word)) {
            lineBreak = -1;
        } else {
            lineBreak = 0;
            if ("break-all".equals(anywhere)) {
                lineBreak |= 0x4001;
            } else if ("keep-all".equals(anywhere)) {
                lineBreak |= 0x4202;
            } else {
                // Value is "normal" or totally unexpected, which means the same
                lineBreak |= 0x4200;
            }
            
            if ("strict".equals(word)) {
                lineBreak |= 0x400;
            } else if ("loose".equals(word)) {
                String language = getLocale()!=null ? getLocale().getLanguage() : "";
                if ("zh".equals(language) || "ja".equals(language)) {
                    lineBreak |= 0x45f4;
                } else {
                    lineBreak |= 0x4434;
                }
            } else if ("normal".equals(word)) {
                String language = getLocale()!=null ? getLocale().getLanguage() : "";
                if ("zh".equals(language) || "ja".equals(language)) {
                    lineBreak |= 0x104;
                } else {
                    lineBreak |= 4;
                }
            } else if ("anywhere".equals(word)) {
                lineBreak = -2;
            } else {
                lineBreak |= 4;
            }
        }

        // Placeholder text is not measured. Its width is the digit count times the width of "9": a
        // count of 4 reserves four digit widths. Wrapping is turned off so the number stays on one
        // line.
        if (isVoodoo()) {
            String content = new String(chars, offset, length);
            int off = pageNumberMarker.length; // works for total and pageno!
            int nextMarker = content.indexOf(':', off+1);
            off = Integer.parseInt(content.substring(off, nextMarker));
            optimumWidth = minWidth = textStyle.getTextLength("9") * off;
            lineBreak = -12345;
        } else if (!(this instanceof Break)) {
            if (debug) logDebug("in CData.process");

			// trim trailing spaces from the last text of a paragraph
			if ((parent instanceof Paragraph) && getNextSibling()==null) {
				while (length>0 && this.chars[this.offset+length-1]==' ') {
					length--;
				}
			}

            String transform = parent.getStringAttribute(220);
            String locname = mylocale!=null ? mylocale.getLanguage() : "";
            // Transforms rewrite chars in place, so later measuring and layout see the transformed
            // text. Capitalize upper-cases the first character and each character after
            // whitespace.
            if ("uppercase".equals(transform)) {
                for (int i=offset;i<offset+length;i++) {
                    uppercaseAt(i, locname);
                }
            } else if ("lowercase".equals(transform)) {
                for (int i=offset;i<offset+length;i++) {
                    lowercaseAt(i, locname);
                }
            } else if ("capitalize".equals(transform)) {
                for (int i=offset;i<offset+length;i++) {
                    if (i==offset || Character.isWhitespace(chars[i-1])) {
                        uppercaseAt(i, locname);
                    }
                }
            }

			String text = new String(chars, offset, length);
			// The direction is passed explicitly (1 or 0), so measureText skips its own detection.
			boolean rtl = "rtl".equals(parent.getAttribute(133));
            optimumWidth = measureText(textStyle, text, mylocale, rtl ? 1 : 0);
            if (debug) logDebug("out CData.process: ocw=" + optimumWidth + " data='" + new String(chars, offset, length) + "' style=" + textStyle);
        }
		if (locale!=null && locale!=mylocale) { 
			document.getPDF().setLocale(locale);
		}
    }

    boolean splitMixedCase()
    	throws SAXException
    {
    	// Returns true with nothing changed when no lowercase letter exists and this is not a
    	// Break. Otherwise it adds new children to the parent and returns false.
    	boolean uppercasing = this instanceof Break;
		for (int i=offset;!uppercasing && i<offset+length;i++) {
			if (Character.isLowerCase(chars[i])) {
				uppercasing = true;
				break;
			}
		}
		if (!uppercasing) {
			return true;
		} else {
	        List removed = new ArrayList();
            int txtstart=0;
            boolean lc=false;
            Span span = null;
            // Splits the text into runs at each lowercase/non-lowercase change. Other runs become
            // plain CData children of the parent. Each lowercase run goes into a new span that
            // shows it as uppercase at 80% size. Example: "Ab" yields "A" under the parent and "b"
            // inside a span; "aB" yields "a" in a span, then "B" under the parent.
            for (int i=0;i<length;i++) {
            	boolean nlc = Character.isLowerCase(chars[offset+i]);
            	if (nlc!=lc) {
            		if (nlc) {
            			if (i!=0) {
		            		CData txt = new CData(chars, offset+txtstart, i-txtstart, parent);
        	        		parent.addKid(txt);
        	        	}
		                Map atts = new LinkedHashMap();
		                atts.put("__document", parent.document);
		                atts.put("__tag", "span");
		                atts.put("text-transform", "uppercase");
		                atts.put("font-size", "80%");
		                atts.put("font-variant", "none");
		                span = new Span(atts);
		                span.setAttributes(atts);
		                parent.addKid(span);
            		} else {
	            		CData txt = new CData(chars, offset+txtstart, i-txtstart, span);
	            		span.addKid(txt);
	            		span = null;
            		}
            		txtstart = i;
            		lc = nlc;
            	}
            }
            // The final run goes to the open span if the text ended in lowercase, otherwise to the
            // parent.
            if (span==null) {
        		CData txt = new CData(chars, offset+txtstart, length-(txtstart), parent);
        		parent.addKid(txt);
        	} else {
        		CData txt = new CData(chars, offset+txtstart, length-(txtstart), span);
        		span.addKid(txt);
        	}
		}
		return false;
    }

	public LayoutBoxWrapper[] sizeAndSplitInlines()
	{
		if (layoutText==null) {
			return new LayoutBoxWrapper[] { };
		}
		List list = new ArrayList(10);
		// Collects the whole chain of text pieces reached through getNextTwin, wrapping each one.
		for (LayoutBox.Text t=layoutText;t!=null;t=t.getNextTwin()) {
			list.add(t);
		}
		LayoutBoxWrapper[] lbw = new LayoutBoxWrapper[list.size()];
		for (int i=0;i<list.size();i++) {
			lbw[i] = new LayoutBoxWrapper((LayoutBox.Text)list.get(i));
		}
		return lbw;
	}


    public boolean addToParagraph(Paragraph paragraph)
        throws SAXException
    {
        if (!prepared) prepare();
        // Empty text, including text emptied by trimming, adds nothing to the paragraph.
        if (length==0) return false;

        LayoutBox layoutbox = paragraph.getLayoutBox();
        char[] marker = null;
		if (startsWith(pageNumberMarker)) {
			marker = pageNumberMarker;
		} else if (startsWith(totalPagesMarker)) {
			marker = totalPagesMarker;
		}
		if (marker!=null) {
	        String content = new String(chars, offset, length);
			int off = marker.length;
			int nextMarker = content.indexOf(':', off+1);
			off = Integer.parseInt(content.substring(off, nextMarker));
			// Adds off characters from the string of nines (off 3 gives "999") to reserve space;
			// draw() swaps in the real number.
			layoutbox.setWordBreaksAllowed(true);
			// placeholder digits, replaced with the real number in draw()
			layoutText = layoutbox.addTextNoBreak("999999999999".toCharArray(), 0, off, parent.getTextStyle(0f), parent.getLocale());
		} else if (lineBreak==-12345) {
            // Text that must not wrap is added unbroken, and word breaks are then disallowed on
            // the box.
            layoutText = layoutbox.addTextNoBreak(chars, offset, length, parent.getTextStyle(0f), parent.getLocale());
            layoutbox.setWordBreaksAllowed(false);
        } else {
            layoutbox.setWordBreaksAllowed(true);
            // The mode chosen in prepare() is set on the parent's style before the text is added.
            parent.getTextStyle(0f).setLineBreakBehaviour(lineBreak);
            layoutText = layoutbox.addText(chars, offset, length, parent.getTextStyle(0f), parent.getLocale()); 
        }
        return false;
    }

    private void lowercaseAt(int pos, String language)
    {
        char ch = chars[pos];
        // In Turkish, 'I' lower-cases to dotless U+0131 and U+0130 to plain 'i'; every other
        // character uses Character.toLowerCase.
        if (language.equals("tr")) {
            if (ch=='I') {
                ch = 0x0131;
            } else if (ch=='\u0130') {
                ch = 'i';
            } else {
                ch = Character.toLowerCase(ch);
            }
        } else {
            ch = Character.toLowerCase(ch);
        }
        chars[pos] = ch;
    }

    private void uppercaseAt(int pos, String language)
    {
        char ch = chars[pos];
        // The Turkish mapping is the reverse: dotless U+0131 becomes 'I' and 'i' becomes dotted
        // U+0130.
        if (ch == '\u0131' && language.equals("tr")) {
            ch = 'I';
        } else if (ch=='i' && language.equals("tr")) {
            ch = '\u0130';
        } else if (ch==0x00df) {
        	// sharp s becomes "SS", so the text grows by one character
        	if (capacity==chars.length) {
	        	char[] newchars = new char[chars.length+3];
	        	System.arraycopy(chars, offset, newchars, 0, capacity);
	        	chars = newchars;
	        	offset = 0;
	        	capacity = newchars.length;
	        }
	        // Shifts the rest of the text right by one so the sharp s can be written as two 'S'
	        // characters.
	        System.arraycopy(chars, pos+1, chars, pos+2, length-pos-1);
            chars[pos] = chars[pos+1] = 'S';
            length++;
            return;
        } else {
            ch = Character.toUpperCase(ch);
        }
        chars[pos] = ch;
    }

    /**
     * True if this node holds any text.
     */
    public final boolean hasContent()
    {
        return length > 0;
    }

    public final boolean isVoodoo()
    {
        return startsWith(totalPagesMarker) || startsWith(pageNumberMarker);
    }

    public Node deepclone(java.util.Map replaces)
    	throws SAXException
    {
        // The clone gets its own exact-size copy of the visible range. In-place edits such as case
        // transforms then change only one node.
        CData clone = (CData)super.deepclone(replaces);
        clone.chars = new char[length];
        System.arraycopy(chars, offset, clone.chars, 0, length);
        clone.offset = 0;
        clone.capacity = clone.chars.length;
        return clone;
    }
	
    /**
     * Measure the width of some text using the given <code>PDFStyle</code>.
     * The <code>bidi</code> flag should be 1 for "right-to-left", 0
     * for left-to-right, and negative to detect the direction from the text.
     */
    private static float measureText(PDFStyle style, String s, Locale locale, int bidi)
    {
    	// A negative bidi scans the code points and picks right-to-left if any strongly RTL
    	// character (Hebrew or Arabic class) appears. A high surrogate is combined with the
    	// following low surrogate into one code point first.
    	if (bidi<0) {
    		boolean rtl = false;
    		for (int i=0;i<s.length();i++) {
    			int ch = s.charAt(i);
    			if (ch>=0xd800 && ch<=0xdbff) {
    				i++;
    				ch = (ch-0xd7c0<<10)|(s.charAt(i)&0x03ff); 
    			}
    			int tp = Character.getDirectionality(ch);
    			if (tp==Character.DIRECTIONALITY_RIGHT_TO_LEFT || tp==Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
    				rtl = true;
    				break;
    			}
    		}
    		bidi = rtl ? +1 : 0;
    	}
    	if (locale==null) {
    		// With no locale, Arabic is used for right-to-left text and English otherwise.
    		locale = (bidi==1)?new Locale("ar"):Locale.ENGLISH;
    	}
        // The text is laid out in an unbounded box with word breaks off. Its width is the sum of
        // the widths of all linked pieces the layout produced.
        LayoutBox box = new LayoutBox(Float.MAX_VALUE);
        box.setWordBreaksAllowed(false);
        LayoutBox.Text t = box.addText(s,style,locale);
        float w = 0;
        do {
            w += t.getRight() - t.getLeft(); 
            t = t.getNextTwin(); 
        } while (t!=null);
        return w;
    }

}
