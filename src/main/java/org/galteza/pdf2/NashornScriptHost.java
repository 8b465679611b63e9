/*
 * Hosts document JavaScript on javax.script "JavaScript" engines, one per AccessControlContext,
 * each created on demand and cached. The engine for the null context is built by setCoreMethods,
 * and it is the only one whose app.js run produces the shared app object. Engines for other
 * contexts are created under that context through JSEngine.doPrivilegedIn. Document contexts
 * always use the null-context engine, while runEventScript picks its engine from the caller's
 * context. Script failures are reported through reportThrowable rather than thrown.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.AccessControlContext;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

class NashornScriptHost extends JSImplementation {

	private JSCoreMethods coreMethods;
	/**
	 * HashMap accepts a null key, and that entry holds the default engine used for documents.
	 */
	private Map<AccessControlContext, ScriptEngine> enginesByContext = new HashMap<AccessControlContext, ScriptEngine>();
	private Object appObject;

	/**
	 * Read once at construction, so a missing or unreadable resource makes the constructor fail.
	 */
	private String appScript = loadResource("resources/app.js");
	private String docScript = loadResource("resources/doc.js");
		
	public NashornScriptHost() throws IOException {
		super();
	}

	/**
	 * Collects the whole UTF-8 resource into a string, closing the reader in every case and
	 * ignoring errors from close.
	 */
	private String loadResource(String name) throws IOException {
		Reader r = null;
		try {
			r = new InputStreamReader(NashornScriptHost.class.getResourceAsStream(name),"UTF-8");
			StringWriter w = new StringWriter();
			char[] cbuf = new char[4096];
			for (int c = r.read(cbuf);c != -1; c = r.read(cbuf)) {
				w.write(cbuf, 0, c);
			}
			return w.toString();
		} finally {
			try {
				if (r != null) {
					r.close();
				}
			} catch (IOException e) {
			}
		}
	}
		
	@Override
	String getEngineName() {
		return "nashorn";
	}

	@Override
	String getEngineVersion() {
		return "javax.script " + System.getProperty("java.version");
	}

	private ScriptEngine getEngine(final AccessControlContext ctx) {
		ScriptEngine engine = enginesByContext.get(ctx);
		if (engine!=null) {
			return engine;
		}

		if (ctx == null) {
			engine = new ScriptEngineManager().getEngineByName("JavaScript");
			// The engine is cached before initEngine runs, so a failing app.js does not cause a
			// rebuild on later calls.
			enginesByContext.put(ctx, engine);
			initEngine(ctx, engine);
		} else {
			try {
				// A non-null context gets an engine created inside that context, which is then
				// cached and initialised like the default one.
				engine = JSEngine.doPrivilegedIn(new Callable<ScriptEngine>() {
					@Override
					public ScriptEngine call() {
						return new ScriptEngineManager().getEngineByName("JavaScript");
					}
				}, ctx);
			} catch(Exception e) {
				throw (RuntimeException)e;
			}
			enginesByContext.put(ctx, engine);
			initEngine(ctx, engine);
		}
		return engine;
	}

	@Override
	void setCoreMethods(JSCoreMethods coreMethods) {
		this.coreMethods = coreMethods;
		// Builds the default engine now, so appObject exists before any document context is
		// created.
		getEngine(null);
	}

	private void initEngine(AccessControlContext ctx, ScriptEngine engine) {
		ScriptContext sc = engine.getContext();
		StringReader reader = new StringReader(appScript);
		try {
			try {
				sc.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
				engine.eval(reader, sc);
				// Only the default engine creates the app object; other engines load app.js only
				// for its functions, such as __createEvent.
				if (ctx == null)
					appObject = ((Invocable) engine).invokeFunction("__createApp", new Object[]{coreMethods});
			} catch (ScriptException e) {
				throw e;
			}
			sc.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
		} catch (ScriptException e) {
			coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
		} catch (Throwable e) {
			coreMethods.reportThrowable(e, null, -1);
		}
	}

	@Override
	Object createDocumentContext(PDF pdf) {
		ScriptEngine engine = getEngine(null);

		// Each document gets its own context whose bindings hold app and __pdf, and doc.js is
		// evaluated in it on the default engine.
		ScriptContext sc = new SimpleScriptContext();
		Bindings b = engine.createBindings();
		b.put("app", appObject);
		b.put("__pdf", pdf);
		sc.setBindings(b, ScriptContext.ENGINE_SCOPE);
		StringReader reader = new StringReader(docScript);
		b.put(ScriptEngine.FILENAME, "doc.js");
		try {
			engine.eval(reader, sc);
		} catch (ScriptException e) {
			coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
		} catch (Throwable e) {
			coreMethods.reportThrowable(e, null, -1);
		} finally {
			b.put(ScriptEngine.FILENAME, null);
		}
		// The handle is returned even if doc.js failed.
		return sc;
	}

	@Override
	void destroyDocumentContext(Object docObject, PDF pdf) {
    	ScriptEngine engine  = getEngine(null);

		ScriptContext sc = (ScriptContext)docObject;
		Bindings b = sc.getBindings(ScriptContext.ENGINE_SCOPE);
		try {
			b.put(ScriptEngine.FILENAME, "destroyDoc.js");
			// Runs the __destroy function in this document's own context.
			engine.eval(new StringReader("__destroy()"), sc);
		} catch (ScriptException e) {
			coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
		} catch (Throwable e) {
			coreMethods.reportThrowable(e, null, -1);
		} finally {
			b.put(ScriptEngine.FILENAME, null);
		}
	}

	@Override
    void runEventScript(final Object scope, final JSEvent event, String script, AccessControlContext ctx) {
		// A null or empty script returns at once, without creating or touching any engine.
		if (script == null || script.length() <= 0) {
			return;
		}
		prepareEvent(event, script);
		// The engine comes from the caller's access context; with a null ctx it is the same
		// default engine that built the document contexts.
		ScriptEngine engine = getEngine(ctx);
		if (engine==null) {
			return;
		}
		// A null scope falls back to the chosen engine's default context.
		ScriptContext sc = (ScriptContext)(scope==null ? engine.getContext() : scope);
		Bindings b = sc.getBindings(ScriptContext.ENGINE_SCOPE);
		try {
			b.put(ScriptEngine.FILENAME, "runEvent.js");
			if (script.equals("// test;")) {
				engine.eval(script, sc);
			} else {
				// Install a fresh event object for this script and restore the previous one afterwards
				boolean isInit = event.getType().equals("App") && event.getName().equals("Init");
				// Locking the context serialises event installation, so concurrent events on one
				// document cannot interleave their event bindings.
				synchronized(sc) {
					Object oldEvent = b.put("event", ((Invocable)engine).invokeFunction("__createEvent", new Object[]{event, appObject}));
					try {
						// Only during the App Init event is app bound here, and it is removed
						// again in the finally block.
						if (isInit)
							b.put("app", appObject);
						engine.eval(script, sc);
					} finally {
						b.put("event", oldEvent);
						if (isInit)
							b.remove("app");
					}
				}
			}
		} catch (Throwable e) {
			Throwable t = e;
			// A failure recorded by the script in the __exception bindings takes precedence over
			// the caught throwable; a non-Throwable value is wrapped in an Exception, and a
			// missing line number is reported as -1.
			Object extt = b.get("__exception");
			String fileName = (String)b.get("__exceptionFileName");
			Integer lineNumber = (Integer)b.get("__exceptionLineNumber");
			if (extt instanceof Throwable)
				t = (Throwable)extt;
			else if (extt != null && !(extt instanceof Throwable))
				t = new Exception("Unknown Exception: "+extt);
			coreMethods.reportThrowable(t, fileName, lineNumber==null ? -1 : lineNumber);
		} finally {
			b.put(ScriptEngine.FILENAME, null);
		}
	}
}
