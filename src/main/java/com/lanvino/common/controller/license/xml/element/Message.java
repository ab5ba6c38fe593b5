/*
 * Holds an error code, a text and a URL description set through chained setters. No getters are
 * defined, so the values travel with the object, for example inside a ClientLicense, rather than
 * being read here.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Message implements Serializable
{
    private static final long serialVersionUID = -2607815642782880329L;

    private int _errorCode;
    private String _text;
    private String _urlDescription;

    public Message setErrorCode(int errCode)
	{
		_errorCode = errCode;
		return this;
	}
	
    public Message setText(String text)
	{
		_text = text;
		return this;
	}
	
    public Message setUrlDescription(String urlDescription)
	{
		_urlDescription = urlDescription;
		return this;
	}
}
