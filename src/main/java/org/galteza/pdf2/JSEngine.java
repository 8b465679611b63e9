/*
 * Chooses a JavaScript implementation when constructed, based on configuration properties and on
 * whichever javax.script engine is present, and falls back to NoJSEngine when none fits. runEvent
 * then dispatches application, document and form events to it: it makes sure an App/Init has run
 * and that the event's PDF has a scope from a Doc/Open, runs the chained form action script, and
 * writes Format and Calculate results back into the field. A Doc/WillClose drops the scope. Custom
 * scripts from the core methods always run trusted, while document and action scripts run
 * restricted unless the JavaScriptSecurity property is "disabled". Static helpers build a sandbox
 * access control context and run callables through AccessController.
 */
package org.galteza.pdf2;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Runs JavaScript events for documents and forms, using a scripting engine
 * chosen when the engine is created.
 */

public final class JSEngine {
    /**
     * Gets a back-reference to this engine in the constructor and again on every App/Init, and
     * supplies the custom script for each event type and name.
     */
    private final JSCoreMethods coreMethods;

    /**
     * Holds one scope per PDF, created on Doc/Open and removed on Doc/WillClose. The weak keys let
     * a PDF that is no longer referenced elsewhere lose its entry even without a WillClose.
     */
    private final Map<PDF,Object> documentScopes = new WeakHashMap<PDF,Object>();
    /**
     * Never null once the constructor returns, because any failed lookup ends in NoJSEngine.
     */
    private JSImplementation scriptEngine;
    /**
     * Set by the first App/Init run with skip 0. Any other event fires an App/Init first while
     * this is false.
     */
    private boolean appInitialized;
    /**
     * When true, runScript sends document and action scripts to runTrusted instead of
     * runRestricted.
     */
    private boolean securityDisabled;

    /**
     * Create a new JSEngine.
     * @param methods the JavaScript methods to implement
     */
    public JSEngine(JSCoreMethods methods) {
        coreMethods = methods;
        // Set before any script runs, including the test script below.
        coreMethods.setEngine(this);
        securityDisabled = "disabled".equals(PDF.getPropertyManager().getProperty("JavaScriptSecurity"));
        String js = PDF.getPropertyManager().getProperty("JavaScript");
        if (js==null) {
            js = "auto";
        }
        // The presence of NoJavaScript, whatever its value, forces "none", so no engine lookup is
        // attempted and NoJSEngine is used.
        if (PDF.getPropertyManager().getProperty("NoJavaScript")!=null) {
            js = "none";
        }
        // All four values go through the same lookup, and the host chosen depends on the engine
        // that is found. For example, "nashorn" with a Graal engine registered still yields
        // GraalScriptHost.
        if (js.equals("auto") || js.equals("mustang") || js.equals("nashorn") || js.equals("graal")) {
            try {
                if (PDF.getPropertyManager().getProperty("NoMustangJavaScript")!=null) {
                    // Thrown only to reach the outer catch, which leaves scriptEngine null so the
                    // fallback applies.
                    throw new Exception();
                }
                // Done by reflection, so a missing javax.script package ends in the catch instead
                // of failing to load this class.
                Class<?> m = Class.forName("javax.script.ScriptEngineManager");
                Object sm = m.getDeclaredConstructor().newInstance();
                Object aScriptEngine = sm.getClass().getMethod("getEngineByName", String.class).invoke(sm, "JavaScript");
                if (aScriptEngine==null) {
                    throw new UnsupportedOperationException("No JavaScript ScriptEngine");
                }
                String cl = aScriptEngine.getClass().getName();
                // The wrapper for the JavaScript Engine is loaded by name
                String hostClass = null;
                // Matches on a class-name prefix. An engine matching none of the three leaves
                // hostClass null, and NoJSEngine is used.
                if (cl.startsWith("com.oracle.truffle.js.scriptengine.GraalJSScriptEngine")) {
                    hostClass = "org.galteza.pdf2.GraalScriptHost";
                } else if (cl.startsWith("org.openjdk.nashorn.api.scripting.NashornScriptEngine")) {
                    hostClass = "org.galteza.pdf2.NashornScriptHost";
                } else if (cl.startsWith("com.sun.script.javascript.RhinoScriptEngine")) {
                    hostClass = "org.galteza.pdf2.JSMustangParser";
                }
                if (hostClass!=null) {
                    Class<?> scriptClass = Class.forName(hostClass);
                    Object sp = scriptClass.getDeclaredConstructor().newInstance();
                    scriptEngine = (JSImplementation) sp;
                    scriptEngine.init(methods);
                    try {
                        // Runs a comment-only script with no scope or event; it is non-empty after
                        // trimming, so it really reaches the implementation. Any failure is logged
                        // and rethrown, and the outer catch then discards the engine.
                        runScript(null, null, "// test;");
                    } catch (Throwable t) {
                        PDF.LOGGER.warning("JS1", "Unable to install restricted JavaScript engine (usually due to web-application restrictions). Using fallback");
                        throw t;
                    }
                }
            } catch (Throwable t) {
                // Catches every Throwable, Errors included, so no failure while loading an engine
                // escapes the constructor.
                scriptEngine = null;
            }
        }
        if (scriptEngine==null) {
            scriptEngine = new NoJSEngine();
        }
        if (PDF.isDebugEnabled("JavaScript")) {
            PDF.LOGGER.debug("JavaScript", "JavaScript engine is "+scriptEngine.getType()+"/"+scriptEngine.getDescription());
            // The exact name check leaves out subclasses of JSCoreMethods.
            if (methods.getClass().getName().equals("org.galteza.pdf2.JSCoreMethods")) { // ie plain-old JSCoreMethods
                methods.consoleShow();
            }
        }
    }

    /**
     * Return a description of the scripting engine used
     */
    public String getImplementationDescription() {
        return scriptEngine.getDescription();
    }

    /**
     * Return the type of the scripting engine used
     */
    public String getImplementationType() {
        return scriptEngine.getType();
    }

    // Context for non-privileged code, built on first use or set by setPermissions
    private static AccessControlContext permissionContext;
    
    // Granted to the sandbox when running under Rhino
    private static final Permission classLoaderPermission  = new RuntimePermission("createClassLoader");

    /**
     * Set the {@link Permissions} for non-privileged code (typically JavaScript).
     * This cannot be called from JavaScript.
     */
    public static synchronized void setPermissions(Permissions permissions) {
        if (permissions==null) {
            throw new NullPointerException("Permissions cannot be null");
        }
        try {
            StackTraceElement[] stecs;
            try {
                // If the stack cannot be read directly, the trace of the caught throwable stands
                // in for it.
                stecs = Thread.currentThread().getStackTrace();
            } catch (Throwable t) {
                stecs = t.getStackTrace();
            }
            for (int i = 0; i < stecs.length; i++) {
                String cl = stecs[i].getClassName();
                // Any frame whose class name contains ".javascript." anywhere after its first
                // character rejects the call. The catch below rethrows that SecurityException,
                // while any other failure of the inspection is ignored and the permissions are
                // installed anyway.
                if (cl.indexOf(".javascript.") > 0) {
                    throw new SecurityException("Cannot set Engine permissions from JavaScript");
                }
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Throwable t) {
            // stack not available, ignore
        }
        // Made read-only before wrapping, so later adds to the same object throw.
        permissions.setReadOnly();
        // The two-argument ProtectionDomain constructor fixes these permissions without consulting
        // the Policy. This context replaces any earlier one, and because permissionContext is then
        // non-null, getSandboxContext no longer builds its defaults.
        ProtectionDomain pd = new ProtectionDomain(null, permissions);
        permissionContext = new AccessControlContext(new ProtectionDomain[] { pd });
    }

    /**
     * Run the specified event through this JavaScript engine.
     *<p>
     * If the engine is being used at any point from any thread this method
     * may block.
     * 
     * @param event the event to run
     * @return the return code of the event
     */
    public synchronized boolean runEvent(JSEvent event) {
        // A skip of 0 means the first chained action is the one run.
        return runEvent(event, 0);
    }

    /**
     * Runs the callable with this class's own privileges. Checked exceptions are wrapped in a
     * RuntimeException inside run and come out in that form, while runtime exceptions pass through
     * unchanged.
     */
    public static <T> T doPrivileged(final Callable<T> action) throws Exception {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<T>() {
                public T run() {
                    try {
                        return (T)action.call();
                    } catch (Exception e) {
                        if (e instanceof RuntimeException) {
                            throw (RuntimeException)e;
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        } catch (PrivilegedActionException e) {
            throw (Exception)e.getException();
        }
    }
    
    // Runs the action with the permissions of the given context
    static <T> T doPrivilegedIn(final Callable<T> action, AccessControlContext context) throws Exception {
        try {
            // Same as doPrivileged, except that the permissions are further limited to those of
            // the given context.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<T>() {
                public T run() {
                    try {
                        return (T)action.call();
                    } catch (Exception e) {
                        if (e instanceof RuntimeException) {
                            throw (RuntimeException)e;
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }, context);
        } catch (PrivilegedActionException e) {
            throw (Exception)e.getException();
        }
    }

    /**
     * Run the specified event through this JavaScript engine, skipping the
     * first <i>n</i> actions chained to the event.
     *<p>
     * If the engine is being used at any point from any thread this method
     * may block.
     * 
     * @param event the event to run
     * @param skip the number of listeners to skip
     * @return the return code of the event
     */
    public synchronized boolean runEvent(JSEvent event, int skip) {
        // Type and name are compared with == below, so the event must return the same interned
        // constants as the literals used here.
        final String type = event.getType();
        final String name = event.getName();
        if (type == "App" && name == "Init") {
            // An App/Init with a nonzero skip does nothing and just returns the event's rc.
            if (skip==0) {
                appInitialized = true;
                coreMethods.setEngine(this);
                scriptEngine.init(coreMethods);
                runTrustedScript(null, event, coreMethods.getCustomJavaScript(type, name));
                coreMethods.consolePrintln("Initialized BFO "+PDF.VERSION+" on "+scriptEngine.getDescription());
            }
        } else {
            // Make sure the application has been initialized first
            if (!appInitialized) {
                // A nested call on the same monitor, which is reentrant. It sets appInitialized
                // before the current event goes on.
                runEvent(JSEvent.createAppInit());
            }
            Object scope = null;
            PDF pdf = event.javaGetPDF();
            if (type == "Doc" && name == "Open") {
                if (skip==0) {
                    // Document is opened - create a new scope
                    scope = scriptEngine.createScope(pdf);
                    // Stored before any scripts run, so a nested event for the same PDF finds this
                    // scope instead of firing another Doc/Open.
                    documentScopes.put(pdf, scope);
                    pdf.setJSEngine(this);
                    runTrustedScript(scope, event, coreMethods.getCustomJavaScript(type, name));
                    // Document-level JavaScript runs restricted, after the trusted custom script
                    // for Doc/Open.
                    runScript(scope, event, pdf.getJavaScript());
                } else {
                    scope = documentScopes.get(pdf);
                }
            } else if (pdf != null && (scope = documentScopes.get(pdf)) == null) {
                // Fire a Doc/Open to create the scope, then pick it up
                runEvent(JSEvent.createDocOpen(pdf, ""));
                // When pdf is null this branch is skipped and the scope stays null.
                scope = documentScopes.get(pdf);
            }
            PDFAction action = event.javaGetAction();
            // The loop below consumes skip, so the original value is kept for the WillClose check.
            int skipcopy = skip;
            // For example, skip 2 on the chain A, B, C leaves C. A skip at least as long as the
            // chain leaves action null, and no action script runs.
            while (skip > 0 && action != null) {
                skip--;
                action = action.getNext();
            }
            // Only one action runs per call, and only if it is a FormJavaScript action. Later
            // chained actions are left to calls with a larger skip.
            if (action != null && action.getType().equals("FormJavaScript")) {
                runTrustedScript(null, event, coreMethods.getCustomJavaScript(type, name));
                runScript(scope, event, action.getJavaScript());
                // Any result from this script goes into the affected field
                if (event.getRc()) {
                    applyFieldEvent(event);
                }
            }
            
            // Only the first WillClose call, with skip 0, releases the scope. It is removed from
            // the map before release so no later event reuses it.
            if (type == "Doc" && name == "WillClose" && skipcopy == 0) {
                runTrustedScript(null, event, coreMethods.getCustomJavaScript(type, name));
                documentScopes.remove(pdf);
                scriptEngine.releaseScope(scope, pdf);
            }
        }
        return event.getRc();
    }

    /**
     * A null or whitespace-only script is skipped; any other script is passed on untrimmed.
     */
    private void runScript(Object scope, JSEvent event, String script) {
        if (script != null) {
            if (script.trim().length() > 0) {
                if (securityDisabled) {
                    scriptEngine.runTrusted(this, scope, event, script);
                } else {
                    scriptEngine.runRestricted(this, scope, event, script);
                }
            }
        }
    }
    
    private void runTrustedScript(Object scope, JSEvent event, String script) {
        if (script != null) {
            // Unlike runScript, this passes the trimmed text on.
            script = script.trim();
            if (script.length() > 0) {
                scriptEngine.runTrusted(this, scope, event, script);
            }
        }
    }

    // Applies the calculation or formatting event back into the PDF.
    private void applyFieldEvent(JSEvent event) {
        String type = event.getType();
        String name = event.getName();
        if (type == "Field" && name == "Format") {
            // Assumes the event target is a WidgetAnnotation; any other target type would throw
            // ClassCastException.
            FormElement field = ((WidgetAnnotation)event.getTarget()).getField();
            if (field instanceof FormText) {
                ((FormText)field).setFormattedValue(event.getValue());
            } else {
                // Non-text fields keep the formatted value as a FormatValue attribute, stored as a
                // UCS-encoded PDFString.
                field.setAttribute("FormatValue", new PDFString(event.getValue(), PdfEncoding.UCS));
            }
        } else if (type == "Field" && name == "Calculate" && event.getRc()) {
            FormElement field = ((WidgetAnnotation)event.getTarget()).getField();
            if (field instanceof FormText) {
                ((FormText)field).setValue(event.getValue());
            } else if (field instanceof FormChoice) {
                ((FormChoice)field).setValue(event.getValue());
            } else if (field instanceof FormRadioButton) {
                ((FormRadioButton)field).setValue(event.getValue());
            } else if (field instanceof FormCheckbox) {
                ((FormCheckbox)field).setValue(event.getValue());
            } else if (field instanceof FormBarCode) {
                ((FormBarCode)field).setValue(event.getValue());
            }
        }
    }

    /**
     * Builds the default sandbox once and caches it. Later calls return the cached context
     * whatever scm they pass, so only the first caller's "rhino" decides whether createClassLoader
     * is granted.
     */
    static synchronized AccessControlContext getSandboxContext(String scm) {
        if (permissionContext == null) {
            Permissions permissions = new Permissions();
            permissions.add(new AWTPermission("showWindowWithoutWarningBanner"));
            permissions.add(new PropertyPermission("line.separator", "read"));
            permissions.add(new RuntimePermission("accessClassInPackage.com.apple.laf"));
            if (scm.equals("rhino")) {
                permissions.add(classLoaderPermission);
            }
            try {
                // Grants read access to the library's own location when it is a file URL. Any
                // failure, such as a null code source, is swallowed, and that permission is then
                // left out.
                URL codeBase = PDF.class.getProtectionDomain().getCodeSource().getLocation();
                if (codeBase.getProtocol().equals("file")) {
                    File codeLocation = new File(codeBase.toURI());
                    permissions.add(new FilePermission(codeLocation.toString(), "read"));
                }
            } catch (Throwable t) {
            }
            ProtectionDomain pd = new ProtectionDomain(null, permissions);
            permissionContext = new AccessControlContext(new ProtectionDomain[] { pd });
        }
        // Installs a JVM-wide policy and security manager only while none is present. The sandbox
        // domains hold fixed permissions, so this policy does not widen them.
        if (System.getSecurityManager() == null) {
            Policy.setPolicy(new ReadOnlyPolicy());
            System.setSecurityManager(new SecurityManager());
        }
        return permissionContext;
    }

    /**
     * A policy whose implies answers true for every domain and permission.
     */
    private static class ReadOnlyPolicy extends Policy {
        private final PermissionCollection collection;

        ReadOnlyPolicy() {
            // On Java 6 or later, getPermissions defers to the Policy default; earlier versions
            // get the private collection below.
            if (PDF.javaVersion >= 6) {
            collection = null;
            } else {
            collection = new PermissionCollection() {
                private Permissions permissions = new Permissions();
    
                public void add(Permission permission) {
                permissions.add(permission);
                }
    
                public boolean implies(Permission permission) {
                return permissions.implies(permission);
                }
    
                public Enumeration<Permission> elements() {
                return permissions.elements();
                }
            };
            // Made read-only with nothing added, so the collection stays empty.
            collection.setReadOnly();
            }
        }

        public boolean implies(ProtectionDomain pd, Permission p) {
            return true;
        }

        public PermissionCollection getPermissions(CodeSource cs) {
            if (collection == null) {
              return super.getPermissions(cs);
            } else {
              return collection;
            }
        }
        
        /**
         * Does nothing, since this policy has no stored state to reload.
         */
        public void refresh() {
        }
    }

}
