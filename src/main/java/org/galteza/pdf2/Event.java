package org.galteza.pdf2;

/**
 * The <code>Event</code> class represents an event which can trigger an action.
 * Definitions for the common events are provided.
 *
 */
public final class Event {

    private String label;

    /**
     * The constructor is private, so the static constants are the only instances and the lookups
     * below can compare with ==.
     */
    private Event(String label) {
        this.label = label;
    }
    public String toString() { return label; }

    /**
     * The event fired when a document or page is opened.
     */
    public static final Event OPEN = new Event("onOpen"); 

    /**
     * The event fired when a document or page is closed.
     */
    public static final Event CLOSE = new Event("onClose"); 

    /**
     * The event fired when a user moves a mouse over element.
     */
    public static final Event MOUSEOVER = new Event("onMouseOver");

    /**
     * The event fired when a user moves the mouse out of an element.
     */
    public static final Event MOUSEOUT = new Event("onMouseOut");

    /**
     * The event fired when a user presses down the mouse on an element.
     */
    public static final Event MOUSEDOWN = new Event("onMouseDown");

    /**
     * The event fired when a user releases the mouse on an element.
     */
    public static final Event MOUSEUP = new Event("onMouseUp");
    
    /**
     * The event fired when an element gets selected
     */
    public static final Event FOCUS = new Event("onFocus");

    /**
     * The event fired when a element gets deselected, ie when another element is selected
     */
    public static final Event BLUR = new Event("onBlur");

    /**
     * The event fired when a form element gets a key pressed
     */
    public static final Event KEYPRESS = new Event("onKeyPress");

    /**
     * The event fired when a form element gets formatted, before it is displayed
     */
    public static final Event FORMAT = new Event("onFormat");

    /**
     * The event fired when a form element is changed
     */
    public static final Event CHANGE = new Event("onChange");

    /**
     * The event fired when another field value is changed and the current value needs to be recalculated
     */
    public static final Event OTHERCHANGE = new Event("onOtherChange");

    /**
     * The event fired before a document is saved
     */
    public static final Event PRE_SAVE = new Event("onPreSave");

    /**
     * The event fired after a document has been saved
     */
    public static final Event POST_SAVE = new Event("onPostSave");

    /**
     * The event fired before a document is printed
     */
    public static final Event PRE_PRINT = new Event("onPrePrint");

    /**
     * The event fired after a document has been printed
     */
    public static final Event POST_PRINT = new Event("onPostPrint");

    /**
     * The event fired when a page becomes visible
     */
    public static final Event SHOW = new Event("onShow");

    /**
     * The event fired when a page is no longer visible
     */
    public static final Event HIDE = new Event("onHide");

    /**
     * The invalid event, which has no action code of its own
     */
    public static final Event INVALID = new Event("invalid");

    /**
     * The event triggered when an annotation is clicked: the annotation's own action rather than
     * one of its additional actions.
     */
    public static final Event CLICK = new Event("onClick");

    /**
     * An Array of allowed Events
     */
    public static final Event[] ALL = new Event[] {
        OPEN, CLOSE, MOUSEOVER, MOUSEOUT, MOUSEDOWN, MOUSEUP,
        FOCUS, BLUR, KEYPRESS, FORMAT, CHANGE, OTHERCHANGE,
        PRE_SAVE, POST_SAVE, PRE_PRINT, POST_PRINT, SHOW, HIDE, INVALID };

    /**
     * OPEN maps to "OpenAction" while the others get two-letter codes. fromActionCode has no
     * "OpenAction" case, so OPEN does not round-trip through this pair.
     */
    static String getActionCode(Event key) {
        if (key==OPEN)
            return "OpenAction";
        if (key==CLOSE)
            return "WC";
        if (key==PRE_SAVE) 
            return "WS";
        if (key==POST_SAVE)
            return "DS";
        if (key==PRE_PRINT)
            return "WP";
        if (key==POST_PRINT)
            return "DP";
        return null;
    }
    /**
     * Only OPEN and CLOSE have short codes. Every other event, INVALID included, gives null.
     */
    static String getShortCode(Event key) {
        if (key==OPEN)
            return "O";
        if (key==CLOSE)
            return "C";
        return null;
    }
    
    /**
     * A null code throws NullPointerException from code.equals. An unknown code returns null. The
     * same holds for the other from* methods.
     */
    static Event fromActionCode(String code) {
        if (code.equals("WC"))        
            return CLOSE;
        if (code.equals("WS"))
            return PRE_SAVE;
        if (code.equals("DS"))
            return POST_SAVE;
        if (code.equals("WP"))
            return PRE_PRINT;
        if (code.equals("DP"))
            return POST_PRINT;
        return null;
    }
            
    /**
     * "C" means CLOSE here but OTHERCHANGE in fromKeyCode. A code is only meaningful within its
     * own table.
     */
    static Event fromShortCode(String code) {
        if (code.equals("O"))
            return OPEN;
        if (code.equals("C"))
            return CLOSE;
        return null;
    }

    /**
     * OPEN and CLOSE are also reachable here, as "PO" and "PC", besides their short codes "O" and
     * "C".
     */
    static Event fromMouseCode(String code) {
        if (code.equals("E"))
            return MOUSEOVER;
        if (code.equals("X"))
            return MOUSEOUT;
        if (code.equals("D"))
            return MOUSEDOWN;
        if (code.equals("U"))
            return MOUSEUP;
        if (code.equals("Fo"))
            return FOCUS;
        if (code.equals("Bl"))
            return BLUR;
        if (code.equals("PO"))
            return OPEN;
        if (code.equals("PC"))
            return CLOSE;
        if (code.equals("PV"))
            return SHOW;
        if (code.equals("PI"))
            return HIDE;
        return null;
    }

    /**
     * This must stay the exact inverse of fromMouseCode. Each of the ten codes maps to one event
     * and back.
     */
    static String getMouseCode(Event key) {
        if (key==MOUSEOVER)
            return "E";
        if (key==MOUSEOUT)
            return "X";
        if (key==MOUSEDOWN)
            return "D";
        if (key==MOUSEUP)
            return "U";
        if (key==FOCUS)
            return "Fo";
        if (key==BLUR)
            return "Bl";
        if (key==OPEN)
            return "PO";
        if (key==CLOSE)
            return "PC";
        if (key==SHOW)
            return "PV";
        if (key==HIDE)
            return "PI";

        return null;
    }

    static Event fromKeyCode(String code) {
        if (code.equals("K"))
            return KEYPRESS;
        if (code.equals("F"))
            return FORMAT;
        if (code.equals("V"))
            return CHANGE;
        if (code.equals("C"))
            return OTHERCHANGE;
        return null;
    }

    /**
     * Inverse of fromKeyCode. Only the four form-field events have key codes.
     */
    static String getKeyCode(Event key) {
        if (key==KEYPRESS)
            return "K";
        if (key==FORMAT)
            return "F";
        if (key==CHANGE)
            return "V";
        if (key==OTHERCHANGE)
            return "C";
        return null;
    }

    /**
     * INVALID has no code in any table, so all four has* methods return false for it.
     */
    static boolean hasActionCode(Event key) {
        return getActionCode(key)!=null;
    }
    
    static boolean hasShortCode(Event key) {
        return getShortCode(key)!=null;
    }

    static boolean hasMouseCode(Event key) {
        return getMouseCode(key)!=null;
    }

    static boolean hasKeyCode(Event key) {
        return getKeyCode(key)!=null;
    }

    /**
     * Return true if an action for this event can be set on a widget annotation: a click, one of
     * the mouse events or one of the form-field events.
     */
    static boolean isSupported(Event key) {
        return key==CLICK || hasMouseCode(key) || hasKeyCode(key);
    }

    /**
     * Return the key of a widget's additional-actions dictionary for this event: the mouse code,
     * or the key code of a form-field event; null for events a widget doesn't support.
     */
    static String toKey(Event key) {
        String code = getMouseCode(key);
        return code!=null ? code : getKeyCode(key);
    }

}
