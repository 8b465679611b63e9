package org.galteza.pdf2;

import java.security.AccessControlContext;

/**
 * A scripting engine that {@link JSEngine} runs its scripts through. JSEngine calls the
 * methods without "Event" or "Context" in their name; an engine overrides the hooks they
 * lead to. A trusted script runs through {@link #dispatchEvent}, a restricted one through
 * {@link #runEvent}, and both end in {@link #runEventScript}, which gets the access
 * context to run in (null for trusted scripts).
 */
abstract class JSImplementation {

    /** Get the engine ready to run scripts that call the specified methods */
    void init(JSCoreMethods methods) {
        setCoreMethods(methods);
    }

    /** Return the short name of the engine, for example "nashorn" */
    String getType() {
        return getEngineName();
    }

    /** Return a description of the engine */
    String getDescription() {
        return getEngineVersion();
    }

    /** Create the scope that the scripts of a document run in */
    Object createScope(PDF pdf) {
        return createDocumentContext(pdf);
    }

    /** Release a scope made by {@link #createScope} when its document closes */
    void releaseScope(Object scope, PDF pdf) {
        destroyDocumentContext(scope, pdf);
    }

    /** Run a script with every permission */
    void runTrusted(JSEngine engine, Object scope, JSEvent event, String script) {
        dispatchEvent(engine, scope, event, script);
    }

    /** Run a script with only the permissions of the sandbox */
    void runRestricted(JSEngine engine, Object scope, JSEvent event, String script) {
        runEvent(engine, scope, event, script);
    }

    abstract String getEngineName();

    abstract String getEngineVersion();

    void setCoreMethods(JSCoreMethods methods) {
    }

    /** Return the scope for the document's scripts; by default there is none */
    Object createDocumentContext(PDF pdf) {
        return null;
    }

    void destroyDocumentContext(Object scope, PDF pdf) {
    }

    /** Run a trusted script: by default in no access context */
    void dispatchEvent(JSEngine engine, Object scope, JSEvent event, String script) {
        runEventScript(scope, event, script, null);
    }

    /** Run a restricted script: by default in the sandbox's access context */
    void runEvent(JSEngine engine, Object scope, JSEvent event, String script) {
        runEventScript(scope, event, script, JSEngine.getSandboxContext(getEngineName()));
    }

    /**
     * Run the script for the event in the scope (null for the application's scope), in the
     * access context (null to run with every permission)
     */
    abstract void runEventScript(Object scope, JSEvent event, String script, AccessControlContext ctx);

    /** Called before the script of an event runs; the event is null for the engine's test */
    void prepareEvent(JSEvent event, String script) {
        if (PDF.isDebugEnabled("JavaScript")) {
            PDF.LOGGER.debug("JavaScript", "Running "+event+": "+script);
        }
    }
}
