/*
 * Wraps a public static method that takes one double and returns a double, named by a string of
 * the form package.Class.method. The constructor looks the method up once through reflection, and
 * get calls it for each x.
 */
package org.galteza.graph.math;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class SimpleCurve extends FunctionCurve {
    Method method;
    String methodName;
    
    public SimpleCurve(String methodname) throws NoSuchMethodException {
        this.methodName = methodname;
        try {
            // Splits the name at its last dot, so "java.lang.Math.sin" looks up the class
            // java.lang.Math and a public method sin with one double parameter.
            method = Class.forName(methodname.substring(0,methodname.lastIndexOf("."))).getMethod(methodname.substring(methodname.lastIndexOf(".")+1), new Class[] {Double.TYPE});
            if (Modifier.isStatic(method.getModifiers())==false)
                throw new NoSuchMethodException("Method '"+methodname+"' is instance method");
            if (method.getReturnType() != Double.TYPE)
                throw new NoSuchMethodException("Method '"+methodname+"' doesn't return double");
        } catch (ClassNotFoundException e) {
            throw new NoSuchMethodException("Method '"+methodname+"' doesn't exist: No such class");
        }
    }
    
    public double get(double x) {
        try {
            // The receiver is null because the method is static; x is boxed for the call and the
            // Double result is unboxed.
            return ((Double)method.invoke(null, x)).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("Function "+methodName+" threw exception on "+x);
        }
    }
    
    public String toString() {
        return methodName;
    }
}
