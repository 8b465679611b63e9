package org.galteza.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility classes for working with methods, particularly important when
 * you have a {@link String} representation of a method instead of the
 * Method itself.
 */
public class MethodString {

    /**
     * Parse a constructor specification of the form name.of.Class(arg1, arg2, ...)
     */
    public static Object parseConstructor(String constructor) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return parseConstructor(constructor, null);
    }
    
    private static Class loadClassByName(String name) throws ClassNotFoundException {
        try {
            // The context class loader is tried first. Any failure there falls back to
            // Class.forName.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl!=null) {
                Class c = cl.loadClass(name);
                if (c!=null) return c;
            }
        } catch (Exception e) {
            // ignore
        }
            
        return Class.forName(name);
    }
   
    /**
     * Parse a constructor specification, trying each public constructor of the
     * named class in turn until one accepts the arguments. The supplied types are not used.
     */
    public static Object parseConstructor(String constructor, Class[] types) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class c;
        String s;
        if (constructor.startsWith("new ")) {
            constructor = constructor.substring(4);
        }
        int pos = constructor.indexOf('(');
        // Without a trailing ')', the whole string is taken as the class name and only a
        // constructor with no arguments can match.
        if (pos >= 0 && constructor.charAt(constructor.length()-1)==')') {
            c = loadClassByName(constructor.substring(0,pos));
            s = constructor.substring(pos+1, constructor.length()-1);
        } else {
            c = loadClassByName(constructor);
            s = "";
        }
    
        Constructor[] cs = c.getConstructors();
        RuntimeException rte = null;
        Object ret = null;
        // Public constructors are tried in the order getConstructors returns them; the first whose
        // arguments all convert and whose call succeeds wins, and the loop then stops.
        for (int i=0;i<cs.length ;i++ ) {
            Class[] params = cs[i].getParameterTypes();
            try {
                List args = new ArrayList();
                int paramcount = 0;
                // Arguments are split on every comma, so a quoted string cannot contain one, and
                // empty tokens such as "a,,b" are dropped.
                StringTokenizer st = new StringTokenizer(s,",");
                // If there are fewer tokens than parameters, the short argument list makes
                // newInstance throw IllegalArgumentException, which is remembered like any other
                // RuntimeException.
                for (;st.hasMoreTokens() && paramcount<params.length;) {
                    String arg = st.nextToken().trim();
                    if (params[paramcount]==String.class) {
                        // quoted values are taken literally, so only an unquoted null means null
                        if (arg.length()>0 && (arg.charAt(0)=='"' || arg.charAt(0)=='\'') && arg.charAt(arg.length()-1)==arg.charAt(0)) {
                            arg=arg.substring(1,arg.length()-1);
                        } else if (arg.equals("null")) {
                            arg = null;
                        }
                        args.add(arg);
                    } else if (params[paramcount]==Character.TYPE || params[paramcount]==Character.class) {
                        // Accepts a bare character or one in single quotes, so x and 'x' both give
                        // 'x'.
                        if (arg.length()==1 || (arg.length()==3 && arg.charAt(0)=='\'' && arg.charAt(2)=='\'')) {
                            if (arg.charAt(0)=='\'') {
                                arg = arg.substring(1,arg.length()-1);
                            }
                            args.add(Character.valueOf(arg.charAt(0)));
                        } else {
                            throw new NumberFormatException();
                        }
                    } else if (params[paramcount]==Boolean.TYPE || params[paramcount]==Boolean.class) {
                        if (arg.equals("true") || arg.equals("false")) {
                            args.add(Boolean.valueOf(arg.equals("true")));
                        } else {
                            throw new NumberFormatException();
                        }
                    } else if (params[paramcount]==Byte.TYPE || params[paramcount]==Byte.class) {
                        args.add(Byte.valueOf(Byte.parseByte(arg)));
                    } else if (params[paramcount]==Short.TYPE || params[paramcount]==Short.class) {
                        args.add(Short.valueOf(Short.parseShort(arg)));
                    } else if (params[paramcount]==Integer.TYPE || params[paramcount]==Integer.class) {
                        args.add(Integer.valueOf(Integer.parseInt(arg)));
                    } else if (params[paramcount]==Long.TYPE || params[paramcount]==Long.class) {
                        args.add(Long.valueOf(Long.parseLong(arg)));
                    } else if (params[paramcount]==Float.TYPE || params[paramcount]==Float.class) {
                        args.add(Float.valueOf(Float.parseFloat(arg)));
                    } else if (params[paramcount]==Double.TYPE || params[paramcount]==Double.class) {
                        args.add(Double.valueOf(Double.parseDouble(arg)));
                    } else {
                        throw new NumberFormatException();
                    }
                    paramcount++;
                }
                // Leftover tokens mean this constructor takes too few parameters, so it is skipped
                // silently.
                if (st.hasMoreTokens()) {
                    throw new NumberFormatException("");
                }
                try {
                    // InstantiationException and IllegalAccessException are not caught here and
                    // leave the method at once, without trying the remaining constructors.
                    ret = cs[i].newInstance(args.toArray(new Object[0]));
                } catch (InvocationTargetException ite) {
                    // A RuntimeException from the constructor body, or a checked cause wrapped in
                    // one, is caught below and the next constructor is tried. An Error propagates
                    // immediately.
                    Throwable cause = ite.getTargetException();
                    if (cause instanceof RuntimeException) {
                        rte = (RuntimeException)cause;
                        throw rte;
                    } else if (cause instanceof Error) {
                        throw (Error)cause;
                    } else {
                        throw new RuntimeException(ite);
                    }
                }
                break;
            } catch (NumberFormatException ex) {
            } catch (RuntimeException ex) {
                // remembered and rethrown only if no constructor succeeds
                rte = ex;
            }
        }
        // If every constructor failed only because an argument did not convert, nothing is thrown
        // and null is returned. A RuntimeException is rethrown only when no constructor succeeded,
        // and only the last one is kept.
        if (ret==null && rte!=null) {
            throw rte;
        }
        return ret;
    }
    
    /**
     * Parse a method name of the form a.b.c.functionName and return the
     * corresponding public {@link Method} taking the supplied parameter types.
     * @throws NoSuchMethodException if there is no such class or method, or it
     *   doesn't take the supplied parameters.
     */
    public static Method parseMethod(String method, Class[] params) throws NoSuchMethodException {
        try {
            Class c;
            // The class is everything before the last dot, and the method name is everything after
            // it.
            int i = method.lastIndexOf(".");
            if (i<0) {
                throw new NoSuchMethodException("Method \""+method+"\" doesn't exist - no class specified");
            }
            c = (Class)loadClassByName(method.substring(0,i));
            Method m = c.getMethod(method.substring(i+1), params);
            if (m == null) {
                throw new NoSuchMethodException("No method \""+method+"\" with those parameters");
            }
            return m;
        } catch (ClassNotFoundException e) {
            throw new NoSuchMethodException("Method \""+method+"\" doesn't exist - No such class");
        }
    }
    
}
