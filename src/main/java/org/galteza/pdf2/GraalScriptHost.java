/*
 * Hosts the document JavaScript runtime on a single javax.script engine named "js", which is
 * created lazily and may reach only a fixed set of host packages. setCoreMethods stores the error
 * reporter and then builds the engine, which evaluates app.js and keeps the object returned by
 * __createApp. Each document gets its own ScriptContext built from doc.js. That context is
 * returned as an opaque handle, which destroyDocumentContext and runEvent later receive back as
 * their scope. Script failures are passed to reportThrowable on the core methods instead of being
 * thrown.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.AccessControlContext;
import java.util.function.Predicate;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/** 
 * A JavaScript implementation that uses the GraalJS engine through javax.script.
 */
class GraalScriptHost extends JSImplementation {

	/**
	 * Receives script errors, so it must be set before the engine is built, because getEngine
	 * reports app.js failures through it.
	 */
	private JSCoreMethods coreMethods;
	private ScriptEngine engine;
	/**
	 * Result of __createApp, shared by every document context and passed into every event object.
	 */
	private Object appObject;

	/**
	 * Both scripts are read once when the host is constructed, and a read failure makes the
	 * constructor throw IOException.
	 */
	private String appScript = loadResource("resources/app.js");
	private String docScript = loadResource("resources/doc.js");
		
	GraalScriptHost() throws IOException {
		super();
	}

	/**
	 * Reads a class-relative resource fully as UTF-8 text in 4096-character chunks, closing the
	 * reader even on failure and ignoring errors from close.
	 */
	private String loadResource(String name) throws IOException {
		Reader r = null;
		try {
			r = new InputStreamReader(GraalScriptHost.class.getResourceAsStream(name),"UTF-8");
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
		return "graal";
	}

	@Override
	String getEngineVersion() {
		return "javax.script " + System.getProperty("java.version");
	}

	@Override
	void setCoreMethods(JSCoreMethods coreMethods) {
		this.coreMethods = coreMethods;
		getEngine();
	}

	private ScriptEngine getEngine() {
		if (engine==null) {
			// The engine is built on the first call and reused afterwards.
			engine = new ScriptEngineManager().getEngineByName("js");

			// Set polyglot values
			Bindings polyglot = engine.getBindings(ScriptContext.ENGINE_SCOPE);
			polyglot.put("polyglot.js.allowHostAccess", true);
			// Admits a name only if it equals one of the listed roots or lies under javax.print or
			// org.galteza.pdf2; under java.util only names whose eleventh character is uppercase
			// pass, so "java.util.HashMap" (charAt(10) is 'H') is allowed while
			// "java.util.concurrent.Callable" ('c') is refused.
			polyglot.put("polyglot.js.allowHostClassLookup", new Predicate<String>() {
				@Override
				public boolean test(String s) {
					return (s.equals("java") 
						|| s.equals("javax") 
						|| s.equals("org") 
						|| s.equals("java.util")
						|| s.equals("javax.print") 
						|| s.equals("org.galteza")
						|| s.equals("org.galteza.pdf2")
						|| (s.startsWith("java.util.") && Character.isUpperCase(s.charAt(10)))
						|| s.startsWith("javax.print.")
						|| s.startsWith("org.galteza.pdf2.")
					);
				}
			});
							
			ScriptContext sc = engine.getContext();
			StringReader reader = new StringReader(appScript);
			try {
				// The file name labels errors raised while app.js runs and is cleared afterwards,
				// so later evaluations in the default context are not attributed to app.js.
				sc.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
				engine.eval(reader, sc);
				appObject = ((Invocable) engine).invokeFunction("__createApp", new Object[]{coreMethods});
				sc.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
			} catch (ScriptException e) {
				// For a ScriptException, the underlying cause is reported if there is one,
				// together with the script position the engine recorded.
				coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
			} catch (Throwable e) {
				coreMethods.reportThrowable(e, null, -1);
			}
		}
		return engine;
	}

	@Override
	Object createDocumentContext(PDF pdf) {
		ScriptEngine engine = getEngine();

		// A fresh context with its own bindings keeps each document's globals apart from the
		// engine default and from other documents.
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
		// The context is returned even when doc.js failed, so callers always get a handle to pass
		// back.
		return sc;
	}



	@Override
	void destroyDocumentContext(Object docObject, PDF pdf) {
		ScriptEngine engine  = getEngine();
		ScriptContext sc = (ScriptContext)docObject;
		Bindings b = sc.getBindings(ScriptContext.ENGINE_SCOPE);
		try {
			b.put(ScriptEngine.FILENAME, "destroyDoc.js");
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
		// Event scripts on this engine go through runEvent and dispatchEvent instead.
		throw new UnsupportedOperationException();
	}

	@Override
	void dispatchEvent(JSEngine jsEngine, Object scope, JSEvent event, String string) {
		runEvent(jsEngine, scope, event, string);
	}

	@Override
	void runEvent(final JSEngine jsEngine, final Object scope, final JSEvent event, String script) {
		ScriptEngine engine = getEngine();
		prepareEvent(event, script);
		// A null scope runs the event in the engine's default context, where app.js was evaluated.
		ScriptContext sc = (ScriptContext)(scope==null ? engine.getContext() : scope);
		Bindings b = sc.getBindings(ScriptContext.ENGINE_SCOPE);
		try {
			b.put(ScriptEngine.FILENAME, "runEvent.js");
			// This exact probe text is evaluated as it is, with no event object installed.
			if (script.equals("// test;")) {
				engine.eval(script, sc);
			} else {
				// Install a fresh event object for this script and restore the previous one afterwards
				boolean isInit = event.getType().equals("App") && event.getName().equals("Init");
				// Locking the context stops concurrent events on one document from overwriting
				// each other's event binding before it is restored.
				synchronized(sc) {
					Object oldEvent = b.put("event", ((Invocable)engine).invokeFunction("__createEvent", new Object[]{event, appObject}));
					try {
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
			// A script may record its own failure in the __exception bindings; when it is set,
			// that value and its file and line replace the caught throwable, and a non-Throwable
			// value is wrapped in an Exception.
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
