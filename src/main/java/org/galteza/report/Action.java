/*
 * Turns a textual action specification from a report into a PDFAction for the PDF being built.
 * parse tests the text against a fixed series of prefixes held in the strings table and picks one
 * case: form JavaScript, form submission, hiding or showing a form field's widgets, form reset,
 * sound playback or a named action, a jump to a report element by ID, or a URL. Jump actions are
 * stored in the PDF's named-action map and looked up there first. The strings table is filled at
 * class load by the two private helpers.
 */
package org.galteza.report;

import java.util.List;

import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFSound;
import org.xml.sax.SAXException;

class Action {
    
    private Action() {}
    
    /**
     * Returns null for a null name, an unknown form field, a sound that cannot be loaded or an ID
     * no node has, so callers must accept null. Each branch strips a fixed-length prefix by index,
     * so the prefixes and these offsets must stay in step.
     */
    public static PDFAction parse(String actionname, Document report) throws SAXException {
        if (report.debug) report.logDebug(strings[12] + actionname + "");
        PDFAction action = null;
        PDF pdf = report.getPDF();
        if (actionname == null) {
            // Do nothing
        } else if (actionname.startsWith(strings[0])) {
            action = PDFAction.formJavaScript(actionname.substring(11));
        } else if (actionname.startsWith(strings[6]) && actionname.charAt(actionname.length()-1) == ')') {
            // The default method maps to flag value 4; an unrecognised method logs a warning and
            // also keeps 4.
            String submitname, submitmethod=strings[15];
            int comma = actionname.lastIndexOf("");
            // With a separator after position 0, the text between the 11-character prefix and the
            // separator is the target, and the text after it up to the closing parenthesis,
            // trimmed and lower-cased, picks the method.
            if (comma > 0) {
                submitname = actionname.substring(11, comma).trim();
                submitmethod = actionname.substring(comma+1, actionname.length()-1).trim().toLowerCase();
            } else
                submitname = actionname.substring(11, actionname.length()-1).trim();
            int submitflags = 4;
            if (submitmethod.equals(strings[15]))
                submitflags = 4;
            else if (submitmethod.equals(strings[9]))
                submitflags = 20;
            else if (submitmethod.equals(strings[19]))
                submitflags = 0;
            else if (submitmethod.equals(strings[16]))
                submitflags = 1152;
            else if (submitmethod.equals(strings[5]))
                submitflags = 128;
            else if (submitmethod.equals(strings[20]))
                submitflags = 32;
            else if (submitmethod.equals(strings[3]))
                submitflags = 256;
            else
                report.warning(strings[4] + submitmethod + "");
            action = PDFAction.formSubmit(submitname, submitflags);            
        } else if ((actionname.startsWith(strings[23]) || actionname.startsWith(strings[1])) 
                && actionname.charAt(actionname.length()-1) == ')') {
            // Both hide and show prefixes are stripped as 9 characters, so they must share that
            // length.
            String fieldname = actionname.substring(9, actionname.length()-1).trim();
            boolean hide = actionname.startsWith(strings[23]);
            FormElement field = pdf.getForm().getElement(fieldname);
            if (field == null) {
                report.warning(strings[13] + fieldname + strings[14]);
                action = null;
            } else {
                // One action is built per widget annotation and chained; each new action is
                // inserted right after the head, so three widgets give the chain 0, 2, 1.
                List annotations = field.getAnnotations();
                action = hide ? PDFAction.hideWidget(field.getAnnotation(0)) : PDFAction.showWidget(field.getAnnotation(0));
                for (int k=1;k<annotations.size();k++) {
                    PDFAction action2 = hide ? PDFAction.hideWidget(field.getAnnotation(k)) : PDFAction.showWidget(field.getAnnotation(k));
                    action2.setNext(action.getNext());
                    action.setNext(action2);
                }
            }
        } else if (actionname.equals(strings[22])) {
            action = PDFAction.formReset();
        } else if (actionname.startsWith(strings[7])) {
            if (actionname.startsWith(strings[21])) {
                // The sound path lies between a 14-character prefix and the last character; an
                // unfound resource leaves the action null.
                PDFSound sound = report.getSoundResource(report.toURL(actionname.substring(14, actionname.length()-1)));
                if (sound != null)
                    action = PDFAction.playSound(sound);
            } else {
                action = PDFAction.named(actionname.substring(4));
            }
        } else if (actionname.startsWith("")) {
            // The first character is dropped; the rest is an element ID, optionally followed by a
            // separator and a view type.
            String target = actionname.substring(1);
            action = (PDFAction)pdf.getNamedActions().get(target);
            if (action == null) {
                String type = "";
                if (target.indexOf("") > 0) {
                    type = target.substring(target.indexOf("")+1);
                    target = target.substring(0, target.indexOf(""));
                }
                if (report.debug) report.logDebug(strings[18] + target + strings[2] + type + strings[8]);
                AbstractBlock ab = (AbstractBlock)report.getNodeByID(target);
                if (ab != null) {
                    // The rectangle pads the block by 10 units and flips its top-down y: on an
                    // 842-high page, y=100 and h=50 give a bottom edge of 842-(100+50+10)=682.
                    if (type.equals(strings[17])) {
                        if (ab instanceof Page)
                            action = PDFAction.goToFit(ab.p);
                        else
                            action = PDFAction.goToFitRectangle(ab.p, ab.x-10, ab.p.getHeight()-(ab.y+ab.h+10), ab.w+10, ab.h+20);
                    } else {
                        // A block target jumps 10 units above its top, e.g. y=100 on an 842-high
                        // page gives 752; a page target jumps to the page top.
                        if (ab instanceof Page)
                            action = PDFAction.goTo(ab.p, 0, ab.p.getHeight(), 0);
                        else                        
                            action = PDFAction.goTo(ab.p, 0, ab.p.getHeight() - ab.y+10, 0);
                    }
                    pdf.getNamedActions().put(target, action);
                } else {
                    report.warning(strings[10] + actionname + "");
                }
            }
        } else {
            action = PDFAction.goToURL(report.toURL(actionname));
        }
        if (report.debug) report.logDebug(strings[11] + action + "");
        return action;
    }

    private static char[] encodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2)
            c[0] ^= 0x42;
        return c;
    }
    /**
     * XORs each char in place with a key repeating every five positions, then interns the result.
     */
    private static String decodeString(char[] c) {
        for (int i=0, l=c.length;i<l;i++) {
            c[i] ^= (i % 5) == 0 ? 0x29 : (i % 5) == 1 ? 0x6f : (i % 5) == 2 ? 0x57 : (i % 5) == 3 ? 0x16 : 0x42;
        }
        return new String(c).intern();
    }

    private static String[] strings = new String[] {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
    };
}
