/*
 * Holds one certificate as a String, stored unchanged with no parsing or checks; the setter
 * returns this for chaining into KeyInfo.setX509Data.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class X509Data implements Serializable
{
    private static final long serialVersionUID = -837056956604466820L;

    private String _x509Certificate;
    
    
    public X509Data setX509Certificate(String cert)
	{
		_x509Certificate = cert;
		return this;
	}

}
