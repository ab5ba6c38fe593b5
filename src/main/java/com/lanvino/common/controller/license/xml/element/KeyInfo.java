/*
 * Wraps one X509Data as a serializable holder whose setter returns this, as in new
 * KeyInfo().setX509Data(data) passed to Signature.setKeyInfo.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class KeyInfo implements Serializable
{
    private static final long serialVersionUID = 525862135194653796L;

    private X509Data _x509Data;
    
    
    public KeyInfo setX509Data(X509Data x509Data)
	{
		_x509Data = x509Data;
		return this;
	}
}
