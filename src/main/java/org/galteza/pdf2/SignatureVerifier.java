/*
 * Checks a signature against two xrefs and a byte range.
 */
package org.galteza.pdf2;

interface SignatureVerifier
{
	public boolean verify(PDF pdf, XRef xref, XRef xref2, Object[] expectedByteRange);
	
	public boolean verifyResult(PDF pdf, Object certificate, Object flags);
}
