/*
 * Models the top of an XML signature: the SignedInfo that was signed, the signature value as text,
 * and the KeyInfo carrying the certificate. Each setter stores its argument and returns this, so
 * the structure can be built in one chained expression.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Signature implements Serializable
{
    private static final long serialVersionUID = -5620632376059539877L;

    private SignedInfo _signedInfo;
    private String _signatureValue;
    private KeyInfo _keyInfo;
    
    
    public Signature setKeyInfo(KeyInfo keyInfo)
	{
		_keyInfo = keyInfo;
		return this;
	}
	
    public Signature setSignatureValue(String signatureValue)
	{
		_signatureValue = signatureValue;
		return this;
	}
	
    public Signature setSignedInfo(SignedInfo signedInfo)
	{
		_signedInfo = signedInfo;
		return this;
	}

}
