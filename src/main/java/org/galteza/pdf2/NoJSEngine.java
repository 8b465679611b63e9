/*
 * Fallback JavaScript engine that understands only a single call to one of six Acrobat form
 * formatting functions in an event script and forwards it, with its arguments parsed, to
 * JSCoreMethods. setCoreMethods must run before runEventScript, because every handled call and
 * every error report goes through coreMethods. Any other script raises an IllegalArgumentException
 * that is caught and reported rather than thrown to the caller. The PDF itself serves as the
 * document context, and runEvent simply hands over to the inherited dispatchEvent.
 */
package org.galteza.pdf2;

import java.security.AccessControlContext;
import java.util.ArrayList;
import java.util.List;

/**
 * A fallback JSImplementation used when no JavaScript parser is available
 */
class NoJSEngine extends JSImplementation
{


    /**
     * Receives every recognised formatting call and every error report; it must be set before
     * runEventScript.
     */
    private JSCoreMethods coreMethods;

    @Override
    void setCoreMethods(JSCoreMethods coreMethods) {
        this.coreMethods = coreMethods;
    }
    @Override
    String getEngineName() {
        return "dummy";
    }
    @Override
    Object createDocumentContext(PDF pdf) {
        return pdf;
    }
    @Override
    void runEvent(JSEngine engine, Object scriptobj, JSEvent event, String script) {
        dispatchEvent(engine, scriptobj,event,script);
    }
    @Override
    String getEngineVersion() {
        return "No JavaScript Parser available";
    }
    // We only attempt to parse if there's an event
    @Override
    void runEventScript(Object doc, JSEvent event, String script, final AccessControlContext acc) {
        if (event != null) {
            try {
                // Only a single call ending in ");" is recognised; the name is everything before
                // the first '(' and the arguments everything up to the last ')', so
                // AFPercent_Format(2, 0); gives function AFPercent_Format and args 2 and 0.
                // Whitespace before the name makes the call unsupported.
                if (script.indexOf('(')>=0 && script.endsWith(");")) {
                    String function = script.substring(0, script.indexOf('('));
                    // Arguments keep their quotes here because unescapeString drops the first and
                    // last character itself.
                    String[] args = splitArguments(script.substring(script.indexOf('(')+1, script.lastIndexOf(')')), false);
                    if (function.equals("AFNumber_Format")) {
                        prepareEvent(event, script);
                        // Bad numbers or too few arguments throw NumberFormatException or
                        // ArrayIndexOutOfBoundsException, which the RuntimeException handler below
                        // reports instead of propagating.
                        int nDec = Integer.parseInt(args[0]);
                        int sepStyle = Integer.parseInt(args[1]);
                        int negStyle = Integer.parseInt(args[2]);
                        int currencyStyle = Integer.parseInt(args[3]);
                        String currencyStr = unescapeString(args[4]);
                        // Only the bare text true counts; anything else, including a quoted
                        // "true", gives false.
                        boolean bCurrencyPrepend = args[5].equals("true");
                        coreMethods.AFNumber_Format(event, nDec, sepStyle, negStyle, currencyStyle, currencyStr, bCurrencyPrepend);
                    }
                    else if (function.equals("AFPercent_Format")) {
                        prepareEvent(event, script);
                        int nDec = Integer.parseInt(args[0]);
                        int sepStyle = Integer.parseInt(args[1]);
                        coreMethods.AFPercent_Format(event, nDec, sepStyle);
                    }
                    else if (function.equals("AFSpecial_Format")) {
                        prepareEvent(event, script);
                        int psf = Integer.parseInt(args[0]);
                        coreMethods.AFSpecial_Format(event, psf);
                    }
                    else if (function.equals("AFTime_Format")) {
                        prepareEvent(event, script);
                        // Index 0 to 3 picks the equivalent AFDate_FormatEx pattern, e.g. 1 gives
                        // h:MM tt; any other index throws and is reported.
                        String psf = new String[] { // just translate into AFDate_FormatEx
                                "HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt" }[Integer.parseInt(args[0])];
                        coreMethods.AFDate_FormatEx(event, psf);
                    }
                    else if (function.equals("AFDate_Format")) {
                        prepareEvent(event, script);
                        // Index 0 to 13 maps onto these patterns, e.g. 2 gives mm/dd/yy.
                        String psf = new String[] { // translate to AFDate_FormatEx
                            "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd",
                                "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM" }[Integer.parseInt(args[0])];
                        coreMethods.AFDate_FormatEx(event, psf);
                    }
                    else if (function.equals("AFDate_FormatEx")) {
                        prepareEvent(event, script);
                        String psf = unescapeString(args[0]);
                        coreMethods.AFDate_FormatEx(event, psf);
                    }
                    else {
                        throw new IllegalArgumentException("Unsupported JavaScript in "+event.getType()+"/"+event.getName()+": \""+script+"\"");
                    }
                }
                else {
                    throw new IllegalArgumentException("Unrecognized JavaScript in "+event.getType()+"/"+event.getName()+": \""+script+'"');
                }
            } catch (RuntimeException e) {
                // Every parse or call failure, including the two IllegalArgumentExceptions above,
                // ends here; the stack trace is printed only with JavaScript debugging on, and the
                // error goes to reportThrowable labelled with the event type.
                if (PDF.isDebugEnabled("JavaScript"))
                    e.printStackTrace();
                coreMethods.reportThrowable(e, "<event "+event.getType()+">", -1);
            }
        }
    }

    private static final String unescapeString(String arg) {
        StringBuilder sb = new StringBuilder(arg.length()-2);
        for (int i = 1; i < arg.length() - 1; ) {
            char ch = arg.charAt(i++);
            if (ch == '\\') {
                ch = arg.charAt(i++);
                if (ch == 'n')
                    ch = '\n';
                else if (ch == 'r')
                    ch = '\r';
                else if (ch == 't')
                    ch = '\t';
                else if (ch == 'u') {
                    ch = (char)Integer.parseInt(arg.substring(i, i+4), 16);
                    i += 4;
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Splits a comma-separated list at commas outside double quotes, single quotes and
     * parentheses, trimming whitespace from each piece; e.g. 1, "a,b", f(2,3) yields 1, "a,b" and
     * f(2,3).
     */
    private static String[] splitArguments(String string, boolean unquote) {
        List<String> list = new ArrayList<String>();
        // quoteCnt and escapeCnt toggle between 0 and 1 for being inside double- and single-quoted
        // text; parenCnt is the parenthesis depth.
        int quoteCnt = 0, escapeCnt = 0, parenCnt = 0, start = 0;
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if ((ch==',' && parenCnt==0 && quoteCnt==0 && escapeCnt==0)) {
                int end = i;
                // trim leading/trailing whitespace
                while (Character.isWhitespace(string.charAt(end-1)))
                    end--;
                while (Character.isWhitespace(string.charAt(start)))
                    start++;
                // With unquote, a piece starting with a quote loses its first and last character;
                // runEventScript passes false.
                if (unquote) {
                    char temp = string.charAt(start);
                    if (temp=='"' || temp=='\'') {
                        start++;
                        end--;
                    }
                }
                list.add(string.substring(start,end));
                // The next piece starts just after the comma.
                start = i+1;
            }
            else if (ch=='\'' && quoteCnt==0)
                escapeCnt = escapeCnt==0 ? 1 : 0;
            else if (ch=='"' && escapeCnt==0)
                quoteCnt = quoteCnt==0 ? 1 : 0;
            else if (ch=='(' && escapeCnt==0 && quoteCnt==0)
                parenCnt++;
            else if (ch==')' && escapeCnt==0 && quoteCnt==0)
                parenCnt--;
        }
        // An empty list, as from f();, makes end 0 so charAt(-1) throws
        // StringIndexOutOfBoundsException, which runEventScript catches and reports.
        int end = string.length();
        // trim leading/trailing whitespace
        while (Character.isWhitespace(string.charAt(end-1)))
            end--;
        while (Character.isWhitespace(string.charAt(start)))
            start++;
        if (unquote) {
            char temp = string.charAt(start);
            if (temp=='"' || temp=='\'') {
                start++;
                end--;
            }
        }
        // The text after the last top-level comma, or the whole string when there is none, is the
        // final piece.
        list.add(string.substring(start, end));
        return list.toArray(new String[0]);
    }

}
