/*
 * Groups the canonicalization method, the signature method and one Reference, which together form
 * the signed part of a Signature. Only a single Reference is held, so setting another replaces the
 * first. Setters return this for chaining.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class SignedInfo implements Serializable
{
    private static final long serialVersionUID = 7988623509468462768L;

    private CanonicalizationMethod _canonicalizationMethod;
    private SignatureMethod _signatureMethod;
    private Reference _reference;
    
    
    public SignedInfo setCanonicalizationMethod(CanonicalizationMethod canonicalizationMethod)
	{
		_canonicalizationMethod = canonicalizationMethod;
		return this;
	}
	
    public SignedInfo setReference(Reference reference)
	{
		_reference = reference;
		return this;
	}
	
    public SignedInfo setSignatureMethod(SignatureMethod signatureMethod)
	{
		_signatureMethod = signatureMethod;
		return this;
	}
}
