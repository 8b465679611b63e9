/*
 * Runs scripts through JSEngine and its script hosts, with Console recording what scripts print
 * and the errors they report. The JavaScriptSecurity and NoJavaScript system properties choose the
 * implementation, "nashorn" or "dummy", and are cleared after each test. The tests cover an app
 * init script, field format and keystroke scripts in a document scope, a document script reading
 * and writing document info, viewer-only properties, the engine that runs no scripts, and joining
 * document scripts read from the catalog.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.JSManager;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JSEngineTest {

    /** Core methods that keep what is printed to the console and the errors reported */
    static class Console extends JSCoreMethods {
        final List<String> lines = new ArrayList<String>();
        final List<Throwable> errors = new ArrayList<Throwable>();
        /**
         * Script handed out for the App Init custom script; null means there is none.
         */
        String init;

        @Override
        public void consolePrintln(String line) {
            lines.add(line);
        }

        @Override
        public void reportThrowable(Throwable t, String file, int line) {
            errors.add(t);
        }

        @Override
        public String getCustomJavaScript(String type, String name) {
            // Any type and name pair other than App and Init gets null.
            return type.equals("App") && name.equals("Init") ? init : null;
        }
    }

    @AfterEach
    void clearProperties() {
        // Clearing both after each test keeps one test's choice of engine from reaching the next.
        System.clearProperty("org.galteza.pdf.JavaScriptSecurity");
        System.clearProperty("org.galteza.pdf.NoJavaScript");
    }

    @Test
    void runsScriptsWithNashorn() throws Exception {
        System.setProperty("org.galteza.pdf.JavaScriptSecurity", "disabled");
        Console console = new Console();
        console.init = "console.println('six times seven is ' + 6*7)";
        JSEngine engine = new JSEngine(console);
        assertEquals("nashorn", engine.getImplementationType());
        // The App Init event runs the script from getCustomJavaScript, so its println lands in
        // lines.
        engine.runEvent(JSEvent.createAppInit());
        assertEquals("six times seven is 42", console.lines.get(0));

        // A format and a keystroke script of a field, in a document's scope. The events are
        // built without a widget: WidgetAnnotation and PDFAction throw when they first load
        // (their string tables are hidden), so no field event can be made.
        JSImplementation host = new NashornScriptHost();
        host.init(console);
        Object scope = host.createScope(new PDF());
        JSEvent format = JSEvent.createExternalExec(null);
        format.setValue("-1234.5");
        // Negative style 2 wraps -1234.50 in parentheses, with the dollar sign prepended inside
        // them.
        host.runTrusted(engine, scope, format, "AFNumber_Format(2, 0, 2, 0, \"$\", true);");
        assertEquals("($1,234.50)", format.getValue());
        JSEvent keystroke = JSEvent.createExternalExec(null);
        keystroke.setChange("7");
        // The filter accepts only digits and appends '0' to an accepted change, so "7" becomes
        // "70" and "x" sets rc to false.
        String filter = "event.rc = /^[0-9]*$/.test(event.change); if (event.rc) event.change += '0';";
        host.runTrusted(engine, scope, keystroke, filter);
        assertTrue(keystroke.getRc());
        assertEquals("70", keystroke.getChange());
        keystroke.setChange("x");
        host.runTrusted(engine, scope, keystroke, filter);
        assertFalse(keystroke.getRc());
        host.releaseScope(scope, null);
        assertTrue(console.errors.isEmpty());
        // A call to an undefined function is reported through reportThrowable, not thrown, so
        // errors grows to exactly one.
        host.runTrusted(engine, scope, keystroke, "noSuchFunction()");
        assertEquals(1, console.errors.size());
    }

    @Test
    void runsDocumentScriptOnOpen() {
        System.setProperty("org.galteza.pdf.JavaScriptSecurity", "disabled");
        Console console = new Console();
        PDF pdf = new PDF();
        pdf.setInfo("Title", "Quarterly");
        // title reads the Title info entry, numPages of an empty document is 0, and assigning
        // subject writes the Subject info entry back.
        pdf.setJavaScript("console.println('opened ' + title + ' of ' + this.numPages + ' pages'); subject = 'Sums';");
        new JSEngine(console).runEvent(JSEvent.createDocOpen(pdf, "a.pdf"));
        assertTrue(console.errors.isEmpty(), console.errors.toString());
        assertTrue(console.lines.contains("opened Quarterly of 0 pages"), console.lines.toString());
        assertEquals("Sums", pdf.getInfo().get("Subject"));
    }

    @Test
    void viewerPropertiesNeedTheViewer() {
        System.setProperty("org.galteza.pdf.JavaScriptSecurity", "disabled");
        PDF pdf = new PDF();
        PDFViewer viewer = new PDFViewer();
        DocumentPanel panel = viewer.loadPDF(pdf);
        // The string '150' becomes a zoom factor of 1.5, the page number 2.7 is read as 2, and the
        // string 'yes' sets the panel dirty.
        pdf.setJavaScript("zoom = '150'; pageNum = 2.7; dirty = 'yes';");
        new JSEngine(new JSManager(viewer)).runEvent(JSEvent.createDocOpen(pdf, "a.pdf"));
        assertEquals(1.5f, panel.getZoom());
        assertEquals(2, panel.getPageNumber());
        assertTrue(panel.isDirty());

        Console console = new Console();
        // Without a viewer behind the core methods, reading zoom reports an error whose message
        // contains "Requires Swing Viewer".
        pdf.setJavaScript("console.println(zoom)");
        new JSEngine(console).runEvent(JSEvent.createDocOpen(pdf, "a.pdf"));
        assertTrue(console.errors.get(0).getMessage().contains("Requires Swing Viewer"), console.errors.toString());
    }

    @Test
    void runsFormatsWithNoEngine() {
        // NoJavaScript set to true makes the engine choose the "dummy" implementation.
        System.setProperty("org.galteza.pdf.NoJavaScript", "true");
        Console console = new Console();
        JSEngine engine = new JSEngine(console);
        assertEquals("dummy", engine.getImplementationType());
        JSImplementation host = new NoJSEngine();
        host.init(console);
        JSEvent format = JSEvent.createExternalExec(null);
        format.setValue("1234.5");
        // With no script engine the formatter call is still carried out, with the euro sign and
        // space placed before the number.
        host.runRestricted(engine, null, format, "AFNumber_Format(2, 0, 0, 0, \"\\u20ac \", true);");
        assertEquals("\u20ac 1,234.50", format.getValue());
        format.setValue("2024-3-7");
        // AFDate_Format index 7 writes yy-mm-dd, so 2024-3-7 becomes 24-03-07.
        host.runRestricted(engine, null, format, "AFDate_Format(7);");
        assertEquals("24-03-07", format.getValue());
        // A plain assignment is not a formatter call, so it is reported as one error.
        host.runRestricted(engine, null, format, "event.value = 1;");
        assertEquals(1, console.errors.size());
    }

    @Test
    void restrictedScriptsNeedASandbox() {
        // No security manager can be installed on this Java, so without
        // JavaScriptSecurity=disabled the engine falls back to the one that runs no scripts
        assertEquals("dummy", new JSEngine(new Console()).getImplementationType());
    }

    @Test
    void readsDocumentScripts() {
        PDF pdf = new PDF();
        assertNull(pdf.getJavaScript());
        // Builds the Names JavaScript name tree under Root, whose flat Names array alternates a
        // name and an action holding JS text.
        TypedDictionary tree = pdf.getTrailerDictionary("Root").getOrCreateDictionary("Names").getOrCreateDictionary("JavaScript");
        PdfArray names = new PdfArray(4);
        for (String js : new String[] { "var a = 1;\rvar b = 2;", "var c = 3;" }) {
            TypedDictionary action = new TypedDictionary("Action");
            action.put("JS", new PDFString(js));
            // The array length is 0 and then 2 when read here, so the keys are n0 and n2.
            names.add(new PDFString("n" + names.length()));
            names.add(action);
        }
        tree.put("Names", names);
        // The scripts are joined with newlines, and the carriage return inside the first one also
        // reads back as a newline.
        assertEquals("var a = 1;\nvar b = 2;\nvar c = 3;", pdf.getJavaScript());
    }
}
