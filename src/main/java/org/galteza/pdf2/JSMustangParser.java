/*
 * Runs PDF JavaScript through the javax.script engine. init must come first: it loads app.js into
 * an app-level script context, makes that context the engine's default, and keeps the object
 * returned by __createApp. createDocumentContext builds one context per document, whose bindings
 * read or write document properties on demand, then evaluates doc.js in it. That context is the
 * handle later passed to runEventScript and destroyDocumentContext. runEventScript binds an event
 * object, evaluates the script under a lock on the context, restores the old binding and sends any
 * failure to coreMethods.reportThrowable.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessControlContext;
import java.util.concurrent.Callable;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.galteza.pdf2.viewer2.JSManager;

//                                  JSMustangParser
//--------------------------------------------------------------------------------------
/**
 * A JavaScript parser that runs scripts through the <code>javax.script</code> engine
 */

class JSMustangParser extends JSImplementation {

    /**
     * defaultEngine serves calls with no access context; sharedEngine is created once, under the
     * first non-null context, which engineContext then holds.
     */
    private ScriptEngine defaultEngine, sharedEngine;
    private AccessControlContext engineContext;
    private JSCoreMethods coreMethods;
    private Object app;
    private boolean saveExceptions;
    /**
     * App-level context set by init; runEventScript uses it when no document context is given.
     */
    private ScriptContext scriptContext;

    @Override
    String getEngineName() {
        return "mustang";
    }

    @Override
    String getEngineVersion() {
        return "javax.script "+System.getProperty("java.version");
    }

    /**
     * Returns at most two distinct engines. A null lookup result leaves defaultEngine null, so the
     * next call with a null context tries the lookup again.
     */
    private ScriptEngine getEngine(AccessControlContext acc) {
        if (acc==null && defaultEngine==null) {
            // getEngineByName returns null when no JavaScript engine is installed, and
            // runEventScript checks for that.
            defaultEngine = (new ScriptEngineManager()).getEngineByName("JavaScript");
            return defaultEngine;
        } else if (acc!=null) {
            // The first non-null context fixes engineContext, and the engine is created with that
            // context's privileges.
            if (engineContext ==null) {
                engineContext = acc;
                try {
                    sharedEngine = JSEngine.doPrivilegedIn(new Callable<ScriptEngine>() {
                        @Override
                        public ScriptEngine call() {
                            return (new ScriptEngineManager()).getEngineByName("JavaScript");
                        }
                    }, acc);
                } catch (Exception e) {
                    throw (RuntimeException)e;
                }
            }
            // Contexts are compared by identity, so an equal but distinct AccessControlContext
            // still gets the exception below.
            if (acc==engineContext) {
                return sharedEngine;
            } else {
                throw new IllegalArgumentException("Unknown third context");
            }
        } else {
            return defaultEngine;
        }
    }

    @Override
    void init(JSCoreMethods methods) {
        // Only the presence of the property matters: any value turns on the exception-recording
        // wrapper in runEventScript.
        saveExceptions = PDF.getPropertyManager().getProperty("JavaScriptSaveExceptions")!=null;
        coreMethods = methods;
        ScriptEngine engine = getEngine(null);
        scriptContext = new SimpleScriptContext();
        scriptContext.setBindings(new SimpleBindings(), ScriptContext.ENGINE_SCOPE);
        if (engine==null) // No JavaScript engine available
            return;
        // Making this the engine's default context lets the invokeFunction calls below and in
        // runEventScript find functions defined by app.js.
        engine.setContext(scriptContext);
        Reader r = null;
        try {
            // FILENAME names the source in error reports from app.js. It is cleared once app.js
            // and __createApp succeed, and stays set if either fails.
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
            r = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"), "ISO-8859-1");
            engine.eval(r, scriptContext);
            app = ((Invocable)engine).invokeFunction("__createApp", new Object[] { methods });
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
        } catch (IOException e) {
            throw PdfObject.wrap(e);
        } catch (ScriptException e) {
            // When a ScriptException has a cause, the cause is reported in its place, still with
            // the file name and line number taken from the ScriptException.
            methods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch (Throwable t) {
            methods.reportThrowable(t, null, -1);
        } finally {
            if (r!=null) try { r.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Accessors that need the Swing viewer call this on every read or write. A script that touches
     * pageNum, zoom, dirty or the mouse position therefore fails with IllegalStateException when
     * coreMethods is not a JSManager.
     */
    private final JSManager getJSManager() {
        if (coreMethods instanceof JSManager)
            return (JSManager)coreMethods;
        throw new IllegalStateException("Requires Swing Viewer");
    }

    /**
     * The private constructor limits subclasses to code inside JSMustangParser. The default set
     * stores nothing and returns the current value, which makes an accessor read-only, as with
     * numPages or producer.
     */
    abstract static class ScriptAccessor { 
        private ScriptAccessor() {}
        public abstract Object get(); 
        public Object set(Object o) { return get(); } 
    }

    /**
     * Every per-document property is a ScriptAccessor, so each read runs get afresh against the
     * PDF or viewer instead of using a value copied when the context was created.
     */
    @Override
    Object createDocumentContext(final PDF pdf) {
        ScriptContext scriptContext = new SimpleScriptContext();
        ScriptEngine engine = getEngine(null);
        Bindings bindings = new SimpleBindings(new BindingScope(this));
        bindings.put("numPages", new ScriptAccessor() {
                @Override
                public Object get() {
                    return pdf.getNumberOfPages();
                }
            });
        bindings.put("pageNum", new ScriptAccessor() {
                @Override
                public Object get() {
                    return getJSManager().getDocumentPanel(pdf).getPageNumber();
                }
                @Override
                public Object set(Object page) {
                    // The value is parsed as a float and truncated, so "3.7" becomes page 3; a
                    // non-numeric string throws NumberFormatException.
                    getJSManager().getDocumentPanel(pdf).setPageNumber((int)Float.parseFloat(page.toString()));
                    return null;
                }
            });
        bindings.put("numFields", new ScriptAccessor() {
                @Override
                public Object get() {
                    return pdf.getForm().getElements().size();
                }
            });
        bindings.put("mouseX", new ScriptAccessor() {
                @Override
                public Object get() {
                    return (float)getJSManager().getLastMousePosition(pdf).getX();
                }
            });
        bindings.put("mouseY", new ScriptAccessor() {
                @Override
                public Object get() {
                    return (float)getJSManager().getLastMousePosition(pdf).getY();
                }
            });
        bindings.put("author", new ScriptAccessor() {
                @Override
                public Object get() {
                    return pdf.getInfo().get("Author");
                }
                @Override
                public Object set(Object o) {
                    // Info setters return the value held before the write.
                    Object rv = get();
                    pdf.setInfo("Author", o);
                    return rv;
                }
            });
        bindings.put("creator", new ScriptAccessor() {
                @Override
                public Object get() {
                    return pdf.getInfo().get("Creator");
                }
                @Override
                public Object set(Object o) {
                    Object rv = get();
                    pdf.setInfo("Creator", o);
                    return rv;
                }
            });
        bindings.put("dirty", new ScriptAccessor() {
                @Override
                public Object get() {
                    return getJSManager().getDocumentPanel(pdf).isDirty();
                }
                @Override
                public Object set(Object o) {
                    // Follows JavaScript-like truthiness: null, false, any number equal to 0 and
                    // the empty string clear the flag; anything else, including the string "0",
                    // sets it.
                    getJSManager().getDocumentPanel(pdf).setDirty(o!=null && !Boolean.FALSE.equals(o) && !(o instanceof Number && ((Number)o).floatValue()==0f) && !o.equals(""));
                    return null;
                }
            });
        bindings.put("keywords", new ScriptAccessor() {
                @Override
                public Object get() {
                    return pdf.getInfo().get("Keywords");
                }
                @Override
                public Object set(Object o) {
                    Object rv = get();
                    pdf.setInfo("Keywords", o);
                    return rv;
                }
            });
        bindings.put("producer", new ScriptAccessor() {
                @Override
                public Object get() {
                    return pdf.getInfo().get("Producer");
                }
            });
        bindings.put("subject", new ScriptAccessor() {
                @Override
                public Object get() {
                    return pdf.getInfo().get("Subject");
                }
                @Override
                public Object set(Object o) {
                    Object rv = get();
                    pdf.setInfo("Subject", o);
                    return rv;
                }
            });
        bindings.put("title", new ScriptAccessor() {
                @Override
                public Object get() {
                    return pdf.getInfo().get("Title");
                }
                @Override
                public Object set(Object o) {
                    Object rv = get();
                    pdf.setInfo("Title", o);
                    return rv;
                }
            });
        bindings.put("layout", new ScriptAccessor() {
                @Override
                public Object get() {
                    Object o = pdf.getOption("pagelayout");
                    // An unset page layout reads as an empty string rather than null.
                    return o==null ? "" : o;
                }
                @Override
                public Object set(Object o) {
                    pdf.setOption("pagelayout", o);
                    return "";
                }
            });
        bindings.put("zoom", new ScriptAccessor() {
               @Override
               public Object get() {
                    // The panel keeps zoom as a factor while scripts see a percentage: a factor of
                    // 1.5 reads as 150, and setting "75" stores 0.75.
                    return getJSManager().getDocumentPanel(pdf).getZoom()*100f;
               }
                @Override
                public Object set(Object o) {
                    getJSManager().getDocumentPanel(pdf).setZoom(Float.parseFloat(o.toString())/100);
                    return null;
                }
            });
        // app is the object built by __createApp in init; it is null if init never got that far.
        bindings.put("app", app);
        bindings.put("__pdf", pdf);
        scriptContext.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        Reader r = null;
        // Set before doc.js is evaluated so that errors name it, and cleared in the finally block
        // whether or not doc.js succeeds.
        scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "doc.js");
        try {
            r = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js"), "ISO-8859-1");
            engine.eval(r, scriptContext);
        } catch (IOException e) {
            throw PdfObject.wrap(e);
        } catch (ScriptException e) {
            coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch (Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        } finally {
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (r!=null) try { r.close(); } catch (Exception e) {}
        }
        // The returned context is the handle that runEventScript and destroyDocumentContext expect
        // back.
        return scriptContext;
    }

    /**
     * Evaluates __destroy() in the document's own context so it runs against that document's
     * bindings; failures are reported, not thrown.
     */
    @Override
    void destroyDocumentContext(Object context, final PDF pdf) {
        ScriptEngine engine = getEngine(null);
        try {
            // The context must be one returned by createDocumentContext.
            engine.eval(new StringReader("__destroy()"), (ScriptContext)context);
        } catch (ScriptException e) {
            coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch (Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        }
    }
    
    /**
     * sc is null for the app-level context, or a context from createDocumentContext; acc chooses
     * between the default engine and the shared engine.
     */
    @Override
    void runEventScript(Object sc, final JSEvent event, String js, AccessControlContext acc) {
        prepareEvent(event, js);
        ScriptEngine engine = getEngine(acc);
        if (engine==null) // No JavaScript engine available
            return;

        // The exact source "// test;" runs in a fresh empty context, and a failure there is
        // rethrown wrapped in RuntimeException rather than reported.
        if (js.equals("// test;")) {
            try {
                engine.eval(js, new SimpleScriptContext());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            return;
        }

        // invokeFunction resolves names in the engine's default context, so that is reset to the
        // app.js context before __createEvent is called.
        engine.setContext(this.scriptContext);
        ScriptContext context = (sc==null) ? this.scriptContext : (ScriptContext)sc;
        // Only document contexts get this wrapper. The prefix shares the script's first line and
        // adds no line breaks, so line numbers reported for the script stay as written. With
        // saveExceptions, the catch records the error's rhinoException, fileName and lineNumber
        // before rethrowing. It clears them first so that values from an earlier run are not read.
        if (sc!=null && saveExceptions) 
            js = "this.print = function() { this.__print(arguments) }; __exception = __exceptionFileName = __exceptionLineNumber = null; try {"+js+"} catch (e) { __exception = typeof(e.rhinoException)=='undefined' ? null : e.rhinoException; __exceptionFileName = typeof(e.fileName)=='undefined' ? null : e.fileName; __exceptionLineNumber = typeof(e.lineNumber)=='undefined' ? null : e.lineNumber; throw e }";
        else if (sc!=null)
            js = "this.print = function()  { this.__print(arguments) }; "+js;

        // Locking the context keeps two events on the same document from overwriting each other's
        // event binding; events on different contexts are not serialized by this lock.
        synchronized(context) {
            try {
                Object oevent = ((Invocable)engine).invokeFunction("__createEvent", new Object[] { event, app });
                // put returns the previous binding, which the finally block restores even when the
                // script throws.
                Object oldEvent = context.getBindings(ScriptContext.ENGINE_SCOPE).put("event", oevent);
                // app is visible as a global only while an App Init event runs, and is removed
                // afterwards.
                if (event.getType().equals("App") && event.getName().equals("Init"))
                    context.getBindings(ScriptContext.ENGINE_SCOPE).put("app", app);
                try {
                    engine.eval(js, context);
                } finally {
                    context.getBindings(ScriptContext.ENGINE_SCOPE).put("event", oldEvent);
                    if (event.getType().equals("App") && event.getName().equals("Init"))
                        context.getBindings(ScriptContext.ENGINE_SCOPE).remove("app");
                }
            } catch (Throwable e) {
                // Only the saveExceptions wrapper fills these bindings. Otherwise they are null,
                // and the engine's own throwable is reported with no file name and line -1.
                Object pex = context.getBindings(ScriptContext.ENGINE_SCOPE).get("__exception");
                String exfn = (String)context.getBindings(ScriptContext.ENGINE_SCOPE).get("__exceptionFileName");
                Integer exln = (Integer)context.getBindings(ScriptContext.ENGINE_SCOPE).get("__exceptionLineNumber");
                // A recorded Throwable replaces the caught one; any other recorded value is
                // reported as an Exception carrying its text.
                if (pex instanceof Throwable)
                    e = (Throwable)pex;
                else if (pex!=null && !(pex instanceof Throwable))
                    e = new Exception("Unknown Exception: "+pex);
                coreMethods.reportThrowable(e, exfn, exln==null ? -1 : exln);
            }
        }
    }
}
