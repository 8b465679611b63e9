/*
 * Stand-in for com.datum.tti.PolicyIdentifier from an outside time-stamp client library that no registry
 * serves. The time-stamp policy a request asks for, as a dotted object identifier.
 */
package com.datum.tti;

public class PolicyIdentifier {

    /** The policy of the service as a whole: "any policy" (2.5.29.32.0) */
    public static final String serviceClass = "2.5.29.32.0";

    private final String oid;

    public PolicyIdentifier(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}
