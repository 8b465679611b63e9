/*
 * Pairs two values, either possibly null, and compares and hashes them part by part, so two pairs
 * with equal parts match as map keys.
 */
package org.galteza.util;

import java.util.Objects;

/**
 * An immutable pair of values, usable as a map key.
 */
public final class Tuple2<A,B> {

    public final A a;
    public final B b;

    public Tuple2(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public int hashCode() {
        // Combines the two hashes as 31 times the first plus the second, with null counting as 0.
        // For example, hashes 1 and 2 give 33.
        return Objects.hashCode(a) * 31 + Objects.hashCode(b);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Tuple2)) {
            return false;
        }
        Tuple2<?,?> t = (Tuple2<?,?>)o;
        return Objects.equals(a, t.a) && Objects.equals(b, t.b);
    }

    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
