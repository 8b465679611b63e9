/*
 * Builds the event objects that go with JavaScript actions, one static factory per kind of
 * trigger. Each factory fixes a type and name pair, such as "Field" and "Keystroke". It picks the
 * action to run from the source object: the document, a page, a bookmark, a link, a widget or the
 * widget's form field. It then sets the target and whatever keyboard, mouse or value details that
 * kind of trigger has. Getters expose these details, and setters for value, change, selection and
 * rc let callers change a live event.
 */
package org.galteza.pdf2;

import java.util.Map;

/**
 * <p>An event passed to JavaScript actions, created by the static "create" methods of this class</p>
 * 
 */
public class JSEvent {

    /**
     * Type is the event category and name is the trigger within it; toString compares the name
     * with "Keystroke" to decide whether to print the change text.
     */
    private final String type, name;
    /**
     * These stay 0 unless set by the keystroke or format factories or by the selection setters.
     */
    private int commitKey, selStart, selEnd;
    private String value, targetName, change, changeEx;
    private boolean shift, modifier, willCommit, keyDown, fieldFull, rc;
    /**
     * Target is not always the object that fired the event: for Link and Page events it is the
     * owning document. Source is set only by createFieldCalculate and stays null otherwise.
     */
    private PdfObject target, source;
    /**
     * May be null: App Init has no action, the exec factories pass null for null script, and a
     * lookup may find no action for the event.
     */
    private final PDFAction action;
    
    /**
     * rc starts true, so an event counts as accepted until setRc(false) is called.
     */
    private JSEvent(String type, String name, PDFAction action) {
        this.type = type;
        this.name = name;
        this.action = action;
        this.rc = true;
    }

    /**
     * Gets the field behind the widget and asks that field's form for the field's name. It calls
     * getField without a null check, so the widget must belong to a field.
     */
    private static String fieldName(WidgetAnnotation w) {
        FormElement field = w.getField();
        return field.getForm().getName(field);
    }
    
    /** @hide */
    public String getChange() {
        return change;
    }

    /** @hide */
    public String getChangeEx() {
        return changeEx;
    }

    /** @hide */
    public int getCommitKey() {
        return commitKey;
    }

    /** @hide */
    public boolean getFieldFull() {
        return fieldFull;
    }

    /** @hide */
    public boolean getKeyDown() {
        return keyDown;
    }

    /** @hide */
    public boolean getModifier() {
        return modifier;
    }

    /** @hide */
    public String getName() {
        return name;
    }

    /** @hide */
    public boolean getRc() {
        return rc;
    }

    /** @hide */
    public int getSelStart() {
        return selStart;
    }

    /** @hide */
    public int getSelEnd() {
        return selEnd;
    }

    /** @hide */
    public boolean getShift() {
        return shift;
    }

    /** @hide */
    public Object getSource() {
        // Returns null for every event except Field/Calculate.
        return source;
    }

    /** @hide */
    public Object getTarget() {
        return target;
    }
    
    /** @hide */
    public String getTargetName() {
        return targetName;
    }

    /** @hide */
    public String getType() {
        return type;
    }

    /** @hide */
    public String getValue() {
        return value;
    }

    /** @hide */
    public boolean getWillCommit() {
        return willCommit;
    }
    
    /** @hide */
    public PDFAction javaGetAction() {
        return action;
    }
    
    /** @hide */
    public PDF javaGetPDF() {
        // Derives the document from the target through getDocument. It returns null when there is
        // no target, as with App Init and External Exec.
        return target==null ? null : target.getDocument();
    }
    
    /**
     * Set the value of this event
     * @hide */
    public void setValue(String s) {
        this.value = s;
    }

    /**
     * Set the change of this event
     * @hide */
    public void setChange(String s) {
        this.change = s;
    }

    /** @hide */
    public void setSelStart(int s) {
        this.selStart = s;
    }

    /** @hide */
    public void setSelEnd(int s) {
        this.selEnd = s;
    }

    /** @hide */
    public void setRc(boolean rc) {
        this.rc = rc;
    }
    
    /** @hide */
    @Override
    public String toString() {
        // For example, a Keystroke event with value "ab" and change "c" prints [Field/Keystroke
        // target=name value="ab" change="c" rc=true]. Other names leave out the change part.
        if (name.equals("Keystroke")) {
            return "["+type+"/"+name+" target="+targetName+" value=\""+value+"\" change=\""+change+"\" rc="+rc+"]";            
        }
        return "["+type+"/"+name+" target="+targetName+" value=\""+value+"\" rc="+rc+"]";
    }
    
    /** @hide */
    public static JSEvent createAppInit() {
        return new JSEvent("App", "Init", null);
    }

    /** @hide */
    public static JSEvent createBatchExec(PDF pdf, String js) {
        // A null script gives a null action; otherwise the text is wrapped with
        // PDFAction.formJavaScript.
        JSEvent event = new JSEvent("Batch", "Exec", js==null ? null : PDFAction.formJavaScript(js));
        event.target = pdf;
        return event;
    }
    
    /** @hide */
    public static JSEvent createBookmarkMouseUp(PDFBookmark b) {
        // A bookmark has one action and no per-event lookup, so the action comes straight from it.
        JSEvent event = new JSEvent("Bookmark", "Mouse Up", b.getAction());
        event.target = b;
        return event;
    }
    
    /** @hide */
    public static JSEvent createConsoleExec(PDF pdf, String js) {
        JSEvent event = new JSEvent("Console", "Exec", js==null ? null : PDFAction.formJavaScript(js));
        event.target = pdf;
        return event;
    }
    
    /** @hide */
    public static JSEvent createDocDidPrint(PDF pdf) {
        // Each Doc factory looks up the document action for its Event key: DidPrint uses
        // POST_PRINT, DidSave uses POST_SAVE, Open uses OPEN, WillClose uses CLOSE, WillPrint uses
        // PRE_PRINT and WillSave uses PRE_SAVE.
        JSEvent event = new JSEvent("Doc", "DidPrint", pdf.getAction(Event.POST_PRINT));
        event.target = pdf;
        return event;
    }
    
    /** @hide */
    public static JSEvent createDocDidSave(PDF pdf) {
        JSEvent event = new JSEvent("Doc", "DidSave", pdf.getAction(Event.POST_SAVE));
        event.target = pdf;
        return event;
    }
    
    /** @hide */
    public static JSEvent createDocOpen(PDF pdf, String filename) {
        JSEvent event = new JSEvent("Doc", "Open", pdf.getAction(Event.OPEN));
        event.target = pdf;
        // Doc Open is the only document event that sets targetName, and it uses the filename
        // passed in rather than a field name.
        event.targetName = filename;
        return event;
    }
    
    /** @hide */
    public static JSEvent createDocWillClose(PDF pdf) {
        JSEvent event = new JSEvent("Doc", "WillClose", pdf.getAction(Event.CLOSE));
        event.target = pdf;
        return event;
    }
    
    /** @hide */
    public static JSEvent createDocWillPrint(PDF pdf) {
        JSEvent event = new JSEvent("Doc", "WillPrint", pdf.getAction(Event.PRE_PRINT));
        event.target = pdf;
        return event;
    }
    
    /** @hide */
    public static JSEvent createDocWillSave(PDF pdf) {
        JSEvent event = new JSEvent("Doc", "WillSave", pdf.getAction(Event.PRE_SAVE));
        event.target = pdf;
        return event;
    }
    
    /** @hide */
    public static JSEvent createExternalExec(String js) {
        // This event has no target, so javaGetPDF returns null for it.
        return new JSEvent("External", "Exec", js==null ? null : PDFAction.formJavaScript(js));
    }

    /** @hide */
    public static JSEvent createFieldBlur(WidgetAnnotation w, boolean shift, boolean modifier) {
        // Blur, Focus and the four mouse events take their action from the widget. Calculate,
        // Format, Keystroke and Validate take theirs from the widget's field.
        JSEvent event = new JSEvent("Field", "Blur", w.getAction(Event.BLUR));
        event.target = w;
        event.targetName = fieldName(w);
        event.shift = shift;
        event.modifier = modifier;
        // Copies the field's value at creation time; later changes to the field do not reach this
        // event.
        event.value = w.getField().getValue();
        return event;
    }

    /** @hide */
    public static JSEvent createFieldCalculate(WidgetAnnotation w, WidgetAnnotation source) {
        // Calculate runs the field's OTHERCHANGE action. Source records the widget passed in by
        // the caller.
        JSEvent event = new JSEvent("Field", "Calculate", w.getField().getAction(Event.OTHERCHANGE));
        event.target = w;
        event.targetName = fieldName(w);
        event.source = source;
        return event;
    }

    /** @hide */
    public static JSEvent createFieldFocus(WidgetAnnotation w, boolean shift, boolean modifier) {
        JSEvent event = new JSEvent("Field", "Focus", w.getAction(Event.FOCUS));
        event.target = w;
        event.targetName = fieldName(w);
        event.shift = shift;
        event.modifier = modifier;
        event.value = w.getField().getValue();
        return event;
    }

    /** @hide */
    public static JSEvent createFieldFormat(WidgetAnnotation w, int commitKey, boolean willCommit) {
        JSEvent event = new JSEvent("Field", "Format", w.getField().getAction(Event.FORMAT));
        event.target = w;
        event.targetName = fieldName(w);
        event.commitKey = commitKey;
        event.willCommit = willCommit;
        // A choice field holds an internal value, so the loop maps it back to the key of the first
        // option whose value equals it. For example, options {"Red" -> "R"} with value "R" give
        // "Red". If no option matches, the internal value is kept.
        if (w.getField() instanceof FormChoice) {
            FormChoice choice = (FormChoice)w.getField();
            event.value = choice.getValue(); // will be internal value
            for (Map.Entry<String,String> entry : choice.getOptions().entrySet()) {
                if (entry.getValue().equals(event.value)) {
                    event.value = entry.getKey();
                    break;
                }
            }
        } else {
            event.value = w.getField().getValue();
        }
        // The null check runs after both branches, so Format events never carry a null value.
        if (event.value == null) {
            // An unset value is reported as an empty string
            event.value = "";
        }
        return event;
    }

    /** @hide */
    public static JSEvent createFieldKeystroke(WidgetAnnotation w, int commitKey, String change, String changeEx,
                                        boolean fieldFull, boolean keyDown, boolean modifier, int selStart,
                                        int selEnd, boolean shift, String value, boolean willCommit) {
        // Every detail, the value included, is taken from the arguments; nothing is read from the
        // field except the action and its name.
        JSEvent event = new JSEvent("Field", "Keystroke", w.getField().getAction(Event.KEYPRESS));
        event.target = w;
        event.targetName = fieldName(w);
        event.commitKey = commitKey;
        event.change = change;
        event.changeEx = changeEx;
        event.fieldFull = fieldFull;
        event.keyDown = keyDown;
        event.modifier = modifier;
        event.selStart = selStart;
        event.selEnd = selEnd;
        event.shift = shift;
        event.willCommit = willCommit;
        event.value = value;
        return event;
    }

    /** @hide */
    public static JSEvent createFieldMouseDown(WidgetAnnotation w, boolean modifier, boolean shift) {
        // The mouse factories take modifier before shift, the reverse of Blur and Focus. Swapped
        // arguments still compile, so check the order at call sites.
        JSEvent event = new JSEvent("Field", "Mouse Down", w.getAction(Event.MOUSEDOWN));
        event.target = w;
        event.targetName = fieldName(w);
        event.shift = shift;
        event.modifier = modifier;
        return event;
    }

    /** @hide */
    public static JSEvent createFieldMouseEnter(WidgetAnnotation w, boolean modifier, boolean shift) {
        JSEvent event = new JSEvent("Field", "Mouse Enter", w.getAction(Event.MOUSEOVER));
        event.target = w;
        event.targetName = fieldName(w);
        event.shift = shift;
        event.modifier = modifier;
        return event;
    }

    /** @hide */
    public static JSEvent createFieldMouseExit(WidgetAnnotation w, boolean modifier, boolean shift) {
        JSEvent event = new JSEvent("Field", "Mouse Exit", w.getAction(Event.MOUSEOUT));
        event.target = w;
        event.targetName = fieldName(w);
        event.shift = shift;
        event.modifier = modifier;
        return event;
    }

    /** @hide */
    public static JSEvent createFieldMouseUp(WidgetAnnotation w, boolean modifier, boolean shift) {
        JSEvent event = new JSEvent("Field", "Mouse Up", w.getAction(Event.MOUSEUP));
        event.target = w;
        event.targetName = fieldName(w);
        event.shift = shift;
        event.modifier = modifier;
        return event;
    }

    /** @hide */
    public static JSEvent createFieldValidate(WidgetAnnotation w, String value, boolean shift, boolean modifier,
                                       String change, String changeEx, boolean keyDown) {
        // Validate runs the field's CHANGE action and takes the value from the caller rather than
        // reading the field.
        JSEvent event = new JSEvent("Field", "Validate", w.getField().getAction(Event.CHANGE));
        event.target = w;
        event.targetName = fieldName(w);
        event.shift = shift;
        event.modifier = modifier;
        event.value = value;
        event.change = change;
        event.changeEx = changeEx;
        event.keyDown = keyDown;
        return event;
    }

    /** @hide */
    public static JSEvent createLinkMouseUp(AnnotationLink a) {
        JSEvent event = new JSEvent("Link", "Mouse Up", a.getAction());
        // The target is the document found through the link's page, not the link itself, so
        // getTarget and javaGetPDF both lead to the document.
        event.target = a.getPage().getDocument();
        return event;
    }

    /** @hide */
    public static JSEvent createPageOpen(PDFPage page) {
        // Page Open and Close look up the page's OPEN or CLOSE action, but target the page's
        // document.
        JSEvent event = new JSEvent("Page", "Open", page.getAction(Event.OPEN));
        event.target = page.getDocument();
        return event;
    }

    /** @hide */
    public static JSEvent createPageClose(PDFPage page) {
        JSEvent event = new JSEvent("Page", "Close", page.getAction(Event.CLOSE));
        event.target = page.getDocument();
        return event;
    }
}
